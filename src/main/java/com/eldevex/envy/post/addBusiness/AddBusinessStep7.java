/*
 * Final add-business step. It shows the name and address of the place it gets as the "place"
 * argument, and its Next button passes that place to AddBusinessActivity.finishWithNewBusiness.
 * The Back button is hidden.
 */
package com.eldevex.envy.post.addBusiness;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.PlaceEntity;

/**
 * Last add-business step. It shows the place the server created and hands it back to the caller.
 */
public class AddBusinessStep7 extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate. It is null only when no place was passed, and then
     * onCreateView finishes the screen.
     */
    private PlaceEntity mPlace;

    public static AddBusinessStep7 newInstance(PlaceEntity place) {
        Bundle b = new Bundle();
        b.putParcelable("place", place);
        AddBusinessStep7 f = new AddBusinessStep7();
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
        View v = inflater.inflate(R.layout.add_business_step7, container, false);
        // Finishes instead of filling the name and address from a missing place; the inflated view
        // is still returned.
        if (mPlace == null) {
            finish();
            return v;
        }
        // The place already exists on the server, so there is no way back to create it again.
        v.findViewById(R.id.back_btn).setVisibility(View.GONE);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        ((TextView) v.findViewById(R.id.name)).setText(mPlace.getName());
        ((TextView) v.findViewById(R.id.address)).setText(mPlace.getAddressString());
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only AddBusinessActivity can take the new place. Under any other activity, Next does
        // nothing.
        if (v.getId() == R.id.next_btn && getActivity() instanceof AddBusinessActivity) {
            ((AddBusinessActivity) getActivity()).finishWithNewBusiness(mPlace);
        }
    }
}
