package com.eldevex.envy.activities;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eldevex.envy.activities.ProfileActivityTest.loaded;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A folder's post grid: a profile's posts folder, and the envy box grid with its note footer (job 34).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFolderTest extends AppTestBase {

  TestData data;

  @Before
  public void freshApp() {
    dataSingleton.removeInstance();
    data = new TestData(server.origin());
  }

  @Test
  public void postsFolderGridOpensTheTappedPost() {
    String bob = data.register("bob@example.com", "Bob");
    String place = data.place(bob, "Pizza Place", 37.0, -122.0);
    String older = data.post(bob, place, "c5", "Margherita");
    String newer = data.post(bob, place, "c5", "Calzone");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = ProfileActivityTest.home();
    ProfileActivityTest.row((ListView) main.findViewById(R.id.feed), 2).findViewById(R.id.feed_name).performClick();
    ProfileActivity profile = loaded(open(main, ProfileActivity.class));

    tapRow((ListView) profile.findViewById(R.id.list), 1);
    ProfileFolder folder = open(profile, ProfileFolder.class);
    GridView grid = folder.findViewById(R.id.list);
    waitFor(() -> grid.getAdapter() != null);
    tapRow(grid, 4);
    Intent detail = shadowOf(folder).getNextStartedActivity();
    assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
    FeedItem item = new Gson().fromJson(detail.getStringExtra("bean_data"), FeedItem.class);
    assertEquals(older, item.getObject().getId());
  }

  @Test
  public void envyBoxFooterTapIsNoPost() {
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Margherita");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    data.call("POST", "save/" + post, AppPrefs.getToken(RuntimeEnvironment.getApplication()), "folderName=Pizza+night", null);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileFolder.class)
        .putExtra("url", server.origin() + "/dev/save/folders/f6").putExtra("name", "Pizza night");
    ProfileFolder folder = Robolectric.buildActivity(ProfileFolder.class, intent).setup().get();
    GridView grid = folder.findViewById(R.id.list);
    waitFor(() -> grid.getAdapter() != null);
    assertEquals("EnvyBox: Pizza night\n", visibleText(folder.findViewById(R.id.title)));
    tapRow(grid, 6);
    assertNull(shadowOf(folder).getNextStartedActivity());
  }
}
