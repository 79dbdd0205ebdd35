package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry serves
 * here. A plain service: whoever plays the push service hands it messages through
 * onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

  /** Gets one push message. */
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
