/*
 * Lets the user pick a business category from search suggestions, then submits the place with that
 * category through the data provider. Typing calls a DelayedQueue built with this fragment as its
 * listener. The listener methods supply the start condition and a Runnable that runs
 * searchCategory with the queue as its response target, and onResults loads the categories into
 * the dropdown adapter. A picked suggestion is stored until the next edit. On success, the next
 * button opens AddBusinessStep7 with the place the call returned.
 */
package com.eldevex.envy.post.addBusiness;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.adapters.AddBusinessCategoriesAdapter;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.CategoryEntity;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.utils.DelayedQueue;

import java.util.List;

public class AddBusinessStep6 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, DelayedQueue.DelayedQueueListener<List<CategoryEntity>> {

    private PlaceEntity mPlace;
    private AutoCompleteTextView mSearch;
    private AddBusinessCategoriesAdapter mAdapter;
    /**
     * This is set only by picking a suggestion and is reset on every text change, so the next
     * button accepts only a category chosen from the list, never typed text.
     */
    private CategoryEntity mSelectedCategory;
    private DelayedQueue<List<CategoryEntity>> mCallQueue;

    public static AddBusinessStep6 newInstance(PlaceEntity place) {
        Bundle b = new Bundle();
        b.putParcelable("place", place);
        AddBusinessStep6 f = new AddBusinessStep6();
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
        View v = inflater.inflate(R.layout.add_business_step6, container, false);

        if (mPlace == null) {
            finish();
            return v;
        }

        v.findViewById(R.id.back_btn).setOnClickListener(this);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        mAdapter = new AddBusinessCategoriesAdapter(inflater);
        mSearch = (AutoCompleteTextView) v.findViewById(R.id.search);
        mSearch.setOnItemClickListener(this);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit cancels an earlier pick, since the text may no longer match that
                // category.
                mSelectedCategory = null;
                // Non-empty text schedules a search, and clearing the box clears the queue
                // instead. The null checks cover edits made before mCallQueue is assigned at the
                // end of onCreateView.
                if (mCallQueue != null && s != null && s.length() > 0) {
                    mCallQueue.call(false);
                } else if ((s == null || s.length() == 0) && mCallQueue != null) {
                    mCallQueue.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearch.setOnEditorActionListener(this);
        mSearch.setAdapter(mAdapter);
        mCallQueue = new DelayedQueue<>(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                popBackStack();
                break;
            case R.id.next_btn:
                handleEnterClick();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows carry their CategoryEntity as the view tag. Clicking a row without one leaves the
        // selection unchanged.
        if (view != null && view.getTag() != null && view.getTag() instanceof CategoryEntity) {
            mSelectedCategory = (CategoryEntity) view.getTag();
            mSearch.dismissDropDown();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every keyboard action, so only the next button can submit.
        return true;
    }

    @Override
    public boolean shouldStartRunnable() {
        // Uses the trimmed phrase, so whitespace-only text like "  " never starts a search.
        return (getSearchPhrase().length() > 0);
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The phrase is read when the Runnable runs, not when it is created, so the search
                // uses the latest text.
                getDataProvider().searchCategory(getContext(), getSearchPhrase(), mCallQueue);
            }
        };
    }

    @Override
    public void onResults(List<CategoryEntity> object) {
        if (mAdapter != null) {
            mAdapter.setData(object);
        }
    }

    private void handleEnterClick() {
        if (mSelectedCategory == null) {
            simpleDialog("Select business category.");
        } else {
            nextStep(mSelectedCategory);
        }
    }

    private void nextStep(CategoryEntity category) {
        if (category == null || mPlace == null) {
            return;
        }
        // Both callbacks hide the indicator, so it stays up until the request finishes either way.
        showIndicator();
        getDataProvider().addBusinessPlace(getContext(), mPlace, category, new HttpResponse<PlaceEntity>() {
            @Override
            public void onSuccess(PlaceEntity object) {
                hideIndicator();
                // The next step receives the place returned by the call, not mPlace.
                replaceFragmentAddBackstack(AddBusinessStep7.newInstance(object));
            }

            @Override
            public void onError(String error) {
                hideIndicator();
                simpleDialog(error);
            }
        });
    }

    private String getSearchPhrase() {
        // Returns an empty string instead of null when the view or its text is absent, so callers
        // can test the length directly.
        return (mSearch != null && mSearch.getText() != null) ? mSearch.getText().toString().trim() : "";
    }
}
