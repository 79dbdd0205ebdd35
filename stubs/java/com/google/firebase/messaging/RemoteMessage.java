package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry serves
 * here. One push message: its data payload and, when it has a body, its notification.
 */
public class RemoteMessage {

  private final Map<String, String> data;
  private final Notification notification;

  /** A message with this data payload and, when notificationBody is not null, a notification. */
  public RemoteMessage(Map<String, String> data, String notificationBody) {
    this.data = data;
    this.notification = notificationBody == null ? null : new Notification(notificationBody);
  }

  public Map<String, String> getData() {
    return data;
  }

  public Notification getNotification() {
    return notification;
  }

  public static class Notification {

    private final String body;

    Notification(String body) {
      this.body = body;
    }

    public String getBody() {
      return body;
    }
  }
}
