/*
 * First add-business step: the user types a business name and can pick a suggested place or go on
 * with the typed name. The user's location arrives asynchronously through onLocation. Each
 * non-empty edit calls mCallQueue, and emptied text clears it. This fragment is the queue's
 * listener: shouldStartRunnable lets a lookup run only when both a location and a phrase exist,
 * getRunnable supplies the lookup, and onResults puts the returned places into the dropdown
 * adapter. A picked suggestion, the Done key and the next button all lead to AddBusinessStep2.
 */
package com.eldevex.envy.post.addBusiness;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.adapters.AddBusinessPlacesAdapter;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.interfaces.UserLocationListener;
import com.eldevex.envy.models.GooglePlaceEntity;
import com.eldevex.envy.utils.DelayedQueue;

import java.util.List;

public class AddBusinessStep1 extends BaseFragment implements View.OnClickListener, DelayedQueue.DelayedQueueListener<List<GooglePlaceEntity>>, UserLocationListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private Location mUserLocation;
    private AutoCompleteTextView mSearch;
    private AddBusinessPlacesAdapter mAdapter;
    private DelayedQueue<List<GooglePlaceEntity>> mCallQueue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_business_step1, container, false);
        TextView termsTv = (TextView) rootView.findViewById(R.id.terms_of_service);
        termsTv.setText(Html.fromHtml(getString(R.string.By_continuing_you_agree_to_the_following_terms_of_service)));
        termsTv.setOnClickListener(this);

        // The back button is hidden because this is the flow's first screen.
        rootView.findViewById(R.id.back_btn).setVisibility(View.GONE);
        rootView.findViewById(R.id.next_btn).setOnClickListener(this);

        mAdapter = new AddBusinessPlacesAdapter(inflater);
        mSearch = (AutoCompleteTextView) rootView.findViewById(R.id.search);
        mSearch.setOnItemClickListener(this);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // mCallQueue is only created further down, so text changes made before that are
                // ignored.
                if (mCallQueue != null && charSequence != null && charSequence.length() > 0) {
                    mCallQueue.call(false);
                } else if ((charSequence == null || charSequence.length() == 0) && mCallQueue != null) {
                    mCallQueue.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mSearch.setOnEditorActionListener(this);
        mSearch.setAdapter(mAdapter);
        // The fragment is passed to the queue as its listener.
        mCallQueue = new DelayedQueue<>(this);
        // Until a location arrives, shouldStartRunnable returns false, so no suggestions are
        // fetched.
        getUserLocation(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.terms_of_service:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/end-user-license-agreement/"));
                startActivity(intent);
                break;
            case R.id.next_btn:
                handleEnterClick();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only rows whose view is tagged with a GooglePlaceEntity move the flow on; any other
        // click is ignored.
        if (view != null && view.getTag() != null && view.getTag() instanceof GooglePlaceEntity) {
            nextStep((GooglePlaceEntity) view.getTag());
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Done on the keyboard acts like the next button, and returning true consumes the event.
        if (i == EditorInfo.IME_ACTION_DONE) {
            handleEnterClick();
            return true;
        }
        return false;
    }

    @Override
    public void onLocation(@Nullable Location location, boolean gpsEnabled) {
        mUserLocation = location;
    }

    @Override
    public boolean shouldStartRunnable() {
        return mUserLocation != null && getSearchPhrase().length() > 0;
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // An empty Location is used if mUserLocation is null by the time the lookup runs.
                Location location = mUserLocation != null ? mUserLocation : new Location("");
                // mCallQueue is passed as the callback for the lookup.
                getDataProvider().getGooglePlaces(getContext(), getSearchPhrase(), location, mCallQueue);
            }
        };
    }

    @Override
    public void onResults(List<GooglePlaceEntity> data) {
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
    }

    /**
     * The phrase is trimmed, so whitespace-only input gets the prompt. "  Blue Cafe " goes on as a
     * new place named "Blue Cafe".
     */
    private void handleEnterClick() {
        if (getSearchPhrase().length() == 0) {
            simpleDialog("Enter your business name.");
        } else {
            nextStep(new GooglePlaceEntity(getSearchPhrase()));
        }
    }

    private void nextStep(GooglePlaceEntity place) {
        if (place == null) {
            return;
        }
        // Added to the back stack so back from step 2 returns to this search.
        replaceFragmentAddBackstack(AddBusinessStep2.newInstance(place));
    }

    /**
     * Returns "" when the field is missing, which callers treat as no input.
     */
    private String getSearchPhrase() {
        if (mSearch != null && mSearch.getText() != null) {
            return mSearch.getText().toString().trim();
        }
        return "";
    }
}
