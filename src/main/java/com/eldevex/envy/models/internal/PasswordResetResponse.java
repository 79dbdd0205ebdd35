/*
 * Plain result of a password reset request: a success flag and a server message.
 */
package com.eldevex.envy.models.internal;

public class PasswordResetResponse {

  public boolean success;
  public String message;

}
