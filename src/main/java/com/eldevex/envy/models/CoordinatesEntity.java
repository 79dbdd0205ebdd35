/*
 * A latitude and longitude pair that Gson fills from JSON or that callers set by hand, and that
 * travels between screens as a Parcel of two doubles.
 */
package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude and longitude pair, filled by Gson from "coordinates" objects or set by hand.
 */
public class CoordinatesEntity implements Parcelable {
  /**
   * Stays 0 until set, so an object that arrives without coordinates reads as 0, 0.
   */
  private double latitude;
  private double longitude;

  public CoordinatesEntity() {
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * Reads latitude, then longitude, the order writeToParcel writes them. Swapping either side
   * would exchange the two values without any error.
   */
  protected CoordinatesEntity(Parcel in) {
    latitude = in.readDouble();
    longitude = in.readDouble();
  }

  public static final Creator<CoordinatesEntity> CREATOR = new Creator<CoordinatesEntity>() {
    @Override
    public CoordinatesEntity createFromParcel(Parcel in) {
      return new CoordinatesEntity(in);
    }

    @Override
    public CoordinatesEntity[] newArray(int size) {
      return new CoordinatesEntity[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
  }
}
