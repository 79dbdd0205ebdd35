/*
 * Tests envy boxes, the folders a user saves posts into, through the app's screens against the
 * test server. One test saves feed posts into a new folder and then into the existing one with an
 * edited note. Another walks from the profile to the folder list, a folder's post grid with its
 * note, and delete by swipe. A third checks which grid cells open a post. Data is seeded through
 * TestData, and the screens are driven with the shared helpers from ProfileActivityTest.
 */
package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.eldevex.envy.activities.ProfileActivityTest.dialogText;
import static com.eldevex.envy.activities.ProfileActivityTest.home;
import static com.eldevex.envy.activities.ProfileActivityTest.loaded;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.returnResult;
import static com.eldevex.envy.activities.ProfileActivityTest.row;
import static com.eldevex.envy.activities.ProfileActivityTest.syncFocus;
import static com.eldevex.envy.activities.ProfileActivityTest.tapDialogButton;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static com.eldevex.envy.activities.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving a post into an envy box: a new folder by name, or an existing one with its note. The envy boxes
 * list, a folder's post grid with its note, deleting a folder by swipe; a profile's posts folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEnvyBoxesActivityTest extends AppTestBase {

  /**
   * Rebuilt before each test, on the server origin, so every test seeds its own users and folders.
   */
  TestData data;

  @Before
  public void freshApp() {
    data = new TestData(server.origin());
    // The user taps the screen, which puts it in touch mode.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
  }

  /** Swipes a row to the left by hand, then lets the swipe animation run. */
  static void swipeLeft(RecyclerView list, View row) {
    // A leftward drag across the middle of the row: down at x=300, moves from 290 to 20 in 10 px
    // steps, each 10 ms apart (event time t+300−x), and up at t+300.
    long t = SystemClock.uptimeMillis();
    float y = row.getTop() + row.getHeight() / 2f;
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
    for (int x = 290; x >= 20; x -= 10) {
      list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, y, 0));
    // Two seconds of idle let the swipe animation settle and the swipe callback run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  @Test
  public void saveIntoNewFolderThenIntoTheExistingOneWithItsNote() {
    String bob = data.register("bob@example.com", "Bob");
    String place = data.place(bob, "Pizza Place", 37.0, -122.0);
    data.post(bob, place, "c5", "Margherita");
    data.post(bob, place, "c5", "Calzone");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = home();
    ListView feed = main.findViewById(R.id.feed);

    // The envy box button on a feed row opens the screen for saving that post.
    row(feed, 3).findViewById(R.id.envy_box).performClick();
    EnvyBoxActivity box = open(main, EnvyBoxActivity.class);
    // Waiting for the folder list request lets the existing folders load before any typing.
    waitFor(() -> server.log().contains("GET /dev/save/folders -> 200"));
    ((EditText) box.findViewById(R.id.searchfield)).setText("ab");
    box.findViewById(R.id.add).performClick();
    // A name shorter than three characters is refused with an alert, and nothing is added.
    assertEquals("Please enter at least 3 characters\nOK\n", dialogText());
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    ((EditText) box.findViewById(R.id.searchfield)).setText("Pizza night");
    box.findViewById(R.id.add).performClick();
    // An accepted name is adopted as the new folder, shown with the "EnvyBox: " prefix in the
    // search field.
    assertEquals("EnvyBox: Pizza night", ((EditText) box.findViewById(R.id.searchfield)).getText().toString());
    ((EditText) box.findViewById(R.id.notefield)).setText("Friday");
    box.findViewById(R.id.save).performClick();
    // Saving finishes the screen once the save completes.
    waitFor(box::isFinishing);
    // Delivers the finished screen's result to the feed before the next post is saved.
    returnResult(main, box);

    row(feed, 2).findViewById(R.id.envy_box).performClick();
    EnvyBoxActivity again = open(main, EnvyBoxActivity.class);
    ListView folders = again.findViewById(R.id.folders);
    // The one folder made above is now offered.
    waitFor(() -> folders.getChildCount() == 1);
    assertEquals("Pizza night\n", visibleText(folders));
    tapRow(folders, 0);
    EditText note = again.findViewById(R.id.notefield);
    // Choosing the folder fills the note field with its saved note.
    waitFor(() -> note.getText().toString().equals("Friday"));
    note.setText("Friday and Saturday");
    again.findViewById(R.id.save).performClick();
    waitFor(again::isFinishing);

    JsonArray saved = data.call("GET", "save/folders", AppPrefs.getToken(main), null, null).getAsJsonArray("folders");
    assertEquals(1, saved.size());
    // The server holds one folder whose two posts come from both saves and whose note was replaced
    // by the second save.
    assertTrue(saved.toString(), saved.toString().contains("\"name\":\"Pizza night\",\"note\":\"Friday and Saturday\",\"numPosts\":2"));
  }

  @Test
  public void envyBoxesFolderGridNoteAndSwipeDelete() {
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Margherita");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(RuntimeEnvironment.getApplication());
    // Saving through the API with a folder name creates that folder and answers with its id.
    String box = data.call("POST", "save/" + post, ann, "folderName=Pizza+night&note=Friday", null)
        .get("folderId").getAsString();
    data.call("POST", "save/" + post, ann, "folderName=Brunch", null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.bottom_menu_profile_btn).performClick();
    ProfileActivity profile = loaded(open(main, ProfileActivity.class));

    // Position 2 of the profile list opens the envy boxes list.
    tapRow((ListView) profile.findViewById(R.id.list), 2);
    ProfileEnvyBoxesActivity boxes = open(profile, ProfileEnvyBoxesActivity.class);
    RecyclerView list = boxes.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() == 2);
    assertTrue(text(boxes), text(boxes).contains("Pizza night\nBrunch\n"));

    // The first row is "Pizza night", as the text check above shows.
    list.getChildAt(0).performClick();
    ProfileFolder folder = open(boxes, ProfileFolder.class);
    GridView grid = folder.findViewById(R.id.list);
    waitFor(() -> grid.getAdapter() != null);
    // The folder header shows its title, its note and an EDIT button.
    assertTrue(text(folder), text(folder).contains("EnvyBox: Pizza night\nFriday\nEDIT\n"));
    TextView edit = folder.findViewById(R.id.edit);
    // EDIT turns into DONE and makes the note editable; focus is synced so the app finds the
    // field.
    edit.performClick();
    assertEquals("DONE", edit.getText().toString());
    syncFocus(folder);
    ((EditText) folder.findViewById(R.id.notefield)).setText("Friday night");
    // DONE saves the note and shows a toast; the server copy is then checked.
    edit.performClick();
    assertEquals("EDIT", edit.getText().toString());
    waitFor(() -> "Description updated.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Friday night", data.call("GET", "save/folders/" + box + "/note", ann, null, null).get("note").getAsString());
    // Position 3 is the first cell after the header's three, so the tap opens that post.
    tapRow(grid, 3);
    assertEquals(PostDetailActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());

    // Swiping the second row, "Brunch", asks to confirm the delete.
    swipeLeft(list, list.getChildAt(1));
    assertTrue(dialogText(), dialogText().contains("Delete Folder\nThis folder will be deleted, are you sure?\n"));
    // The adapter is kept so the wait below can tell when the list has been rebuilt.
    RecyclerView.Adapter<?> shown = list.getAdapter();
    // The positive button keeps the folder: the list reloads with a new adapter and still shows
    // two rows.
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    // Going back reloads the list, which gets a new adapter.
    waitFor(() -> list.getAdapter() != shown && list.getChildCount() == 2);
    swipeLeft(list, list.getChildAt(1));
    // The negative button deletes the folder; the list drops to one row and the server keeps one
    // folder.
    tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> list.getChildCount() == 1);
    assertTrue(text(boxes), text(boxes).contains("Pizza night\n") && !text(boxes).contains("Brunch"));
    assertEquals(1, data.call("GET", "save/folders", ann, null, null).getAsJsonArray("folders").size());
  }

  /**
   * Opens a folder grid from a feed url and an optional name, and waits until its adapter is set.
   */
  static GridView grid(String url, String name) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileFolder.class);
    ProfileFolder folder = Robolectric.buildActivity(ProfileFolder.class,
        intent.putExtra("url", url).putExtra("name", name)).setup().get();
    GridView grid = folder.findViewById(R.id.list);
    waitFor(() -> grid.getAdapter() != null);
    return grid;
  }

  @Test
  public void aCellOpensItsPostAndTheNoteFooterIsNoPost() {
    String bob = data.register("bob@example.com", "Bob");
    String place = data.place(bob, "Pizza Place", 37.0, -122.0);
    String older = data.post(bob, place, "c5", "Margherita");
    data.post(bob, place, "c5", "Calzone");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    String box = data.call("POST", "save/" + older, AppPrefs.getToken(RuntimeEnvironment.getApplication()),
        "folderName=Pizza", null).get("folderId").getAsString();
    // Clears the start requests left by the main screen so the next one read comes from the grid
    // taps.
    shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clearNextStartedActivities();

    // A profile's folder: the header row takes the first three cells, the posts follow, newest first.
    GridView posts = grid(server.origin() + "/dev/feeds/users/u1", null);
    // Cells 0–2 belong to the header, 3 is the newer post, so 4 is the older one.
    tapRow(posts, 4);
    Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
    // The post travels as FeedItem JSON in "bean_data"; its id must match the tapped post.
    assertEquals(older, new Gson().fromJson(detail.getStringExtra("bean_data"), FeedItem.class).getObject().getId());

    // An envy box: one post, then the note footer's row, which a tap on its title reaches.
    GridView saved = grid(server.origin() + "/dev/save/folders/" + box, "Pizza");
    assertEquals("EnvyBox: Pizza\n", visibleText(saved.findViewById(R.id.title)));
    // This tap lands on the note footer's row, so no screen starts.
    tapRow(saved, 6);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
