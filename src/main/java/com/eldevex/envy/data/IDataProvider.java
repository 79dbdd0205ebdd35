/*
 * Declares the app's data operations as asynchronous calls. Each takes a Context and the call's
 * inputs, and every member except savePushToken also takes an HttpResponse typed to its result,
 * through which an implementation reports either the value or an error message instead of
 * returning it. Results range from single entities and lists to Booleans for actions such as
 * follow, comment and envy, an Integer for the notification count and a String for a place
 * website. BaseFragment gets its instance through Global.getDataProvider.
 */
package com.eldevex.envy.data;

import android.content.Context;
import android.location.Location;

import com.eldevex.envy.models.CategoryEntity;
import com.eldevex.envy.models.CommentModel;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.GooglePlaceEntity;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.models.internal.PasswordResetResponse;

import java.util.List;

public interface IDataProvider {

    void login(Context context, String username, String password, HttpResponse<UserEntity> httpResponse);
    void register(Context context, String email, String name, String gender, String accountType, String password, HttpResponse<UserEntity> httpResponse);
    void loginWithFacebook(Context context, String id, String token, HttpResponse<UserEntity> httpResponse);
    void getHomeFeed(Context context, int page, HttpResponse<List<FeedItem>> listHttpResponse);
    void getNotificationCount(Context context, HttpResponse<Integer> httpResponse);
    void getUserProfile(Context context, HttpResponse<UserEntity> httpResponse);
    void getFollowers(Context context, HttpResponse<List<UserEntity>> httpResponse);
    /**
     * Overload that takes an explicit userId alongside the one without it; getFollowing comes in
     * the same two forms.
     */
    void getFollowers(Context context, String userId, HttpResponse<List<UserEntity>> httpResponse);
    void getFollowing(Context context, HttpResponse<List<UserEntity>> httpResponse);
    void getFollowing(Context context, String userId, HttpResponse<List<UserEntity>> httpResponse);
    void unFollow(Context context, UserEntity entity, HttpResponse<Boolean> httpResponse);
    void follow(Context context, UserEntity entity, HttpResponse<Boolean> httpResponse);
    void getCommentsForPost(Context context, String postId, HttpResponse<List<CommentModel>> httpResponse);
    void postComment(Context context, String postId, String text, HttpResponse<Boolean> httpResponse);
    void findPlace(Context context, String text, HttpResponse<List<PlaceEntity>> httpResponse);
    void searchCategory(Context context, String text, HttpResponse<List<CategoryEntity>> httpResponse);
    void addBusinessPlace(Context context, PlaceEntity placeEntity, CategoryEntity categoryEntity, HttpResponse<PlaceEntity> httpResponse);
    void postEnvy(Context context, String postId, HttpResponse<Boolean> httpResponse);
    void deleteEnvy(Context context, String postId, HttpResponse<Boolean> httpResponse);
    void getEnvys(Context context, String postId, HttpResponse<List<UserEntity>> httpResponse);
    void getGooglePlaces(Context context, String text, Location location, HttpResponse<List<GooglePlaceEntity>> httpResponse);
    /**
     * Has no callback, so the caller learns of neither success nor failure.
     */
    void savePushToken(Context context, String token);
    void getGooglePlaceWebsite(Context context, String placeId, HttpResponse<String> httpResponse);
    void markAllNotificationsRead(Context context, HttpResponse<Boolean> httpResponse);


    /**
     * Both password-reset calls report through PasswordResetResponse; this one takes a single
     * input string, and finalizePasswordReset takes an email, a password and a code.
     */
    void initPasswordReset(Context context, String input, HttpResponse<PasswordResetResponse> httpResponse);
    void finalizePasswordReset(Context context, String email, String password, String code, HttpResponse<PasswordResetResponse> httpResponse);
}
