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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification list (jobs 21, 22): Bob follows Ann, envies her post and comments on it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends AppTestBase {

  TestData data;
  String annToken;
  String bobId;
  String post;

  @Before
  public void notices() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    data = new TestData(server.origin());
    String ann = data.signIn(RuntimeEnvironment.getApplication(), "ann@x.example", "Ann");
    annToken = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    String bob = data.register("bob@x.example", "Bob");
    bobId = data.call("GET", "profiles/me", bob, null, null).getAsJsonObject("profile").get("id").getAsString();
    post = data.post(annToken, data.place(annToken, "Luigi's", 34.0, -118.0), "c5", "crust");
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
    NotificationsActivity activity =
        Robolectric.buildActivity(NotificationsActivity.class, shadowOf(home).getNextStartedActivityForResult().intent)
            .setup().get();
    waitFor(() -> list(activity).getAdapter() != null && list(activity).getChildCount() > 0);
    return activity;
  }

  /** Taps row i and returns the screen it opens. */
  static Intent tapRow(NotificationsActivity activity, int i) {
    list(activity).getChildAt(i).performClick();
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  @Test
  public void openingMarksAllReadAndRowsRouteToTheirScreens() {
    NotificationsActivity activity = open();
    assertEquals(3, list(activity).getAdapter().getItemCount());
    assertTrue(visibleText(list(activity)).startsWith("New comment\nBob commented on your post.\nLooks great\n"));
    JsonArray notices = data.call("GET", "notifications", annToken, null, null).getAsJsonArray("notifications");
    notices.forEach(n -> assertTrue(n.getAsJsonObject().get("read").getAsBoolean()));

    Intent comments = tapRow(activity, 0);
    assertEquals(PostDetailActivity.class.getName(), comments.getComponent().getClassName());
    assertTrue(comments.getBooleanExtra("show_comments", false));
    assertTrue(comments.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));

    Intent envy = tapRow(activity, 1);
    assertEquals(PostDetailActivity.class.getName(), envy.getComponent().getClassName());
    assertFalse(envy.hasExtra("show_comments"));
    assertTrue(envy.getStringExtra("bean_data").contains("\"id\":\"" + post + "\""));

    Intent follower = tapRow(activity, 2);
    assertEquals(ProfileActivity.class.getName(), follower.getComponent().getClassName());
    assertEquals(bobId, follower.getStringExtra("user_id"));
  }

  /** Swipes row i to the left with a finger. */
  static void swipeLeft(RecyclerView list, int i) {
    View row = list.getChildAt(i);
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
    waitFor(() -> list(activity).getAdapter() != shown && list(activity).getChildCount() == 3);
    assertTrue(visibleText(list(activity)).startsWith("New comment"));

    swipeLeft(list(activity), 0);
    answer(DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
    assertTrue(visibleText(list(activity)).startsWith("New envy"));
    assertEquals(2, data.call("GET", "notifications", annToken, null, null).getAsJsonArray("notifications").size());
  }
}
