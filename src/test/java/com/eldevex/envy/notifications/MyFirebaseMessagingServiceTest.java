/*
 * Robolectric tests of push handling: setup grants location, signs in one account, registers a
 * second, opens home, keeps the unread badge view and waits for the first notifications request.
 * push builds the messaging service and hands it a RemoteMessage with an action link in its data
 * and the given body, where null stands for a data-only message; statusBar exposes the shadowed
 * notification manager. Each test has the second account follow the first on the server, so there
 * is one unread item, then pushes and checks the badge and the status bar.
 */
package com.eldevex.envy.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the push token goes to the backend when home opens; a push message raises a status-bar
 * notification and refreshes the unread badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestBase {

  TestData data;
  String ann;
  String bob;
  /**
   * The unread badge on home, hidden while nothing is unread.
   */
  TextView bubble;

  /** Ann opens the app with nothing unread. */
  @Before
  public void home() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    data = new TestData(server.origin());
    ann = data.signIn(RuntimeEnvironment.getApplication(), "ann@x.example", "Ann");
    bob = data.register("bob@x.example", "Bob");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    bubble = home.findViewById(R.id.notifications_bubble);
    // Waiting for the first notifications load lets tests check the starting badge without racing
    // it.
    waitFor(() -> server.log().contains("GET /dev/notifications -> 200"));
  }

  static void push(String body) {
    // A fresh service per message, created but never bound.
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "envy://users/x"), body));
  }

  static ShadowNotificationManager statusBar() {
    return shadowOf((NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void pushRaisesANotificationAndRefreshesTheBadge() {
    // Once home opens, the push token reaches the backend with no further action.
    waitFor(() -> server.log().contains("POST /dev/notifications/tokens -> 200"));
    assertTrue(FirebaseInstanceId.getInstance().getToken() != null);
    assertEquals(View.GONE, bubble.getVisibility());

    // The follow makes the server's unread count 1 before the push arrives.
    data.call("POST", "follow/users/" + ann, bob, "", null);
    push("Bob started following you.");
    waitFor(() -> bubble.getVisibility() == View.VISIBLE);
    assertEquals("1", bubble.getText().toString());

    assertEquals(1, statusBar().size());
    Notification shown = statusBar().getAllNotifications().get(0);
    assertEquals("Bob started following you.", shadowOf(shown).getContentText().toString());
    // Tapping the notification opens MainActivity.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void aDataOnlyMessageRefreshesTheBadgeWithoutANotification() {
    data.call("POST", "follow/users/" + ann, bob, "", null);
    // No body: the badge still refreshes, but nothing reaches the status bar.
    push(null);
    waitFor(() -> bubble.getVisibility() == View.VISIBLE);
    assertEquals("1", bubble.getText().toString());
    assertEquals(0, statusBar().size());
  }
}
