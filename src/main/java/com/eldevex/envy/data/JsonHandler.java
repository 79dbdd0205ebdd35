package com.eldevex.envy.data;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A failure whose body is not JSON, such as a server's error page or an empty body, goes on to the
 * JSONObject failure overload with a null body, as a network error does. The library would only
 * log it, and the caller would never hear back.
 */
public class JsonHandler extends JsonHttpResponseHandler {
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
