/*
 * Shows the device location for a business being added by name. When Next is tapped, it stores
 * that location as the coordinates of the place's address, then pushes the address step with the
 * same place. The place comes from the "place" argument that newInstance sets. onCreateView asks
 * for the location, and onLocation keeps each reported fix and shows it. Next needs a fix; Back
 * pops this step.
 */
package com.eldevex.envy.post.addBusiness;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.interfaces.UserLocationListener;
import com.eldevex.envy.models.AddressEntity;
import com.eldevex.envy.models.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Location step for a business typed in by name. It puts the device location into the place's
 * coordinates, then moves to the address step.
 */
public class AddBusinessStep3 extends BaseFragment implements View.OnClickListener, UserLocationListener {

    private PlaceEntity mPlace;
    /**
     * The last fix passed to onLocation. It is null until one arrives or when none is available,
     * and while it is null Next only shows a dialog.
     */
    private Location mUserLocation;
    private TextView mLocationText;

    public static AddBusinessStep3 newInstance(PlaceEntity place) {
        Bundle b = new Bundle();
        b.putParcelable("place", place);
        AddBusinessStep3 f = new AddBusinessStep3();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPlace = getArguments().getParcelable("place");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_business_step3, container, false);
        // Without a place there is nothing to give coordinates to, so the screen finishes before
        // any listener or location request is set up.
        if (mPlace == null) {
            finish();
            return v;
        }
        v.findViewById(R.id.back_btn).setOnClickListener(this);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        mLocationText = (TextView) v.findViewById(R.id.location);
        // mLocationText is assigned just above, so onLocation can show the result whenever it
        // comes.
        getUserLocation(this);
        return v;
    }

    @Override
    public void onLocation(@Nullable Location location, boolean gpsEnabled) {
        mUserLocation = location;
        // A report that comes when mLocationText is still null is stored but not shown.
        if (mLocationText == null) {
            return;
        }
        if (location != null) {
            // Locale.US keeps the dot as the decimal separator, and %f gives six decimals, so
            // 40.7128 and -74.006 show as "40.712800, -74.006000".
            mLocationText.setText(String.format(Locale.US, "%f, %f", location.getLatitude(), location.getLongitude()));
        } else {
            mLocationText.setText("Your location is not available.");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                popBackStack();
                break;
            case R.id.next_btn:
                if (mPlace == null) {
                    return;
                }
                // Without a location the step stays.
                if (mUserLocation == null) {
                    simpleDialog("Your location is not available yet.");
                    return;
                }
                LatLng latLng = new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude());
                // A place typed in by name may have no address yet. In that case one is built from
                // the coordinates alone; otherwise the existing address gets the coordinates set
                // on it.
                if (mPlace.getAddress() == null) {
                    mPlace.setAddress(new AddressEntity(latLng));
                } else {
                    mPlace.getAddress().setCoordinates(latLng);
                }
                // The place, now with coordinates, goes on to the address step. Back from there
                // returns to this step.
                replaceFragmentAddBackstack(AddBusinessStep4.newInstance(mPlace));
                break;
        }
    }
}
