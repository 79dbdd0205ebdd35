/*
 * Implements IDataProvider by sending REST requests through HTTPClient and turning the JSON
 * replies into model objects for HttpResponse listeners. Each method builds a URL and parameters,
 * then issues an asynchronous request with a handler whose onSuccess parses the body and whose
 * onFailure maps the failure to a result or error text. Some methods call the listener straight
 * from that handler, while others go through postSuccess or postError, which run it on the main
 * looper via the lazily created mUiHandler. Password login, Facebook login and registration save
 * the returned token in AppPrefs, then chain into getUserProfile, which stores the profile and
 * produces the final UserEntity. Notification methods also write the shared
 * Global.sUnreadNotificationsCount.
 */
package com.eldevex.envy.data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldevex.envy.application.Global;
import com.eldevex.envy.models.CategoryEntity;
import com.eldevex.envy.models.CommentModel;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.GooglePlaceEntity;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.models.internal.PasswordResetResponse;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultDataProvider implements IDataProvider {

	/**
	 * Error text handed to listeners when a reply cannot be parsed or the request fails, unless a
	 * method uses its own wording.
	 */
	private static final String DEFAULT_ERROR_MESSAGE = "Something went wrong.";
	/**
	 * Handler bound to the main looper, created on first use by postSuccess or postError and
	 * reused afterwards; it is the provider's only mutable field.
	 */
	private Handler mUiHandler;

	/**
	 * Takes the user id from the profile saved in AppPrefs (written by getUserProfile) and
	 * delegates to the overload taking an id; with no saved profile or an empty id it reports an
	 * error and sends no request.
	 */
	@Override
	public void getFollowers(final Context context, final HttpResponse<List<UserEntity>> listener) {
		final UserEntity userEntity = AppPrefs.getUserProfile(context);
		if (userEntity == null || userEntity.getId().isEmpty()) {
			listener.onError("User not logged in!");
			return;
		}

		getFollowers(context, userEntity.getId(), listener);
	}

	/**
	 * API_FOLLOWERS is a format string whose placeholder receives userId. Results and errors go to
	 * the listener directly from the response callback, not through the main-thread handler.
	 */
	@Override
	public void getFollowers(Context context, String userId, final HttpResponse<List<UserEntity>> listener) {
		final String url = String.format(HTTPClient.API_FOLLOWERS, userId);
		HTTPClient.get(context, url, null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				super.onSuccess(statusCode, headers, rsp);

				// A null body or missing "followers" is reported as the default error.
				if (rsp == null || rsp.isNull("followers")) {
					if (listener != null) {
						listener.onError(DEFAULT_ERROR_MESSAGE);
					}
					return;
				}

				// Each array element becomes one UserEntity in server order; an empty array yields
				// an empty list, delivered as success.
				final JSONArray usersArray = rsp.optJSONArray("followers");
				final List<UserEntity> followers = new ArrayList<>();
				for (int i = 0; i < usersArray.length(); i++) {
					followers.add(new UserEntity(usersArray.optJSONObject(i)));
				}
				if (listener != null) {
					listener.onSuccess(followers);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (listener != null) {
					// An error body is passed on as its raw JSON text; with no body, or one that is
					// not JSON, the error text is empty.
					listener.onError(errorResponse != null ? errorResponse.toString() : "");
				}
			}
		});
	}

	/**
	 * Same lookup of the saved profile as the no-id getFollowers, but for the accounts the current
	 * user follows.
	 */
	@Override
	public void getFollowing(final Context context, final HttpResponse<List<UserEntity>> listener) {
		final UserEntity userEntity = AppPrefs.getUserProfile(context);
		if (userEntity == null || userEntity.getId().isEmpty()) {
			listener.onError("User not logged in!");
			return;
		}
		getFollowing(context, userEntity.getId(), listener);
	}

	/**
	 * Mirrors the id-based getFollowers, reading the "following" key of the API_FOLLOWING reply.
	 */
	@Override
	public void getFollowing(Context context, String userId, final HttpResponse<List<UserEntity>> listener) {
		final String url = String.format(HTTPClient.API_FOLLOWING, userId);
		HTTPClient.get(context, url, null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				super.onSuccess(statusCode, headers, rsp);

				// A missing "following" likewise is reported as the default error.
				if (rsp == null || rsp.isNull("following")) {
					if (listener != null) {
						listener.onError(DEFAULT_ERROR_MESSAGE);
					}
					return;
				}

				final JSONArray usersArray = rsp.optJSONArray("following");
				final List<UserEntity> following = new ArrayList<>();
				for (int i = 0; i < usersArray.length(); i++) {
					following.add(new UserEntity(usersArray.optJSONObject(i)));
				}
				if (listener != null) {
					listener.onSuccess(following);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (listener != null) {
					listener.onError(errorResponse != null ? errorResponse.toString() : "");
				}
			}
		});
	}

	/**
	 * Lists the users who envied a post; postId fills the placeholder in API_ENVYS and the reply
	 * is parsed like the followers list.
	 */
	@Override
	public void getEnvys(Context context, String postId, final HttpResponse<List<UserEntity>> listener) {
		String url = String.format(HTTPClient.API_ENVYS, postId);
		HTTPClient.get(context, url, null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				super.onSuccess(statusCode, headers, rsp);

				// A missing "users" is reported as the default error.
				if (rsp == null || rsp.isNull("users")) {
					if (listener != null) {
						listener.onError(DEFAULT_ERROR_MESSAGE);
					}
					return;
				}

				final JSONArray usersArray = rsp.optJSONArray("users");
				final List<UserEntity> users = new ArrayList<>();
				for (int i = 0; i < usersArray.length(); i++) {
					users.add(new UserEntity(usersArray.optJSONObject(i)));
				}
				if (listener != null) {
					listener.onSuccess(users);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (listener != null) {
					listener.onError(errorResponse != null ? errorResponse.toString() : "");
				}
			}
		});
	}

	/**
	 * Loads one page of the home feed, with offset sent as a request parameter; each "results"
	 * element is turned back into JSON text and mapped by Gson onto FeedItem.
	 */
	@Override
	public void getHomeFeed(final Context context, int offset, final HttpResponse<List<FeedItem>> listener) {
		RequestParams params = new RequestParams();
		params.put("offset", offset);
		HTTPClient.get(context, HTTPClient.API_HOME_FEED, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				// A missing or malformed "results" is caught, so the listener gets as success
				// whatever was parsed before the problem. For example, if the third of three
				// elements is not an object, getJSONObject throws and two items are delivered;
				// with no "results" at all the list is empty.
				List<FeedItem> items = new ArrayList<>();
				try {
					Gson gson = new Gson();
					final JSONArray results = rsp.getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						final FeedItem feedItem = gson.fromJson(results.getJSONObject(i).toString(), FeedItem.class);
						items.add(feedItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSuccess(listener, items);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Any HTTP failure becomes the default error, delivered on the main thread.
				postError(listener, DEFAULT_ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Follows the user with a POST to follow/users/{id}; the outcome is always delivered through
	 * onSuccess, true on a JSON success reply and false on failure, never through onError.
	 */
	@Override
	public void follow(Context context, UserEntity userEntity, final HttpResponse<Boolean> listener) {
		// A null user ends the call quietly: no request and no callback.
		if (userEntity == null) {
			return;
		}

		HTTPClient.post(context, "follow/users/" + userEntity.getId(), null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				postSuccess(listener, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postSuccess(listener, false);
			}
		});
	}

	/**
	 * Undoes a follow with a DELETE on the same path and the same true/false mapping; a null user
	 * sends nothing and never calls the listener.
	 */
	@Override
	public void unFollow(Context context, UserEntity userEntity, final HttpResponse<Boolean> listener) {
		if (userEntity != null) {
			String url = "follow/users/" + userEntity.getId();
			HTTPClient.delete(context, url, null, new JsonHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
					postSuccess(listener, true);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					postSuccess(listener, false);
				}
			});
		}
	}

	/**
	 * Password login. Success needs a body with "success" true and a "token" string; the token is
	 * saved before getUserProfile runs, and the listener's final result comes from that profile
	 * fetch.
	 */
	@Override
	public void login(final Context context, String email, String password, final HttpResponse<UserEntity> listener) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);

		HTTPClient.post(context, HTTPClient.API_LOGIN, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				// A null body, or a missing or false "success", counts as a failed login.
				boolean isSuccess = false;
				if (rsp != null) {
					isSuccess = rsp.optBoolean("success");
				}
				if (!isSuccess) {
					if (listener != null) {
						listener.onError("Invalid login credentials");
					}
					return;
				}

				try {
					// getString throws when "token" is missing, which lands in the catch below
					// with the same credentials message.
					AppPrefs.saveToken(context, rsp.getString("token"));
					// The caller's listener is passed on, so its onSuccess fires only after the
					// profile has been fetched and saved.
					getUserProfile(context, listener);
				} catch (JSONException e) {
					if (listener != null) {
						listener.onError("Invalid login credentials");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (listener != null) {
					listener.onError("Invalid login credentials");
				}
			}
		});
	}

	/**
	 * Sends the provider name, provider id and provider token to the same login endpoint as
	 * password login; unlike login it ignores "success" and decides only on a non-empty "token".
	 */
	@Override
	public void loginWithFacebook(final Context context, String id, String token, final HttpResponse<UserEntity> listener) {
		RequestParams params = new RequestParams();
		params.put("provider", "facebook");
		params.put("providerId", id);
		params.put("providerToken", token);
		HTTPClient.post(context, HTTPClient.API_LOGIN, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Starts empty so that when getString throws on a missing key, the length check
				// below takes the error branch.
				String token = "";
				try {
					token = response.getString("token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (token != null && token.length() != 0) {
					AppPrefs.saveToken(context, token);
					getUserProfile(context, listener);
				} else {
					if (listener != null) {
						listener.onError("Invalid login credentials");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (listener != null) {
					listener.onError("Invalid login credentials");
				}
			}
		});
	}

	/**
	 * Creates an account from the five given fields, then saves the token and loads the profile as
	 * login does. The error texts differ by path: a non-success body or missing token gives
	 * "Please try again later", while an HTTP failure gives "Invalid login credentials".
	 */
	@Override
	public void register(final Context context,
						 String email,
						 String name,
						 String gender,
						 String accountType,
						 String password,
						 final HttpResponse<UserEntity> listener) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("name", name);
		params.put("gender", gender);
		params.put("accountType", accountType);
		params.put("password", password);

		HTTPClient.post(context, HTTPClient.API_SIGNUP, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				boolean isSuccess = false;
				if (response != null) {
					isSuccess = response.optBoolean("success");
				}
				if (!isSuccess) {
					if (listener != null) {
						listener.onError("Please try again later");
					}
					return;
				}

				try {
					AppPrefs.saveToken(context, response.getString("token"));
					getUserProfile(context, listener);
				} catch (JSONException e) {
					if (listener != null) {
						listener.onError("Please try again later");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (listener != null) {
					listener.onError("Invalid login credentials");
				}
			}
		});

	}

	/**
	 * Fetches the current user from profiles/me, saves the "profile" object to AppPrefs as JSON
	 * text and returns it parsed as a UserEntity; that saved copy is what the no-id getFollowers
	 * and getFollowing read.
	 */
	@Override
	public void getUserProfile(final Context context, final HttpResponse<UserEntity> listener) {
		HTTPClient.get(context, "profiles/me", null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				try {
					// If "profile" is missing, getJSONObject throws before anything is saved and
					// the listener receives the default error.
					AppPrefs.saveUserProfile(context, rsp.getJSONObject("profile").toString());
					UserEntity user = new UserEntity(rsp.getJSONObject("profile"));
					if (listener != null) {
						listener.onSuccess(user);
					}
				} catch (JSONException e) {
					if (listener != null) {
						listener.onError(DEFAULT_ERROR_MESSAGE);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (listener != null) {
					listener.onError(DEFAULT_ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * Registers a push token with the server, sending the same value under both "token" and
	 * "fcmToken". There is no listener; a success reply is only logged, and a failure is dropped.
	 */
	@Override
	public void savePushToken(Context context, String token) {
		if (context == null) {
			return;
		}
		final String authorization = AppPrefs.getToken(context);
		// With an empty saved auth token, no request is sent.
		if (authorization.length() > 0) {
			RequestParams params = new RequestParams();
			params.put("token", token);
			params.put("fcmToken", token);
			HTTPClient.post(context, HTTPClient.API_SAVE_PUSH_TOKEN, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
					if (rsp != null) {
						Log.w("rsp", "saved push token" + rsp.toString());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				}
			});
		}
	}

	/**
	 * Counts unread notifications: each entry in "notifications" whose "read" flag is false adds
	 * one, so entries read true, false, false give 2. The count is stored in
	 * Global.sUnreadNotificationsCount and also delivered through postSuccess.
	 */
	@Override
	public void getNotificationCount(Context context, final HttpResponse<Integer> listener) {
		HTTPClient.get(context, HTTPClient.API_GET_NOTIFICATIONS, null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				try {
					final JSONArray results = rsp.getJSONArray("notifications");
					int count = 0;
					for (int i = 0; i < results.length(); i++) {
						final JSONObject item = results.getJSONObject(i);
						final boolean read = item.getBoolean("read");
						if (!read) {
							count++;
						}
					}
					Global.sUnreadNotificationsCount = count;
					postSuccess(listener, count);
				} catch (JSONException e) {
					// Any parse problem, such as an entry without "read", discards the partial
					// count, resets the shared count to 0 and reports 0 as success.
					e.printStackTrace();
					Global.sUnreadNotificationsCount = 0;
					postSuccess(listener, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// An HTTP failure likewise zeroes the shared count and reports 0 as success; this
				// listener never receives onError.
				Global.sUnreadNotificationsCount = 0;
				postSuccess(listener, 0);
			}
		});
	}

	/**
	 * Loads a post's comments, mapping each element of "comments" with Gson onto CommentModel.
	 */
	@Override
	public void getCommentsForPost(Context context, String postId, final HttpResponse<List<CommentModel>> listener) {
		HTTPClient.get(context, "posts/" + postId + "/comments", null, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				List<CommentModel> comments = new ArrayList<>();
				try {
					final JSONArray array = rsp.getJSONArray("comments");
					Log.w("comments", "" + array.toString());
					final Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						CommentModel comment = gson.fromJson(array.getJSONObject(i).toString(), CommentModel.class);
						comments.add(comment);
					}
				} catch (Exception e) {
					// The catch covers every Exception, including Gson mapping errors, and the
					// comments parsed before the failure are still delivered as success.
					e.printStackTrace();
				}

				postSuccess(listener, comments);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postError(listener, DEFAULT_ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Posts comment text and reports the outcome as a Boolean through onSuccess on every path.
	 */
	@Override
	public void postComment(Context context, String postId, String comment, final HttpResponse<Boolean> listener) {
		RequestParams params = new RequestParams();
		params.put("comment", comment);
		HTTPClient.post(context, "posts/" + postId + "/comments", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				// The listener is scheduled first; the log line runs afterwards.
				postSuccess(listener, true);
				Log.w("rsp", rsp.toString());
			}

			// An empty or non-JSON body arrives here instead; a 2xx status still means the comment
			// was saved.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				postSuccess(listener, statusCode >= 200 && statusCode <= 299);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A JSON error body always means the comment was not accepted, so false is
				// reported.
				postSuccess(listener, false);
			}
		});
	}

	/**
	 * Searches nearby places through API_GOOGLE_PLACES with a keyword, a "lat,lng" location string
	 * and a fixed radius.
	 */
	@Override
	public void getGooglePlaces(Context context, String keyword, Location targetLocation, final HttpResponse<List<GooglePlaceEntity>> listener) {
		// A null location throws here. The listener then gets the default error instead of an
		// exception.
		try {
			RequestParams params = new RequestParams();
			String url = HTTPClient.API_GOOGLE_PLACES;
			params.add("keyword", keyword);
			// Locale.US keeps the decimal separator a dot whatever the device locale, and %f
			// prints six decimals, so 40.5 and -73.25 become "40.500000,-73.250000".
			params.add("location", String.format(Locale.US, "%f,%f", targetLocation.getLatitude(), targetLocation.getLongitude()));
			params.add("radius", "80467");
			HTTPClient.get(context, url, params, new JsonHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
					Log.w("rsp", rsp.toString());
					List<GooglePlaceEntity> locations = new ArrayList<>();
					// A missing or null "results" yields an empty list, delivered as success.
					if (!rsp.isNull("results")) {
						try {
							final JSONArray array = rsp.getJSONArray("results");
							for (int i = 0; i < array.length(); i++) {
								// The per-element try skips any element whose lookup or conversion
								// throws JSONException and keeps the rest; if element 1 of 3
								// fails, the list holds elements 0 and 2.
								try {
									locations.add(new GooglePlaceEntity(array.getJSONObject(i)));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					Log.w("rsp", locations.toString());

					postSuccess(listener, locations);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					postError(listener, DEFAULT_ERROR_MESSAGE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			postError(listener, DEFAULT_ERROR_MESSAGE);
		}
	}

	/**
	 * Looks up one place's details and delivers "result.website", or null when either "result" or
	 * "website" is absent or null; null is delivered as success, not as an error.
	 */
	@Override
	public void getGooglePlaceWebsite(Context context, String placeId, final HttpResponse<String> listener) {
		try {
			String url = String.format(HTTPClient.API_GOOGLE_PLACES_DETAILS, placeId);
			HTTPClient.get(context, url, null, new JsonHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
					Log.w("rsp", rsp.toString());
					String website = null;
					if (!rsp.isNull("result")) {
						try {
							JSONObject object = rsp.getJSONObject("result");
							if (object != null && !object.isNull("website")) {
								website = object.getString("website");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					postSuccess(listener, website);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					postError(listener, DEFAULT_ERROR_MESSAGE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			postError(listener, DEFAULT_ERROR_MESSAGE);
		}
	}

	@Override
	public void findPlace(Context context, String query, final HttpResponse<List<PlaceEntity>> listener) {
		final String url = "places/search";
		RequestParams params = new RequestParams();
		params.put("q", query);
		HTTPClient.get(context, url, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				Log.w("feed", rsp.toString());
				try {
					// A missing "places" key or any element that fails to parse throws here, so
					// partial results are discarded and the listener gets the default error
					// instead.
					final JSONArray data = rsp.getJSONArray("places");
					List<PlaceEntity> entities = new ArrayList<>();
					for (int i = 0; i < data.length(); i++) {
						entities.add(new PlaceEntity(data.getJSONObject(i)));
					}
					postSuccess(listener, entities);
				} catch (JSONException e) {
					postError(listener, DEFAULT_ERROR_MESSAGE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postError(listener, DEFAULT_ERROR_MESSAGE);
			}
		});
	}

	@Override
	public void searchCategory(Context context, String query, final HttpResponse<List<CategoryEntity>> listener) {
		final String url = "categories/search";
		RequestParams params = new RequestParams();
		params.put("q", query);
		HTTPClient.get(context, url, params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				final List<CategoryEntity> result = new ArrayList<>();
				// When "categories" is absent, optJSONArray returns null, the length call then
				// throws inside the try, and the listener gets the default error rather than an
				// empty list.
				final JSONArray array = rsp.optJSONArray("categories");
				try {
					for (int i = 0; i < array.length(); i++) {
						result.add(new CategoryEntity(array.optJSONObject(i)));
					}
				} catch (Exception e) {
					postError(listener, DEFAULT_ERROR_MESSAGE);
					return;
				}
				postSuccess(listener, result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postError(listener, DEFAULT_ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Adds a business place. When the place has a Google place id, its website is first fetched
	 * with getGooglePlaceWebsite; whatever that lookup returns, the add then continues in
	 * continueAddingBusinessPlace. A null place or one without an id goes straight there.
	 */
	@Override
	public void addBusinessPlace(final Context context, final PlaceEntity place, final CategoryEntity category, final HttpResponse<PlaceEntity> listener) {
		if (place == null || place.getGooglePlaceId() == null || place.getGooglePlaceId().length() <= 0) {
			continueAddingBusinessPlace(context, place, category, listener);
			return;
		}

		getGooglePlaceWebsite(context, place.getGooglePlaceId(), new HttpResponse<String>() {
			@Override
			public void onSuccess(String result) {
				// The result may be null when the details carry no website, and it replaces any
				// website already set on the place.
				place.setWebsite(result);
				continueAddingBusinessPlace(context, place, category, listener);
			}

			@Override
			public void onError(String error) {
				// A failed lookup does not stop the add; the place keeps whatever website it
				// already had.
				continueAddingBusinessPlace(context, place, category, listener);
			}
		});
	}

	/**
	 * Builds the JSON body from the place and posts it with HTTPClient.postJson; a null place
	 * sends an empty object. The listener gets a PlaceEntity only when the reply has "success"
	 * true and a non-null "place"; anything else gives the default error.
	 */
	private void continueAddingBusinessPlace(final Context context, final PlaceEntity place, final CategoryEntity category, final HttpResponse<PlaceEntity> listener) {
		JSONObject requestEntity = new JSONObject();
		if (place != null) {
			try {
				if (place.getAddress() != null) {
					requestEntity.put("street1", place.getAddress().getStreet1());
					requestEntity.put("city", place.getAddress().getCity());
					requestEntity.put("state", place.getAddress().getState());
					requestEntity.put("zip", place.getAddress().getZip());
					// Coordinates have their own try, so a JSONException there (for example, from
					// a NaN latitude) only omits "coordinates" and keeps the address fields and
					// the rest of the body.
					try {
						JSONObject coordinates = new JSONObject();
						coordinates.put("latitude", place.getAddress().getCoordinates().latitude);
						coordinates.put("longitude", place.getAddress().getCoordinates().longitude);
						requestEntity.put("coordinates", coordinates);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// org.json's put with a null value removes the key, so a null name, phone or
				// website is left out of the body rather than sent as null.
				requestEntity.put("name", place.getName());
				requestEntity.put("phone", place.getPhone());
				requestEntity.put("website", place.getWebsite());
				if (category != null) {
					requestEntity.put("categoryId", category.getId());
				}
			} catch (JSONException e) {
				// A JSONException here stops adding further fields, but the partly built body is
				// still posted below.
				e.printStackTrace();
			}
		}
		HTTPClient.postJson(context, HTTPClient.API_ADD_PLACE, requestEntity, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				if (rsp != null && rsp.optBoolean("success") && !rsp.isNull("place")) {
					postSuccess(listener, new PlaceEntity(rsp.optJSONObject("place")));
				} else {
					postError(listener, DEFAULT_ERROR_MESSAGE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postError(listener, DEFAULT_ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Marks a post as envied via save/{postId}/envy. Only the JSON success callback reports true;
	 * both failure overloads, for a string body and for a JSON body, report false through
	 * onSuccess.
	 */
	@Override
	public void postEnvy(Context context, final String postId, final HttpResponse<Boolean> listener) {
		HTTPClient.post(context, "save/" + postId + "/envy", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				postSuccess(listener, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				postSuccess(listener, false);
			}

			@Override
			public void
			onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postSuccess(listener, false);
			}
		});
	}

	/**
	 * Removes an envy via save/{postId}/disenvy, with the same true/false mapping as postEnvy.
	 */
	@Override
	public void deleteEnvy(Context context, String postId, final HttpResponse<Boolean> listener) {
		HTTPClient.post(context, "save/" + postId + "/disenvy", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				postSuccess(listener, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				postSuccess(listener, false);
			}

			@Override
			public void
			onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				postSuccess(listener, false);
			}
		});
	}

	/**
	 * Marks all notifications read. Every outcome broadcasts an Intent with action "notification"
	 * and zeroes Global.sUnreadNotificationsCount before reporting; only the Boolean differs, true
	 * on a JSON success reply and false otherwise.
	 */
	@Override
	public void markAllNotificationsRead(final Context context, final HttpResponse<Boolean> listener) {
		HTTPClient.post(context, "notifications/readall", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				sendBroadcast();
				Global.sUnreadNotificationsCount = 0;
				postSuccess(listener, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				sendBroadcast();
				Global.sUnreadNotificationsCount = 0;
				postSuccess(listener, false);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				sendBroadcast();
				Global.sUnreadNotificationsCount = 0;
				postSuccess(listener, false);
			}

			// Private to this handler so all three callbacks share it; the captured context may be
			// null, in which case nothing is broadcast.
			private void sendBroadcast() {
				if (context != null) {
					context.sendBroadcast(new Intent("notification"));
				}
			}
		});
	}

	/**
	 * Starts a password reset for an email. Success and failure both build a PasswordResetResponse
	 * delivered through onSuccess, so callers must read its success and message fields.
	 */
	@Override
	public void initPasswordReset(Context context, String email, final HttpResponse<PasswordResetResponse> listener) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		HTTPClient.post(context, "accounts/initpasswordreset", params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				PasswordResetResponse model = new PasswordResetResponse();
				// Success needs a 2xx status, a non-null body and "success" true; a 200 reply of
				// {"success":false} with a message gives success false but keeps the message.
				model.success = (statusCode >= 200 && statusCode <= 299) && rsp != null && rsp.optBoolean("success");
				try {
					model.message = (rsp == null || rsp.isNull("message")) ? null : rsp.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSuccess(listener, model);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				PasswordResetResponse model = new PasswordResetResponse();
				model.success = false;
				try {
					// The server's message is kept when the error body carries one; otherwise it
					// stays null.
					model.message = (errorResponse == null || errorResponse.isNull("message")) ? null : errorResponse.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSuccess(listener, model);
			}
		});
	}

	/**
	 * Completes a reset with the email, new password and code, mapping the reply as
	 * initPasswordReset does.
	 */
	@Override
	public void finalizePasswordReset(Context context, String email, String password, String code, final HttpResponse<PasswordResetResponse> listener) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		params.put("code", code);
		HTTPClient.post(context, "accounts/resetpassword", params, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				PasswordResetResponse model = new PasswordResetResponse();
				try {
					// Both fields share one try, and success is assigned first, so a getString
					// failure still leaves success set and message null.
					model.success = (statusCode >= 200 && statusCode <= 299) && rsp != null && rsp.optBoolean("success");
					model.message = (rsp == null || rsp.isNull("message")) ? null : rsp.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSuccess(listener, model);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				PasswordResetResponse model = new PasswordResetResponse();
				model.success = false;
				try {
					model.message = (errorResponse == null || errorResponse.isNull("message")) ? null : errorResponse.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postSuccess(listener, model);
			}
		});
	}

	/**
	 * Delivers a result by posting a Runnable to the main looper, so the listener runs later,
	 * never within this call. A null listener drops the result, and any exception from posting is
	 * printed, not rethrown.
	 */
	private <T> void postSuccess(final HttpResponse<T> listener, final T object) {
		if (listener == null) {
			return;
		}

		// Both helpers create this Handler on first delivery and share it from then on.
		if (mUiHandler == null) {
			mUiHandler = new Handler(Looper.getMainLooper());
		}
		try {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(object);
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Error counterpart of postSuccess, with the same threading, null-listener and exception
	 * rules.
	 */
	private <T> void postError(final HttpResponse<T> listener, final String error) {
		if (listener == null) {
			return;
		}

		if (mUiHandler == null) {
			mUiHandler = new Handler(Looper.getMainLooper());
		}
		try {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
