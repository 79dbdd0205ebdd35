/*
 * Parcelable pair of a label and a CoordinatesEntity, used to carry a position between screens.
 * The Location constructor copies only latitude and longitude, and the parcel holds the label
 * first and then the coordinates.
 */
package com.eldevex.envy.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationModel implements Parcelable {
    private String label;
    private CoordinatesEntity coordinates;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CoordinatesEntity getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(CoordinatesEntity coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Leaves both the label and the coordinates null.
     */
    public LocationModel() {
    }

    /**
     * The coordinates are never null after this constructor: a null location still gets a
     * CoordinatesEntity, just without latitude or longitude set. The label stays null.
     */
    public LocationModel(Location location) {
        CoordinatesEntity cordinates = new CoordinatesEntity();
        if(location != null) {
            cordinates.setLatitude(location.getLatitude());
            cordinates.setLongitude(location.getLongitude());
        }
        this.setCoordinates(cordinates);
    }

    /**
     * Must read in the same order writeToParcel writes: label, then coordinates.
     */
    protected LocationModel(Parcel in) {
        label = in.readString();
        coordinates = in.readParcelable(CoordinatesEntity.class.getClassLoader());
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeParcelable(coordinates, flags);
    }
}
