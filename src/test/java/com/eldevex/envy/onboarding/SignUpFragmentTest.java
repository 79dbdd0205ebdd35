/*
 * Robolectric tests of the sign-up form reached from the onboarding screen; setup opens it and
 * checks the container holds SignUpFragment. The chosen gender and account type are shown in bold,
 * which bold reads from the typeface style bits. One test signs up with non-default choices and
 * reads the account back from the server with the saved token; the other walks the checks in the
 * order the form applies them, ending with the server refusing an email already taken.
 */
package com.eldevex.envy.onboarding;

import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.MainActivityTest;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.eldevex.envy.activities.MainActivityTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up from the onboarding screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest extends AppTestBase {

  private MainActivity activity;

  @Before
  public void openSignUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(R.id.signup);
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignUpFragment);
  }

  private void type(int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  private void tap(int id) {
    activity.findViewById(id).performClick();
    // Runs posted work so dialogs and fragment changes show before the next step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean bold(int id) {
    Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
    // A view with no typeface counts as not bold; BOLD is tested as a bit, so BOLD_ITALIC counts
    // too.
    return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
  }

  @Test
  public void signsUpWithTheChosenGenderAndAccountType() {
    // The first gender and type are chosen by default.
    assertTrue(bold(R.id.gender1) && bold(R.id.type1));
    tap(R.id.gender2);
    tap(R.id.type2);
    assertTrue(bold(R.id.gender2) && bold(R.id.type2));
    // Choosing a new option unbolds the one it replaces.
    assertFalse(bold(R.id.gender1) || bold(R.id.gender3) || bold(R.id.type1));
    type(R.id.name, "Cleo");
    type(R.id.email, "cleo@example.com");
    type(R.id.password, "secret");
    tap(R.id.checkbox);
    tap(R.id.postsignup);
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    MainActivityTest.followHome(activity);

    // Reads the new account back through the token the app saved at sign-up.
    JsonObject account = new TestData(server.origin()).call("GET", "accounts/me", AppPrefs.getToken(activity), null, null);
    assertEquals("Cleo", account.get("name").getAsString());
    // type2 is stored as Business and gender2 as Female.
    assertEquals("Business", account.get("accountType").getAsString());
    assertEquals("Female", account.getAsJsonObject("preferences").get("gender").getAsString());
  }

  @Test
  public void signUpChecksTermsFieldsEmailAndRefusal() {
    // The email is registered first so the last attempt collides with it.
    new TestData(server.origin()).register("cleo@example.com", "Cleo");
    type(R.id.email, "cleo@example.com");
    type(R.id.password, "secret");
    tap(R.id.postsignup);
    assertTrue(answerDialog().contains("You must read and accept the Terms of Use to continue"));
    tap(R.id.checkbox);
    type(R.id.password, "");
    tap(R.id.postsignup);
    // An empty field is refused before the email format is checked.
    assertTrue(answerDialog().contains("Please fill out all fields"));
    type(R.id.email, "cleo.example.com");
    type(R.id.password, "secret");
    tap(R.id.postsignup);
    assertTrue(answerDialog().contains("Email is invalid."));
    type(R.id.email, "cleo@example.com");
    tap(R.id.postsignup);
    // The server's 409 for the taken email shows as a generic retry message, and nothing starts.
    assertTrue(answerDialog().contains("Please try again later"));
    assertTrue(server.log().contains("POST /dev/accounts/register -> 409"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
