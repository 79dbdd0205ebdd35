/*
 * Exercises the results deck. openPizzaDeck seeds two posts at one place, walks from search into
 * the deck and waits for a top card. swipe fakes a drag with touch events and then advances the
 * main looper while the card flies off. Tests read the top card's visible text and the server log
 * to confirm that swipes, button taps and results returned from the comments or detail screens
 * change the card and reach the backend. The last two tests build their subjects directly: one
 * points the feed URL at an error page, and the other checks GlideImageView's scaling, where its
 * placeholder is drawn, and clearing an image while a load is under way.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.cardstack.SwipeDeck;
import com.eldevex.envy.components.GlideImageView;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.utils.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.eldevex.envy.activities.PostDetailActivityTest.app;
import static com.eldevex.envy.activities.PostDetailActivityTest.close;
import static com.eldevex.envy.activities.PostDetailActivityTest.home;
import static com.eldevex.envy.activities.PostDetailActivityTest.next;
import static com.eldevex.envy.activities.SearchActivityTest.openSearch;
import static com.eldevex.envy.activities.SearchActivityTest.results;
import static com.eldevex.envy.activities.SearchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The results deck, opened from search: swipes, the end of the deck, a card to the detail and back, and the
 * card's envy, envy count, comments, envy box and share.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest extends AppTestBase {

  /**
   * Post ids filled by openPizzaDeck, so tests can match the server log line for each card's
   * action.
   */
  private String first;
  private String second;

  /** Bob's two pizza posts; Ann searches and opens the Pizza deck. */
  private SearchResultsActivity openPizzaDeck(TestData data) {
    String bob = data.register("bob@example.com", "Bob");
    String place = data.place(bob, "Luigi's", 40.5, -74.25);
    first = data.post(bob, place, "c5", "First");
    // The second post is created last and is expected on top of the deck, so the first swipe acts
    // on it.
    second = data.post(bob, place, "c5", "Second");
    data.signIn(app(), "ann@example.com", "Ann");
    SearchActivity search = openSearch(home());
    // Tapping the category row in the popular list opens the deck for that category.
    tap(results(search), "Pizza");
    SearchResultsActivity deck = Robolectric.buildActivity(SearchResultsActivity.class, next().intent).setup().get();
    // The deck has no children while it loads, so topCard returns null until a card is attached.
    waitFor(() -> topCard(deck) != null);
    return deck;
  }

  private static View topCard(SearchResultsActivity deck) {
    SwipeDeck cards = deck.findViewById(R.id.swipe_deck);
    // The last child is the top card, because later children draw over earlier ones.
    return cards.getChildCount() == 0 ? null : cards.getChildAt(cards.getChildCount() - 1);
  }

  /** Drags the top card sideways by dx and lifts the finger, then lets its flight end. */
  private static void swipe(SearchResultsActivity deck, float dx) {
    SwipeDeck cards = deck.findViewById(R.id.swipe_deck);
    // Starting at the deck's centre keeps the whole drag inside the view.
    float x = cards.getWidth() / 2f;
    float y = cards.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // Five moves 100 ms apart spread dx evenly; for dx=100 the finger passes x+20, x+40 and so on
    // up to x+100, so the deck sees a gradual drag rather than a jump.
    for (int i = 1; i <= 5; i++) {
      cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
    }
    // The finger lifts at the full offset 600 ms after touching down; whether this throws the card
    // depends on the deck's own threshold.
    cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
    // 300 ms of main-looper time lets the card's release animation run before the caller reads the
    // deck.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  private static String top(SearchResultsActivity deck) {
    return visibleText(topCard(deck));
  }

  @Test
  public void swipingRightAndLeftLikesAndDislikesUntilTheEndOfTheDeck() {
    SearchResultsActivity deck = openPizzaDeck(new TestData(server.origin()));
    assertEquals("PIZZA", PostDetailActivityTest.text(deck, R.id.category));
    // Card text in order: poster, place, envy label, envy count, comment count, then the save and
    // share buttons.
    assertEquals("Bob\nLuigi's\nENVY\n0\n0\nSAVE\nSHARE\n", top(deck));
    float width = deck.findViewById(R.id.swipe_deck).getWidth();

    // A drag of a tenth of the width does not throw the card: it comes back, and both cards
    // remain.
    swipe(deck, width / 10);
    assertEquals("Bob\nLuigi's\nENVY\n0\n0\nSAVE\nSHARE\n", top(deck));
    assertEquals(2, ((SwipeDeck) deck.findViewById(R.id.swipe_deck)).getChildCount());
    // A half-width drag to the right likes the top card, which is the second post; the drag to the
    // left then dislikes the first post.
    swipe(deck, width / 2);
    waitFor(() -> server.log().contains("POST /dev/save/" + second + "/like -> 200"));
    swipe(deck, -width / 2);
    waitFor(() -> server.log().contains("POST /dev/save/" + first + "/dislike -> 200"));
    // Once both cards are gone, the deck shows its end card, and a further swipe leaves that card
    // in place.
    assertEquals("No more results\n", top(deck));
    swipe(deck, width / 2);
    assertEquals("No more results\n", top(deck));
  }

  @Test
  public void aCardsButtonsAndItsDetailChangeTheCard() {
    TestData data = new TestData(server.origin());
    SearchResultsActivity deck = openPizzaDeck(data);
    // Tapping envy changes the card at once to ENVYD with a count of 1, and the server call
    // follows.
    topCard(deck).findViewById(R.id.envyholder).performClick();
    assertTrue(top(deck).contains("ENVYD\n1\n0\n"));
    waitFor(() -> server.log().contains("POST /dev/save/" + second + "/envy -> 200"));

    topCard(deck).findViewById(R.id.envy_count).performClick();
    assertEquals(FollowersActivity.class.getName(), next().intent.getComponent().getClassName());
    topCard(deck).findViewById(R.id.envy_box).performClick();
    // The envy box passes the post as JSON under "bean_data", checked here by its id.
    assertTrue(next().intent.getStringExtra("bean_data").contains("\"id\":\"" + second + "\""));
    topCard(deck).findViewById(R.id.share).performClick();
    // Share goes through a chooser whose EXTRA_INTENT holds text that starts with the place's name
    // and address.
    assertTrue(((Intent) next().intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
        .startsWith("Luigi's, 1 Main St"));

    // The comment is added directly on the server so the comments screen has one to load.
    data.call("POST", "posts/" + second + "/comments", AppPrefs.getToken(app()), "comment=Yes", null);
    topCard(deck).findViewById(R.id.comment_count).performClick();
    CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, next().intent).setup().get();
    waitFor(() -> ((ListView) comments.findViewById(R.id.comments)).getCount() == 2); // the top spacer and Ann's
    // Returning the comments screen's closing result to the deck raises the card's comment count
    // to 1 and keeps the envy.
    shadowOf(deck).receiveResult(comments.getIntent(), Activity.RESULT_OK, close(comments));
    assertTrue(top(deck).contains("ENVYD\n1\n1\n"));

    // A tap on the card body opens the post detail.
    topCard(deck).performClick();
    Intent opened = next().intent;
    PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, opened).setup().get();
    detail.findViewById(R.id.envyholder).performClick();
    // Envy is toggled off in the detail screen, and its result sent back to the deck puts the card
    // back to ENVY with a count of 0.
    shadowOf(deck).receiveResult(opened, Activity.RESULT_OK, close(detail));
    assertTrue(top(deck).startsWith("Bob\nLuigi's\nENVY\n0\n1\n"));
  }

  @Test
  public void aFeedAnsweredByAnErrorPageHidesTheIndicator() throws Exception {
    SearchResult result = new SearchResult();
    result.setTitle("Pizza");
    // The feed URL is built on answerEvery's origin, set here to answer with 404 and an HTML page
    // instead of JSON.
    result.setFeedUrl(answerEvery(404, "<h1>404 Not Found</h1>") + "/feeds/categories/c5");
    Intent intent = new Intent(app(), SearchResultsActivity.class).putExtra("result", result);
    Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
    // Passes once the latest dialog, the loading indicator, stops showing despite the non-JSON
    // answer.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
  }

  /** A small red picture in the app's cache folder, as a file URL. */
  static String redPicture() throws Exception {
    File file = new File(app().getCacheDir(), "picture.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A 2x2 bitmap with every pixel red, written as PNG.
      Bitmap.createBitmap(new int[] {Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(file).toString();
  }

  /** Sized by its layout parameters, so Glide loads into it without a layout pass. */
  static <T extends View> T sized(T view) {
    // Fixed 40x40 layout parameters give Glide a target size without measuring.
    view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
    return view;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aCardImageScalesFitXyCentersItsPlaceholderAndStaysClearedWhileALoadWasUnderWay() throws Exception {
    GlideImageView image = sized(new GlideImageView(app()));
    image.setScaleType(GlideImageView.SCALE_FITXY);
    image.setImageDrawable(new ColorDrawable(Color.RED));
    image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    // The component's SCALE_FITXY constant maps to the platform's FIT_XY.
    assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());

    image.clear();
    image.setDefaultImage(R.drawable.pizza);
    // After clear, the default image is the loading placeholder and is drawn into a 300x200
    // canvas.
    image.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
    // The placeholder is read from the view's private field through reflection.
    Drawable placeholder = ReflectionHelpers.getField(image, "mLoadingDrawable");
    int half = placeholder.getIntrinsicWidth() / 2;
    // The placeholder is centred in the canvas: the centre (150,100) is surrounded by a square
    // whose side is the placeholder's intrinsic width.
    assertEquals(new Rect(150 - half, 100 - half, 150 + half, 100 + half), placeholder.getBounds());

    String picture = redPicture();
    image.setImage(picture);
    // Clearing right after starting a load must stop that load from later setting a drawable.
    image.clear();
    GlideImageView other = sized(new GlideImageView(app()));
    other.setImage(picture);
    // A second view loading the same file shows when such a load has had time to finish, and only
    // then is the cleared view checked for a null drawable.
    waitFor(() -> other.getDrawable() != null);
    assertNull(image.getDrawable());
  }
}
