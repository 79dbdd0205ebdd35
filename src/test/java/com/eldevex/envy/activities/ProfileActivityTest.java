package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.singleton.dataSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own and other users' profiles: header, folders, follow / unfollow (job 32).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTestBase {

  TestData data;

  @Before
  public void freshApp() {
    // The app's in-memory cache outlives a test in the same process; a started app has none.
    dataSingleton.removeInstance();
    data = new TestData(server.origin());
  }

  /** Starts the app on the home feed; waits until the feed shows. */
  static MainActivity home() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView feed = main.findViewById(R.id.feed);
    waitFor(() -> feed.getCount() > feed.getHeaderViewsCount() && feed.getChildCount() > feed.getHeaderViewsCount());
    return main;
  }

  /** The shown view of a list position, scrolled to when it is out of sight. */
  static View row(AdapterView<?> list, int position) {
    shadowOf(android.os.Looper.getMainLooper()).idle();
    if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
      list.setSelection(position);
      shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  /** Taps a list row; the list reports a tap on a row that is enabled. */
  static void tapRow(AdapterView<?> list, int position) {
    View row = row(list, position);
    if (((android.widget.ListAdapter) list.getAdapter()).isEnabled(position)) {
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
  }

  /** Opens the screen the activity started last, as the system would. */
  static <T extends Activity> T open(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Hands the finished screen's result back to the screen that started it for one. */
  static void returnResult(Activity from, Activity child) {
    Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
    shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  /** The texts of the dialog shown last. */
  static String dialogText() {
    shadowOf(android.os.Looper.getMainLooper()).idle();
    return visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  /** Taps a button of the (support) alert dialog shown last. */
  static void tapDialogButton(int which) {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Tells the shadow activity which view has the focus now, as the window would. */
  static void syncFocus(Activity activity) {
    shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
  }

  static String text(Activity activity) {
    return visibleText(activity.getWindow().getDecorView());
  }

  static ProfileActivity loaded(ProfileActivity profile) {
    ListView list = profile.findViewById(R.id.list);
    waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
    return profile;
  }

  @Test
  public void ownProfileAndAnotherUsersWithFollowAndUnfollow() {
    String bob = data.register("bob@example.com", "Bob");
    data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Great pizza");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = home();

    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity mine = loaded(open(main, ProfileActivity.class));
    String header = text(mine);
    assertTrue(header, header.contains("Ann\nFollowers 0\n Followings 0\nPosts\n"));
    assertEquals(View.GONE, mine.findViewById(R.id.follow).getVisibility());
    ListView folders = mine.findViewById(R.id.list);
    assertEquals(3, folders.getCount());

    ListView feed = main.findViewById(R.id.feed);
    row(feed, 2).findViewById(R.id.feed_name).performClick();
    ProfileActivity his = loaded(open(main, ProfileActivity.class));
    TextView follow = his.findViewById(R.id.follow);
    assertTrue(text(his), text(his).contains("Bob\nFollowers 0\n Followings 0\nFOLLOW\nPosts\n"));
    follow.performClick();
    waitFor(() -> server.log().contains("POST /dev/follow/users/u1 -> 200"));
    assertTrue(text(his), text(his).contains("Bob\nFollower 1\n Followings 0\nUNFOLLOW\n"));
    ((TextView) his.findViewById(R.id.follow)).performClick();
    waitFor(() -> server.log().contains("DELETE /dev/follow/users/u1 -> 200"));
    assertTrue(text(his), text(his).contains("Bob\nFollowers 0\n Followings 0\nFOLLOW\n"));
  }
}
