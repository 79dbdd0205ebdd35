/*
 * Exercises PostActivity's steps from home to upload: photo slots filled by camera or gallery,
 * category search, a comment with its counter and private choice, and place search. It then checks
 * the review screen and the upload and home feed that follow. Each test opens the post through
 * openPost and advances with click, type and searchAndTapFirst. It asserts on rendered text from
 * screen, dialog messages from dialogText and the server's request log. The place made before each
 * test gives the place searches a result, and other tests check the dialogs shown for missing
 * input, an expired token and a failing gateway.
 */
package com.eldevex.envy.post;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.SuggestCategory;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Making a post, from the bottom bar's camera button to the home feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePostTest extends PostTestBase {

  @Before
  public void makePlace() {
    // Created before every test so that searches for "roma" return a place row.
    data.place(token, "Cafe Roma", 37.8, -122.4);
  }

  /**
   * Only VISIBLE counts; INVISIBLE and GONE both give false.
   */
  private boolean shown(int id) {
    return post.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void cameraPhotosGoIntoTheActiveSlot() {
    openPost();
    click(R.id.takepic);
    // Tapping the third slot makes it the active one, so the second camera photo goes there and
    // slot 2 stays empty.
    click(R.id.container3);
    click(R.id.takepic);
    assertNotNull(thumb(R.id.thumb1));
    assertNull(thumb(R.id.thumb2));
    assertTrue(shown(R.id.edit1) && !shown(R.id.edit2) && shown(R.id.edit3));

    click(R.id.next);
    assertTrue(shown(R.id.container2) && !shown(R.id.container3));
    assertEquals(thumb(R.id.thumb2).getWidth(), thumb(R.id.thumb2).getHeight());

    // Going back keeps the gap: slots 1 and 3 still hold photos, slot 2 is empty, and only filled
    // slots show their edit label.
    click(R.id.backfooter);
    assertTrue(thumb(R.id.thumb1) != null && thumb(R.id.thumb2) == null && thumb(R.id.thumb3) != null);
    assertTrue(shown(R.id.edit1) && !shown(R.id.edit2) && shown(R.id.edit3));
  }

  @Test
  public void galleryPickFillsTheSlotWithItsSquare() {
    openPost();
    // A 300x200 picture becomes a 200x200 thumb, the square of its shorter side, still red at its
    // centre (100, 100).
    pick(300, 200, Color.RED);
    assertEquals(200, thumb(R.id.thumb1).getWidth());
    assertEquals(200, thumb(R.id.thumb1).getHeight());
    assertEquals(Color.RED, thumb(R.id.thumb1).getPixel(100, 100));
    assertTrue(shown(R.id.edit1));
    // After the gallery filled slot 1, the camera fills slot 2.
    click(R.id.takepic);
    assertNotNull(thumb(R.id.thumb2));
  }

  @Test
  public void categorySearchPickAndSuggestion() {
    openPost();
    click(R.id.takepic);
    click(R.id.next);
    type(post, R.id.title, "piz");
    ListView list = post.findViewById(R.id.list);
    // Two rows: the one match and the "Don't see your category?" footer.
    waitFor(() -> list.getChildCount() == 2);
    assertTrue(screen(post).contains("Pizza\nDon't see your category?\n"));

    // The footer starts SuggestCategory for a result; it is built here from that intent, as the
    // system would.
    list.performItemClick(list.getChildAt(1), 1, 1);
    Intent intent = shadowOf(post).getNextStartedActivityForResult().intent;
    SuggestCategory suggest = Robolectric.buildActivity(SuggestCategory.class, intent).setup().get();
    type(suggest, R.id.category, "Tacos");
    click(suggest, R.id.send);
    // The intent started by send carries the mail intent in EXTRA_INTENT; its address and text are
    // checked.
    Intent mail = shadowOf(suggest).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
    assertEquals("Tacos", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(suggest.isFinishing());

    // Choosing the real category moves on to the comment step, with its full 300-character
    // counter.
    list.performItemClick(list.getChildAt(0), 0, 0);
    waitFor(() -> screen(post).contains("300 characters left"));
  }

  @Test
  public void commentWithCounterAndPrivateChoice() {
    openPost();
    click(R.id.takepic);
    click(R.id.next);
    searchAndTapFirst("piz");
    type(post, R.id.note, "Best slice in town");
    // "Best slice in town" is 18 characters, so 300 - 18 = 282 are left.
    assertTrue(screen(post).contains("282 characters left"));
    // Ticking the checkbox makes the post private, which the review states.
    click(R.id.checkbox);
    click(R.id.next);
    searchAndTapFirst("roma");
    assertTrue(screen(post).contains("Best slice in town\n"));
    assertTrue(screen(post).contains("YOUR POST WILL BE PRIVATE"));
  }

  @Test
  public void placeSearchAndPick() {
    openPost();
    click(R.id.takepic);
    click(R.id.next);
    searchAndTapFirst("piz");
    type(post, R.id.note, "Best slice in town");
    click(R.id.next);
    type(post, R.id.title, "roma");
    ListView list = post.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() == 2);
    // Two rows: the place with its address and the add-business footer.
    assertTrue(screen(post).contains("Cafe Roma, 1 Main St, Springfield, CA\nDon't see your place? Add a business\n"));
    list.performItemClick(list.getChildAt(0), 0, 0);
    waitFor(() -> true);
    // The checkbox was never ticked, so the review says the post is public.
    assertTrue(screen(post).contains("BUSINESS\nCafe Roma\n 1 Main St, Springfield, CA\n\nWEBSITE\nhttps://place.example"
        + "\n\nPHONE\n555-0100\nYOUR POST WILL BE PUBLIC"));
  }

  /** Types the term into the step's search field and goes back at once, before its answer comes. */
  private void searchAndLeave(String term) {
    ((EditText) post.findViewById(R.id.title)).setText(term);
    // setText has no waitFor after it, so the step is left before the search answers and the
    // answer comes back to a step no longer shown.
    click(R.id.backfooter);
  }

  @Test
  public void stepsLeftBeforeTheirSearchAnswersDoNotStopThePost() {
    openPost();
    click(R.id.takepic);
    click(R.id.next);
    searchAndLeave("piz");
    // Waits until the server has answered the abandoned search, then goes on; the later steps must
    // still work.
    waitFor(() -> server.log().contains("GET /dev/categories/search?q=piz -> 200"));
    click(R.id.next);
    searchAndTapFirst("piz");
    type(post, R.id.note, "Best slice in town");
    click(R.id.next);
    searchAndLeave("roma");
    waitFor(() -> server.log().contains("GET /dev/places/search?q=roma -> 200"));
    click(R.id.next);
    searchAndTapFirst("roma");
    assertTrue(screen(post).contains("BUSINESS\nCafe Roma\n"));
  }

  private static Bitmap download(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      // Any network or read error fails the test rather than giving a null bitmap.
      throw new AssertionError(e);
    }
  }

  @Test
  public void postUploadsEveryImageAndHomeShowsIt() {
    openPost();
    click(R.id.takepic);
    // Two images: the camera photo in slot 1 and a red 200x200 pick in slot 2.
    pick(200, 200, Color.RED);
    toReview("piz", "Best slice in town", "roma");
    click(R.id.post);
    waitFor(() -> post.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

    List<String> calls = server.log().stream().filter(l -> l.startsWith("POST /dev/posts"))
        .map(l -> l.replaceAll("posts/p\\d+", "posts/P")).collect(Collectors.toList());
    // Expected order: create the post, then original, thumb and medium for image 0, the same for
    // image 1, then finalize.
    assertEquals("[POST /dev/posts -> 200, POST /dev/posts/P/media/0/original -> 200, "
        + "POST /dev/posts/P/media/0/thumb -> 200, POST /dev/posts/P/media/0/medium -> 200, "
        + "POST /dev/posts/P/media/1/original -> 200, POST /dev/posts/P/media/1/thumb -> 200, "
        + "POST /dev/posts/P/media/1/medium -> 200, POST /dev/posts/P/finalize -> 200]", calls.toString());
    JsonObject item = data.call("GET", "feeds/mine?offset=0", token, null, null)
        .getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("object");
    // media[1] is the red pick; a red channel above 200 at the centre allows for changes made by
    // compression.
    assertTrue(Color.red(download(item.getAsJsonArray("media").get(1).getAsJsonObject().get("url").getAsString())
        .getPixel(100, 100)) > 200);

    // Home gets RESULT_OK as the system would deliver it, then must show the new post in its feed.
    shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, null);
    waitFor(() -> screen(main).contains("Cafe Roma\n") && screen(main).contains("Best slice in town\n"));
  }

  @Test
  public void slotsAndCameraPermission() {
    // Must be set before openPost, which grants the camera only when this is true; here the
    // activity asks instead.
    cameraAllowed = false;
    openPost();
    ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    // While the permission is not granted, the camera button adds nothing.
    click(R.id.takepic);
    assertNull(thumb(R.id.thumb1));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});

    click(R.id.takepic);
    click(R.id.takepic);
    click(R.id.takepic);
    // With three camera photos already in place, the pick lands in slot 3, and slot 2 keeps a
    // camera photo that is not red.
    pick(200, 200, Color.RED);
    assertEquals(Color.RED, thumb(R.id.thumb3).getPixel(100, 100));
    assertFalse(Color.RED == thumb(R.id.thumb2).getPixel(1, 1));
  }

  @Test
  public void stepsAskForWhatIsMissing() throws IOException {
    openPost();
    click(R.id.next);
    assertEquals("Please add at least one image", dialogText());
    click(R.id.takepic);
    click(R.id.next);
    // The first next reaches the category step; the second, with no category picked, is refused.
    click(R.id.next);
    assertEquals("Please select a category", dialogText());
    searchAndTapFirst("piz");
    click(R.id.next);
    assertEquals("Please add a comment", dialogText());
    // 299 characters leave 1, and the counter uses the singular form.
    type(post, R.id.note, new String(new char[299]).replace('\0', 'x'));
    assertTrue(screen(post).contains("\n1 character left\n"));
    click(R.id.next);
    // The first next accepts the 299-character comment; the second, on the place step, is refused
    // without a place.
    click(R.id.next);
    assertEquals("Please select a place", dialogText());

    searchAndTapFirst("roma");
    // With a bad token the create call gets 401, the user sees the retry message, and the post
    // stays open.
    AppPrefs.saveToken(app, "expired");
    click(R.id.post);
    waitFor(() -> server.log().contains("POST /dev/posts -> 401"));
    waitFor(() -> "Please try again later".equals(dialogText()));
    assertFalse(post.isFinishing());

    AppPrefs.saveToken(app, token);
    String api = System.getProperty("envy.api");
    // Every request to this address gets 502, so a post sent there fails at its first call.
    String gateway = answerEvery(502, "Bad gateway");
    System.setProperty("envy.api", gateway);
    click(R.id.post);
    waitFor(() -> "Please try again later".equals(dialogText()));
    System.setProperty("envy.api", api);
    // performClick skips click's waitFor, so the real address is restored only around the click.
    // The log shows POST /dev/posts succeeding, while later calls, made after the switch back, hit
    // the 502 address and end in the "Could not post" message.
    post.findViewById(R.id.post).performClick();
    System.setProperty("envy.api", gateway);
    waitFor(() -> "Could not post, please try again later".equals(dialogText()));
    assertTrue(server.log().contains("POST /dev/posts -> 200"));
    assertFalse(post.isFinishing());
  }
}
