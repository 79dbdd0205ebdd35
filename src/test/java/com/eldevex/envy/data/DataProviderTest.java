/*
 * Calls IDataProvider methods against the test server and checks what reaches the listener and
 * what ends up in AppPrefs. Answer records one callback's result or error, and await polls through
 * waitFor until either arrives, so each call uses a fresh Answer. The tests cover sign-in storing
 * the token and profile, password reset, the unread count, adding and searching places, and
 * non-Latin text sent through HTTPClient. By pointing the "envy.api" system property at error or
 * empty answers, they also check that failing calls still call back.
 */
package com.eldevex.envy.data;

import android.content.Context;
import android.location.Location;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.models.GooglePlaceEntity;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.models.internal.PasswordResetResponse;
import com.eldevex.envy.utils.AppPrefs;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The data layer against the backend stand-in: the rules and error paths the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest extends AppTestBase {

  private final Context context = RuntimeEnvironment.getApplication();
  private final IDataProvider provider = Global.getDataProvider();

  /** Collects one callback. */
  static class Answer<T> implements HttpResponse<T> {
    /**
     * Only one of result and error is set per call, and done flips on either, so a failed call
     * does not leave await waiting.
     */
    T result;
    String error;
    boolean done;

    @Override
    public void onSuccess(T result) {
      this.result = result;
      done = true;
    }

    @Override
    public void onError(String errorMessage) {
      error = errorMessage;
      done = true;
    }

    /**
     * Returns itself so a call can chain straight into result or error.
     */
    Answer<T> await() {
      waitFor(() -> done);
      return this;
    }
  }

  private UserEntity register(String email, String name) {
    Answer<UserEntity> answer = new Answer<>();
    // Every account gets the same fixed profile fields and the password "secret", which later
    // logins reuse.
    provider.register(context, email, name, "Female", "Personal", "secret", answer);
    return answer.await().result;
  }

  @Test
  public void loginAndRegisterStoreTokenAndProfile() {
    UserEntity user = register("ann@example.com", "Ann");
    assertEquals("Ann", user.getName());
    String token = AppPrefs.getToken(context);
    // Registering alone stores a non-empty token and the user's profile.
    assertFalse(token.isEmpty());
    assertEquals(user.getId(), AppPrefs.getUserProfile(context).getId());

    AppPrefs.logout(context);
    Answer<UserEntity> refused = new Answer<>();
    provider.login(context, "ann@example.com", "wrong", refused);
    assertEquals("Invalid login credentials", refused.await().error);
    // A refused login reports the server's message and leaves the token empty after the logout.
    assertTrue(AppPrefs.getToken(context).isEmpty());

    Answer<UserEntity> login = new Answer<>();
    provider.login(context, "ann@example.com", "secret", login);
    assertEquals(user.getId(), login.await().result.getId());
    // The registered and the logged-in user entities must compare equal, so the set collapses to
    // one.
    assertEquals(1, new HashSet<>(Arrays.asList(user, login.result)).size());
    assertFalse(AppPrefs.getToken(context).isEmpty());

    Answer<UserEntity> facebook = new Answer<>();
    provider.loginWithFacebook(context, "fb-42", "fb-token", facebook);
    // A login through the external provider's id and token yields a different user id.
    assertNotEquals(user.getId(), facebook.await().result.getId());
  }

  @Test
  public void passwordResetNeedsTheMailedCodeAndKeepsTheServersMessage() {
    register("bob@example.com", "Bob");
    Answer<PasswordResetResponse> start = new Answer<>();
    provider.initPasswordReset(context, "bob@example.com", start);
    assertTrue(start.await().result.success);

    Answer<PasswordResetResponse> refused = new Answer<>();
    // A wrong code still arrives through onSuccess, with success false and a non-empty server
    // message, not through onError.
    provider.finalizePasswordReset(context, "bob@example.com", "newpass", "000000-wrong", refused);
    assertFalse(refused.await().result.success);
    assertFalse(refused.result.message.isEmpty());

    Answer<PasswordResetResponse> done = new Answer<>();
    // server.resetCode reads the code that the server generated for this address.
    provider.finalizePasswordReset(context, "bob@example.com", "newpass", server.resetCode("bob@example.com"), done);
    assertTrue(done.await().result.success);
    Answer<UserEntity> login = new Answer<>();
    provider.login(context, "bob@example.com", "newpass", login);
    assertEquals("Bob", login.await().result.getName());
  }

  @Test
  public void notificationCountCountsOnlyUnreadOnes() {
    UserEntity ann = register("ann@example.com", "Ann");
    register("cat@example.com", "Cat");
    Answer<Boolean> follow = new Answer<>();
    // The follow is made with the token of the account registered last, so the first account gets
    // one notification.
    provider.follow(context, ann, follow);
    assertTrue(follow.await().result);

    Answer<UserEntity> login = new Answer<>();
    provider.login(context, "ann@example.com", "secret", login);
    // Logging in as the followed user switches the token, so the count is read for that user.
    login.await();
    Answer<Integer> count = new Answer<>();
    provider.getNotificationCount(context, count);
    assertEquals(1, (int) count.await().result);

    Answer<Boolean> read = new Answer<>();
    provider.markAllNotificationsRead(context, read);
    read.await();
    Answer<Integer> after = new Answer<>();
    provider.getNotificationCount(context, after);
    // After marking all read, the count drops from 1 to 0.
    assertEquals(0, (int) after.await().result);
  }

  @Test
  public void addingABusinessGoesOnWhenTheWebsiteLookupFails() throws Exception {
    register("dan@example.com", "Dan");
    // A place built from JSON whose place id the lookup cannot resolve, so the website lookup
    // fails.
    PlaceEntity place = new PlaceEntity(new GooglePlaceEntity(
        new JSONObject("{\"place_id\":\"no-such-place\",\"name\":\"Corner Deli\","
            + "\"geometry\":{\"location\":{\"lat\":40.7,\"lng\":-74.0}}}")));
    Answer<PlaceEntity> added = new Answer<>();
    provider.addBusinessPlace(context, place, null, added);
    // The place is still added, with its name and a new non-empty id.
    assertEquals("Corner Deli", added.await().result.getName());
    assertFalse(added.result.getId().isEmpty());
  }

  private PlaceEntity addPlace(String name) {
    Answer<PlaceEntity> added = new Answer<>();
    // The place is built from a name only, with no lookup data.
    provider.addBusinessPlace(context, new PlaceEntity(new GooglePlaceEntity(name)), null, added);
    return added.await().result;
  }

  @Test
  public void anErrorPageOrAnEmptyAnswerStillReachesTheListener() throws Exception {
    // A user with only an id is enough to try following.
    UserEntity bob = new UserEntity(new JSONObject("{\"id\":\"u1\"}"));
    // From here on, calls go to an origin that answers every request with 502 and an HTML page.
    System.setProperty("envy.api", answerEvery(502, "<html><body>Bad Gateway</body></html>"));
    Answer<UserEntity> login = new Answer<>();
    provider.login(context, "ann@example.com", "secret", login);
    // Login and registration both report the same generic message for an unreadable answer.
    assertEquals("Invalid login credentials", login.await().error);
    Answer<UserEntity> signUp = new Answer<>();
    provider.register(context, "ann@example.com", "Ann", "Female", "Personal", "secret", signUp);
    assertEquals("Invalid login credentials", signUp.await().error);
    Answer<Boolean> follow = new Answer<>();
    provider.follow(context, bob, follow);
    // Follow and unfollow report false through onSuccess rather than an error.
    assertFalse(follow.await().result);
    Answer<Boolean> unFollow = new Answer<>();
    provider.unFollow(context, bob, unFollow);
    assertFalse(unFollow.await().result);

    System.setProperty("envy.api", answerEvery(200, ""));
    Answer<Boolean> comment = new Answer<>();
    provider.postComment(context, "p1", "Nice", comment);
    // An empty 200 answer counts as a posted comment.
    assertTrue(comment.await().result);
  }

  @Test
  public void nonLatinTextSentAsJsonArrivesIntact() throws Exception {
    register("eve@example.com", "Eve");
    // A Cyrillic place name comes back unchanged after the JSON round trip.
    assertEquals("Кафе Пушкин", addPlace("Кафе Пушкин").getName());

    boolean[] saved = {false};
    // The name setting goes out as a JSON body, and the profile is read only after the handler's
    // success flag is set.
    HTTPClient.put(context, "accounts/me", new JSONObject("{\"settings\":[{\"name\":\"name\",\"value\":\"Ева\"}]}"),
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            saved[0] = true;
          }
        });
    waitFor(() -> saved[0]);
    Answer<UserEntity> profile = new Answer<>();
    provider.getUserProfile(context, profile);
    assertEquals("Ева", profile.await().result.getName());
  }

  @Test
  public void placeSearchesSendTheTypedTextAsItIs() {
    register("fay@example.com", "Fay");
    addPlace("Salt & Pepper");
    addPlace("Salt Bar");
    Answer<List<PlaceEntity>> found = new Answer<>();
    provider.findPlace(context, "Salt & Pepper", found);
    // The ampersand is sent as part of the query, so only the exact place matches and the other
    // place that starts with "Salt" does not.
    assertEquals(1, found.await().result.size());

    Location sanFrancisco = new Location("test");
    sanFrancisco.setLatitude(37.8);
    sanFrancisco.setLongitude(-122.41);
    Answer<List<GooglePlaceEntity>> nearby = new Answer<>();
    // The nearby search by name and location returns the named place first.
    provider.getGooglePlaces(context, "Cafe Roma", sanFrancisco, nearby);
    assertEquals("Cafe Roma", nearby.await().result.get(0).getName());
  }
}
