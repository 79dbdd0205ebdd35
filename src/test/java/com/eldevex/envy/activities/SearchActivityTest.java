/*
 * Drives the search screen through helpers that seed posts, open search from the bottom bar, and
 * read or tap the results list by row text. bobsPizzaPlaces seeds the server and returns the home
 * screen. openSearch builds SearchActivity from the intent that the click started and waits for
 * the popular results. type and tap change the list and then wait, so tests chain the helpers in
 * that order. Rows are compared as one newline-joined string, so section headers, results and
 * "SHOW MORE" rows are all checked in a single text.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.utils.AppPrefs;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.eldevex.envy.activities.PostDetailActivityTest.app;
import static com.eldevex.envy.activities.PostDetailActivityTest.home;
import static com.eldevex.envy.activities.PostDetailActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Search: popular results, a term's results grouped by kind with 'show more', the location field, and a
 * result opening a profile or the results deck.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTestBase {

  /** Bob's posts at pizza places in New York (and one in San Francisco), then Ann starts the app. */
  static MainActivity bobsPizzaPlaces(TestData data) {
    String bob = data.register("bob@example.com", "Bob");
    // Four places are created, and only the one whose name ends in "West" gets the second
    // coordinate pair, so a location filter near the first pair can leave it out.
    for (String name : new String[] {"Pizza Uno", "Pizza Due", "Pizza Tre", "Pizza West"}) {
      boolean west = name.endsWith("West");
      // Each place gets one post by the registered user in the same category id, which is why the
      // places later share one category row in search.
      data.post(bob, data.place(bob, name, west ? 37.77 : 40.72, west ? -122.41 : -74.0), "c5", "Slice");
    }
    // Signing a second user in means search runs as someone other than the poster.
    data.signIn(app(), "ann@example.com", "Ann");
    return home();
  }

  /** Opens search from the bottom bar and waits for the popular results. */
  static SearchActivity openSearch(MainActivity main) {
    main.findViewById(R.id.bottom_menu_search_btn).performClick();
    // next() returns the intent the click started, so the activity is built with whatever extras
    // the home screen put on it.
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next().intent).setup().get();
    // A non-empty list is the sign that popular results have loaded; without this wait, rows()
    // could read an empty adapter.
    waitFor(() -> results(search).getCount() > 0);
    return search;
  }

  static ListView results(SearchActivity search) {
    return search.findViewById(R.id.results);
  }

  /** The texts of all the list's rows (as seen when scrolling through it), one a line. */
  static String rows(ListView list) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      // Each row is built fresh from the adapter with no recycled view, so rows outside the
      // visible area are read too; the cast requires every row view to be a TextView.
      text.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('\n');
    }
    return text.toString();
  }

  /** Types into a field and waits until the list's rows are as expected. */
  static String type(SearchActivity search, int field, String text, Predicate<String> expected) {
    ((EditText) search.findViewById(field)).setText(text);
    // The predicate is retested on freshly built rows at each poll, because results arrive after
    // setText and an intermediate list must not pass.
    waitFor(() -> expected.test(rows(results(search))));
    return rows(results(search));
  }

  /** Taps the row with this text. */
  static void tap(ListView list, String title) {
    // Matching is on the whole row text, so a title that is only a prefix of a row is not found;
    // when two rows share a text, the first one is tapped.
    int i = java.util.Arrays.asList(rows(list).split("\n")).indexOf(title);
    // The current rows serve as the failure message, so a missing title shows what was listed
    // instead.
    assertTrue(rows(list), i >= 0);
    list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
  }

  @Test
  public void popularThenATermGroupedWithShowMoreThenAResultOpensItsDeck() {
    SearchActivity search = openSearch(bobsPizzaPlaces(new TestData(server.origin())));
    String popular = rows(results(search));
    // Popular results are grouped under upper-case section headers, and the category, user and
    // place sections are each checked.
    assertTrue(popular, popular.contains("CATEGORIES\nPizza\n") && popular.contains("USERS\nBob\n"));
    // Only three places appear before the SHOW MORE row, in reverse order of posting, so the
    // first-posted place stays hidden until the section is expanded.
    assertTrue(popular, popular.contains("PLACES\nPizza West\nPizza Tre\nPizza Due\nSHOW MORE PLACES\n"));

    // Waiting for the USERS header to disappear tells the term's results apart from the popular
    // list that is still on screen.
    String found = type(search, R.id.searchfield, "pizza", r -> !r.contains("USERS"));
    assertTrue(found, found.contains("CATEGORIES\nPizza\n") && found.contains("SHOW MORE PLACES"));
    // With no location picked, the request carries latlng=0.
    assertTrue(server.log().contains("GET /dev/feeds/search?latlng=0&q=pizza -> 200"));

    tap(results(search), "SHOW MORE PLACES");
    waitFor(() -> true);
    // The expanded section lists all four places, with no header and no show-more row.
    assertEquals("Pizza West\nPizza Tre\nPizza Due\nPizza Uno\n", rows(results(search)));
    // In this mode the title field shows the section name and the search field is hidden.
    assertEquals("PLACES", ((EditText) search.findViewById(R.id.titlefield)).getText().toString());
    assertEquals(View.INVISIBLE, search.findViewById(R.id.searchfield).getVisibility());

    tap(results(search), "Pizza Uno");
    Intent deck = next().intent;
    assertEquals(SearchResultsActivity.class.getName(), deck.getComponent().getClassName());
    SearchResult result = deck.getParcelableExtra("result");
    assertEquals("Pizza Uno", result.getTitle());
    // The deck receives a SearchResult whose feed URL is built on the server origin under the
    // places path.
    assertTrue(result.getFeedUrl().startsWith(server.origin() + "/dev/feeds/places/"));
    // Opening a result finishes the search screen.
    assertTrue(search.isFinishing());
  }

  @Test
  public void aPickedLocationNarrowsTheSearchAndGoesWithTheDeck_aUserOpensTheProfile() {
    MainActivity main = bobsPizzaPlaces(new TestData(server.origin()));
    SearchActivity search = openSearch(main);
    search.findViewById(R.id.locationfield).requestFocus();
    // Focusing the location field and typing empty text lists the suggestions, and the first and
    // last entries are checked.
    type(search, R.id.locationfield, "", r -> r.startsWith("San Francisco, CA\n") && r.endsWith("Brooklyn, NY\n"));
    type(search, R.id.locationfield, "york", r -> r.equals("New York, NY\n"));
    tap(results(search), "New York, NY");
    // Picking a suggestion empties the result list, puts the label in the field and stores the
    // location in AppPrefs.
    assertEquals(0, results(search).getCount());
    assertEquals("New York, NY", ((EditText) search.findViewById(R.id.locationfield)).getText().toString());
    assertEquals("New York, NY", AppPrefs.getLocation(app()).getLabel());

    String near = type(search, R.id.searchfield, "pizza", r -> r.contains("PLACES"));
    // The place at the far coordinates drops out once the search is tied to the picked location.
    assertTrue(near, near.contains("PLACES\nPizza Tre\nPizza Due\nPizza Uno\n") && !near.contains("West"));
    // The picked coordinates are sent with six decimals and a URL-encoded comma, so 40.7128 is
    // sent as 40.712800.
    assertTrue(server.log().contains("GET /dev/feeds/search?latlng=40.712800%2C-74.006000&q=pizza -> 200"));
    tap(results(search), "Pizza Uno");
    // The deck intent also carries the picked location under "location".
    LocationModel location = next().intent.getParcelableExtra("location");
    assertEquals(40.7128, location.getCoordinates().getLatitude(), 1e-6);

    // A second search screen shows the location stored earlier rather than an empty field.
    SearchActivity again = openSearch(main);
    assertEquals("New York, NY", ((EditText) again.findViewById(R.id.locationfield)).getText().toString());
    // A user row opens ProfileActivity with that user's id as "user_id".
    tap(results(again), "Bob");
    Intent profile = next().intent;
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals("u1", profile.getStringExtra("user_id"));
  }
}
