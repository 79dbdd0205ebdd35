/*
 * Checks the bars around the main screen. Before each test, users() resets the global unread
 * count, grants fine location, signs in one user, registers a second one and creates a post by the
 * first. home() builds MainActivity and waits for its feed. Tests click a bar control and read the
 * next started intent through started(), which returns the class name, or the data URL for intents
 * with no component. The badge test drives the count through server calls, a "notification"
 * broadcast, and a pause and resume around the notifications screen.
 */
package com.eldevex.envy.components;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.NotificationsActivity;
import com.eldevex.envy.activities.PostActivity;
import com.eldevex.envy.activities.ProfileActivity;
import com.eldevex.envy.activities.ProfileSettings;
import com.eldevex.envy.activities.SearchActivity;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.comments.CommentsListFragment;
import com.eldevex.envy.home.HomeFragment;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bottom bar's buttons and "more" menu, the unread badge, the top bar's back / close.
 */
@RunWith(RobolectricTestRunner.class)
public class NavbarTest extends AppTestBase {

  TestData data;
  String ann;
  String bob;
  /**
   * Id of the signed-in user's post, which the second user envies and comments on.
   */
  String post;

  @Before
  public void users() {
    // The static count outlives a single test in the same process, so it is zeroed before each
    // one.
    Global.sUnreadNotificationsCount = 0;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    data = new TestData(server.origin());
    ann = data.signIn(RuntimeEnvironment.getApplication(), "ann@x.example", "Ann");
    bob = data.register("bob@x.example", "Bob");
    // The post is made with the signed-in user's token, so it belongs to that user.
    String annToken = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    post = data.post(annToken, data.place(annToken, "Luigi's", 34.0, -118.0), "c5", "crust");
  }

  static MainActivity home(ActivityController<MainActivity> controller) {
    MainActivity activity = controller.setup().get();
    // Tests click only after this wait, once the feed list has more than two rows.
    waitFor(() -> ((android.widget.ListView) activity.findViewById(R.id.feed)).getCount() > 2);
    return activity;
  }

  static String started(MainActivity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Intents with no component, such as the help links, are reported by their data URL; a missing
    // intent would throw here.
    return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
  }

  static TextView bubble(MainActivity activity) {
    return activity.findViewById(R.id.notifications_bubble);
  }

  @Test
  public void bottomBarButtonsAndMoreMenu() {
    MainActivity activity = home(Robolectric.buildActivity(MainActivity.class));
    activity.findViewById(R.id.bottom_menu_search_btn).performClick();
    assertEquals(SearchActivity.class.getName(), started(activity));
    activity.findViewById(R.id.bottom_menu_camera_btn).performClick();
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PostActivity.class.getName(), camera.intent.getComponent().getClassName());
    assertEquals(100, camera.requestCode);
    // Empties the plain started-activity queue, so the next started() reads the notifications
    // click rather than an earlier entry.
    shadowOf(activity).getNextStartedActivity();
    activity.findViewById(R.id.bottom_menu_notifications_btn).performClick();
    assertEquals(NotificationsActivity.class.getName(), started(activity));
    activity.findViewById(R.id.bottom_menu_profile_btn).performClick();
    assertEquals(ProfileActivity.class.getName(), started(activity));

    View menu = activity.findViewById(R.id.more_options_layout);
    String[] items = {"SETTINGS", "HELP", "FEEDBACK"};
    // Help and feedback open the same URL, while settings opens a screen.
    String[] opens = {ProfileSettings.class.getName(), "https://support.sample-app.example/",
        "https://support.sample-app.example/"};
    for (int i = 0; i < items.length; i++) {
      // At the top of every round the menu must be hidden again after the previous item opened
      // something.
      assertEquals(View.GONE, menu.getVisibility());
      activity.findViewById(R.id.bottom_menu_more_btn).performClick();
      assertEquals(View.VISIBLE, menu.getVisibility());
      assertEquals("SETTINGS\nHELP\nFEEDBACK\n", visibleText(menu));
      // A second of main-looper time before the tap and after it lets queued work run, so each
      // round starts from the closed menu checked at the top of the loop.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      ((TextView) ((android.view.ViewGroup) menu).getChildAt(i)).performClick();
      assertEquals(opens[i], started(activity));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  @Test
  public void unreadBadgeCountsAndRefreshes() {
    // The follow and the envy are made with the second user's token, so the notifications go to
    // the signed-in user.
    data.call("POST", "follow/users/" + ann, bob, "", null);
    data.call("POST", "save/" + post + "/envy", bob, "", null);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = home(controller);
    waitFor(() -> bubble(activity).getVisibility() == View.VISIBLE);
    // The badge is expected to read 3 once it shows.
    assertEquals("3", bubble(activity).getText().toString());

    data.call("POST", "posts/" + post + "/comments", bob, "comment=Nice", null);
    // The "notification" broadcast makes the screen fetch the count again, which rises to 4 after
    // the comment.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("notification"));
    waitFor(() -> bubble(activity).getText().toString().equals("4"));

    activity.findViewById(R.id.bottom_menu_notifications_btn).performClick();
    // Pausing the main screen before the notifications screen opens means its later resume fetches
    // the count again.
    controller.pause();
    ActivityController<NotificationsActivity> list =
        Robolectric.buildActivity(NotificationsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    // Opening the notifications screen marks everything read on the server.
    waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("POST /dev/notifications/readall -> 200")));
    list.pause().stop().destroy();
    controller.resume();
    // After resuming with nothing unread, the badge is hidden with GONE rather than showing 0.
    waitFor(() -> bubble(activity).getVisibility() == View.GONE);
  }

  @Test
  public void topBarBackWalksTheFragmentBackStack() {
    MainActivity activity = home(Robolectric.buildActivity(MainActivity.class));
    ImageView back = activity.findViewById(R.id.top_navbar_back);
    // On the home fragment the back button has no image.
    assertEquals(null, back.getDrawable());
    activity.findViewById(R.id.comment_count).performClick();
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CommentsListFragment);
    // Once the comments fragment is shown, the back button shows the back icon.
    assertEquals(R.drawable.backwhite, shadowOf(back.getDrawable()).getCreatedFromResId());

    back.performClick();
    // Back pops the fragment stack to home, and the activity stays open.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    assertEquals(null, back.getDrawable());
    waitFor(() -> visibleText(activity.findViewById(R.id.feed)).startsWith("INVITE FRIENDS\nAnn\nLuigi's"));
    assertTrue(!activity.isFinishing());

    activity.findViewById(R.id.bottom_menu_notifications_btn).performClick();
    NotificationsActivity notifications =
        Robolectric.buildActivity(NotificationsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    // On a separate screen, the same top-bar view closes that activity.
    ImageView close = notifications.findViewById(R.id.top_navbar_back);
    assertEquals(R.drawable.backwhite, shadowOf(close.getDrawable()).getCreatedFromResId());
    close.performClick();
    assertTrue(notifications.isFinishing());
  }
}
