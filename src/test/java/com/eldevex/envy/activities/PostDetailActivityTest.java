/*
 * Tests the post detail screen, opened from the first row of the home feed. It covers the place
 * links, envy, comments, the envy box and share, and the result handed back to the feed when the
 * screen closes. The static helpers feed the other screen tests: bobPostsAndAnnSignsIn seeds a
 * post, home and firstRow reach the feed, and next takes the latest started intent. The tap
 * helpers build on next: tapAndGetUri returns the data URI, tapAndGetStarted returns the target
 * class and an extra, and close returns a finished screen's result. Each test seeds the server
 * through TestData before launching, because the feed loads on start.
 */
package com.eldevex.envy.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Post detail: opened from the home feed, its place info links, envy, comments, envy box, share, and the
 * changed post handed back to the feed on close. The static helpers serve the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest extends AppTestBase {

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Bob's post at Luigi's (Bob's place), then Ann signed in; returns the post id. */
  static String bobPostsAndAnnSignsIn(TestData data) {
    // The post is created with the poster's own token. signIn runs last, so the token stored in
    // the app belongs to the viewer, not the poster.
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Luigi's", 40.5, -74.25), "c5", "Best slice");
    data.signIn(app(), "ann@example.com", "Ann");
    return post;
  }

  /** Launches the app (location already allowed) and waits for the feed's first post row. */
  static MainActivity home() {
    // Granting location first lets the feed load without a permission prompt.
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> firstRow(main) != null);
    return main;
  }

  static View firstRow(MainActivity main) {
    ListView feed = main.findViewById(R.id.feed);
    // The index skips header views, so it points at the first post row. The result is null until
    // the feed list exists.
    return feed == null ? null : feed.getChildAt(feed.getHeaderViewsCount());
  }

  /** Taps the first row (on its bare top right corner) and opens the post detail it starts. */
  static PostDetailActivity openFirstPost(MainActivity main) {
    View row = firstRow(main);
    long t = SystemClock.uptimeMillis();
    // A down and an up at the same point 50 ms apart register as a click on the row itself rather
    // than on one of its buttons.
    row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 2, 2, 0));
    row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getWidth() - 2, 2, 0));
    return Robolectric.buildActivity(PostDetailActivity.class, next().intent).setup().get();
  }

  /** The next activity the app started (waiting for one), with its request code. */
  static IntentForResult next() {
    // The started-activity queue is shared across the app, so a throwaway Activity sees intents
    // started by any screen. The call consumes the intent it returns.
    Activity any = new Activity();
    waitFor(() -> shadowOf(any).peekNextStartedActivityForResult() != null);
    return shadowOf(any).getNextStartedActivityForResult();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Taps the top bar's back / close button and returns the result the screen set. */
  static Intent close(Activity activity) {
    activity.findViewById(R.id.top_navbar_back).performClick();
    assertTrue(activity.isFinishing());
    return shadowOf(activity).getResultIntent();
  }

  static String tapAndGetUri(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // String.valueOf turns a missing data URI into "null" instead of failing.
    return String.valueOf(next().intent.getData());
  }

  /** Taps the view; returns the started screen's class simple name and the extra's value. */
  static String tapAndGetStarted(Activity activity, int id, String extra) {
    activity.findViewById(id).performClick();
    Intent started = next().intent;
    // The short name ".activities.FollowersActivity" becomes "FollowersActivity", followed by a
    // space and the extra's value.
    return started.getComponent().getShortClassName().replace(".activities.", "") + " " + started.getStringExtra(extra);
  }

  @Test
  public void detailShowsThePostAndItsLinksAndHandsTheEnvyBackToTheFeed() {
    TestData data = new TestData(server.origin());
    String post = bobPostsAndAnnSignsIn(data);
    MainActivity main = home();
    PostDetailActivity detail = openFirstPost(main);

    String shown = visibleText(detail.getWindow().getDecorView());
    // The two zeros are the envy and comment counts of a fresh post.
    assertTrue(shown, shown.startsWith("Bob\nLuigi's\nMORE\nBest slice\nENVY\n0\n0\n"));
    assertTrue(shown, shown.contains("1 Main St \nSpringfield, CA 90000\n555-0100\nhttps://place.example\nBOOK NOW\n"
        + "RIDE WITH UBER\nRIDE WITH FARE\n"));
    assertEquals(1, ((ViewPager) detail.findViewById(R.id.feed_image)).getAdapter().getCount());

    // The label and count change at once, and the save request follows in the background.
    detail.findViewById(R.id.envyholder).performClick();
    assertEquals("ENVYD", text(detail, R.id.envy_text));
    assertEquals("1", text(detail, R.id.envy_count));
    waitFor(() -> server.log().contains("POST /dev/save/" + post + "/envy -> 200"));

    assertEquals("tel:5550100", tapAndGetUri(detail, R.id.phone));
    assertEquals("https://place.example", tapAndGetUri(detail, R.id.url));
    assertEquals("https://place.example", tapAndGetUri(detail, R.id.booknow));
    assertEquals("geo:0,0?q=40.5,-74.25 (Luigi's)", tapAndGetUri(detail, R.id.addresslbl));
    // Without the ride app installed, ride1 opens a web link. Once a package with that name is
    // installed, it switches to the app's own URI scheme.
    assertEquals("https://m.uber.com/ul/?client_id=YOUR_UBER_CLIENT_ID&action=setPickup&pickup=my_location"
        + "&dropoff[latitude]=40.5&dropoff[longitude]=-74.25", tapAndGetUri(detail, R.id.ride1));
    PackageInfo uber = new PackageInfo();
    uber.packageName = "com.ubercab";
    shadowOf(app().getPackageManager()).installPackage(uber);
    assertTrue(tapAndGetUri(detail, R.id.ride1).startsWith("uber://?action=setPickup"));
    assertEquals("https://ridefare.app.link/Envy?destination_latitude=40.5&destination_longitude=-74.25"
        + "&destination_name=Luigi's", tapAndGetUri(detail, R.id.ride2));

    assertEquals("FollowersActivity " + post, tapAndGetStarted(detail, R.id.envy_count, "post_id"));
    assertEquals("CommentsActivity " + post, tapAndGetStarted(detail, R.id.comment_count, "post_id"));
    assertTrue(tapAndGetStarted(detail, R.id.envy_box, "bean_data").contains("\"id\":\"" + post + "\""));
    detail.findViewById(R.id.share).performClick();
    // Share starts a chooser, and the real share intent travels inside it as EXTRA_INTENT.
    Intent share = next().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Luigi's, 1 Main St \nSpringfield, CA 90000\n555-0100\n" + server.origin() + "/dev/posts/" + post,
        share.getStringExtra(Intent.EXTRA_TEXT));

    // Passing the detail's result to the feed updates the first row to show the envy and the new
    // count without a reload.
    shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, close(detail));
    waitFor(() -> true);
    assertTrue(visibleText(firstRow(main)).startsWith("Bob\nLuigi's\nENVYD\n1\n0\n"));
  }

  @Test
  public void aCommentNotificationOpensThePostWithItsCommentsAtOnce() {
    TestData data = new TestData(server.origin());
    data.signIn(app(), "bob@example.com", "Bob");
    String bob = AppPrefs.getToken(app());
    String post = data.post(bob, data.place(bob, "Luigi's", 40.5, -74.25), "c5", "Best slice");
    data.call("POST", "posts/" + post + "/comments", data.register("ann@example.com", "Ann"), "comment=Yum", null);
    MainActivity main = home();

    main.findViewById(R.id.bottom_menu_notifications_btn).performClick();
    NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class, next().intent).setup().get();
    RecyclerView list = notices.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() > 0);
    list.getChildAt(0).performClick();
    // Opened from a comment notice, the detail screen itself starts the comments screen straight
    // away.
    Robolectric.buildActivity(PostDetailActivity.class, next().intent).setup();
    IntentForResult comments = next();
    assertEquals(".activities.CommentsActivity", comments.intent.getComponent().getShortClassName());
    assertEquals(post, comments.intent.getStringExtra("post_id"));
  }

  @Test
  public void placeWithoutWebsiteOrCoordinates_unEnvy_imageTapClosesWithTheChange() {
    TestData data = new TestData(server.origin());
    String bob = data.register("bob@example.com", "Bob");
    // The place is created without a website or coordinates. Book now then falls back to the
    // phone, "(555) 0199" dialed as 5550199, and both ride buttons are hidden.
    String place = data.call("POST", "places", bob, "{\"name\":\"Cart\",\"phone\":\"(555) 0199\"}",
        "application/json").getAsJsonObject("place").get("id").getAsString();
    String post = data.post(bob, place, "c5", "Hot dogs");
    data.signIn(app(), "ann@example.com", "Ann");
    // The viewer has already envied the post, so the detail opens as ENVYD and a tap sends
    // disenvy.
    data.call("POST", "save/" + post + "/envy", AppPrefs.getToken(app()), "", null);
    MainActivity main = home();
    PostDetailActivity detail = openFirstPost(main);

    assertEquals("tel:5550199", tapAndGetUri(detail, R.id.booknow));
    assertEquals(View.GONE, detail.findViewById(R.id.ride1).getVisibility());
    assertEquals(View.GONE, detail.findViewById(R.id.ride2).getVisibility());

    assertEquals("ENVYD", text(detail, R.id.envy_text));
    detail.findViewById(R.id.envyholder).performClick();
    assertEquals("ENVY", text(detail, R.id.envy_text));
    assertEquals("0", text(detail, R.id.envy_count));
    waitFor(() -> server.log().contains("POST /dev/save/" + post + "/disenvy -> 200"));

    ViewPager pager = detail.findViewById(R.id.feed_image);
    // Tapping the image closes the screen. Its result code and intent are passed to the feed,
    // whose row returns to ENVY with 0.
    pager.getChildAt(0).performClick();
    assertTrue(detail.isFinishing());
    shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    waitFor(() -> true);
    assertTrue(visibleText(firstRow(main)).startsWith("Bob\nCart\nENVY\n0\n0\n"));
  }
}
