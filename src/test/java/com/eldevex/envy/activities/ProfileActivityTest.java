/*
 * Drives the profile screens end to end against the test server: the signed-in user's own profile,
 * another user's profile with follow and unfollow, the followers and following lists, and a photo
 * view cleared while its load is under way. Each test first seeds users, posts and follows through
 * TestData, then taps through the real activities. The static helpers here (start the home feed,
 * reach list rows, open the started screen, return a result, read or tap the shown alert, sync
 * focus, pull to refresh) are shared by the envy box and settings tests. Every step waits for what
 * it needs before moving on, because loads and server calls finish after the tap that starts them.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.components.EnvySwipeRefreshLayout;
import com.eldevex.envy.components.GlideCircleImageView;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.eldevex.envy.activities.SearchResultsActivityTest.redPicture;
import static com.eldevex.envy.activities.SearchResultsActivityTest.sized;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own and other users' profiles with follow / unfollow; followers / following lists with search, follow /
 * unfollow from a row, pull to refresh, and the profile reloading after a change there. Also the screen
 * steps the other profile tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends AppTestBase {

  /**
   * Rebuilt before each test so seeded users, posts and follows start from an empty server state.
   */
  TestData data;

  @Before
  public void freshApp() {
    // The app's in-memory cache outlives a test in the same process; a started app has none.
    data = new TestData(server.origin());
  }

  /** Starts the app on the home feed; waits until the feed shows. */
  static MainActivity home() {
    // setup() takes the activity through create, start and resume, so the feed begins loading at
    // once.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView feed = main.findViewById(R.id.feed);
    // The adapter must hold more items than headers, and that many child views must exist, so at
    // least one real feed row has been laid out before the test touches it.
    waitFor(() -> feed.getCount() > feed.getHeaderViewsCount() && feed.getChildCount() > feed.getHeaderViewsCount());
    return main;
  }

  /** The shown view of a list position, scrolled to when it is out of sight. */
  static View row(AdapterView<?> list, int position) {
    // Runs pending layout first so the first and last visible positions are current.
    shadowOf(Looper.getMainLooper()).idle();
    if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
      // setSelection scrolls the row into view; the idle after it lays out the new children before
      // the index is computed.
      list.setSelection(position);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Child views are indexed from the first visible row: with position 5 and first visible 3,
    // this returns child 2.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  /** Taps a list row; the list reports a tap on a row that is enabled. */
  static void tapRow(AdapterView<?> list, int position) {
    View row = row(list, position);
    // A click on a disabled row, such as a header or footer, is skipped, so a test can check that
    // tapping such a row starts nothing.
    if (((ListAdapter) list.getAdapter()).isEnabled(position)) {
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
  }

  /** Opens the screen the activity started last, as the system would. */
  static <T extends Activity> T open(Activity from, Class<T> type) {
    // Takes the most recent start request recorded for this activity, fails if it is for another
    // screen, then builds that screen from the same intent so its extras arrive as the app sent
    // them.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Hands the finished screen's result back to the screen that started it for one. */
  static void returnResult(Activity from, Activity child) {
    // Precondition: from must have started its child for a result. The request is matched back to
    // it, so from receives the child's result code and data the way the system would deliver them.
    Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
    shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  /** The (support) alert dialog that shows, once one does; a progress dialog shown after it doesn't hide it. */
  static android.support.v7.app.AlertDialog shownAlert() {
    // A one-element array lets the lambda store its find, since a lambda cannot assign a local
    // variable.
    android.support.v7.app.AlertDialog[] alert = new android.support.v7.app.AlertDialog[1];
    waitFor(() -> {
      // Keeps the last showing support AlertDialog; other dialog types, such as a progress dialog,
      // never replace it.
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
          alert[0] = (android.support.v7.app.AlertDialog) dialog;
        }
      }
      return alert[0] != null;
    });
    return alert[0];
  }

  /** The texts of the alert dialog shown last. */
  static String dialogText() {
    return visibleText(shownAlert().getWindow().getDecorView());
  }

  /** Taps a button of the alert dialog shown last. */
  static void tapDialogButton(int which) {
    // Idling runs the click's posted work, such as dismissing the dialog and its listener's
    // follow-up, before the test reads the screen again.
    shownAlert().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Tells the shadow activity which view has the focus now, as the window would. */
  static void syncFocus(Activity activity) {
    // Edit tests call this after EDIT moves focus to a field, so code that asks the activity for
    // its current focus finds that field.
    shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
  }

  /**
   * The screen's shown texts joined by newlines, which is the form the contains(...) checks match.
   */
  static String text(Activity activity) {
    return visibleText(activity.getWindow().getDecorView());
  }

  /**
   * Returns the same activity so it can wrap open(...) in one expression; it waits until the
   * profile list has an adapter and at least one row.
   */
  static ProfileActivity loaded(ProfileActivity profile) {
    ListView list = profile.findViewById(R.id.list);
    waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
    return profile;
  }

  /** Pulls the list down far enough to start a refresh, as a finger would; the screen then draws its frames. */
  static void pull(EnvySwipeRefreshLayout swipe) {
    // Real view animations are needed for the refresh spinner to move; they are switched back off
    // at the end so later tests are not affected.
    ShadowView.setUseRealViewAnimations(true);
    long t = SystemClock.uptimeMillis();
    swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    // A drag from y=100 to y=900 in 40 px steps (110, 150 … 890, then up at 900), all sent with
    // the same event time.
    for (int y = 110; y <= 900; y += 40) {
      swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
    }
    swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    // An offscreen 320×480 bitmap that receives each drawn frame.
    Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    // Thirty frames of 16 ms, about half a second, give the release animation time to finish and
    // start the refresh.
    for (int frame = 0; frame < 30; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      // The view's drawing time is set to the current clock by reflection so the animations, which
      // read it while drawing, see time pass between frames.
      ReflectionHelpers.setField(ReflectionHelpers.getField(swipe, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
      swipe.getRootView().draw(screen);
    }
    ShadowView.setUseRealViewAnimations(false);
  }

  /**
   * Only attached children are searched. A child without a name label, such as a header, is
   * skipped, and a missing name fails the test with the name in the message.
   */
  static View userRow(RecyclerView recycler, String name) {
    for (int i = 0; i < recycler.getChildCount(); i++) {
      TextView label = recycler.getChildAt(i).findViewById(R.id.name);
      if (label != null && label.getText().toString().equals(name)) {
        return recycler.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  @Test
  public void ownProfileAndAnotherUsersWithFollowAndUnfollow() {
    // The returned value is Bob's credential, which later TestData calls take as the acting user.
    String bob = data.register("bob@example.com", "Bob");
    data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Great pizza");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = home();

    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity mine = loaded(open(main, ProfileActivity.class));
    // Passing the screen text as the message shows the whole screen when the check fails.
    assertTrue(text(mine), text(mine).contains("Ann\nFollowers 0\n Followings 0\nPosts\n"));
    assertEquals(3, ((ListView) mine.findViewById(R.id.list)).getCount());
    // An empty user id is no id: the own profile.
    Intent none = new Intent(main, ProfileActivity.class).putExtra("user_id", "");
    // The profile still renders the signed-in user when user_id is present but empty.
    String own = text(loaded(Robolectric.buildActivity(ProfileActivity.class, none).setup().get()));
    assertTrue(own, own.contains("Ann\nFollowers 0\n Followings 0\nPosts\n"));

    // Tapping the author name on a feed row opens that author's profile.
    row((ListView) main.findViewById(R.id.feed), 2).findViewById(R.id.feed_name).performClick();
    ProfileActivity his = loaded(open(main, ProfileActivity.class));
    assertTrue(text(his), text(his).contains("Bob\nFollowers 0\n Followings 0\nFOLLOW\nPosts\n"));
    his.findViewById(R.id.follow).performClick();
    // Counts are read only after the server has logged a successful follow request, so the profile
    // has the answer to show.
    waitFor(() -> server.log().contains("POST /dev/follow/users/u1 -> 200"));
    // One follower turns the label singular ("Follower 1"), and the button flips to UNFOLLOW.
    assertTrue(text(his), text(his).contains("Bob\nFollower 1\n Followings 0\nUNFOLLOW\n"));
    his.findViewById(R.id.follow).performClick();
    waitFor(() -> server.log().contains("DELETE /dev/follow/users/u1 -> 200"));
    assertTrue(text(his), text(his).contains("Bob\nFollowers 0\n Followings 0\nFOLLOW\n"));
  }

  @Test
  public void followingListSearchUnfollowRefreshAndProfileReload() {
    data.register("carl@example.com", "Carl");
    data.register("dave@example.com", "Dave");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    // Follows are made through the API before the app starts, so the profile counts come from the
    // server.
    data.call("POST", "follow/users/u1", ann, "", null);
    data.call("POST", "follow/users/u2", ann, "", null);
    // Built without home(), so the profile is opened without waiting for the feed.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity profile = loaded(open(main, ProfileActivity.class));
    assertTrue(text(profile), text(profile).contains(" Followings 2\n"));

    profile.findViewById(R.id.following_info).performClick();
    FollowersActivity list = open(profile, FollowersActivity.class);
    RecyclerView recycler = list.findViewById(R.id.recycler);
    // Three children for two followed users, plus the FOLLOWING header checked below.
    waitFor(() -> recycler.getChildCount() == 3 && text(list).contains("Dave\nUNFOLLOW"));
    assertTrue(text(list), text(list).contains("FOLLOWING\n") && text(list).contains("Carl\nUNFOLLOW\nDave\nUNFOLLOW\n"));

    ((EditText) list.findViewById(R.id.search_field)).setText("DA");
    waitFor(() -> recycler.getChildCount() == 2);
    userRow(recycler, "Dave").findViewById(R.id.follow_btn).performClick();
    // After an unfollow the row stays in the list with its button reset to FOLLOW.
    waitFor(() -> text(list).contains("Dave\nFOLLOW\n"));
    assertTrue(server.log().contains("DELETE /dev/follow/users/u2 -> 200"));

    ((EditText) list.findViewById(R.id.search_field)).setText("");
    // The search is cleared first so the refreshed list is unfiltered; Dave is then gone after the
    // reload, leaving only the header and Carl.
    pull(list.findViewById(R.id.swipe));
    waitFor(() -> recycler.getChildCount() == 2);
    assertTrue(text(list), text(list).contains("Carl\nUNFOLLOW\n"));

    list.findViewById(R.id.top_navbar_back).performClick();
    // Finishing the list returns a result to the profile, which reloads and shows one followed
    // user with the singular label.
    returnResult(profile, list);
    waitFor(() -> text(profile).contains(" Following 1\n"));
  }

  @Test
  public void followersRowsFollowOpenProfilesAndOwnRowHasNoButton() {
    data.register("bob@example.com", "Bob");
    String carl = data.register("carl@example.com", "Carl");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    // Ann and Carl both follow the user opened next, who has two followers.
    data.call("POST", "follow/users/u1", AppPrefs.getToken(RuntimeEnvironment.getApplication()), "", null);
    data.call("POST", "follow/users/u1", carl, "", null);
    Intent bob = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", "u1");
    ProfileActivity profile = loaded(Robolectric.buildActivity(ProfileActivity.class, bob).setup().get());

    profile.findViewById(R.id.followers_info).performClick();
    FollowersActivity list = open(profile, FollowersActivity.class);
    RecyclerView recycler = list.findViewById(R.id.recycler);
    waitFor(() -> text(list).contains("Carl\nFOLLOW\n"));
    // Ann's own row shows no follow button: her name is followed directly by Carl's.
    assertTrue(text(list), text(list).contains("FOLLOWERS\n") && text(list).contains("Ann\nCarl\nFOLLOW\n"));
    userRow(recycler, "Carl").findViewById(R.id.follow_btn).performClick();
    waitFor(() -> text(list).contains("Carl\nUNFOLLOW\n"));

    // Tapping a row outside its button opens that user's profile; Carl shows one follower (Ann,
    // just now) and one followed user.
    userRow(recycler, "Carl").performClick();
    ProfileActivity his = loaded(open(list, ProfileActivity.class));
    assertTrue(text(his), text(his).contains("Carl\nFollower 1\n Following 1\nUNFOLLOW\nPosts\n"));
    // The list activity stays alive under the new profile, so its rows can still be tapped.
    userRow(recycler, "Ann").performClick();
    ProfileActivity mine = loaded(open(list, ProfileActivity.class));
    // Ann's profile now counts two followed users: the one seeded and Carl.
    assertTrue(text(mine), text(mine).contains("Ann\nFollowers 0\n Followings 2\nPosts\n"));
  }

  @Test
  public void aRowPhotoClearedWhileItsLoadWasUnderWayStaysEmpty() throws Exception {
    String picture = redPicture();
    GlideCircleImageView photo = sized(new GlideCircleImageView(RuntimeEnvironment.getApplication()));
    photo.setImage(picture);
    // The view is cleared before its load can finish.
    photo.clear();
    GlideCircleImageView other = sized(new GlideCircleImageView(RuntimeEnvironment.getApplication()));
    other.setImage(picture);
    // A second view loading the same picture shows that the load has had time to complete, so the
    // first view's empty drawable cannot be a load still pending.
    waitFor(() -> other.getDrawable() != null);
    assertNull(photo.getDrawable());
  }
}
