/*
 * Sends the app's HTTP requests through one static AsyncHttpClient shared by every call. Each
 * request method first calls addBasicHeaders to set the token, device and app-version headers on
 * that client, then passes the URL, params or JSON entity and the caller's handler to the library,
 * which reports back through the handler. Relative paths such as the API_ constants are joined
 * onto getCurrentUrl by getAbsoluteUrl, while getUrl and postFull take full URLs.
 */
package com.eldevex.envy.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.eldevex.envy.BuildConfig;
import com.eldevex.envy.utils.AppPrefs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class HTTPClient {

    public static final String API_SIGNUP = "accounts/register";
    public static final String API_LOGIN = "accounts";
    public static final String API_LOGIN_FB = "login-with-facebook";
    public static final String API_HOME_FEED = "feeds/mine";
    public static final String API_POPULAR_FEEDS = "feeds/popular";
    public static final String API_GET_NOTIFICATIONS = "notifications";
    public static final String API_SAVE_PROFILE = "accounts/me";
    public static final String API_SAVE_PUSH_TOKEN = "notifications/tokens";
    public static final String API_GET_FOLDERS = "save/folders";
    public static final String API_SEARCH_LOCATION = "locations/search";
    /**
     * Patterns with a %s slot (this one, API_FOLLOWERS, API_GOOGLE_PLACES_DETAILS and API_ENVYS)
     * must be filled with String.format before use, or a literal %s ends up in the path.
     */
    public static final String API_FOLLOWING = "profiles/%s/following";
    public static final String API_FOLLOWERS = "profiles/%s/followers";
    public static final String API_GOOGLE_PLACES_DETAILS = "places/findNew/%s";
    public static final String API_GOOGLE_PLACES = "places/findNew/";
    public static final String API_ENVYS = "posts/%s/users/envy";
    public static final String API_ADD_PLACE = "places";
    public static final String API_UPLOAD_ORIGINAL = "accounts/me/media/profile/original";
    public static final String API_SEARCH = "feeds/search";
    private final static String HTTP_HEADER_KEY = "x-access-token";
    private static final String BASE_URL = "https://api.photoshare.example";
    /**
     * Shared by all requests, so headers set on it stay for later calls; the constructor arguments
     * are fixNoHttpResponseException false and ports 80 and 443 for http and https.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void get(Context context, String url, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Unlike get, url is used as given, so it must already be absolute; the same headers, the
     * token included, are still attached.
     */
    public static void getUrl(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        client.get(url, params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * If the UTF-8 entity cannot be built, the stack trace is printed and no request is sent, so
     * the handler is never called.
     */
    public static void postJson(Context context, String url, JSONObject json, AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        try {
            StringEntity entity = new StringEntity(json.toString(), "application/json", "UTF-8");
            client.post(context, getAbsoluteUrl(url),entity,"application/json",responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void postFull(Context context, String url, RequestParams params,
                                AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        client.post(url, params, responseHandler);
    }

    /**
     * Same body handling as postJson but sent with PUT; the content type is also set on the
     * entity, and the library call gets a null Context.
     */
    public static void put(Context context, String url, JSONObject json,
                           AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        StringEntity entity;
        try {
            entity = new StringEntity(json.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        entity.setContentType(new BasicHeader("Content-Type",
                "application/json"));
        client.put(null, getAbsoluteUrl(url), entity, "application/json",
                responseHandler);
    }

    /**
     * With a null context the token and x-device-id headers are not set again, so whatever values
     * an earlier call left on the shared client go out with the request.
     */
    public static void addBasicHeaders(Context context) {
        if (context != null) {
            String token = AppPrefs.getToken(context);
            client.addHeader(HTTP_HEADER_KEY, token);

            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            client.addHeader("x-device-id", device);
        }
        String systemVersion = Build.VERSION.RELEASE;
        client.addHeader("x-device-name", getDeviceName());
        client.addHeader("x-device-os", "Android");
        client.addHeader("x-device-os-version", systemVersion);
        client.addHeader("x-envy-version", BuildConfig.VERSION_NAME);
        client.addHeader("x-envy-build", BuildConfig.VERSION_CODE + "");
    }

    public static void delete(Context context, String url, RequestParams params,
                              AsyncHttpResponseHandler responseHandler) {
        addBasicHeaders(context);
        client.delete(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Uses the model alone when it already starts with the manufacturer (case-sensitive) to avoid
     * a repeated brand: Acme with model Acme X1 gives Acme X1, and acme with model X1 gives Acme
     * X1.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter after each whitespace and leaves the other characters unchanged;
     * a non-letter keeps the capital pending, so lg 2nd becomes Lg 2Nd, and null or empty input is
     * returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * relativeUrl should not start with a slash, since the prefix already ends with /dev/.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return getCurrentUrl() + relativeUrl;
    }

    /**
     * When the envy.api system property is set it replaces BASE_URL, and it needs no trailing
     * slash because /dev/ is appended directly.
     */
    public static String getCurrentUrl() {
        return System.getProperty("envy.api", BASE_URL) + "/dev/";
    }


}
