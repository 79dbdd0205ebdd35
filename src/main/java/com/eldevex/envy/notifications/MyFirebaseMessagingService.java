/*
 * Receives Firebase Cloud Messaging messages, tells the running app a message arrived, and turns
 * notification bodies into system notifications that open the main screen. onMessageReceived
 * always sends the broadcast first and then logs any data payload. It calls sendNotification only
 * when a notification payload with a non-null body is present.
 */
package com.eldevex.envy.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMsgService";

  void sendNotificationBroadcast() {
    // The action and the extra are both "notification". Receivers registered for that action see
    // every incoming message, including data-only ones that produce no visible notification.
    Intent i = new Intent("notification");
    i.putExtra("notification", true);
    sendBroadcast(i);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    sendNotificationBroadcast();

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.d(TAG, "Message data payload: " + remoteMessage.getData());
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
      Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
      sendNotification(remoteMessage.getNotification().getBody());
    }
  }

  /**
   * Create and show a simple notification containing the received FCM message.
   *
   * @param messageBody FCM message body received.
   */
  private void sendNotification(String messageBody) {
    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP closes any activities above an existing MainActivity in the task when the
    // notification is tapped.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // ONE_SHOT lets this PendingIntent be sent only once, so a tap opens MainActivity a single
    // time.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.notification)
        .setContentText(messageBody)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // getSystemService may return null; then the message body is only logged and no notification
    // is shown.
    if(notificationManager != null) {

      // random ID so each message gets its own notification
      notificationManager.notify(
          new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }
  }
}
