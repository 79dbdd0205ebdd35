package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A post as it appears in every feed, filled by Gson: field names are the server's JSON keys, and
 * screens pass the JSON on as is. The Parcel carries the whole item, since a copy that comes back
 * from another screen replaces the row. Two items are equal when their objects have the same id.
 */
public class FeedItem implements Parcelable {
  // Callers read these without null checks, so an item without one of them gets an empty one.
  private FeedObject object = new FeedObject();
  private User user = new User();
  private PlaceModel place = new PlaceModel();
  private Category category = new Category();
  private Features features = new Features();
  private Permissions permissions = new Permissions();

  public FeedItem() {
  }

  public FeedObject getObject() {
    return object;
  }

  public User getUser() {
    return user;
  }

  public PlaceModel getPlace() {
    return place;
  }

  public Category getCategory() {
    return category;
  }

  public Features getFeatures() {
    return features;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by the object's id only, so a copy that went through a Parcel matches.
    return o instanceof FeedItem && object.getId().equals(((FeedItem) o).object.getId());
  }

  /**
   * Reads in the order writeToParcel writes: object, user, place, category, features,
   * permissions.
   */
  protected FeedItem(Parcel in) {
    object.id = in.readString();
    object.description = in.readString();
    object.url = in.readString();
    object.numComments = in.readInt();
    object.numEnvies = in.readInt();
    object.envyd = in.readByte() != 0;
    object.media = in.createTypedArrayList(Media.CREATOR);
    user.id = in.readString();
    user.displayName = in.readString();
    place = in.readParcelable(PlaceModel.class.getClassLoader());
    category.id = in.readString();
    category.name = in.readString();
    features.uber = in.readByte() != 0;
    features.fare = in.readByte() != 0;
    permissions.canDelete = in.readByte() != 0;
  }

  public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
    @Override
    public FeedItem createFromParcel(Parcel in) {
      return new FeedItem(in);
    }

    @Override
    public FeedItem[] newArray(int size) {
      return new FeedItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(object.id);
    dest.writeString(object.description);
    dest.writeString(object.url);
    dest.writeInt(object.numComments);
    dest.writeInt(object.numEnvies);
    dest.writeByte((byte) (object.envyd ? 1 : 0));
    dest.writeTypedList(object.media);
    dest.writeString(user.id);
    dest.writeString(user.displayName);
    dest.writeParcelable(place, flags);
    dest.writeString(category.id);
    dest.writeString(category.name);
    dest.writeByte((byte) (features.uber ? 1 : 0));
    dest.writeByte((byte) (features.fare ? 1 : 0));
    dest.writeByte((byte) (permissions.canDelete ? 1 : 0));
  }

  /**
   * The post itself: its text, images, public URL and counters.
   */
  public static class FeedObject {
    private String id;
    private String description;
    private String url;
    private int numComments;
    private int numEnvies;
    private boolean envyd;
    private List<Media> media = new ArrayList<>();

    public FeedObject() {
    }

    @NonNull
    public String getId() {
      return id != null ? id : "";
    }

    @NonNull
    public String getDescription() {
      return description != null ? description : "";
    }

    /**
     * The post's public URL, put in the share text.
     */
    @NonNull
    public String getUrl() {
      return url != null ? url : "";
    }

    public int getNumComments() {
      return numComments;
    }

    public void setNumComments(int numComments) {
      this.numComments = numComments;
    }

    public int getNumEnvies() {
      return numEnvies;
    }

    public void setNumEnvies(int numEnvies) {
      this.numEnvies = numEnvies;
    }

    /**
     * True when the signed-in user has envied the post.
     */
    public boolean getEnvyd() {
      return envyd;
    }

    public void setEnvyd(boolean envyd) {
      this.envyd = envyd;
    }

    public List<Media> getMedia() {
      return media;
    }
  }

  /**
   * One image of the post.
   */
  public static class Media implements Parcelable {
    private String url;

    public Media() {
    }

    @NonNull
    public String getUrl() {
      return url != null ? url : "";
    }

    protected Media(Parcel in) {
      url = in.readString();
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
      @Override
      public Media createFromParcel(Parcel in) {
        return new Media(in);
      }

      @Override
      public Media[] newArray(int size) {
        return new Media[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(url);
    }
  }

  /**
   * The post's author.
   */
  public static class User {
    private String id;
    private String displayName;

    public User() {
    }

    @NonNull
    public String getId() {
      return id != null ? id : "";
    }

    @NonNull
    public String getDisplayName() {
      return displayName != null ? displayName : "";
    }
  }

  public static class Category {
    private String id;
    private String name;

    public Category() {
    }

    @NonNull
    public String getId() {
      return id != null ? id : "";
    }

    @NonNull
    public String getName() {
      return name != null ? name : "";
    }
  }

  /**
   * Which ride links the post detail offers.
   */
  public static class Features {
    private boolean uber;
    private boolean fare;

    public Features() {
    }

    public boolean getUber() {
      return uber;
    }

    public boolean getFare() {
      return fare;
    }
  }

  public static class Permissions {
    private boolean canDelete;

    public Permissions() {
    }

    public boolean getCanDelete() {
      return canDelete;
    }
  }
}
