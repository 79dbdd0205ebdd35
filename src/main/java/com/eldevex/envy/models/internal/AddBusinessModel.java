/*
 * Bundles a chosen Google place with a map location so the pair can travel between Android
 * components as one Parcelable. Both values go through writeParcelable and are read back in the
 * same order, each with its own class loader. Either may therefore be null, and the two calls in
 * writeToParcel and in the Parcel constructor must stay in matching order.
 */
package com.eldevex.envy.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldevex.envy.models.GooglePlaceEntity;
import com.google.android.gms.maps.model.LatLng;

public class AddBusinessModel implements Parcelable{

  private GooglePlaceEntity mPlace;
  private LatLng mLocation;

  public AddBusinessModel(GooglePlaceEntity mPlace, LatLng mLocation) {
    this.mPlace = mPlace;
    this.mLocation = mLocation;
  }

  public static final Creator<AddBusinessModel> CREATOR = new Creator<AddBusinessModel>() {
    @Override
    public AddBusinessModel createFromParcel(Parcel in) {
      return new AddBusinessModel(in);
    }

    @Override
    public AddBusinessModel[] newArray(int size) {
      return new AddBusinessModel[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(mPlace, flags);
    dest.writeParcelable(mLocation, flags);
  }

  protected AddBusinessModel(Parcel in) {
    mPlace = in.readParcelable(GooglePlaceEntity.class.getClassLoader());
    mLocation = in.readParcelable(LatLng.class.getClassLoader());
  }
}
