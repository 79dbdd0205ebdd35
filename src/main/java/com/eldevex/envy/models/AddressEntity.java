/*
 * Postal address with optional map coordinates, built empty, from a LatLng, from a JSON object or
 * from a Parcel. Each getter replaces a missing value: strings become "" and coordinates become
 * (0,0), so callers never receive null. The Parcel constructor and writeToParcel must keep the
 * same field order: id, the three street lines, city, state, country, coordinates, zip.
 */
package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class AddressEntity implements Parcelable {
    private  String id;
    private String street1;
    private String street2;
    private String street3;
    private String city;
    private String state;
    private String country;
    private LatLng coordinates;
    private String zip;

    public AddressEntity() {}

    public AddressEntity(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * A null object leaves every field null. Each key is read only when it is present and not JSON
     * null, and an exception stops the reading, leaving the fields after it null.
     */
    public AddressEntity(JSONObject jsonObject){
        if(jsonObject == null){
            return;
        }
        try{
        if(!jsonObject.isNull("id")){
            this.id = jsonObject.getString("id");
        }
        if(!jsonObject.isNull("street1")){
            this.street1 = jsonObject.getString("street1");
        }
        if(!jsonObject.isNull("street2")){
            this.street2 = jsonObject.getString("street2");
        }
        if(!jsonObject.isNull("street3")){
            this.street3 = jsonObject.getString("street3");
        }
        if(!jsonObject.isNull("city")){
            this.city = jsonObject.getString("city");
        }
        if(!jsonObject.isNull("state")){
            this.state = jsonObject.getString("state");
        }
        if(!jsonObject.isNull("country")){
            this.country = jsonObject.getString("country");
        }
        if(!jsonObject.isNull("zip")){
            this.zip = jsonObject.getString("zip");
        }
        if(!jsonObject.isNull("coordinates")){
            JSONObject coord = jsonObject.optJSONObject("coordinates");
            // optDouble gives NaN for a missing latitude or longitude, so a partial coordinates
            // object yields a NaN component rather than 0.
            this.coordinates = new LatLng(coord.optDouble("latitude"),coord.optDouble("longitude"));
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method
     * requires changing the other.
     */
    private AddressEntity(Parcel in) {
        id = in.readString();
        street1 = in.readString();
        street2 = in.readString();
        street3 = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        coordinates = in.readParcelable(LatLng.class.getClassLoader());
        zip = in.readString();
    }

    public static final Creator<AddressEntity> CREATOR = new Creator<AddressEntity>() {
        @Override
        public AddressEntity createFromParcel(Parcel in) {
            return new AddressEntity(in);
        }

        @Override
        public AddressEntity[] newArray(int size) {
            return new AddressEntity[size];
        }
    };

    @NonNull
    public String getId() {
        return  id == null ? "" : id;
    }

    @NonNull
    public String getStreet1() {
        return street1 == null ? "" : street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    @NonNull
    public String getStreet2() {
        return street2 == null ? "" : street2;
    }

    @NonNull
    public String getStreet3() {
        return street3 == null ? "" : street3;
    }

    @NonNull
    public String getCity() {
        return city == null ? "" : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @NonNull
    public String getState() {
        return state == null ? "" : state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @NonNull
    public String getCountry() {
        return country == null ? "" : country;
    }

    @NonNull
    public LatLng getCoordinates() {
        // A new (0,0) point is returned on each call when no coordinates were set.
        return coordinates == null ? new LatLng(0, 0) : coordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    @NonNull
    public String getZip() {
        return zip == null ? "" : zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(street1);
        dest.writeString(street2);
        dest.writeString(street3);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        // Written as a nested parcelable, between country and zip, to match the read order.
        dest.writeParcelable(coordinates, flags);
        dest.writeString(zip);
    }
}
