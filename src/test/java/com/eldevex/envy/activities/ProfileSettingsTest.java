/*
 * Tests the settings screen against the test server, as the signed-in Ann: loading her account,
 * editing name, email and password, choosing gender, uploading a new picture, logging out, and the
 * delete account dialogs. Helpers open settings from the bottom bar's more menu, perform the EDIT,
 * type, DONE cycle and wait for its toast, check bold labels, and feed a generated red JPEG back
 * through the picture chooser. Server state is checked through TestData calls made with the saved
 * token, and logout is checked through the cleared token and the restart intent.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.onboarding.OnboardingIntroFragment;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.eldevex.envy.activities.ProfileActivityTest.dialogText;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.syncFocus;
import static com.eldevex.envy.activities.ProfileActivityTest.tapDialogButton;
import static com.eldevex.envy.activities.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: load, edit name, email and password, gender, change the picture, log out, delete account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsTest extends AppTestBase {

  /**
   * Holds the TestData helper, rebuilt before each test.
   */
  TestData data;
  /**
   * Ann's token, read once after sign-in so the server can be queried as her after the app changes
   * her account.
   */
  String token;

  @Before
  public void signedIn() {
    data = new TestData(server.origin());
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    token = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    // The user taps the screen, which puts it in touch mode.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
  }

  /** Opens settings from the bottom bar's "more" menu of the screen. */
  static ProfileSettings settings(Activity from) {
    // The first tap opens the more menu; its SETTINGS entry is found by text and tapped. Every
    // child of that menu must be a TextView for the cast.
    from.findViewById(R.id.bottom_menu_more_btn).performClick();
    ViewGroup more = from.findViewById(R.id.more_options_layout);
    for (int i = 0; i < more.getChildCount(); i++) {
      if (((TextView) more.getChildAt(i)).getText().toString().equals("SETTINGS")) {
        more.getChildAt(i).performClick();
      }
    }
    ProfileSettings settings = open(from, ProfileSettings.class);
    // A filled email field shows the account has loaded.
    waitFor(() -> ((EditText) settings.findViewById(R.id.email)).length() > 0);
    return settings;
  }

  /** Edits a field as the user does: EDIT, type, DONE; waits for the toast. */
  static void edit(ProfileSettings settings, int label, int field, String value, String toast) {
    TextView edit = settings.findViewById(label);
    edit.performClick();
    assertEquals("DONE", edit.getText().toString());
    syncFocus(settings);
    ((EditText) settings.findViewById(field)).setText(value);
    // Resetting toasts keeps an earlier toast with the same text from ending the wait too soon.
    ShadowToast.reset();
    edit.performClick();
    assertEquals("EDIT", edit.getText().toString());
    waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
  }

  static boolean bold(Activity activity, int id) {
    TextView label = activity.findViewById(id);
    // A label with no typeface counts as not bold.
    return label.getTypeface() != null && label.getTypeface().isBold();
  }

  /** Whether the image shows a red picture (the new layer of a cross-fade). */
  static boolean isRed(Drawable drawable) {
    if (drawable instanceof TransitionDrawable) {
      // During a cross-fade, layer 1 is the incoming image.
      drawable = ((TransitionDrawable) drawable).getDrawable(1);
    }
    Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    // Only the center pixel is read; a drawable that is not a bitmap gives 0, which is not red.
    int pixel = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    // Ranges rather than exact values, because the JPEG round trip shifts the colors a little.
    return Color.red(pixel) > 200 && Color.green(pixel) < 60;
  }

  /** Changes the picture: picks a red one in the chooser the button opens. */
  static void pickRedPicture(ProfileSettings settings) throws IOException {
    settings.findViewById(R.id.imagechange).performClick();
    // Idling lets the button's click start the chooser before the request is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    File picture = new File(settings.getCacheDir(), "red.jpg");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      // A 60×60 solid red JPEG in the cache directory is the picture returned from the chooser.
      Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
      red.eraseColor(Color.RED);
      red.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
  }

  @Test
  public void editsPictureAndLogOut() throws IOException {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    // A controller is kept so the profile can be paused and resumed as settings covers and
    // uncovers it.
    ActivityController<ProfileActivity> profile =
        Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    ProfileActivityTest.loaded(profile.get());
    ProfileSettings settings = settings(profile.get());
    // Pauses the profile as if settings covers it; resuming it later lets it show the new picture.
    profile.pause();
    assertTrue(text(settings), text(settings).contains("SETTINGS\n") && text(settings).contains("Version: 1.17"));
    assertEquals("Ann", ((EditText) settings.findViewById(R.id.name)).getText().toString());
    // The second gender option starts bold, so the account's saved gender is shown.
    assertTrue(bold(settings, R.id.gender2) && !bold(settings, R.id.gender1));
    edit(settings, R.id.edit1, R.id.name, "Ann Lee", "Setting updated successfully");
    edit(settings, R.id.edit2, R.id.email, "ann.lee@example.com", "Setting updated successfully");
    edit(settings, R.id.edit3, R.id.password, "newsecret", "Setting updated successfully");
    settings.findViewById(R.id.gender1).performClick();
    assertTrue(bold(settings, R.id.gender1) && !bold(settings, R.id.gender2));
    // The gender choice saves without a toast, so the test waits on the server value instead.
    waitFor(() -> "Male".equals(data.call("GET", "accounts/me", token, null, null)
        .getAsJsonObject("preferences").get("gender").getAsString()));
    JsonObject account = data.call("GET", "accounts/me", token, null, null);
    assertEquals("Ann Lee", account.get("displayName").getAsString());
    assertEquals("ann.lee@example.com", account.get("email").getAsString());
    // The new email and password are used in a request against the accounts endpoint.
    data.call("POST", "accounts", null, "email=ann.lee%40example.com&password=newsecret", null);

    pickRedPicture(settings);
    // The picture counts as uploaded once the server logs the original image upload.
    waitFor(() -> server.log().contains("POST /dev/accounts/me/media/profile/original -> 200"));
    settings.findViewById(R.id.top_navbar_back).performClick();
    profile.resume();
    // After resuming, the profile's image shows the uploaded red picture.
    waitFor(() -> isRed(((ImageView) profile.get().findViewById(R.id.image)).getDrawable()));

    settings = settings(profile.get());
    settings.findViewById(R.id.logout).performClick();
    assertTrue(dialogText(), dialogText().contains("Are you sure you want to log out?\n"));
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    // Confirming logout clears the saved token.
    assertTrue(AppPrefs.getToken(settings).isEmpty());
    Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    // The restarted main screen begins with the onboarding intro.
    assertTrue(again.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0") instanceof OnboardingIntroFragment);
  }

  @Test
  public void emptyFieldLeftOutRefusedEmailAndDeleteAccountOnlyLogsOut() {
    data.register("bob@example.com", "Bob");
    ProfileSettings settings = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
    // An empty email still reports success, but the server keeps the old address.
    edit(settings, R.id.edit2, R.id.email, "", "Setting updated successfully");
    assertEquals("ann@example.com", data.call("GET", "accounts/me", token, null, null).get("email").getAsString());
    // An email already used by Bob is refused with an error toast.
    edit(settings, R.id.edit2, R.id.email, "bob@example.com", "Setting update error");

    settings.findViewById(R.id.delete).performClick();
    assertTrue(dialogText(), dialogText().contains("Are you sure you want to delete your account?\n"));
    // The neutral button cancels the first confirmation.
    tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
    settings.findViewById(R.id.delete).performClick();
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    // Confirming once brings a second, final warning; cancelling it keeps the user signed in.
    assertTrue(dialogText(), dialogText().contains("Your account and all posts will be permanently deleted."));
    tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
    assertFalse(AppPrefs.getToken(settings).isEmpty());
    settings.findViewById(R.id.delete).performClick();
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    // The request count is taken before the final confirmation to show that it sends nothing.
    int requests = server.log().size();
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    // A condition that always holds, so this only lets pending work run once.
    waitFor(() -> true);
    assertTrue(AppPrefs.getToken(settings).isEmpty());
    assertEquals(MainActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    // No request reached the server: deleting the account here only logs out and restarts the main
    // screen.
    assertEquals(requests, server.log().size());
  }

  /** A proxy in front of the backend answers the upload with a plain-text error page. */
  @Test
  public void aFailedUploadHidesTheIndicatorAndSaysSo() throws IOException {
    ProfileSettings settings = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
    // The API address now points at a server that answers every request with 502 and a plain-text
    // body, so the upload started next fails.
    System.setProperty("envy.api", answerEvery(502, "Bad Gateway"));
    ShadowToast.reset();
    pickRedPicture(settings);
    // The progress dialog is up as soon as the picture is picked; the test then waits for it to
    // close and for the error toast.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Image upload error", ShadowToast.getTextOfLatestToast());
  }
}
