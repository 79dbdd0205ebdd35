/*
 * Part of the stand-in for the app's REST backend, which cannot be had here (see BackendServer).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the app sends it: the path below /dev/, query and form fields (UTF-8), a JSON
 * body, or a multipart body whose file part is kept as bytes.
 */
final class Request {

  final String method;
  final String path;
  final String[] seg;
  final String token;
  final Map<String, String> query;
  final Map<String, String> form = new HashMap<>();
  JsonObject json = new JsonObject();
  byte[] file;
  String fileType = "";
  /** The '*' segments of the route that matched last. */
  List<String> args = new ArrayList<>();

  Request(String method, String path, String rawQuery, Headers headers, byte[] body) {
    this.method = method;
    this.path = path;
    this.seg = path.split("/");
    this.token = headers.getFirst("x-access-token");
    this.query = fields(rawQuery);
    String type = headers.getFirst("Content-Type");
    type = type == null ? "" : type;
    String lower = type.toLowerCase();
    if (lower.startsWith("application/x-www-form-urlencoded")) {
      form.putAll(fields(new String(body, StandardCharsets.UTF_8)));
    } else if (lower.startsWith("multipart/form-data")) {
      multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
    } else if (lower.contains("json") && body.length > 0) {
      // JSON is read as UTF-8, as the app sends it.
      JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
      if (e.isJsonObject()) {
        json = e.getAsJsonObject();
      }
    }
  }

  /** A form field, else a query field, else "". */
  String p(String key) {
    String v = form.containsKey(key) ? form.get(key) : query.get(key);
    return v == null ? "" : v;
  }

  /** A string member of the JSON body, or "". */
  String j(String key) {
    JsonElement e = json.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  String arg(int i) {
    return args.get(i);
  }

  static Map<String, String> fields(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return out;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      out.put(decode(k), decode(v));
    }
    return out;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Splits a multipart body on its boundary; a part with a filename is the file. */
  private void multipart(byte[] body, String boundary) {
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
        return;
      }
      start += 2;
      int next = indexOf(body, delim, start);
      int headEnd = indexOf(body, blank, start);
      if (next < 0 || headEnd < 0 || headEnd > next) {
        return;
      }
      String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
      byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
      String name = header(head, "[; ]name=\"([^\"]*)\"");
      if (head.contains("filename=")) {
        file = data;
        String type = header(head, "(?i)Content-Type:\\s*([^\\r\\n;]+)");
        fileType = type == null ? "" : type;
      } else if (name != null) {
        form.put(name, new String(data, StandardCharsets.UTF_8));
      }
      pos = next;
    }
  }

  private static String header(String head, String regex) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(head);
    return m.find() ? m.group(1).trim() : null;
  }

  private static int indexOf(byte[] data, byte[] what, int from) {
    outer:
    for (int i = from; i <= data.length - what.length; i++) {
      for (int k = 0; k < what.length; k++) {
        if (data[i + k] != what[k]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
