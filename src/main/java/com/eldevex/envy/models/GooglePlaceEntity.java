/*
 * Place that either comes from a places JSON result (place_id, name, vicinity, geometry.location)
 * or is made from a name alone; isFromGoogle tells the two apart. Coordinates are stored as two
 * doubles and returned as a new LatLng. It is parcelable, and the Parcel constructor must read in
 * the order writeToParcel writes.
 */
package com.eldevex.envy.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class GooglePlaceEntity implements Parcelable {
    private String placeId;
    private String name;
    private String vicinity;
    private double lat;
    private double lng;
    private boolean fromGoogle;

    /**
     * Name-only place: the place id is null and latitude and longitude stay 0.
     */
    public GooglePlaceEntity(String name) {
        this.name = name;
        this.fromGoogle = false;
    }

    /**
     * optString yields "" for absent keys, so these three fields are "" rather than null. Latitude
     * and longitude stay 0 without geometry.location. fromGoogle is set last, so an exception
     * before it leaves the flag false.
     */
    public GooglePlaceEntity(JSONObject jsonObject){
        if(jsonObject == null){
            return;
        }
        try {
            this.placeId = jsonObject.optString("place_id");
            this.name = jsonObject.optString("name");
            this.vicinity = jsonObject.optString("vicinity");
            if(!jsonObject.isNull("geometry") && !jsonObject.optJSONObject("geometry").isNull("location")){
                JSONObject loc = jsonObject.optJSONObject("geometry").optJSONObject("location");
                this.lat = loc.optDouble("lat");
                this.lng = loc.optDouble("lng");
            }
            this.fromGoogle = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The read order (placeId, lat, lng, name, vicinity, flag) differs from the field order but
     * must match writeToParcel.
     */
    protected GooglePlaceEntity(Parcel in) {
        placeId = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        name = in.readString();
        vicinity = in.readString();
        fromGoogle = in.readByte() != 0;
    }

    public static final Creator<GooglePlaceEntity> CREATOR = new Creator<GooglePlaceEntity>() {
        @Override
        public GooglePlaceEntity createFromParcel(Parcel in) {
            return new GooglePlaceEntity(in);
        }

        @Override
        public GooglePlaceEntity[] newArray(int size) {
            return new GooglePlaceEntity[size];
        }
    };

    @Nullable
    public String getPlaceId() {
        // Null only for a place made from a name.
        return placeId;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    public String getVicinity() {
        return vicinity == null ? "" : vicinity;
    }
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public boolean isFromGoogle() {
        return fromGoogle;
    }

    @Override
    public String toString() {
        // Returns the raw field, so unlike getName it can be null.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeId);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(name);
        dest.writeString(vicinity);
        // The boolean is stored as a byte, 1 or 0, and read back as nonzero.
        dest.writeByte((byte) (fromGoogle ? 1 : 0));
    }
}
