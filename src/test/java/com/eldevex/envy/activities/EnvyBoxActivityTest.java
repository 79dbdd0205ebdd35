package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eldevex.envy.activities.ProfileActivityTest.dialogText;
import static com.eldevex.envy.activities.ProfileActivityTest.home;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.returnResult;
import static com.eldevex.envy.activities.ProfileActivityTest.row;
import static com.eldevex.envy.activities.ProfileActivityTest.tapDialogButton;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Saving a post into an envy box: a new folder by name, or an existing one with its note (job 15).
 */
@RunWith(RobolectricTestRunner.class)
public class EnvyBoxActivityTest extends AppTestBase {

  TestData data;

  @Before
  public void freshApp() {
    dataSingleton.removeInstance();
    data = new TestData(server.origin());
  }

  @Test
  public void saveIntoNewFolderThenIntoTheExistingOneWithItsNote() {
    String bob = data.register("bob@example.com", "Bob");
    String place = data.place(bob, "Pizza Place", 37.0, -122.0);
    String first = data.post(bob, place, "c5", "Margherita");
    String second = data.post(bob, place, "c5", "Calzone");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = home();
    ListView feed = main.findViewById(R.id.feed);

    row(feed, 3).findViewById(R.id.envy_box).performClick();
    EnvyBoxActivity box = open(main, EnvyBoxActivity.class);
    waitFor(() -> server.log().contains("GET /dev/save/folders -> 200"));
    ((EditText) box.findViewById(R.id.searchfield)).setText("ab");
    box.findViewById(R.id.add).performClick();
    assertEquals("Please enter at least 3 characters\nOK\n", dialogText());
    tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    ((EditText) box.findViewById(R.id.searchfield)).setText("Pizza night");
    box.findViewById(R.id.add).performClick();
    assertEquals("EnvyBox: Pizza night", ((EditText) box.findViewById(R.id.searchfield)).getText().toString());
    ((EditText) box.findViewById(R.id.notefield)).setText("Friday");
    box.findViewById(R.id.save).performClick();
    waitFor(box::isFinishing);
    returnResult(main, box);

    row(feed, 2).findViewById(R.id.envy_box).performClick();
    EnvyBoxActivity again = open(main, EnvyBoxActivity.class);
    ListView folders = again.findViewById(R.id.folders);
    waitFor(() -> folders.getChildCount() == 1);
    assertEquals("Pizza night\n", visibleText(folders));
    tapRow(folders, 0);
    EditText note = again.findViewById(R.id.notefield);
    waitFor(() -> note.getText().toString().equals("Friday"));
    note.setText("Friday and Saturday");
    again.findViewById(R.id.save).performClick();
    waitFor(again::isFinishing);

    JsonObject folder = data.call("GET", "save/folders", AppPrefs.getToken(main), null, null)
        .getAsJsonArray("folders").get(0).getAsJsonObject();
    assertEquals("Pizza night", folder.get("name").getAsString());
    assertEquals("Friday and Saturday", folder.get("note").getAsString());
    JsonObject saved = data.call("GET", "save/folders/" + folder.get("id").getAsString(), AppPrefs.getToken(main), null, null);
    assertEquals(second, saved.getAsJsonArray("posts").get(0).getAsJsonObject().getAsJsonObject("object").get("id").getAsString());
    assertEquals(first, saved.getAsJsonArray("posts").get(1).getAsJsonObject().getAsJsonObject("object").get("id").getAsString());
  }
}
