package com.eldevex.envy.onboarding;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.MainActivityTest;
import com.eldevex.envy.utils.AppPrefs;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The onboarding screen: email login and its checks, Facebook login, the terms link (jobs 2, 5, 6).
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingIntroFragmentTest extends AppTestBase {

  private MainActivity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void type(int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  private void tap(int id) {
    activity.findViewById(id).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Waits for the app's message dialog, returns its text and taps OK. */
  static String answerDialog() {
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    String text = visibleText(dialog.getWindow().getDecorView());
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return text;
  }

  @Test
  public void logsInWithEmailAndPassword() {
    new TestData(server.origin()).register("ann@example.com", "Ann");
    type(R.id.email, "ann@example.com");
    type(R.id.password, "secret");
    tap(R.id.checkbox);
    tap(R.id.login);
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    MainActivityTest.followHome(activity);
  }

  @Test
  public void loginChecksTermsFieldsEmailAndCredentials() {
    new TestData(server.origin()).register("ann@example.com", "Ann");
    type(R.id.email, "ann@example.com");
    type(R.id.password, "secret");
    tap(R.id.login);
    assertTrue(answerDialog().contains("You must read and accept the Terms of Use to continue"));
    tap(R.id.checkbox);
    type(R.id.password, "");
    tap(R.id.login);
    assertTrue(answerDialog().contains("Invalid login credentials"));
    type(R.id.email, "ann.example.com");
    type(R.id.password, "secret");
    tap(R.id.login);
    assertTrue(answerDialog().contains("Email is invalid."));
    type(R.id.email, "ann@example.com");
    type(R.id.password, "wrong");
    tap(R.id.login);
    assertTrue(answerDialog().contains("Invalid login credentials"));
    assertTrue(server.log().contains("POST /dev/accounts -> 401"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("", AppPrefs.getToken(activity));
  }

  @Test
  public void facebookStartsTheSdkLoginAndTheProviderLoginGoesHome() {
    tap(R.id.facebook);
    assertTrue(answerDialog().contains("You must read and accept the Terms of Use to continue"));
    tap(R.id.checkbox);
    tap(R.id.facebook);
    ShadowActivity.IntentForResult sdk = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(FacebookActivity.class.getName(), sdk.intent.getComponent().getClassName());
    assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), sdk.requestCode);
    shadowOf(activity).getNextStartedActivity(); // the same start, in the list of plain starts

    // Facebook's sign-in service is out of reach: the Graph callback's call is made with the ids it would pass.
    OnboardingIntroFragment fragment =
        (OnboardingIntroFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0");
    fragment.loginWithFacebook("", "fb-token");
    assertTrue(answerDialog().contains("Invalid login credentials"));
    fragment.loginWithFacebook("1234567890", "fb-token");
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    MainActivityTest.followHome(activity);
    assertEquals("Facebook user", AppPrefs.getUserProfile(activity).getName());
  }

  @Test
  public void termsLinksOpenTheBrowser() {
    tap(R.id.terms);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://terms.example/end-user-license-agreement/", browser.getDataString());
    tap(R.id.signup);
    tap(R.id.terms);
    assertEquals(browser.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
