package com.eldevex.envy;

import android.content.Context;

import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Makes the data a test needs through the backend stand-in's own HTTP calls, as another user of the app would:
 * accounts, places and finished posts with an image.
 */
public class TestData {

  private final String base;

  public TestData(String origin) {
    base = origin + "/dev/";
  }

  /** Registers a user and returns its token. */
  public String register(String email, String name) {
    return call("POST", "accounts/register", null, "email=" + enc(email) + "&name=" + enc(name)
        + "&gender=Female&accountType=Personal&password=secret", null).get("token").getAsString();
  }

  /** Registers a user and signs the app in with the token the stand-in issued; returns the user's id. */
  public String signIn(Context context, String email, String name) {
    String token = register(email, name);
    JsonObject profile = call("GET", "profiles/me", token, null, null).getAsJsonObject("profile");
    AppPrefs.saveToken(context, token);
    AppPrefs.saveUserProfile(context, profile.toString());
    return profile.get("id").getAsString();
  }

  /** Creates a place at the given coordinates and returns its id. */
  public String place(String token, String name, double latitude, double longitude) {
    String json = "{\"name\":\"" + name + "\",\"street1\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"CA\","
        + "\"zip\":\"90000\",\"phone\":\"555-0100\",\"website\":\"https://place.example\",\"categoryId\":\"c5\","
        + "\"coordinates\":{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}}";
    return call("POST", "places", token, json, "application/json").getAsJsonObject("place").get("id").getAsString();
  }

  /** Creates a public post at the place in the category, with one image, finalized; returns its id. */
  public String post(String token, String placeId, String categoryId, String description) {
    JsonObject created = call("POST", "posts", token, "categoryId=" + categoryId + "&placeId=" + placeId
        + "&description=" + enc(description) + "&public=true", null);
    String id = created.get("id").getAsString();
    String upload = created.get("fileUploadEndpoint").getAsString().substring(base.length()) + "/0/original";
    String boundary = "----part";
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file.jpg\"\r\n"
        + "Content-Type: image/jpeg\r\n\r\n" + "jpeg" + "\r\n--" + boundary + "--\r\n";
    call("POST", upload, token, body, "multipart/form-data; boundary=" + boundary);
    call("POST", "posts/" + id + "/finalize", token, "", null);
    return id;
  }

  public JsonObject call(String method, String path, String token, String body, String type) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("x-access-token", token == null ? "" : token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      if (code >= 400) {
        throw new IllegalStateException(method + " " + path + " -> " + code + " " + bytes);
      }
      return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String enc(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
