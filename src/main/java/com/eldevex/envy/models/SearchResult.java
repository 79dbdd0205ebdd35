package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A search hit, filled by Gson from an entry of "results", or a header or footer row the search
 * list adds itself. The icon ref is the group key.
 */
public class SearchResult implements Parcelable {
  public boolean isHeader;
  public boolean isFooter;

  private String title;
  private String iconRef;
  private String action;
  private String feedUrl;

  public SearchResult() {
  }

  @NonNull
  public String getTitle() {
    return title != null ? title : "";
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @NonNull
  public String getIconRef() {
    return iconRef != null ? iconRef : "";
  }

  public void setIconRef(String iconRef) {
    this.iconRef = iconRef;
  }

  /**
   * "envy://profile/{userId}" for a user; anything else opens the results for getFeedUrl(). Null when the row has
   * none (headers and footers), which SearchActivity checks.
   */
  public String getAction() {
    return action;
  }

  /**
   * An absolute URL.
   */
  @NonNull
  public String getFeedUrl() {
    return feedUrl != null ? feedUrl : "";
  }

  public void setFeedUrl(String feedUrl) {
    this.feedUrl = feedUrl;
  }

  /**
   * Reads in the order writeToParcel writes: the two flags, title, iconRef, action, feedUrl.
   */
  protected SearchResult(Parcel in) {
    isHeader = in.readByte() != 0;
    isFooter = in.readByte() != 0;
    title = in.readString();
    iconRef = in.readString();
    action = in.readString();
    feedUrl = in.readString();
  }

  public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
    @Override
    public SearchResult createFromParcel(Parcel in) {
      return new SearchResult(in);
    }

    @Override
    public SearchResult[] newArray(int size) {
      return new SearchResult[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (isHeader ? 1 : 0));
    dest.writeByte((byte) (isFooter ? 1 : 0));
    dest.writeString(title);
    dest.writeString(iconRef);
    dest.writeString(action);
    dest.writeString(feedUrl);
  }
}
