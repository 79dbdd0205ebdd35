package com.eldevex.envy.models;

import android.support.annotation.NonNull;

/**
 * An envy box folder, filled by Gson from an entry of "folders".
 */
public class FolderModel {
  private String id;
  private String name;

  @NonNull
  public String getId() {
    return id != null ? id : "";
  }

  @NonNull
  public String getName() {
    return name != null ? name : "";
  }
}
