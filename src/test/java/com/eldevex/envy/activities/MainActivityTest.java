/*
 * Checks which first screen MainActivity shows at launch: onboarding when no token is stored, and
 * the home feed with both bars once a user is signed in. Fragments are looked up under the
 * "FRAGMENT_0" tag. The static helpers are shared with other screen tests: assertHome checks the
 * home layout, followHome follows a started MainActivity intent, and answerDialog reads and
 * dismisses the app's alert.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.home.HomeFragment;
import com.eldevex.envy.onboarding.OnboardingIntroFragment;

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
 * Launch routing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

  @Test
  public void startsOnOnboardingWithoutAToken() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> true);
    // With no stored token, the first fragment slot holds the onboarding intro, whose text
    // includes the terms link.
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0") instanceof OnboardingIntroFragment);
    assertTrue(visibleText(activity.getWindow().getDecorView()).contains("Terms of Use"));
  }

  @Test
  public void opensTheHomeFeedWithBothBarsWithAToken() {
    // Another user's post gives the feed content, and signIn stores the token that routes launch
    // to home.
    TestData data = new TestData(server.origin());
    String bob = data.register("bob@example.com", "Bob");
    data.post(bob, data.place(bob, "Slice House", 34.05, -118.25), "c5", "Best slice in town");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertHome(activity);
    waitFor(() -> visibleText(activity.getWindow().getDecorView()).contains("Best slice in town"));
  }

  /** Asserts that the activity shows the home feed with its top and bottom bars. */
  public static void assertHome(MainActivity activity) {
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0") instanceof HomeFragment);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_base_top_navbar).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_base_navbar).getVisibility());
  }

  /** Opens the MainActivity that the screen started as a new task, as the system would, and asserts home. */
  public static MainActivity followHome(Activity from) {
    // Consumes the next started intent, so each started screen can be followed only once. If
    // nothing was started, next is null and the next line fails.
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // The intent must clear the task, so home replaces the screens that came before it.
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    assertHome(home);
    return home;
  }

  /** Waits for the app's message dialog, returns its text and taps OK. */
  public static String answerDialog() {
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The text is read before the tap, because the positive button dismisses the dialog.
    String text = visibleText(dialog.getWindow().getDecorView());
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    return text;
  }
}
