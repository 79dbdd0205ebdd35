package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A place as the server sends it ("place" of places/{id}, and a feed item's place), filled by
 * Gson. Unlike PlaceEntity, its address coordinates are a CoordinatesEntity.
 */
public class PlaceModel implements Parcelable {
  private String id;
  private String name;
  private String phone;
  private String website;
  private int numLikes;
  // Callers read the address without a null check, so a place without one gets an empty address.
  private Address address = new Address();

  public PlaceModel() {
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
  public String getPhone() {
    return phone != null ? phone : "";
  }

  @NonNull
  public String getWebsite() {
    return website != null ? website : "";
  }

  public int getNumLikes() {
    return numLikes;
  }

  public Address getAddress() {
    return address;
  }

  /**
   * Reads in the order writeToParcel writes: id, name, phone, website, numLikes, address.
   */
  protected PlaceModel(Parcel in) {
    id = in.readString();
    name = in.readString();
    phone = in.readString();
    website = in.readString();
    numLikes = in.readInt();
    address = in.readParcelable(Address.class.getClassLoader());
  }

  public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
    @Override
    public PlaceModel createFromParcel(Parcel in) {
      return new PlaceModel(in);
    }

    @Override
    public PlaceModel[] newArray(int size) {
      return new PlaceModel[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(phone);
    dest.writeString(website);
    dest.writeInt(numLikes);
    dest.writeParcelable(address, flags);
  }

  /**
   * The place's street address and its coordinates.
   */
  public static class Address implements Parcelable {
    private String street1;
    private String street2;
    private String city;
    private String state;
    private String zip;
    // Read without a null check for the map and ride links.
    private CoordinatesEntity coordinates = new CoordinatesEntity();

    public Address() {
    }

    @NonNull
    public String getStreet1() {
      return street1 != null ? street1 : "";
    }

    @NonNull
    public String getStreet2() {
      return street2 != null ? street2 : "";
    }

    @NonNull
    public String getCity() {
      return city != null ? city : "";
    }

    @NonNull
    public String getState() {
      return state != null ? state : "";
    }

    @NonNull
    public String getZip() {
      return zip != null ? zip : "";
    }

    public CoordinatesEntity getCoordinates() {
      return coordinates;
    }

    /**
     * Order: street1, street2, city, state, zip, coordinates. It must match writeToParcel.
     */
    protected Address(Parcel in) {
      street1 = in.readString();
      street2 = in.readString();
      city = in.readString();
      state = in.readString();
      zip = in.readString();
      coordinates = in.readParcelable(CoordinatesEntity.class.getClassLoader());
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
      @Override
      public Address createFromParcel(Parcel in) {
        return new Address(in);
      }

      @Override
      public Address[] newArray(int size) {
        return new Address[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(street1);
      dest.writeString(street2);
      dest.writeString(city);
      dest.writeString(state);
      dest.writeString(zip);
      dest.writeParcelable(coordinates, flags);
    }
  }
}
