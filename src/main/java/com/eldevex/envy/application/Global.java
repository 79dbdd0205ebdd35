package com.eldevex.envy.application;

import android.app.Application;

import com.eldevex.envy.data.DefaultDataProvider;
import com.eldevex.envy.data.IDataProvider;

/**
 * The Application class. It holds the app's one data provider and the unread notification count
 * that the bottom bar shows.
 */
public class Global extends Application {

  /**
   * Set by the notification requests and read by the bottom bar's badge.
   */
  public static int sUnreadNotificationsCount;

  private static final IDataProvider sDataProvider = new DefaultDataProvider();

  public static IDataProvider getDataProvider() {
    return sDataProvider;
  }
}
