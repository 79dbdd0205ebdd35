/*
 * A single-field step that stores a phone number on the PlaceEntity from its arguments and then
 * opens AddBusinessStep6 with that place. It reads its arguments and handles a missing place the
 * same way as the other steps, and the back button pops the back stack.
 */
package com.eldevex.envy.post.addBusiness;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldevex.envy.R;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.PlaceEntity;

@Deprecated
public class AddBusinessStep5 extends BaseFragment implements View.OnClickListener {

    /**
     * This is the object passed forward, so the phone set here travels on to step 6.
     */
    private PlaceEntity mPlace;
    private EditText mPhone;

    public static AddBusinessStep5 newInstance(PlaceEntity place) {
        Bundle b = new Bundle();
        b.putParcelable("place", place);
        AddBusinessStep5 f = new AddBusinessStep5();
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
        View v = inflater.inflate(R.layout.add_business_step5, container, false);
        // With no place, finish() runs and the buttons and phone field are left unset.
        if (mPlace == null) {
            finish();
            return v;
        }
        v.findViewById(R.id.back_btn).setOnClickListener(this);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        mPhone = (EditText) v.findViewById(R.id.phone);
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
                // There is no validation here: an empty field stores an empty string as the phone,
                // and the step moves on either way.
                if (mPhone != null && mPhone.getText() != null) {
                    mPlace.setPhone(mPhone.getText().toString());
                }
                replaceFragmentAddBackstack(AddBusinessStep6.newInstance(mPlace));
                break;
        }
    }
}
