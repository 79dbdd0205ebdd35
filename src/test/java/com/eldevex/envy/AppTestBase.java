package com.eldevex.envy;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevex.envy.singleton.dataSingleton;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared plumbing of the Robolectric tests: a fresh backend stand-in per test, which the app is pointed at through
 * its envy.api setting, and nothing cached by an earlier test, and waiting for network answers that arrive through the main looper.
 */
public abstract class AppTestBase {

  protected BackendServer server;
  private final List<HttpServer> pages = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = BackendServer.start();
    System.setProperty("envy.api", server.origin());
    // A new process starts without an earlier test's cached feed.
    dataSingleton.removeInstance();
    // Nor file-provider folders worked out for an earlier test's (temporary) app folders.
    Field paths = FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
  }

  @After
  public void stopServer() {
    server.stop();
    pages.forEach(p -> p.stop(0));
  }

  /** A server that answers every request with this status and body (an error page, say); returns its origin. */
  protected String answerEvery(int status, String body) throws IOException {
    HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    page.createContext("/", ex -> {
      byte[] out = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    page.start();
    pages.add(page);
    return "http://127.0.0.1:" + page.getAddress().getPort();
  }

  /** Runs the main looper until the condition holds; fails after thirty seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The texts of the shown TextViews under the view, one a line. */
  public static String visibleText(View view) {
    StringBuilder text = new StringBuilder();
    collectText(view, text);
    return text.toString();
  }

  private static void collectText(View view, StringBuilder text) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectText(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }
}
