/*
 * Robolectric tests of the onboarding screen a fresh MainActivity shows; each test builds its own
 * activity, types into fields and taps through helpers. tap idles the main looper after each click
 * so dialogs and posted work appear before the next step, and answerDialog, shared from
 * MainActivityTest, reads the dialog's text. A successful login is awaited as the activity's next
 * start and then handed to MainActivityTest.followHome. The Facebook test drives the SDK's own
 * screen up to its web login page, then calls the fragment's login method directly.
 */
package com.eldevex.envy.onboarding;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.MainActivityTest;
import com.eldevex.envy.utils.AppPrefs;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.eldevex.envy.activities.MainActivityTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The onboarding screen: email login and its checks, Facebook login, the terms link.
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
    // Idling runs work the click posted, such as showing a validation dialog.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search of the view tree for the first WebView; for a view that is not a ViewGroup
   * the loop condition fails at once and the result is null.
   */
  private static WebView webView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void logsInWithEmailAndPassword() {
    // The account must exist on the server for the login to succeed.
    new TestData(server.origin()).register("ann@example.com", "Ann");
    type(R.id.email, "ann@example.com");
    type(R.id.password, "secret");
    // The checkbox accepts the terms, which each login attempt checks first.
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
    // Terms are checked before the fields, so this fails even with valid input.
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
    // The wrong password is sent to the server, which answers 401.
    assertTrue(server.log().contains("POST /dev/accounts -> 401"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // No token is stored after the failed attempts.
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
    // Drops the same start from the list of plain starts.
    shadowOf(activity).getNextStartedActivity(); // the same start, in the list of plain starts

    // The SDK's screen runs up to its web login page, which cannot be reached here.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    ActivityController<FacebookActivity> login = Robolectric.buildActivity(FacebookActivity.class, sdk.intent);
    // The calling activity is set before setup so the SDK screen runs as if home had started it.
    shadowOf(login.get()).setCallingActivity(activity.getComponentName());
    login.setup();
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
    // The dialog's web view holds the login page the SDK loaded.
    String page = shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
    assertTrue(page.startsWith("https://m.facebook.com/"));
    assertTrue(page.contains("dialog/oauth?client_id=" + FacebookSdk.getApplicationId()));
    assertTrue(page.contains("scope=public_profile%2Cemail"));

    // Facebook's sign-in service is out of reach: the Graph callback's call is made with the ids it would pass.
    OnboardingIntroFragment fragment =
        (OnboardingIntroFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0");
    // An empty provider id is refused with the bad-credentials message; the non-empty one below
    // signs in.
    fragment.loginWithFacebook("", "fb-token");
    assertTrue(answerDialog().contains("Invalid login credentials"));
    fragment.loginWithFacebook("1234567890", "fb-token");
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    MainActivityTest.followHome(activity);
    // The saved profile carries the name the backend returned for the provider login.
    assertEquals("Facebook user", AppPrefs.getUserProfile(activity).getName());
  }

  @Test
  public void termsLinksOpenTheBrowser() {
    tap(R.id.terms);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The terms link is an ACTION_VIEW intent on a fixed URL.
    assertEquals("https://terms.example/end-user-license-agreement/", browser.getDataString());
    // The sign-up screen's terms link opens the same URL.
    tap(R.id.signup);
    tap(R.id.terms);
    assertEquals(browser.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
