/*
 * Drives the comments screen under Robolectric against the per-test server of AppTestBase.
 * TestData seeds users, a post and comments over HTTP before the app signs in, and each test walks
 * from the home feed to a post detail and on to CommentsActivity. Robolectric does not launch
 * started activities itself, so each screen is built from the intent the screen before it started,
 * taken with next(). Results travel back only through receiveResult. Answers from the server reach
 * the screens through the main looper, so checks after a request wait with waitFor.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static com.eldevex.envy.activities.PostDetailActivityTest.close;
import static com.eldevex.envy.activities.PostDetailActivityTest.home;
import static com.eldevex.envy.activities.PostDetailActivityTest.next;
import static com.eldevex.envy.activities.PostDetailActivityTest.openFirstPost;
import static com.eldevex.envy.activities.PostDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comments screen: the list, adding a comment (empty text is refused), a comment to its author's profile,
 * and back handing the new count to the post detail below.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest extends AppTestBase {

  /**
   * Tapping the count makes the detail start the comments screen, whose intent next() hands back.
   * The wait holds until the list has an adapter, so callers never read a list view that has not
   * yet been filled.
   */
  private CommentsActivity openComments(PostDetailActivity detail) {
    detail.findViewById(R.id.comment_count).performClick();
    CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, next().intent).setup().get();
    waitFor(() -> ((ListView) comments.findViewById(R.id.comments)).getAdapter() != null);
    return comments;
  }

  /**
   * Submits through the field's Done editor action with the given text, which is how the screen
   * takes a new comment.
   */
  private static void done(CommentsActivity comments, String text) {
    EditText field = comments.findViewById(R.id.addcomment);
    field.setText(text);
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }

  @Test
  public void commentsListAddOpenTheAuthorAndHandTheCountBack() {
    // Bob's comment goes straight to the server before Ann signs in, so the detail opens with a
    // count of 1, and the commenter's id from the JSON answer is kept for the profile check.
    TestData data = new TestData(server.origin());
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Luigi's", 40.5, -74.25), "c5", "Best slice");
    String bobId = data.call("POST", "posts/" + post + "/comments", bob, "comment=Come+early", null)
        .getAsJsonObject("comment").getAsJsonObject("user").get("id").getAsString();
    data.signIn(PostDetailActivityTest.app(), "ann@example.com", "Ann");
    PostDetailActivity detail = openFirstPost(home());
    assertEquals("1", text(detail, R.id.comment_count));
    CommentsActivity comments = openComments(detail);
    ListView list = comments.findViewById(R.id.comments);
    // Each comment shows three texts: author, comment and a "now" age, since it was made moments
    // ago.
    assertEquals("Bob\nCome early\nnow\n", visibleText(list));

    done(comments, "Looks great");
    // The new comment only shows once the server has answered, so the row count and the texts are
    // both awaited.
    waitFor(() -> list.getCount() == 3);
    waitFor(() -> visibleText(list).equals("Bob\nCome early\nnow\nAnn\nLooks great\nnow\n"));
    // A successful submit empties the field.
    assertEquals("", ((TextView) comments.findViewById(R.id.addcomment)).getText().toString());

    // The tap on the row at position 1 must start ProfileActivity with Bob's id.
    list.performItemClick(list.getChildAt(1), 1, 0);
    Intent profile = next().intent;
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(bobId, profile.getStringExtra("user_id"));

    // Hands the comments screen's closing result to the detail as its result, and the detail then
    // shows the new count of 2.
    shadowOf(detail).receiveResult(comments.getIntent(), Activity.RESULT_OK, close(comments));
    assertEquals("2", text(detail, R.id.comment_count));
  }

  @Test
  public void noCommentsShowsTheNoteAnEmptyCommentIsRefusedAndAFailedOneKept() {
    PostDetailActivityTest.bobPostsAndAnnSignsIn(new TestData(server.origin()));
    CommentsActivity comments = openComments(openFirstPost(home()));
    assertEquals(View.VISIBLE, comments.findViewById(R.id.nocomments).getVisibility());

    // An empty submit only shows a dialog; the looper is idled and the server log must hold no
    // POST to a comments path.
    done(comments, "");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Please enter a comment before submitting",
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    waitFor(() -> true);
    assertFalse(server.log().stream().anyMatch(l -> l.startsWith("POST") && l.contains("/comments")));

    // With the server stopped the submit fails, a retry dialog appears and the typed text stays in
    // the field.
    server.stop();
    done(comments, "Nice");
    waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
        && "Please try again later".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    assertEquals("Nice", ((EditText) comments.findViewById(R.id.addcomment)).getText().toString());
  }
}
