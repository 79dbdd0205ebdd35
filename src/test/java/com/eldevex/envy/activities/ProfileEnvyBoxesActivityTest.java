package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.eldevex.envy.activities.ProfileActivityTest.dialogText;
import static com.eldevex.envy.activities.ProfileActivityTest.loaded;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.syncFocus;
import static com.eldevex.envy.activities.ProfileActivityTest.tapDialogButton;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static com.eldevex.envy.activities.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The envy boxes list, a folder's post grid with its note, deleting a folder by swipe (job 34).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEnvyBoxesActivityTest extends AppTestBase {

  TestData data;

  @Before
  public void freshApp() {
    dataSingleton.removeInstance();
    data = new TestData(server.origin());
    // The user taps the screen, which puts it in touch mode.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
  }

  /** Swipes a row to the left by hand, then lets the swipe animation run. */
  static void swipeLeft(RecyclerView list, View row) {
    long t = SystemClock.uptimeMillis();
    float y = row.getTop() + row.getHeight() / 2f;
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
    for (int x = 290; x >= 20; x -= 10) {
      list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  @Test
  public void envyBoxesFolderGridNoteAndSwipeDelete() {
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Margherita");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    data.call("POST", "save/" + post, ann, "folderName=Pizza+night&note=Friday", null);
    data.call("POST", "save/" + post, ann, "folderName=Brunch", null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity profile = loaded(open(main, ProfileActivity.class));

    tapRow((ListView) profile.findViewById(R.id.list), 2);
    ProfileEnvyBoxesActivity boxes = open(profile, ProfileEnvyBoxesActivity.class);
    RecyclerView list = boxes.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() == 2);
    assertTrue(text(boxes), text(boxes).contains("Pizza night\nBrunch\n"));

    list.getChildAt(0).performClick();
    ProfileFolder folder = open(boxes, ProfileFolder.class);
    GridView grid = folder.findViewById(R.id.list);
    waitFor(() -> grid.getAdapter() != null);
    assertTrue(text(folder), text(folder).contains("EnvyBox: Pizza night\nFriday\nEDIT\n"));
    TextView edit = folder.findViewById(R.id.edit);
    edit.performClick();
    assertEquals("DONE", edit.getText().toString());
    syncFocus(folder);
    ((EditText) folder.findViewById(R.id.notefield)).setText("Friday night");
    edit.performClick();
    assertEquals("EDIT", edit.getText().toString());
    waitFor(() -> "Description updated.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Friday night", data.call("GET", "save/folders/f6/note", ann, null, null).get("note").getAsString());
    tapRow(grid, 3);
    assertEquals(PostDetailActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());

    swipeLeft(list, list.getChildAt(1));
    assertTrue(dialogText(), dialogText().contains("Delete Folder\nThis folder will be deleted, are you sure?\n"));
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> server.log().stream().filter("GET /dev/save/folders -> 200"::equals).count() == 2);
    waitFor(() -> list.getChildCount() == 2);
    swipeLeft(list, list.getChildAt(1));
    tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> list.getChildCount() == 1);
    assertTrue(text(boxes), text(boxes).contains("Pizza night\n") && !text(boxes).contains("Brunch"));
    assertEquals(1, data.call("GET", "save/folders", ann, null, null).getAsJsonArray("folders").size());
  }
}
