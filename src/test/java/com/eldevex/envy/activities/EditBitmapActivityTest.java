/*
 * Tests the photo editor opened from a post-screen slot, using PostTestBase's helpers to pick a
 * picture, open and close the editor and read the slot thumbnails. Native graphics mode makes
 * pixel reads real, so each tool is checked by colours at chosen points. A gesture is given in
 * view coordinates, offset by top() so that it lands at known picture coordinates; checks then
 * read the editor preview or a slot thumbnail.
 */
package com.eldevex.envy.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.eldevex.envy.R;
import com.eldevex.envy.post.PostTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;

/**
 * The photo editor, opened from a slot of the post screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditBitmapActivityTest extends PostTestBase {

  /** RenderScript's natives do nothing here, so the blur's output is stood in by a marker colour. */
  @Implements(Allocation.class)
  public static class MarkingBlur {
    @Implementation
    public void copyTo(Bitmap bitmap) {
      bitmap.eraseColor(Color.BLUE);
    }
  }

  /** Top of the centred picture in the shown editing view. */
  private static int top(EditBitmapActivity editor, int id, int pictureHeight) {
    // Half the view height minus half the picture height. For a view 600 tall and a 160-pixel
    // picture that gives 300 - 80 = 220, and adding it to a y offset puts the touch on that
    // picture row.
    return editor.findViewById(id).getHeight() / 2 - pictureHeight / 2;
  }

  private static Bitmap preview(EditBitmapActivity editor) {
    // The bitmap the editor's preview ImageView shows at present.
    return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imagev)).getDrawable()).getBitmap();
  }

  @Test
  public void cropThenBarIsSavedIntoTheEditedSlot() {
    // A 200 by 200 red pick is taken into slot 1, and takepic fills slot 2, whose thumbnail width
    // stays at the photo's height throughout. Crop leaves slot 1 160 wide, and a bar dragged over
    // picture rows 20 to 70 makes (30,40) black while (100,100) stays red. Both hold after next.
    openPost();
    pick(200, 200, Color.RED);
    click(R.id.takepic);
    Bitmap photo = thumb(R.id.thumb2);
    EditBitmapActivity editor = openEditor(R.id.edit1);

    click(editor, R.id.crop);
    click(editor, R.id.done);
    click(editor, R.id.bar);
    int top = top(editor, R.id.imageblack, 160);
    drag(editor, R.id.imageblack, 10, top + 20, 60, top + 70);
    click(editor, R.id.done);
    closeEditor(editor, R.id.save);
    assertEquals(160, thumb(R.id.thumb1).getWidth());
    assertEquals(photo.getHeight(), thumb(R.id.thumb2).getWidth());

    click(R.id.next);
    Bitmap edited = thumb(R.id.thumb1);
    assertEquals(160, edited.getWidth());
    assertEquals(Color.BLACK, edited.getPixel(30, 40));
    assertEquals(Color.RED, edited.getPixel(100, 100));
    assertEquals(photo.getHeight(), thumb(R.id.thumb2).getWidth());
  }

  @Test
  public void resetAndTrashUndoABar() {
    openPost();
    pick(200, 200, Color.RED);
    click(R.id.takepic);
    EditBitmapActivity editor = openEditor(R.id.edit1);
    click(editor, R.id.bar);
    // There is no crop here, so the offset uses the full 200-pixel height.
    int top = top(editor, R.id.imageblack, 200);
    drag(editor, R.id.imageblack, 10, top + 10, 100, top + 100);
    // Reset removes the bar from the preview, and trash closes the editor without keeping
    // anything.
    click(editor, R.id.reset);
    assertEquals(Color.RED, preview(editor).getPixel(50, 50));
    closeEditor(editor, R.id.trash);

    editor = openEditor(R.id.edit2);
    click(editor, R.id.bar);
    // This drag is not offset by top(). After trash, slot 2 has one colour at (50,50) and
    // (200,200), so nothing from the drag was kept.
    drag(editor, R.id.imageblack, 10, 0, 150, 150);
    closeEditor(editor, R.id.trash);
    click(R.id.next);
    assertEquals(Color.RED, thumb(R.id.thumb1).getPixel(50, 50));
    assertEquals(thumb(R.id.thumb2).getPixel(200, 200), thumb(R.id.thumb2).getPixel(50, 50));
  }

  /**
   * Sends one MotionEvent of the given action at (x, y), with down time and event time both now
   * and no meta state.
   */
  private static void touchBar(EditBitmapActivity editor, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    editor.findViewById(R.id.imageblack).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  @Test
  public void aBarIsTheRectangleWhereTheFingerLiftsAndResetClearsIt() {
    openPost();
    pick(200, 200, Color.RED);
    EditBitmapActivity editor = openEditor(R.id.edit1);
    click(editor, R.id.bar);
    int top = top(editor, R.id.imageblack, 200);
    touchBar(editor, MotionEvent.ACTION_DOWN, 10, top + 10);
    touchBar(editor, MotionEvent.ACTION_MOVE, 150, top + 150);
    draw(editor);
    touchBar(editor, MotionEvent.ACTION_MOVE, 60, top + 60);
    draw(editor);
    touchBar(editor, MotionEvent.ACTION_UP, 60, top + 60);
    click(editor, R.id.done);
    assertEquals(Color.BLACK, preview(editor).getPixel(30, 30));
    assertEquals(Color.RED, preview(editor).getPixel(100, 100));

    click(editor, R.id.bar);
    click(editor, R.id.reset);
    click(editor, R.id.bar);
    draw(editor);
    click(editor, R.id.done);
    assertEquals(Color.RED, preview(editor).getPixel(30, 30));
  }

  @Test
  @Config(shadows = MarkingBlur.class)
  public void blurLandsUnderTheFingerAndSurvivesATurnToAnotherTool() {
    openPost();
    pick(200, 200, Color.RED);
    EditBitmapActivity editor = openEditor(R.id.edit1);
    click(editor, R.id.crop);
    click(editor, R.id.done);
    click(editor, R.id.blur);
    int top = top(editor, R.id.imageblur, 160);
    // A drag that does not move, at (55,55) on the 160-pixel crop. Switching to bar before done
    // keeps the blur: blue at (55,10) and (55,100), red at (55,110) and (110,55).
    drag(editor, R.id.imageblur, 55, top + 55, 55, top + 55);
    click(editor, R.id.bar);
    click(editor, R.id.done);
    closeEditor(editor, R.id.save);

    Bitmap edited = thumb(R.id.thumb1);
    assertEquals(160, edited.getWidth());
    assertEquals(Color.BLUE, edited.getPixel(55, 10));
    assertEquals(Color.BLUE, edited.getPixel(55, 100));
    assertEquals(Color.RED, edited.getPixel(55, 110));
    assertEquals(Color.RED, edited.getPixel(110, 55));
  }
}
