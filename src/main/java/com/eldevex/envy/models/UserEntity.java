/*
 * Holds a user profile read from a server JSON object, with identity based only on the id.
 * optString gives "" and optInt gives 0 for missing keys. So after the JSON constructor the
 * strings are non-null, and the getters' null fallbacks matter only when a null object was passed.
 */
package com.eldevex.envy.models;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class UserEntity {

  private String id;
  private String name;
  private String description;

  private int numFollowers;
  private int numFollowing;

  private String profileImageUrl;

  public UserEntity(JSONObject object) {
    if(object == null) {
      return;
    }

    try{
      id = object.optString("id");
      name = object.optString("name");
      description = object.optString("description");

      numFollowers = object.optInt("numFollowers");
      numFollowing = object.optInt("numFollowing");

      profileImageUrl = object.optString("profileImageUrl");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @NonNull
  public String getId() {
    return id != null ? id : "";
  }

  @NonNull
  public String getName() {
    return name != null ? name : "";
  }

  @NonNull
  public String getDescription() {
    return description != null ? description : "";
  }

  public int getNumFollowers() {
    return numFollowers;
  }

  public int getNumFollowing() {
    return numFollowing;
  }

  @NonNull
  public String getProfileImageUrl() {
    return profileImageUrl != null ? profileImageUrl : "";
  }

  @Override
  public boolean equals(Object o) {
    // Only ids are compared, so two users with different names but the same id are equal. Any two
    // with no id are also equal, because getId maps null to "". hashCode uses the same id to stay
    // consistent with this.
    return o instanceof UserEntity && getId().equals(((UserEntity)o).getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return "UserEntity{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", description='" + description + '\'' +
        ", numFollowers=" + numFollowers +
        ", numFollowing=" + numFollowing +
        ", profileImageUrl='" + profileImageUrl + '\'' +
        '}';
  }
}
