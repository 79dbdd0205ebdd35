/*
 * Collects the business's street, city, state and ZIP code and writes them into the PlaceEntity
 * passed in the fragment arguments. onCreate reads that place, and onCreateView fills the four
 * fields from any address the place already has. The next button validates every field, copies the
 * values into the place's address and pushes AddBusinessStep6 onto the back stack with the same
 * place. The back button pops the back stack.
 */
package com.eldevex.envy.post.addBusiness;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.AddressEntity;
import com.eldevex.envy.models.PlaceEntity;

public class AddBusinessStep4 extends BaseFragment implements View.OnClickListener {

    private PlaceEntity mPlace;
    private EditText mStreet;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;

    /**
     * The key "place" must match the one onCreate reads. The framework keeps fragment arguments
     * across recreation, so the place survives it.
     */
    public static AddBusinessStep4 newInstance(PlaceEntity place) {
        Bundle b = new Bundle();
        b.putParcelable("place", place);
        AddBusinessStep4 f = new AddBusinessStep4();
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
        View v = inflater.inflate(R.layout.add_business_step4, container, false);
        // With no place there is nothing to edit, so finish() is called and the view is returned
        // unwired, leaving the EditText fields null.
        if (mPlace == null) {
            finish();
            return v;
        }
        v.findViewById(R.id.back_btn).setOnClickListener(this);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        mStreet = (EditText) v.findViewById(R.id.street);
        mCity = (EditText) v.findViewById(R.id.city);
        mState = (EditText) v.findViewById(R.id.state);
        mZipCode = (EditText) v.findViewById(R.id.zip_code);
        // Filling the fields shows any address the place already carries, so the user edits it
        // rather than retyping it.
        if (mPlace.getAddress() != null) {
            AddressEntity address = mPlace.getAddress();
            mStreet.setText(address.getStreet1());
            mCity.setText(address.getCity());
            mState.setText(address.getState());
            mZipCode.setText(address.getZip());
        }
        return v;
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
                if (!validate()) {
                    return;
                }
                // An existing address object is updated in place, so any fields beyond these four
                // are kept. A new one is created only when the place has none.
                AddressEntity address = mPlace.getAddress() == null ? new AddressEntity() : mPlace.getAddress();
                address.setStreet1(mStreet.getText().toString());
                address.setCity(mCity.getText().toString());
                address.setState(mState.getText().toString());
                address.setZip(mZipCode.getText().toString());
                mPlace.setAddress(address);
                replaceFragmentAddBackstack(AddBusinessStep6.newInstance(mPlace));
                break;
        }
    }

    private boolean validate() {
        boolean valid = true;
        // Every field is checked rather than stopping at the first failure, so all empty fields
        // show their errors together. Fields that now pass have any earlier error cleared.
        if (isNotEmpty(mStreet)) {
            mStreet.setError(null);
        } else {
            mStreet.setError("Please enter street name");
            valid = false;
        }
        if (isNotEmpty(mCity)) {
            mCity.setError(null);
        } else {
            mCity.setError("Please enter city name");
            valid = false;
        }
        if (isNotEmpty(mState)) {
            mState.setError(null);
        } else {
            mState.setError("Please enter state");
            valid = false;
        }
        if (isNotEmpty(mZipCode)) {
            mZipCode.setError(null);
        } else {
            mZipCode.setError("Please enter ZIP code");
            valid = false;
        }
        return valid;
    }

    /**
     * Only the length is tested, with no trimming, so a field holding just spaces such as "  "
     * counts as filled.
     */
    private boolean isNotEmpty(TextView textView) {
        return (textView != null && textView.getText() != null && textView.getText().length() > 0);
    }
}
