/*
 * Drives the add-business activity that the post's place step starts for a result. Each test walks
 * a post to the place step and keeps the intent it started. It grants location and sets the device
 * position, then builds AddBusinessActivity from that intent and works through its steps: search,
 * location, address, category and confirmation. At the end it hands the activity's result code and
 * intent back to the post with receiveResult, as the system would. openAddBusiness or
 * startAddBusiness must run before the other helpers, since they all read add and addIntent.
 */
package com.eldevex.envy.post;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.post.addBusiness.AddBusinessActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a business from the place step of a post, back to the review with the place.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBusinessTest extends PostTestBase {

  /**
   * Kept so startAddBusiness can build the activity again from the same request, and so
   * receiveResult routes the answer to the request the post made.
   */
  private Intent addIntent;
  /**
   * Replaced by every startAddBusiness call; helpers always act on the latest instance.
   */
  private AddBusinessActivity add;

  /** From the place step's footer, at the device location of San Francisco. */
  private void openAddBusiness(boolean locationAllowed) {
    openPost();
    click(R.id.takepic);
    click(R.id.next);
    searchAndTapFirst("piz");
    type(post, R.id.note, "Best tacos");
    click(R.id.next);
    // With the list waited down to exactly one row, that row is the footer named in the javadoc,
    // and tapping it starts the activity for a result.
    type(post, R.id.title, "zz");
    ListView list = post.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() == 1);
    list.getChildAt(0).performClick();
    addIntent = shadowOf(post).getNextStartedActivityForResult().intent;
    if (locationAllowed) {
      // Left ungranted when locationAllowed is false, so the activity has to ask;
      // locationPermissionIsAskedFirst answers that request.
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(37.7749);
    here.setLongitude(-122.4194);
    // Set before the activity is built, so the position is already known whenever the activity
    // reads it; the first test expects it back as "37.774900, -122.419400" on the location step.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    startAddBusiness();
  }

  private void startAddBusiness() {
    // AutoCompleteTextView shows its dropdown only while it has both view focus and window focus,
    // so windowFocusChanged(true) is needed for suggest to see a popup.
    add = Robolectric.buildActivity(AddBusinessActivity.class, addIntent).setup().windowFocusChanged(true).get();
    // The window manager tells the window it is visible; dropdowns show only then.
    ReflectionHelpers.callInstanceMethod(add.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
        ReflectionHelpers.ClassParameter.from(boolean.class, true));
    waitFor(() -> true);
  }

  /** Answers the location permission request the flow made last. */
  private void answerLocationRequest(int result) {
    assertFalse(add.isFinishing());
    ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
    // Only the first requested permission is checked; any others in the same request are ignored.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
    // The grant must be in place before the callback runs, so a permission check made inside it
    // sees the answer; on denial nothing is granted.
    if (result == PackageManager.PERMISSION_GRANTED) {
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    // Delivered by hand, reusing the request's own code so the activity matches it to its request.
    add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    waitFor(() -> true);
  }

  /** Types into the step's search field and waits for the dropdown. */
  private AutoCompleteTextView suggest(String text) {
    AutoCompleteTextView search = add.findViewById(R.id.search);
    // Focus comes first because the dropdown is only shown for a focused field; without it waitFor
    // on isPopupShowing would not succeed.
    search.requestFocus();
    search.setText(text);
    waitFor(search::isPopupShowing);
    return search;
  }

  private void choose(AutoCompleteTextView search, int row) {
    // setListSelection marks the row, and performCompletion takes the marked row while the popup
    // is showing, as a tap would.
    search.setListSelection(row);
    waitFor(() -> true);
    search.performCompletion();
    waitFor(() -> true);
  }

  private void address(String street, String city, String state, String zip) {
    type(add, R.id.street, street);
    type(add, R.id.city, city);
    type(add, R.id.state, state);
    type(add, R.id.zip_code, zip);
    // Fields are filled in screen order and submitted together; a blank street is rejected, as the
    // second test shows.
    click(add, R.id.next_btn);
  }

  /** Step 7's confirmation hands the place back to the post's place step. */
  private void confirm() {
    waitFor(() -> screen(add).contains("Your business has been added."));
    click(add, R.id.next_btn);
    assertTrue(add.isFinishing());
    // The result code and intent are read from the finishing activity and passed on unchanged.
    shadowOf(post).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    waitFor(() -> true);
  }

  /**
   * Takes the first place the API returns for the name prefix and returns only its address object.
   */
  private JsonObject savedPlace(String name) {
    return data.call("GET", "places/search?q=" + name, token, null, null).getAsJsonArray("places").get(0)
        .getAsJsonObject().getAsJsonObject("address");
  }

  @Test
  public void typedNameIsPlacedAtTheDeviceLocation() {
    openAddBusiness(true);
    AutoCompleteTextView search = suggest("Cafe");
    assertEquals(1, search.getAdapter().getCount());
    assertEquals("Cafe Roma, 526 Columbus Ave, San Francisco",
        ((TextView) search.getAdapter().getView(0, null, search.getRootView().findViewById(R.id.container))).getText().toString());

    // A typed name, not a suggestion, so the flow goes through the location step, which shows the
    // device position.
    type(add, R.id.search, "Joe's Tacos");
    click(add, R.id.next_btn);
    waitFor(() -> screen(add).contains("37.774900, -122.419400"));
    click(add, R.id.next_btn);
    address("9 Taco Way", "San Francisco", "CA", "94110");
    // On the category step the same search field offers categories; row 0 of the "Piz" results is
    // taken.
    choose(suggest("Piz"), 0);
    click(add, R.id.next_btn);
    confirm();
    assertTrue(screen(post).contains("BUSINESS\nJoe's Tacos\n 9 Taco Way, San Francisco, CA\n"));
    // The saved coordinates are the simulated device position, not the one from the suggestion in
    // the next test.
    assertEquals("{\"latitude\":37.7749,\"longitude\":-122.4194}", savedPlace("Joe").get("coordinates").toString());
  }

  @Test
  public void suggestionSkipsTheLocationStepAndBringsItsWebsite() {
    openAddBusiness(true);
    // Picking a suggestion jumps straight to the address form, and its coordinates (37.7955,
    // -122.3937) come from it rather than from the device.
    choose(suggest("Golden"), 0);
    waitFor(() -> add.findViewById(R.id.street) != null);
    click(add, R.id.next_btn);
    assertEquals("Please enter street name", ((EditText) add.findViewById(R.id.street)).getError().toString());
    address("1 Ferry Building", "San Francisco", "CA", "94111");
    // Typing alone does not select a category; next is refused until a dropdown row is chosen.
    AutoCompleteTextView category = suggest("Caf");
    click(add, R.id.next_btn);
    assertEquals("Select business category.", dialogText());
    choose(category, 0);
    click(add, R.id.next_btn);
    confirm();
    assertTrue(screen(post).contains("BUSINESS\nGolden Gate Coffee\n 1 Ferry Building, San Francisco, CA\n\n"
        + "WEBSITE\nhttps://goldengatecoffee.example\n"));
    assertEquals("{\"latitude\":37.7955,\"longitude\":-122.3937}", savedPlace("Golden").get("coordinates").toString());
  }

  @Test
  public void duplicateCheckOffersTheExistingPlace() {
    // A place with the same name near the device position is created first, so the duplicate check
    // has a match to offer.
    data.place(token, "Joe's Tacos", 37.76, -122.41);
    openAddBusiness(true);
    type(add, R.id.search, "Joe's Tacos");
    click(add, R.id.next_btn);
    waitFor(() -> screen(add).contains("Is your business one of these?\nJoe's Tacos\n1 Main St Springfield\n555-0100\n"
        + "None of these\n"));
    // Next with no radio option picked only shows a toast and stays on the step.
    click(add, R.id.next_btn);
    assertEquals("You need to select one option", ShadowToast.getTextOfLatestToast());
    RadioGroup options = add.findViewById(R.id.radio_group);
    options.getChildAt(0).performClick();
    click(add, R.id.next_btn);
    // Picking the existing place finishes at once with RESULT_OK, without the confirmation step.
    assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    shadowOf(post).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    waitFor(() -> screen(post).contains("BUSINESS\nJoe's Tacos\n 1 Main St, Springfield, CA\n"));
  }

  @Test
  public void locationPermissionIsAskedFirst() {
    openAddBusiness(false);
    // A denial finishes the activity; the post still shows its add-business footer afterwards.
    answerLocationRequest(PackageManager.PERMISSION_DENIED);
    assertTrue(add.isFinishing());
    shadowOf(post).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    waitFor(() -> true);
    assertTrue(screen(post).contains("Don't see your place? Add a business\n"));

    // Built again from the same intent, so the activity asks once more; granting this time keeps
    // it open and suggestions work.
    startAddBusiness();
    answerLocationRequest(PackageManager.PERMISSION_GRANTED);
    assertFalse(add.isFinishing());
    assertEquals(1, suggest("Cafe").getAdapter().getCount());
  }
}
