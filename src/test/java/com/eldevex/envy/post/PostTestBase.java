package com.eldevex.envy.post;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.EditBitmapActivity;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.PostActivity;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post flow as a signed-in user runs it: home, the bottom bar's camera button, then the steps of PostActivity.
 * The system's part (permissions, answers to started activities, lifecycle, drawing) is played here.
 */
public abstract class PostTestBase extends AppTestBase {

  protected final Application app = RuntimeEnvironment.getApplication();
  protected TestData data;
  protected String token;
  protected MainActivity main;
  protected Intent postIntent;
  protected ActivityController<PostActivity> postController;
  protected PostActivity post;
  protected boolean cameraAllowed = true;

  @Before
  public void signIn() {
    data = new TestData(server.origin());
    data.signIn(app, "ann@example.com", "Ann");
    token = AppPrefs.getToken(app);
  }

  /** Home, then the camera button; the camera permission is held unless cameraAllowed is off. */
  protected void openPost() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> true);
    main.findViewById(R.id.bottom_menu_camera_btn).performClick();
    postIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    if (cameraAllowed) {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }
    postController = Robolectric.buildActivity(PostActivity.class, postIntent).setup();
    post = postController.get();
    waitFor(() -> true);
  }

  protected void click(int id) {
    click(post, id);
  }

  protected static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    waitFor(() -> true);
  }

  /** Answers the gallery request with a picture file of the size and colour. */
  protected void pick(int width, int height, int color) {
    click(R.id.library);
    ShadowActivity.IntentForResult request = shadowOf(post).getNextStartedActivityForResult();
    Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    picture.eraseColor(color);
    File file = new File(app.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    shadowOf(post).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    waitFor(() -> true);
  }

  protected Bitmap thumb(int id) {
    BitmapDrawable drawable = (BitmapDrawable) ((ImageView) post.findViewById(id)).getDrawable();
    return drawable == null ? null : drawable.getBitmap();
  }

  /** The message of the dialog shown last. */
  protected static String dialogText() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  protected String screen(Activity activity) {
    return visibleText(activity.getWindow().getDecorView());
  }

  protected void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
    waitFor(() -> true);
  }

  /** Types the term into the step's search field and taps the first result row. */
  protected void searchAndTapFirst(String term) {
    type(post, R.id.title, term);
    ListView list = post.findViewById(R.id.list);
    waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
    list.performItemClick(list.getChildAt(0), 0, 0);
    waitFor(() -> true);
  }

  /** From step 1 with a photo to the review: category, comment, place. */
  protected void toReview(String category, String comment, String place) {
    click(R.id.next);
    searchAndTapFirst(category);
    type(post, R.id.note, comment);
    click(R.id.next);
    searchAndTapFirst(place);
  }

  /** Taps a slot's edit label; the post screen goes to the background and the editor opens. */
  protected EditBitmapActivity openEditor(int editId) {
    click(editId);
    Intent intent = shadowOf(post).getNextStartedActivityForResult().intent;
    postController.pause().stop();
    return Robolectric.buildActivity(EditBitmapActivity.class, intent).setup().get();
  }

  /** Taps a button of the editor, which closes it; the post screen comes back. */
  protected void closeEditor(EditBitmapActivity editor, int id) {
    editor.findViewById(id).performClick();
    assertTrue(editor.isFinishing());
    postController.restart().resume();
    waitFor(() -> true);
  }

  /** Draws the screen, as the system does after a touch. */
  protected static void draw(Activity activity) {
    View root = activity.getWindow().getDecorView();
    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** Drags a finger over the view of the activity; the screen is drawn before the finger lifts. */
  protected static void drag(Activity activity, int id, float x1, float y1, float x2, float y2) {
    View view = activity.findViewById(id);
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
    draw(activity);
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
  }
}
