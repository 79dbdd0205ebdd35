package com.eldevex.envy.models;

import android.support.annotation.NonNull;

/**
 * A comment on a post, filled by Gson from an entry of "comments". The user's keys are those of
 * UserEntity (id, name, profileImageUrl).
 */
public class CommentModel {
  private String comment;
  private String age;
  // Callers read the user without a null check, so a comment without one gets an empty user.
  private UserEntity user = new UserEntity(null);

  @NonNull
  public String getComment() {
    return comment != null ? comment : "";
  }

  /**
   * A display string such as "2h", as the server sends it.
   */
  @NonNull
  public String getAge() {
    return age != null ? age : "";
  }

  public UserEntity getUser() {
    return user;
  }
}
