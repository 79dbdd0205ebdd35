/*
 * Tests the place profile screen, opened by tapping the location of the first feed post. The
 * screen's HeaderGridView puts the place header in the first row, so post cells start at the index
 * equal to the column count. The tests check the header text and the follow toggle's requests, how
 * a grid cell and the header open the detail and popup screens, and that the manager sees no
 * follow button. They also mutate the loaded feedResults and profileData to check rendering of a
 * post with no media and an address with no second line.
 */
package com.eldevex.envy.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.helpers.HeaderGridView;
import com.eldevex.envy.utils.AppPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.eldevex.envy.activities.PostDetailActivityTest.app;
import static com.eldevex.envy.activities.PostDetailActivityTest.firstRow;
import static com.eldevex.envy.activities.PostDetailActivityTest.home;
import static com.eldevex.envy.activities.PostDetailActivityTest.next;
import static com.eldevex.envy.activities.PostDetailActivityTest.tapAndGetUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The place profile: header, follow / unfollow, the post grid to the detail, the header to the place popup.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceProfileActivityTest extends AppTestBase {

  private PlaceProfileActivity openPlaceFromFeed() {
    // Tapping the location starts the place profile, and the helper builds it from that started
    // intent.
    firstRow(home()).findViewById(R.id.feed_location).performClick();
    PlaceProfileActivity place = Robolectric.buildActivity(PlaceProfileActivity.class, next().intent).setup().get();
    HeaderGridView grid = place.findViewById(R.id.list);
    // More children than columns means the header row plus at least one post cell are laid out.
    waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > grid.getNumColumns());
    return place;
  }

  @Test
  public void placeShowsItsHeaderFollowsOpensAPostAndItsPopup() {
    TestData data = new TestData(server.origin());
    String post = PostDetailActivityTest.bobPostsAndAnnSignsIn(data);
    PlaceProfileActivity place = openPlaceFromFeed();
    HeaderGridView grid = place.findViewById(R.id.list);
    // The header is found as the follow button's parent, because the grid does not expose it
    // directly.
    View header = (View) grid.findViewById(R.id.follow).getParent();
    assertEquals("Luigi's\n0 likes\n1 Main St  Springfield, CA\nFOLLOW\n", visibleText(header));

    Button follow = header.findViewById(R.id.follow);
    // The label flips at once, before the server answers. The test then waits for the matching
    // POST and DELETE to appear in the log.
    follow.performClick();
    assertEquals("UNFOLLOW", follow.getText().toString());
    String placeId = place.placeId;
    waitFor(() -> server.log().contains("POST /dev/follow/places/" + placeId + " -> 200"));
    follow.performClick();
    assertEquals("FOLLOW", follow.getText().toString());
    waitFor(() -> server.log().contains("DELETE /dev/follow/places/" + placeId + " -> 200"));

    int firstCell = grid.getNumColumns(); // the header fills the first row
    grid.performItemClick(grid.getChildAt(firstCell), firstCell, 0);
    assertTrue(next().intent.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));

    header.performClick();
    PlaceDetailPopup popup = Robolectric.buildActivity(PlaceDetailPopup.class, next().intent).setup().get();
    assertTrue(visibleText(popup.getWindow().getDecorView()).contains("Luigi's\nSpringfield, CA\n0 likes\n"
        + "1 Main St Springfield, CA\n555-0100\nhttps://place.example\n"));
    // The phone "555-0100" is dialed with its digits only. The map query carries the coordinates
    // followed by the place name in parentheses.
    assertEquals("tel:5550100", tapAndGetUri(popup, R.id.phone));
    assertEquals("geo:0,0?q=40.5,-74.25 (Luigi's)", tapAndGetUri(popup, R.id.address));
    assertEquals("https://place.example", tapAndGetUri(popup, R.id.url));
  }

  @Test
  public void theManagerOfAPlaceHasNoFollowButton() {
    TestData data = new TestData(server.origin());
    data.signIn(app(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(app());
    data.post(ann, data.place(ann, "Ann's Diner", 40.5, -74.25), "c5", "Pancakes");
    View grid = openPlaceFromFeed().findViewById(R.id.list);
    // When the signed-in user created the place, the follow button is hidden.
    assertEquals(View.GONE, grid.findViewById(R.id.follow).getVisibility());
    assertTrue(visibleText(grid).startsWith("Ann's Diner\n0 likes\n"));
  }

  /** Posts and places from a server that leaves out what the stand-in always sends. */
  @Test
  public void aPostWithoutPicturesAndAnAddressWithoutSecondLineStillShow() throws JSONException {
    PostDetailActivityTest.bobPostsAndAnnSignsIn(new TestData(server.origin()));
    PlaceProfileActivity place = openPlaceFromFeed();
    HeaderGridView grid = place.findViewById(R.id.list);
    // Replacing the first post's media with an empty array, then building that cell directly,
    // checks that a post without pictures still gives a view.
    place.feedResults.get(0).getJSONObject("object").put("media", new JSONArray());
    assertNotNull(grid.getAdapter().getView(grid.getNumColumns(), null, grid));

    // After street2 is removed, setHeaderData is re-run on a freshly inflated header. The info
    // line keeps its "1 Main St  Springfield, CA" form with two spaces, and this header's follow
    // button still posts.
    place.profileData.getJSONObject("address").remove("street2");
    View header = LayoutInflater.from(place).inflate(R.layout.list_profile_item, null);
    place.setHeaderData(header);
    TextView info = header.findViewById(R.id.info_text);
    assertEquals("0 likes\n1 Main St  Springfield, CA", info.getText().toString());
    header.findViewById(R.id.follow).performClick();
    waitFor(() -> server.log().contains("POST /dev/follow/places/" + place.placeId + " -> 200"));
  }
}
