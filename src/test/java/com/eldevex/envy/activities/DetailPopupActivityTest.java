/*
 * Tests the post menu (DetailPopupActivity) opened from a post detail. Data is seeded through
 * TestData, each started screen is built from the intent of the one that started it, and results
 * are passed back by hand with receiveResult: menu to detail, then detail to the main feed.
 * Outcomes are checked on the screens, on the started intents, and in the server's request log,
 * whose lines take the form "METHOD path -> status".
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.AppPrefs;
import com.eldevex.envy.utils.FlowHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.eldevex.envy.activities.PostDetailActivityTest.app;
import static com.eldevex.envy.activities.PostDetailActivityTest.firstRow;
import static com.eldevex.envy.activities.PostDetailActivityTest.home;
import static com.eldevex.envy.activities.PostDetailActivityTest.next;
import static com.eldevex.envy.activities.PostDetailActivityTest.openFirstPost;
import static com.eldevex.envy.activities.PostDetailActivityTest.tapAndGetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post menu: share, flag, info mail, and deleting one's own post, which leaves the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailPopupActivityTest extends AppTestBase {

  /**
   * Signs Ann in and posts with the token signIn saved in AppPrefs. In the first test her post is
   * made after Bob's; once it is deleted, Bob's is the feed's first row.
   */
  private String annPosts(TestData data) {
    data.signIn(app(), "ann@example.com", "Ann");
    String ann = AppPrefs.getToken(app());
    return data.post(ann, data.place(ann, "Luigi's", 40.5, -74.25), "c5", "Best slice");
  }

  private DetailPopupActivity openMenu(PostDetailActivity detail) {
    detail.findViewById(R.id.menu).performClick();
    return Robolectric.buildActivity(DetailPopupActivity.class, next().intent).setup().get();
  }

  /**
   * Checks the confirmation text, presses the given button, then idles the main looper once so the
   * press takes effect.
   */
  private void answerDelete(DetailPopupActivity menu, int button) {
    menu.findViewById(R.id.delete).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("This post will be deleted, are you sure?", shadowOf(dialog).getMessage().toString());
    dialog.getButton(button).performClick();
    waitFor(() -> true);
  }

  @Test
  public void deletingOnesOwnPostClosesTheDetailAndTheFeedDropsIt() {
    TestData data = new TestData(server.origin());
    String bob = data.register("bob@example.com", "Bob");
    data.post(bob, data.place(bob, "Cart", 40.5, -74.25), "c3", "Coffee");
    String post = annPosts(data);
    MainActivity main = home();
    PostDetailActivity detail = openFirstPost(main);

    DetailPopupActivity menu = openMenu(detail);
    // Declining the confirmation still closes the menu, but it sets no result.
    answerDelete(menu, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(menu.isFinishing());
    assertNull(shadowOf(menu).getResultIntent());

    menu = openMenu(detail);
    answerDelete(menu, AlertDialog.BUTTON_POSITIVE);
    // Accepting sends the delete over the network, so the finish is awaited. The log must show the
    // DELETE with confirm=true answered 200.
    waitFor(menu::isFinishing);
    assertTrue(server.log().contains("DELETE /dev/posts/" + post + "?confirm=true -> 200"));

    // The menu's result makes the detail finish with the POST_REMOVED action and the deleted
    // FeedItem. Passed on to the main screen, that drops the post, leaving Bob's as the first row.
    shadowOf(detail).receiveResult(menu.getIntent(), Activity.RESULT_OK, shadowOf(menu).getResultIntent());
    assertTrue(detail.isFinishing());
    Intent removed = shadowOf(detail).getResultIntent();
    assertEquals(FlowHelper.POST_DETAILS_ACTIVITY_POST_REMOVED_ACTION, removed.getAction());
    assertEquals(post, ((FeedItem) removed.getParcelableExtra("post")).getObject().getId());

    shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, removed);
    waitFor(() -> visibleText(firstRow(main)).startsWith("Bob\nCart\n"));
  }

  @Test
  public void anotherUsersPostCanBeSharedFlaggedAndAskedAboutButNotDeleted() {
    TestData data = new TestData(server.origin());
    String post = PostDetailActivityTest.bobPostsAndAnnSignsIn(data);
    DetailPopupActivity menu = openMenu(openFirstPost(home()));
    // The delete entry is hidden on a post by another user.
    assertEquals(View.GONE, menu.findViewById(R.id.delete).getVisibility());

    menu.findViewById(R.id.share).performClick();
    // Share and info each start a chooser whose wrapped intent sits in EXTRA_INTENT.
    Intent share = next().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text is the place name, street, city line and phone, then the post's address
    // under the server's /dev/posts path.
    assertEquals("Luigi's, 1 Main St \nSpringfield, CA 90000\n555-0100\n" + server.origin() + "/dev/posts/" + post,
        share.getStringExtra(Intent.EXTRA_TEXT));

    menu.findViewById(R.id.info).performClick();
    Intent mail = next().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("mailto", mail.getData().getScheme());
    assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());

    // Flag must start FlagActivity, as the returned description shows, and close the menu.
    assertTrue(tapAndGetStarted(menu, R.id.flag, "bean_data").startsWith("FlagActivity {"));
    assertTrue(menu.isFinishing());
  }

  @Test
  public void aFailedDeleteLeavesTheMenuOpenWithoutAResult() {
    TestData data = new TestData(server.origin());
    String post = annPosts(data);
    DetailPopupActivity menu = openMenu(openFirstPost(home()));
    // The post is deleted over HTTP with Ann's token after the menu opened, so the app's own
    // delete gets 404. The menu then stays open and sets no result.
    data.call("DELETE", "posts/" + post + "?confirm=true", AppPrefs.getToken(app()), null, null);

    answerDelete(menu, AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> server.log().contains("DELETE /dev/posts/" + post + "?confirm=true -> 404"));
    assertFalse(menu.isFinishing());
    assertNull(shadowOf(menu).getResultIntent());
  }
}
