/*
 * Holds one place's details, built either from a Google place lookup or from a server JSON object,
 * and lets Android pass it between components as a Parcelable. The two constructors fill different
 * fields. The Google one sets only the name, a coordinate-based address and the Google place id.
 * The JSON one sets every field except the Google place id. String getters return "" for unset
 * values so callers can skip null checks, but getAddress and getGooglePlaceId can still return
 * null.
 */
package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceEntity implements Parcelable {

  private String id;
  private String name;

  /**
   * Filled only from the JSON "addresses" array and null otherwise; getAddresses hides the null by
   * returning an empty list.
   */
  private List<AddressEntity> addresses;
  /**
   * Source for getAddressString; null after either constructor's early return, or when the JSON
   * has no "address" key.
   */
  private AddressEntity address;

  private String phone;
  private String website;
  private String reservationWebsite;
  private int numLikes;
  private int numFollowers;
  private String profileImageUrl;
  private String googlePlaceId;

  public PlaceEntity(GooglePlaceEntity entity) {
    // A null source leaves every field at its default, so the string getters yield "" and the
    // counts 0.
    if(entity == null) {
      return;
    }

    name = entity.getName();
    address = new AddressEntity(entity.getLatLng());
    googlePlaceId = entity.getPlaceId();
  }

  public PlaceEntity(JSONObject object) {
    if(object == null) {
      return;
    }

    // Each key is read only when present and non-null. If any read throws, the exception is
    // printed, fields read before it keep their values and fields after it stay unset.
    try {
      if(!object.isNull("id")) id = object.getString("id");
      if(!object.isNull("name")) name = object.getString("name");
      if(!object.isNull("phone")) phone = object.getString("phone");
      if(!object.isNull("website")) website = object.getString("website");
      if(!object.isNull("reservationWebsite")) reservationWebsite = object.getString("reservationWebsite");
      if(!object.isNull("numLikes")) numLikes = object.getInt("numLikes");
      if(!object.isNull("numFollowers")) numFollowers = object.getInt("numFollowers");
      if(!object.isNull("profileImageUrl")) profileImageUrl = object.getString("profileImageUrl");
      if(!object.isNull("address")) address = new AddressEntity(object.optJSONObject("address"));
      if(!object.isNull("addresses")) {
        // If "addresses" holds something other than an array, optJSONArray gives null and the
        // length call throws, which the catch absorbs. Each element is passed to AddressEntity as
        // optJSONObject returns it, which is null for non-object elements.
        JSONArray array = object.optJSONArray("addresses");
        addresses = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
          addresses.add(new AddressEntity(array.optJSONObject(i)));
        }
      }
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
  public List<AddressEntity> getAddresses() {
    // The fallback is a fresh list on each call, so items added to it are not stored on the place.
    return addresses != null ? addresses : new ArrayList<>();
  }

  @Nullable
  public AddressEntity getAddress() {
    return address;
  }

  public void setAddress(AddressEntity address) {
    this.address = address;
  }

  public String getAddressString() {
    // Joins the street line and the city with one space. For example, street "12 High St" and city
    // "Northtown" give "12 High St Northtown". With no address the result is the empty string.
    StringBuilder sb = new StringBuilder("");
    if(address != null) {
      sb.append(address.getStreet1());
      sb.append(" ");
      sb.append(address.getCity());
    }
    return sb.toString();
  }

  @NonNull
  public String getPhone() {
    return phone != null ? phone : "";
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  @NonNull
  public String getWebsite() {
    return website != null ? website : "";
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  @NonNull
  public String getReservationWebsite() {
    return reservationWebsite != null ? reservationWebsite : "";
  }

  public int getNumLikes() {
    return numLikes;
  }

  public int getNumFollowers() {
    return numFollowers;
  }

  @NonNull
  public String getProfileImageUrl() {
    return profileImageUrl != null ? profileImageUrl : "";
  }

  public String getGooglePlaceId() {
    return googlePlaceId;
  }

  public static final Creator<PlaceEntity> CREATOR = new Creator<PlaceEntity>() {
    @Override
    public PlaceEntity createFromParcel(Parcel in) {
      return new PlaceEntity(in);
    }

    @Override
    public PlaceEntity[] newArray(int size) {
      return new PlaceEntity[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the read order in the Parcel constructor field for field; adding
    // or moving a field on one side only shifts every later value.
    dest.writeString(id);
    dest.writeString(name);
    dest.writeTypedList(addresses);
    dest.writeParcelable(address, flags);
    dest.writeString(phone);
    dest.writeString(website);
    dest.writeString(reservationWebsite);
    dest.writeInt(numLikes);
    dest.writeInt(numFollowers);
    dest.writeString(profileImageUrl);
    dest.writeString(googlePlaceId);
  }

  protected PlaceEntity(Parcel in) {
    id = in.readString();
    name = in.readString();
    addresses = in.createTypedArrayList(AddressEntity.CREATOR);
    // The class loader lets the Parcel rebuild the AddressEntity that writeParcelable stored,
    // including a null one.
    address = in.readParcelable(AddressEntity.class.getClassLoader());
    phone = in.readString();
    website = in.readString();
    reservationWebsite = in.readString();
    numLikes = in.readInt();
    numFollowers = in.readInt();
    profileImageUrl = in.readString();
    googlePlaceId = in.readString();
  }

  @Override
  public String toString() {
    return "PlaceEntity{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", addresses=" + addresses +
        ", address=" + address +
        ", phone='" + phone + '\'' +
        ", website='" + website + '\'' +
        ", reservationWebsite='" + reservationWebsite + '\'' +
        ", numLikes=" + numLikes +
        ", numFollowers=" + numFollowers +
        ", profileImageUrl='" + profileImageUrl + '\'' +
        ", googlePlaceId='" + googlePlaceId + '\'' +
        '}';
  }
}
