package com.eldevex.envy.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.components.EnvySwipeRefreshLayout;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import static com.eldevex.envy.activities.ProfileActivityTest.loaded;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.returnResult;
import static com.eldevex.envy.activities.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/**
 * Followers / following lists: search row, follow / unfollow from a row, pull to refresh, and the profile reloading
 * after a change there (job 33).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowersActivityTest extends AppTestBase {

  TestData data;

  @Before
  public void freshApp() {
    dataSingleton.removeInstance();
    data = new TestData(server.origin());
  }

  /** Pulls the list down far enough to start a refresh, as a finger would; the screen then draws its frames. */
  static void pull(EnvySwipeRefreshLayout swipe) {
    ShadowView.setUseRealViewAnimations(true);
    long t = SystemClock.uptimeMillis();
    swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    for (int y = 110; y <= 900; y += 40) {
      swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
    }
    swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    for (int frame = 0; frame < 30; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      ReflectionHelpers.setField(ReflectionHelpers.getField(swipe, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
      swipe.getRootView().draw(screen);
    }
    ShadowView.setUseRealViewAnimations(false);
  }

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
  public void followingListSearchUnfollowRefreshAndProfileReload() {
    data.register("carl@example.com", "Carl");
    data.register("dave@example.com", "Dave");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    data.call("POST", "follow/users/u1", ann, "", null);
    data.call("POST", "follow/users/u2", ann, "", null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity profile = loaded(open(main, ProfileActivity.class));
    assertTrue(text(profile), text(profile).contains(" Followings 2\n"));

    profile.findViewById(R.id.following_info).performClick();
    FollowersActivity list = open(profile, FollowersActivity.class);
    RecyclerView recycler = list.findViewById(R.id.recycler);
    waitFor(() -> recycler.getChildCount() == 3 && text(list).contains("Dave\nUNFOLLOW"));
    assertTrue(text(list), text(list).contains("FOLLOWING\n") && text(list).contains("Carl\nUNFOLLOW\nDave\nUNFOLLOW\n"));

    ((EditText) list.findViewById(R.id.search_field)).setText("DA");
    waitFor(() -> recycler.getChildCount() == 2);
    userRow(recycler, "Dave").findViewById(R.id.follow_btn).performClick();
    waitFor(() -> text(list).contains("Dave\nFOLLOW\n"));
    assertTrue(server.log().contains("DELETE /dev/follow/users/u2 -> 200"));

    ((EditText) list.findViewById(R.id.search_field)).setText("");
    pull(list.findViewById(R.id.swipe));
    waitFor(() -> recycler.getChildCount() == 2);
    assertTrue(text(list), text(list).contains("Carl\nUNFOLLOW\n"));

    list.findViewById(R.id.top_navbar_back).performClick();
    returnResult(profile, list);
    waitFor(() -> text(profile).contains(" Following 1\n"));
  }
}
