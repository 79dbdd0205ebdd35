/*
 * Stand-in for the app's REST backend, which cannot be had here. It is written from the app's own
 * calls (accounts, profiles, follows, posts and their images, feeds, search, saves and folders,
 * notifications, places, invites), keeps everything in memory, and is used by the tests and the
 * start command. The app reaches it at origin() + "/dev/".
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BackendServer {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  static final String RESET_LINE = "password reset code for ";

  private final HttpServer http;
  private final Api api;
  private final List<String> log = new ArrayList<>();

  private BackendServer(HttpServer http) {
    this.http = http;
    this.api = new Api(origin(), this::log);
  }

  /** A new server on 127.0.0.1 at a free port, with its own empty state and the seed file. */
  public static BackendServer start() {
    try {
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
      BackendServer server = new BackendServer(http);
      http.createContext("/", server::handle);
      http.start();
      server.log("backend listening on " + server.origin());
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String origin() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public List<String> log() {
    synchronized (log) {
      return new ArrayList<>(log);
    }
  }

  /** The latest password reset code logged for this email, or null. */
  public String resetCode(String email) {
    String prefix = (RESET_LINE + email + ": ").toLowerCase();
    List<String> lines = log();
    for (int i = lines.size() - 1; i >= 0; i--) {
      if (lines.get(i).toLowerCase().startsWith(prefix)) {
        return lines.get(i).substring(prefix.length()).trim();
      }
    }
    return null;
  }

  void log(String line) {
    synchronized (log) {
      log.add(line);
    }
    System.out.println("[backend] " + line);
  }

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    String raw = ex.getRequestURI().getRawQuery();
    int code = 200;
    byte[] out;
    String type = "application/json; charset=utf-8";
    try {
      byte[] in = readAll(ex.getRequestBody());
      if (!path.startsWith("/dev/")) {
        throw new Api.Fail(404, "Not found: " + path);
      }
      Request req = new Request(method, path.substring(5), raw, ex.getRequestHeaders(), in);
      Object result;
      synchronized (api) {
        result = api.handle(req);
      }
      if (result instanceof Api.Media) {
        out = ((Api.Media) result).data;
        type = ((Api.Media) result).type;
      } else {
        out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
      }
    } catch (Api.Fail f) {
      code = f.code;
      out = error(f.getMessage());
    } catch (RuntimeException e) {
      code = 500;
      out = error(String.valueOf(e));
      e.printStackTrace();
    }
    log(method + " " + path + (raw == null ? "" : "?" + raw) + " -> " + code);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static byte[] error(String message) {
    JsonObject o = new JsonObject();
    o.addProperty("success", false);
    o.addProperty("message", message);
    return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
  }
}
