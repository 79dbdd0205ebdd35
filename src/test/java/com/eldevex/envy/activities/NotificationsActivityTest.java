/*
 * Tests the notification list against the test server. The @Before step signs one user in and has
 * a second user follow her, envy her post and comment on it, so her list starts with notices.
 * open() enters the list from the home bottom bar, and tapRow taps a row and returns the intent it
 * starts; feed() then checks and loads the feed screen that an intent opens. The swipeLeft and
 * answer helpers drive the swipe-to-delete question. The shared fields hold tokens and ids that
 * the tests reuse in direct server calls through data.call.
 */
package com.eldevex.envy.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification list: Bob follows Ann, envies her post and comments on it; her post is in its
 * category's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends AppTestBase {

  /**
   * The fields are set in notices(): annToken and bob are bearer tokens for server calls, while
   * bobId, post and place are server ids.
   */
  TestData data;
  String annToken;
  String bobId;
  String post;
  String bob;
  String place;

  @Before
  public void notices() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    data = new TestData(server.origin());
    // signIn returns the signed-in user's id, which the follow call below uses; her token is then
    // read from the app's prefs.
    String ann = data.signIn(RuntimeEnvironment.getApplication(), "ann@x.example", "Ann");
    annToken = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    bob = data.register("bob@x.example", "Bob");
    bobId = data.call("GET", "profiles/me", bob, null, null).getAsJsonObject("profile").get("id").getAsString();
    place = data.place(annToken, "Luigi's", 34.0, -118.0);
    post = data.post(annToken, place, "c5", "crust");
    // The follow, envy and comment each create a notice for the post's owner. The first test
    // expects four rows, three from these and one that opens the post's category feed.
    data.call("POST", "follow/users/" + ann, bob, "", null);
    data.call("POST", "save/" + post + "/envy", bob, "", null);
    data.call("POST", "posts/" + post + "/comments", bob, "comment=Looks+great", null);
  }

  static RecyclerView list(NotificationsActivity activity) {
    return activity.findViewById(R.id.list);
  }

  /** Opens the list from the bottom bar of the home screen, as a user does. */
  NotificationsActivity open() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    home.findViewById(R.id.bottom_menu_notifications_btn).performClick();
    // The bottom button starts the list for a result, so the intent is taken from the for-result
    // queue.
    NotificationsActivity activity =
        Robolectric.buildActivity(NotificationsActivity.class, shadowOf(home).getNextStartedActivityForResult().intent)
            .setup().get();
    waitFor(() -> list(activity).getAdapter() != null && list(activity).getChildCount() > 0);
    return activity;
  }

  /** Scrolls to row i, taps it and returns the screen it opens. */
  static Intent tapRow(NotificationsActivity activity, int i) {
    // A row that is not laid out has no view holder, so the list scrolls first and the code waits
    // for the holder before clicking.
    list(activity).scrollToPosition(i);
    waitFor(() -> list(activity).findViewHolderForAdapterPosition(i) != null);
    list(activity).findViewHolderForAdapterPosition(i).itemView.performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  @Test
  public void openingMarksAllReadAndRowsRouteToTheirScreens() {
    NotificationsActivity activity = open();
    // Rows are newest first, so the comment notice comes before the envy and follow notices.
    assertEquals(4, list(activity).getAdapter().getItemCount());
    assertTrue(visibleText(list(activity)).startsWith("New comment\nBob commented on your post.\nLooks great\n"));
    // Opening the list marks every notice read on the server as well as on screen.
    JsonArray notices = data.call("GET", "notifications", annToken, null, null).getAsJsonArray("notifications");
    notices.forEach(n -> assertTrue(n.getAsJsonObject().get("read").getAsBoolean()));

    Intent comments = tapRow(activity, 0);
    assertEquals(PostDetailActivity.class.getName(), comments.getComponent().getClassName());
    // Only the comment row asks the detail screen to show comments; the envy row sets no such
    // extra.
    assertTrue(comments.getBooleanExtra("show_comments", false));
    assertTrue(comments.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));

    Intent envy = tapRow(activity, 1);
    assertEquals(PostDetailActivity.class.getName(), envy.getComponent().getClassName());
    assertFalse(envy.hasExtra("show_comments"));
    assertTrue(envy.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));

    Intent follower = tapRow(activity, 2);
    assertEquals(ProfileActivity.class.getName(), follower.getComponent().getClassName());
    assertEquals(bobId, follower.getStringExtra("user_id"));

    assertEquals(List.of(post), feed(tapRow(activity, 3), "categories/c5"));
  }

  /** Ann follows Bob and her own place, Bob follows it and posts there: feed and place rows open and load. */
  @Test
  public void postAndPlaceFollowRowsOpenTheirFeedsAndThePlace() {
    // These three follows and the new post add three notices to the four from setup, seven in all.
    // Row 0 opens the place feed with both posts, newest first. Row 1 opens the second user's feed
    // with only his post. Row 2 opens the place profile by id.
    data.call("POST", "follow/users/" + bobId, annToken, "", null);
    data.call("POST", "follow/places/" + place, annToken, "", null);
    data.call("POST", "follow/places/" + place, bob, "", null);
    String latte = data.post(bob, place, "c3", "latte");
    NotificationsActivity activity = open();
    assertEquals(7, list(activity).getAdapter().getItemCount());
    assertEquals(List.of(latte, post), feed(tapRow(activity, 0), "feeds/places/" + place));
    assertEquals(List.of(latte), feed(tapRow(activity, 1), "feeds/users/" + bobId));

    Intent managed = tapRow(activity, 2);
    assertEquals(place, managed.getStringExtra("placeIdOverriden"));
    PlaceProfileActivity shown = Robolectric.buildActivity(PlaceProfileActivity.class, managed).setup().get();
    waitFor(() -> visibleText(shown.getWindow().getDecorView()).contains("Luigi's\n0 likes"));
  }

  /** Checks the feed screen's url, opens it and returns the ids of the posts in its grid. */
  List<String> feed(Intent intent, String path) {
    assertEquals(ProfileFolder.class.getName(), intent.getComponent().getClassName());
    // The feed URL is the server origin plus "/dev/" plus the path, for example origin +
    // "/dev/categories/c5".
    assertEquals(server.origin() + "/dev/" + path, intent.getStringExtra("url"));
    ProfileFolder folder = Robolectric.buildActivity(ProfileFolder.class, intent).setup().get();
    waitFor(() -> ((GridView) folder.findViewById(R.id.list)).getAdapter() != null);
    // Each feed result's post id sits under "object"; optString gives "" rather than throwing when
    // it is missing.
    return folder.feedResults.stream().map(o -> o.optJSONObject("object").optString("id")).collect(Collectors.toList());
  }

  /** Swipes row i to the left with a finger. */
  static void swipeLeft(RecyclerView list, int i) {
    View row = list.getChildAt(i);
    // The gesture runs at the row's vertical middle. It starts 10 px from the right edge and moves
    // a tenth of the width every 10 ms. For a 1000 px list it goes 990, 890 and so on to -10, and
    // it lifts at -1000 at 110 ms, far enough to count as a fling.
    float y = row.getTop() + row.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
    for (int s = 1; s <= 10; s++) {
      list.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 10, MotionEvent.ACTION_MOVE,
          list.getWidth() - 10 - s * list.getWidth() / 10f, y, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, -list.getWidth(), y, 0));
  }

  /** Waits, while the row slides away, for the question and taps one of its buttons. */
  static void answer(int button) {
    waitFor(() -> {
      // Each check idles the main looper by 100 ms, which lets the slide-away animation advance
      // until the question dialog appears.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    });
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
  }

  @Test
  public void swipeAsksThenGoesBackOrDeletes() {
    NotificationsActivity activity = open();
    RecyclerView.Adapter shown = list(activity).getAdapter();
    swipeLeft(list(activity), 0);
    answer(DialogInterface.BUTTON_POSITIVE);
    // The positive answer keeps the notice: the list is reloaded into a new adapter, and the
    // comment is still on top.
    waitFor(() -> list(activity).getAdapter() != shown && list(activity).getChildCount() == 3);
    assertTrue(visibleText(list(activity)).startsWith("New comment"));

    swipeLeft(list(activity), 0);
    // The negative answer deletes the notice both in the list and on the server, leaving three
    // rows with the envy notice on top.
    answer(DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
    assertTrue(visibleText(list(activity)).startsWith("New envy"));
    assertEquals(3, data.call("GET", "notifications", annToken, null, null).getAsJsonArray("notifications").size());
  }

  /** A session the server no longer knows: the list cannot load. */
  @Test
  public void aFailedLoadHidesTheIndicator() {
    // The server rejects this token with 401, so the load fails. The check is that the loading
    // dialog is still dismissed.
    AppPrefs.saveToken(RuntimeEnvironment.getApplication(), "expired");
    Robolectric.buildActivity(NotificationsActivity.class).setup();
    waitFor(() -> server.log().contains("GET /dev/notifications -> 401"));
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
  }
}
