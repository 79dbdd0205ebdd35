/*
 * Robolectric tests drive the home feed of MainActivity against the test server. Setup signs one
 * user in, registers a second account and a place, and each test then seeds posts through
 * TestData, opens the home screen and acts on it with synthetic touches or clicks. Results are
 * checked three ways: the text and visibility of feed rows, the intents the activity records as
 * started, and the server's request log, matched by prefix through logged and count. The feed list
 * carries two header rows before the posts, so item counts read as 2 + n and row() shifts indexes
 * by two. Tests that pull to refresh or page run inside withRealDrawing under native graphics.
 */
package com.eldevex.envy.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.FollowersActivity;
import com.eldevex.envy.activities.InviteFriendsActivity;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.PlaceProfileActivity;
import com.eldevex.envy.activities.PostDetailActivity;
import com.eldevex.envy.activities.ProfileActivity;
import com.eldevex.envy.activities.SearchResultsActivity;
import com.eldevex.envy.comments.AddCommentsFragment;
import com.eldevex.envy.comments.CommentsListFragment;
import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home feed: Ann is signed in, Bob posts at Luigi's; the feed is the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends AppTestBase {

  /**
   * Fixture client bound to the test server's origin; it creates accounts, places and posts and
   * makes direct API calls outside the app.
   */
  TestData data;
  /**
   * What register returns for the second account; passed to data.post and data.call as the acting
   * account.
   */
  String bob;
  /**
   * Place owned by bob that every seeded post is attached to.
   */
  String place;

  /**
   * Order matters: data must exist before signIn, and the sign-in and the location grant must both
   * come before any test builds MainActivity; tests that need the permission request revoke it
   * themselves.
   */
  @Before
  public void users() {
    data = new TestData(server.origin());
    data.signIn(RuntimeEnvironment.getApplication(), "ann@x.example", "Ann");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    bob = data.register("bob@x.example", "Bob");
    place = data.place(bob, "Luigi's", 34.0, -118.0);
  }

  /** Opens the app; returns it once the feed shows rows. */
  static MainActivity home() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // More than two means at least one post has arrived beyond the two header rows.
    waitFor(() -> feed(activity).getCount() > 2);
    return activity;
  }

  static ListView feed(Activity activity) {
    return activity.findViewById(R.id.feed);
  }

  /** The row of feed item i (after the two headers), which must be on screen. */
  static View row(Activity activity, int i) {
    // ListView children exist only for visible rows and are indexed from the first visible
    // position, while item i sits at adapter position i + 2. With the first visible position at 5,
    // item 4 is child 6 - 5 = 1; an item that is off screen gives an out-of-range index, for which
    // getChildAt returns null.
    return feed(activity).getChildAt(i + 2 - feed(activity).getFirstVisiblePosition());
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** A finger moving from one point to another in 100 ms. */
  static void drag(View v, float x0, float y0, float x1, float y1) {
    // One start time is used as the down time of every event, so all twelve events form a single
    // gesture.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    // Ten MOVE events 10 ms apart, each a tenth further along a straight line; dragging y from 300
    // to -9000 puts the first move at 300 + (-9300) * 1 / 10 = -630.
    for (int i = 1; i <= 10; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
          x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  /** Opens the screen the intent names (it must be that class) and waits for the text on it. */
  static void shows(Class<? extends Activity> screen, Intent intent, String text) {
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
    waitFor(() -> visibleText(activity.getWindow().getDecorView()).contains(text));
  }

  static void tap(View v) {
    // A zero-length drag at (40, 40) goes through touch dispatch, so the row's own touch handling
    // sees it, unlike performClick.
    drag(v, 40, 40, 40, 40);
  }

  boolean logged(String line) {
    // Prefix match over every log line, so a call without the " -> status" suffix matches any
    // status.
    return server.log().stream().anyMatch(l -> l.startsWith(line));
  }

  long count(String line) {
    // Same prefix rule as logged; the count tells a repeated request apart from the first one.
    return server.log().stream().filter(l -> l.startsWith(line)).count();
  }

  /** The pull's spinner calls back when its animation ends, which needs real drawing (and NATIVE graphics). */
  static void withRealDrawing(Runnable run) {
    // Both flags are static and shared by the whole run; the finally block turns them off even
    // when the body fails, so later tests keep Robolectric's default drawing.
    ShadowView.setUseRealViewAnimations(true);
    ShadowView.setUseRealDrawTraversals(true);
    try {
      run.run();
    } finally {
      ShadowView.setUseRealViewAnimations(false);
      ShadowView.setUseRealDrawTraversals(false);
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void feedLoadsRefreshesAndPagesAtTheBottom() {
    withRealDrawing(this::pullAndPage);
  }

  private void pullAndPage() {
    // Twelve posts fill more than one page; the first load shows ten of them, newest first.
    for (int i = 0; i < 12; i++) {
      data.post(bob, place, "c5", "pizza " + i);
    }
    MainActivity activity = home();
    assertEquals(2 + 10, feed(activity).getCount());
    assertTrue(visibleText(feed(activity)).contains("INVITE FRIENDS\nBob\nLuigi's"));
    assertEquals("pizza 11", text(row(activity, 0), R.id.feed_comment));

    // Added after the first load, so only a refresh can show it.
    data.post(bob, place, "c5", "fresh");
    // Pulls down 350 px from near the top of the refresh layout.
    drag(activity.findViewById(R.id.swiperefresh), 100, 50, 100, 400);
    // The second offset=0 request is the refresh; the count stays at 2 + 10 because the refresh
    // replaces the rows with the first page again, now headed by the new post.
    waitFor(() -> count("GET /dev/feeds/mine?offset=0") == 2 && feed(activity).getCount() == 12);
    assertEquals("fresh", text(row(activity, 0), R.id.feed_comment));

    // An upward drag far longer than the list scrolls to the bottom, which asks for the next page.
    drag(feed(activity), 100, 300, 100, -9000);
    // Thirteen posts exist, so page offset=1 adds the last three: 2 + 10 + 3 = 15. The offset
    // counts pages, not rows.
    waitFor(() -> feed(activity).getCount() == 2 + 13);
    assertTrue(logged("GET /dev/feeds/mine?offset=1"));
  }

  @Test
  public void aPostOpensAndItsChangesComeBackToTheRow() {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    tap(row(activity, 0));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PostDetailActivity.class.getName(), started.intent.getComponent().getClassName());
    // The post is handed over as JSON in the bean_data extra.
    assertTrue(started.intent.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

    // Built by hand from the recorded intent, since Robolectric only records starts.
    ActivityController<PostDetailActivity> detail =
        Robolectric.buildActivity(PostDetailActivity.class, started.intent).setup();
    detail.get().findViewById(R.id.envyholder).performClick();
    waitFor(() -> logged("POST /dev/save/" + post + "/envy"));
    detail.get().findViewById(R.id.top_navbar_back).performClick();
    // Robolectric does not route results between separately built activities, so the detail's
    // result code and intent are handed back to home by hand.
    shadowOf(activity).receiveResult(started.intent, shadowOf(detail.get()).getResultCode(),
        shadowOf(detail.get()).getResultIntent());
    waitFor(() -> text(row(activity, 0), R.id.envy_count).equals("1"));
    assertEquals("ENVYD", text(row(activity, 0), R.id.envy_text));
  }

  @Test
  public void swipingARowLikesOrDislikesThePost() {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    // A drag to the right, with a 10 px drift, likes the post; the reverse drag below dislikes it.
    drag(row(activity, 0), 20, 100, 260, 110);
    waitFor(() -> logged("POST /dev/save/" + post + "/like -> 200"));
    assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.like).getVisibility());
    drag(row(activity, 0), 260, 100, 20, 90);
    waitFor(() -> logged("POST /dev/save/" + post + "/dislike -> 200"));
    assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.unlike).getVisibility());
    // Neither swipe counts as a tap that opens the post.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void envyAndUnEnvyOnTheRow() {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    // The row changes at once, before the server answers; the waitFor after the asserts catches
    // the request.
    row(activity, 0).findViewById(R.id.envyholder).performClick();
    assertEquals("ENVYD", text(row(activity, 0), R.id.envy_text));
    assertEquals("1", text(row(activity, 0), R.id.envy_count));
    waitFor(() -> logged("POST /dev/save/" + post + "/envy -> 200"));
    // Reads the post back through the API as bob to confirm the server stored one envy.
    assertEquals(1, data.call("GET", "posts/" + post, bob, null, null)
        .getAsJsonObject("post").getAsJsonObject("object").get("numEnvies").getAsInt());

    row(activity, 0).findViewById(R.id.envyholder).performClick();
    assertEquals("ENVY", text(row(activity, 0), R.id.envy_text));
    assertEquals("0", text(row(activity, 0), R.id.envy_count));
    waitFor(() -> logged("POST /dev/save/" + post + "/disenvy -> 200"));
  }

  @Test
  public void envyCountOpensWhoEnviedIt() {
    String post = data.post(bob, place, "c5", "crust");
    // bob envies his own post beforehand, so the envy list has one entry.
    data.call("POST", "save/" + post + "/envy", bob, "", null);
    MainActivity activity = home();
    row(activity, 0).findViewById(R.id.envy_count).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(post, started.getStringExtra("post_id"));
    // The envier appears with a follow button.
    shows(FollowersActivity.class, started, "Bob\nFOLLOW");
  }

  @Test
  public void authorAndPlaceOpenTheirProfiles() {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    row(activity, 0).findViewById(R.id.feed_name).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    shows(ProfileActivity.class, started, "Bob\nFollowers 0");
    row(activity, 0).findViewById(R.id.feed_location).performClick();
    started = shadowOf(activity).getNextStartedActivity();
    shows(PlaceProfileActivity.class, started, "Luigi's\n0 likes");
  }

  @Test
  public void categoryOpensItsResults() {
    data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    row(activity, 0).findViewById(R.id.category).performClick();
    // The start happens after work the click sets off, so it is awaited rather than read at once.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent started = shadowOf(activity).getNextStartedActivity();
    SearchResult result = started.getParcelableExtra("result");
    // The feed URL is the server origin plus a path built from the post's category id.
    assertEquals(server.origin() + "/dev/feeds/categories/c5", result.getFeedUrl());
    shows(SearchResultsActivity.class, started, "Pizza");
    waitFor(() -> logged("GET /dev/feeds/categories/c5 -> 200"));
  }

  @Test
  public void commentCountOpensTheCommentsAndTheNewCountComesBack() {
    String post = data.post(bob, place, "c5", "crust");
    // One comment exists before home opens, so the row shows 1.
    data.call("POST", "posts/" + post + "/comments", bob, "comment=Thin+and+crisp", null);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = main.get();
    waitFor(() -> feed(activity).getCount() > 2);
    assertEquals("1", text(row(activity, 0), R.id.comment_count));
    row(activity, 0).findViewById(R.id.comment_count).performClick();
    // The comments list replaces the feed in the same container of the same activity.
    waitFor(() -> visibleText(activity.getWindow().getDecorView()).contains("Thin and crisp"));
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CommentsListFragment);

    activity.findViewById(R.id.addcomment).performClick();
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddCommentsFragment);
    ((TextView) activity.findViewById(R.id.commentfield)).setText("Worth the trip");
    activity.findViewById(R.id.save).performClick();
    // Saving returns to the list, which now shows the new comment.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CommentsListFragment
        && visibleText(activity.getWindow().getDecorView()).contains("Worth the trip"));
    ListView comments = activity.findViewById(R.id.comments);
    Adapter shown = comments.getAdapter();
    // A pause and resume rebuilds the list's adapter; waiting for a new adapter object and then
    // checking for one header shows the header is not added twice.
    main.pause().resume();
    waitFor(() -> comments.getAdapter() != shown);
    assertEquals(1, comments.getHeaderViewsCount());

    activity.findViewById(R.id.top_navbar_back).performClick();
    // Back restores the home fragment, and the row now counts two comments.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment
        && feed(activity).getCount() > 0);
    assertEquals("2", text(row(activity, 0), R.id.comment_count));
  }

  @Test
  public void shareSendsTheFirstImageAndThePlace() throws Exception {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    row(activity, 0).findViewById(R.id.share).performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The send intent is wrapped in a chooser.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The place's address and phone on separate lines, then the post's link on the server.
    assertEquals("Luigi's, 1 Main St \nSpringfield, CA 90000\n555-0100\n" + server.origin() + "/dev/posts/" + post,
        send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("image/jpeg", send.getType());
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.eldevex.envy.fileprovider", image.getAuthority());
    // The URI's last segment names a file in the external cache dir; its bytes, read as UTF-8, are
    // compared with the expected text.
    File file = new File(activity.getExternalCacheDir(), image.getLastPathSegment());
    assertEquals("jpeg", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  @Test
  public void anEmptyFeedShowsTheInviteHeaderWhichOpensInviteFriends() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // No posts are seeded, so after the empty first page only the two header rows remain as
    // children.
    waitFor(() -> logged("GET /dev/feeds/mine?offset=0 -> 200") && feed(activity).getChildCount() == 2);
    assertTrue(visibleText(feed(activity)).contains("INVITE FRIENDS"));
    // Child 1 is the invite header; it starts InviteFriendsActivity for a result.
    feed(activity).getChildAt(1).performClick();
    assertEquals(InviteFriendsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void aNewHomeShowsTheCachedRowsAtOnce() {
    data.post(bob, place, "c5", "crust");
    home();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Checked right after setup with no wait, while the log still holds a single offset=0 request,
    // so these rows came from the cache the first home filled.
    assertEquals(3, feed(again).getCount());
    assertEquals(1, count("GET /dev/feeds/mine?offset=0"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aRefreshAfterPagingStartsAgainAtTheFirstPage() {
    withRealDrawing(() -> {
      // Fifteen posts fill page 0 with ten and page 1 with five, so paging gives 2 + 15 rows.
      for (int i = 0; i < 15; i++) {
        data.post(bob, place, "c5", "pizza " + i);
      }
      MainActivity activity = home();
      drag(feed(activity), 100, 300, 100, -9000);
      waitFor(() -> feed(activity).getCount() == 2 + 15);
      // Scrolls back to the top and lets two seconds pass on the main looper so the fling settles
      // before the pull.
      drag(feed(activity), 100, 100, 100, 9000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      // The pull reloads page 0, shrinking the list back to 2 + 10 with the newest post first.
      drag(activity.findViewById(R.id.swiperefresh), 100, 50, 100, 400);
      waitFor(() -> count("GET /dev/feeds/mine?offset=0") == 2 && feed(activity).getCount() == 2 + 10);
      assertEquals("pizza 14", text(row(activity, 0), R.id.feed_comment));
      // Paging again requests offset=1 a second time and never offset=2, so the refresh reset the
      // page number.
      drag(feed(activity), 100, 300, 100, -9000);
      waitFor(() -> count("GET /dev/feeds/mine?offset=1") == 2 && feed(activity).getCount() == 2 + 15);
      assertEquals(0, count("GET /dev/feeds/mine?offset=2"));
    });
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aFailedNextPageOrPullCanBeTriedAgain() {
    withRealDrawing(() -> {
      for (int i = 0; i < 12; i++) {
        data.post(bob, place, "c5", "pizza " + i);
      }
      MainActivity activity = home();
      Context app = RuntimeEnvironment.getApplication();
      String token = AppPrefs.getToken(app);
      // The saved token is swapped for one the server refuses, so the next request fails.
      AppPrefs.saveToken(app, "expired");
      // Scrolling to the bottom asks for page 1 with the bad token and gets 401.
      drag(feed(activity), 100, 300, 100, -9000);
      waitFor(() -> logged("GET /dev/feeds/mine?offset=1 -> 401"));
      // With the good token back, scrolling up and down again retries page 1, which adds the last
      // two posts: 2 + 12.
      AppPrefs.saveToken(app, token);
      drag(feed(activity), 100, 100, 100, 9000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      drag(feed(activity), 100, 300, 100, -9000);
      waitFor(() -> logged("GET /dev/feeds/mine?offset=1 -> 200") && feed(activity).getCount() == 2 + 12);

      drag(feed(activity), 100, 100, 100, 9000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      // Same check for the pull: back at the top with a bad token, a pull fails with 401.
      AppPrefs.saveToken(app, "expired");
      SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
      drag(swipe, 100, 50, 100, 400);
      // The spinner must stop after the failure, or a second pull could not start.
      waitFor(() -> logged("GET /dev/feeds/mine?offset=0 -> 401") && !swipe.isRefreshing());
      AppPrefs.saveToken(app, token);
      drag(swipe, 100, 50, 100, 400);
      // Two offset=0 responses with 200, the first load and this retry, and the list is back to
      // one page.
      waitFor(() -> count("GET /dev/feeds/mine?offset=0 -> 200") == 2 && feed(activity).getCount() == 2 + 10);
    });
  }

  @Test
  public void aPostDeletedMeanwhileKeepsEnvyUsableAndSharesItsText() {
    String post = data.post(bob, place, "c5", "crust");
    MainActivity activity = home();
    // Deleted on the server after the feed loaded, so the row still shows it.
    data.call("DELETE", "posts/" + post + "?confirm=true", bob, null, null);
    View envy = row(activity, 0).findViewById(R.id.envyholder);
    envy.performClick();
    // The envy control stays disabled while its request is out.
    assertFalse(envy.isClickable());
    // A 404 still makes it clickable again, and the row keeps the ENVYD state the click set.
    waitFor(() -> logged("POST /dev/save/" + post + "/envy -> 404") && envy.isClickable());
    assertEquals("ENVYD", text(row(activity, 0), R.id.envy_text));
    envy.performClick();
    waitFor(() -> logged("POST /dev/save/" + post + "/disenvy -> 404") && envy.isClickable());

    row(activity, 0).findViewById(R.id.share).performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // Sharing still sends the place text; with no image attached the type is text/plain.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Luigi's, 1 Main St"));
    assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    assertEquals("text/plain", send.getType());
  }

  @Test
  public void categoryTakesTheUserLocationWhenKnownAndNoneWhenRefused() {
    data.post(bob, place, "c5", "crust");
    // A last known GPS position for the category tap to read.
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(34.5);
    here.setLongitude(-118.5);
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    MainActivity activity = home();
    row(activity, 0).findViewById(R.id.category).performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // With permission granted, the search starts with that position in its location extra.
    LocationModel at = shadowOf(activity).getNextStartedActivity().getParcelableExtra("location");
    assertEquals(34.5, at.getCoordinates().getLatitude(), 0);

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    row(activity, 0).findViewById(R.id.category).performClick();
    // With the permission revoked, the tap asks for it first; Robolectric records the request as a
    // start for result with request code 123.
    assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    shadowOf(activity).getNextStartedActivity();
    // Answers the request with a refusal, which is what starts the search, without a location
    // extra.
    activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED});
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(SearchResultsActivity.class.getName(), started.getComponent().getClassName());
    assertFalse(started.hasExtra("location"));
  }

  @Test
  public void categoryTakesTheLocationAllowedAfterTheHomeOpened() {
    data.post(bob, place, "c5", "crust");
    // Denied before home opens, then granted while it is open.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MainActivity activity = home();
    // Allowed on another screen.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(34.5);
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    // Clears starts recorded while home opened, so the next peek sees only the tap's start.
    shadowOf(activity).clearNextStartedActivities();
    row(activity, 0).findViewById(R.id.category).performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    LocationModel at = shadowOf(activity).getNextStartedActivity().getParcelableExtra("location");
    // The location is read at tap time, so the later grant counts.
    assertEquals(34.5, at.getCoordinates().getLatitude(), 0);
  }
}
