/*
 * Second add-business step: checks whether the typed or picked place already exists. The
 * GooglePlaceEntity comes in through the arguments, and once the view exists findPlace is called
 * by name, with this fragment as the callback. With no matches or an error, the flow goes on to
 * AddBusinessStep4 if isFromGoogle is true, or to AddBusinessStep3 otherwise. With matches, one
 * radio button is shown per place plus an untagged "None of these". Next with a match returns it
 * through AddBusinessActivity, while "None of these" goes on as if nothing matched. After any
 * answer mShouldFinish is set, so coming back to this step pops it.
 */
package com.eldevex.envy.post.addBusiness;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.GooglePlaceEntity;
import com.eldevex.envy.models.PlaceEntity;

import java.util.List;

public class AddBusinessStep2 extends BaseFragment implements View.OnClickListener, HttpResponse<List<PlaceEntity>> {

    /**
     * The place travels in the arguments under "place", so onCreate can read it back after the
     * fragment is recreated.
     */
    public static AddBusinessStep2 newInstance(GooglePlaceEntity place) {
        Bundle extras = new Bundle();
        extras.putParcelable("place", place);
        AddBusinessStep2 step = new AddBusinessStep2();
        step.setArguments(extras);
        return step;
    }

    private GooglePlaceEntity mPlace;
    private RadioGroup mRadioGroup;
    /**
     * Set after the lookup answers. When back is pressed on a later step, this fragment's view is
     * rebuilt, and the flag makes it pop straight back to step 1 instead of searching again.
     */
    private boolean mShouldFinish = false;
    private View mInfoText;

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
        View rootView = inflater.inflate(R.layout.add_business_step2, container, false);
        // A missing place or an already answered lookup pops this step at once; the empty view is
        // still returned.
        if (mPlace == null || mShouldFinish) {
            popBackStack();
            return rootView;
        }
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        mInfoText = rootView.findViewById(R.id.info_text);
        rootView.findViewById(R.id.back_btn).setOnClickListener(this);
        rootView.findViewById(R.id.next_btn).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPlace == null || mShouldFinish) {
            return;
        }
        showIndicator();
        // The indicator shown here is hidden again in both onSuccess and onError.
        getDataProvider().findPlace(getContext(), mPlace.getName(), this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                popBackStack();
                break;
            case R.id.next_btn:
                // No button is checked while the id is -1, so the user is asked to choose.
                if (mRadioGroup.getCheckedRadioButtonId() > -1) {
                    View selectedRadioButton = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
                    // Only match buttons carry a PlaceEntity tag; "None of these" has none, so it
                    // takes the new-place branch below.
                    if (selectedRadioButton != null && selectedRadioButton.getTag() instanceof PlaceEntity) {
                        if (getActivity() instanceof AddBusinessActivity) {
                            ((AddBusinessActivity) getActivity()).finishWithNewBusiness((PlaceEntity) selectedRadioButton.getTag());
                        }
                    } else {
                        PlaceEntity placeEntity = new PlaceEntity(mPlace);
                        if (mPlace.isFromGoogle()) {
                            replaceFragmentAddBackstack(AddBusinessStep4.newInstance(placeEntity));
                        } else {
                            replaceFragmentAddBackstack(AddBusinessStep3.newInstance(placeEntity));
                        }
                    }
                } else {
                    simpleToast("You need to select one option");
                }
                break;
        }
    }

    private void addRadioButtons(List<PlaceEntity> data) {
        if (mRadioGroup == null) {
            return;
        }
        // 5dp in pixels, e.g. 10 px at density 2.0, used for padding and the drawable gap.
        int dpInPx = (int) (5 * getResources().getDisplayMetrics().density);
        for (PlaceEntity place : data) {
            // Each match shows three lines: name in bold, then address, then phone.
            Spanned text = Html.fromHtml("<b>" + place.getName() + "</b><br />" + place.getAddressString() + "<br />" + place.getPhone());
            RadioButton button = new RadioButton(getContext());
            button.setTextColor(Color.WHITE);
            button.setText(text);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setTag(place);
            button.setPadding(dpInPx, dpInPx, dpInPx, dpInPx);
            button.setCompoundDrawablePadding(dpInPx);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            button.setButtonDrawable(R.drawable.white_circle_checkbox);
            // RadioGroup gives an added child without an id a generated one, so
            // getCheckedRadioButtonId can later find the button.
            mRadioGroup.addView(button);
        }
        // The last option always lets the user reject every match.
        RadioButton button = new RadioButton(getContext());
        button.setTextColor(Color.WHITE);
        button.setText(R.string.None_of_these);
        button.setGravity(Gravity.START | Gravity.TOP);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setPadding(dpInPx, dpInPx, dpInPx, dpInPx);
        button.setCompoundDrawablePadding(dpInPx);
        button.setButtonDrawable(R.drawable.white_circle_checkbox);
        mRadioGroup.addView(button);
    }

    @Override
    public void onSuccess(List<PlaceEntity> data) {
        hideIndicator();
        // Set before navigating so a later return to this step pops it (see onCreateView).
        mShouldFinish = true;
        // With no existing match, no choice is offered and the flow moves straight on.
        if (data.size() == 0) {
            PlaceEntity placeEntity = new PlaceEntity(mPlace);
            if (mPlace.isFromGoogle()) {
                replaceFragmentAddBackstack(AddBusinessStep4.newInstance(placeEntity));
            } else {
                replaceFragmentAddBackstack(AddBusinessStep3.newInstance(placeEntity));
            }
        } else {
            if (mInfoText != null) {
                mInfoText.setVisibility(View.VISIBLE);
            }
            addRadioButtons(data);
        }
    }

    /**
     * An error goes on like an empty result, so a failed lookup does not block adding the
     * business.
     */
    @Override
    public void onError(String error) {
        hideIndicator();
        mShouldFinish = true;
        PlaceEntity placeEntity = new PlaceEntity(mPlace);
        if (mPlace.isFromGoogle()) {
            replaceFragmentAddBackstack(AddBusinessStep4.newInstance(placeEntity));
        } else {
            replaceFragmentAddBackstack(AddBusinessStep3.newInstance(placeEntity));
        }
    }
}
