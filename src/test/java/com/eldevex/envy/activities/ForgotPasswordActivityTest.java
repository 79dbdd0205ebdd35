/*
 * Tests the password reset reached from the main screen's forgot button. Ann is registered before
 * each test, and the reset code is read back from the server with resetCode. The screen started
 * for a result is built by hand from its intent, and its result is handed back with receiveResult.
 * Dialog texts are read with MainActivityTest.answerDialog. The two tests cover a full reset and
 * login, then the refused cases and the cancel.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.eldevex.envy.activities.MainActivityTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forgot password from the onboarding screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest extends AppTestBase {

  /**
   * A fresh main screen per test, built after Ann is registered.
   */
  private MainActivity main;

  @Before
  public void launch() {
    new TestData(server.origin()).register("ann@example.com", "Ann");
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  /**
   * Idles the main looper after the click so the dialogs and starts it causes can be seen.
   */
  private static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the screen's button in the given place (reset 2, cancel 3; the layout gives them no ids). */
  private static void tapButton(ForgotPasswordActivity activity, int index) {
    ((ViewGroup) activity.findViewById(R.id.code).getParent()).getChildAt(index).performClick();
    // Idled for the same reason as tap.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Asks for a reset of the email from the onboarding screen and opens the started screen as the system would. */
  private ShadowActivity.IntentForResult askForReset(String email) {
    // Fills the email and ticks the terms box; without the tick the button only shows the terms
    // dialog.
    type(main, R.id.email, email);
    tap(main, R.id.checkbox);
    tap(main, R.id.forgot_password_btn);
    // A start for a result is also recorded as a plain start. Taking that record here keeps the
    // later peek of the main screen's next start from seeing it.
    shadowOf(main).getNextStartedActivity();
    return shadowOf(main).getNextStartedActivityForResult();
  }

  @Test
  public void resetsThePasswordAndLogsInWithIt() {
    ShadowActivity.IntentForResult started = askForReset("ann@example.com");
    assertEquals(ForgotPasswordActivity.class.getName(), started.intent.getComponent().getClassName());
    ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started.intent).setup().get();
    // The reset screen opens by telling the user to check their email.
    assertTrue(answerDialog().contains("Please check your email for reset instructions"));
    type(reset, R.id.code, server.resetCode("ann@example.com"));
    type(reset, R.id.new_password, "fresh");
    tapButton(reset, 2);
    waitFor(reset::isFinishing);
    // Submitting a valid code and a new password closes the screen with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

    // The main screen puts the returned email and new password into its fields, then starts its
    // next screen, which followHome follows.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
    assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.email)).getText().toString());
    assertEquals("fresh", ((TextView) main.findViewById(R.id.password)).getText().toString());
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    MainActivityTest.followHome(main);
  }

  @Test
  public void resetChecksErrorsAndCancel() {
    // The checks run in order: first the terms box, then the empty email. The box is unticked
    // again at the end, and no screen has been started.
    tap(main, R.id.forgot_password_btn);
    assertTrue(answerDialog().contains("You must read and accept the Terms of Use to continue"));
    tap(main, R.id.checkbox);
    tap(main, R.id.forgot_password_btn);
    assertTrue(answerDialog().contains("Please fill out email field"));
    tap(main, R.id.checkbox);
    assertNull(shadowOf(main).getNextStartedActivity());

    // For an email with no account the reset screen shows a dialog and closes.
    ForgotPasswordActivity unknown =
        Robolectric.buildActivity(ForgotPasswordActivity.class, askForReset("bob@example.com").intent).setup().get();
    assertTrue(answerDialog().contains("No account with this email"));
    assertTrue(unknown.isFinishing());

    // Built from an intent carrying only the email extra; answerDialog reads past the dialog shown
    // on opening.
    ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class,
        new Intent(main, ForgotPasswordActivity.class).putExtra("email", "ann@example.com")).setup().get();
    answerDialog();
    tapButton(reset, 2);
    assertTrue(answerDialog().contains("Please fill out all fields"));
    // A code the server does not know is refused, and the screen stays open.
    type(reset, R.id.code, "000000x");
    type(reset, R.id.new_password, "fresh");
    tapButton(reset, 2);
    assertTrue(answerDialog().contains("The reset code is not valid"));
    assertFalse(reset.isFinishing());

    reset.onBackPressed();
    // Cancel asks for confirmation; the negative button keeps the screen, and the positive one
    // closes it with RESULT_CANCELED.
    tapButton(reset, 3);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(visibleText(ask.getWindow().getDecorView()).contains("Are you really sure you want to abort"));
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertFalse(reset.isFinishing());
    tapButton(reset, 3);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(reset::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(reset).getResultCode());
  }
}
