/*
 * Shows the post's chosen images as thumbnails and lets the user pick the place the post is about.
 * Each non-empty edit of the search field stores the text in term and sends it to "places/search".
 * Each answer refills resultsArray, which the list's Adapter wraps, and the adapter bolds the
 * matched part of each row using the same term. Tapping a row opens CreatePostReview with that
 * place. The list footer instead starts AddBusinessActivity for a result, and a place sent back
 * from there also opens CreatePostReview.
 */
package com.eldevex.envy.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.post.addBusiness.AddBusinessActivity;
import com.eldevex.envy.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostStep4 extends BaseFragment {

    EditText searchField;
    View view;

    /**
     * Parallel arrays: the container at index i holds the ImageView at the same index in thumbIds,
     * so both must keep the same order and length.
     */
    int [] thumbHolders = new int[] {R.id.container1,R.id.container2,R.id.container3};
    int [] thumbIds = new int[] {R.id.thumb1,R.id.thumb2,R.id.thumb3};

    @Override
    public void onStart() {
        super.onStart();

        hideKeyboard(getView());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.fragment_create_post_step4, container, false);

        //REMOVE EMPTY IMAGES
        for (int i = 0; i < thumbHolders.length; i++) {
            // Every container is hidden first, so only the ones filled below become visible.
            View v = view.findViewById(thumbHolders[i]);
            v.setVisibility(View.GONE);
        }

        // The i-th bitmap fills the i-th slot; with two bitmaps, containers 1 and 2 show and
        // container 3 stays hidden.
        for (int i = 0; i < dataSingleton.getInstance().postBitmaps.size(); i++) {
            view.findViewById(thumbHolders[i]).setVisibility(View.VISIBLE);
            ImageView thumb = (ImageView) view.findViewById(thumbIds[i]);
            thumb.setImageBitmap(dataSingleton.getInstance().postBitmaps.get(i));
        }

        hideKeyboard();

        view.findViewById(R.id.backfooter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getView());
                popBackStack();
            }
        });

        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next button always shows this prompt; this step is left only by tapping a
                // result or by adding a business.
                simpleDialog("Please select a place");
            }
        });


        searchField = (EditText) view.findViewById(R.id.title);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptied text starts no search, so the list keeps showing the previous results.
                if (s.length() != 0) {
                    // term is set before the request because the stale-answer check and the
                    // adapter's bolding both read it later.
                    term = searchField.getText().toString();
                    searchTerm();
                }
            }
        });

        return view;
    }

    /**
     * Passed to AddBusinessActivity by the footer and matched again in onActivityResult.
     */
    public static final int ADD_BUSINESS_REQUEST_CODE = 112;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_BUSINESS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The place comes back as a Parcelable under "place", the key
                // AddBusinessActivity.finishWithNewBusiness writes; without it, nothing happens.
                if (data != null && data.hasExtra("place")) {
                    PlaceEntity place = data.getParcelableExtra("place");
                    if (place != null) {
                        replaceFragmentAddBackstack(CreatePostReview.newInstance(place));
                    }
                }
            }
        } else {
            // Results for other request codes are left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Latest non-empty search text, shared by searchTerm, its response handler and
     * Adapter.getView.
     */
    public String term;

    private void searchTerm() {
        RequestParams params = new RequestParams();
        // As a parameter the term is encoded, so spaces, & or # stay part of it.
        params.put("q", term);
        // The text as sent is kept so its answer can be matched to it: typing "ca" then "caf"
        // sends two requests, and the "ca" answer is dropped because term is already "caf".
        final String sent = term;
        HTTPClient.get(getContext(),"places/search",params,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("feed", response.toString());
                // The user may have left this step, or typed on, before the answer came.
                if (getActivity() == null || !sent.equals(term)) {
                    return;
                }

                try {
                    JSONArray places = response.getJSONArray("places");
                    // The same list object is cleared and refilled, so the adapter and the item
                    // click handler index into this response's places.
                    resultsArray.clear();

                    for (int i = 0; i < places.length(); i++) {
                        resultsArray.add(places.getJSONObject(i));
                    }

                    Adapter adapter = new Adapter(getActivity(), R.layout.list_category_item, resultsArray);
                    ListView listView = view.findViewById(R.id.list);
                    // onSuccess runs once per search, so the footer is only added when the list
                    // has none yet.
                    if (listView.getFooterViewsCount() == 0) {
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        View footerView = inflater.inflate(R.layout.fragment_create_post_step4_footer, listView, false);
                        footerView.setOnClickListener(mFooterClickListener);
                        listView.addFooterView(footerView);
                    }
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                            hideKeyboard(getView());
                            // No header views are added, so the clicked position is the index of
                            // the place in resultsArray.
                            PlaceEntity place = new PlaceEntity(resultsArray.get(position));
                            replaceFragmentAddBackstack(CreatePostReview.newInstance(place));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request is ignored, and the list keeps whatever it showed before.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }

        });
    }

    private View.OnClickListener mFooterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AddBusinessActivity.startAddBusinessActivity(CreatePostStep4.this, ADD_BUSINESS_REQUEST_CODE);
        }
    };

    /**
     * An inner, non-static class so getView can read the fragment's current term.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data=null;
        Adapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled: a view is only inflated when convertView is null, and its title
            // is then overwritten.
            JSONObject object = data.get(position);
            if(convertView==null){
                LayoutInflater inflater=((Activity) context).getLayoutInflater();
                convertView=inflater.inflate(R.layout.list_category_item, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.title);


            String address = "";
            // Builds "name, street1, city, state", e.g. "Blue Cafe, 1 Main St, Springfield, IL". A
            // missing key stops the chain there and keeps what was built, such as name and street
            // only.
            try {
                address = object.getString("name");


                JSONObject addresstemp = object.getJSONObject("address");
                address = address + ", " + addresstemp.getString("street1");
                address = address + ", " + addresstemp.getString("city");
                address = address + ", " + addresstemp.getString("state");


            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The part of the row that matches the search text is shown in bold.
            name.setText(makeSectionOfTextBold(address,term));

            return convertView;
        }
    }

    ArrayList<JSONObject> resultsArray = new ArrayList<JSONObject>();

    /**
     * Bolds the first case-insensitive match of textToBold in text. Both strings are lowercased
     * with Locale.US, and the indexes found are applied to the unchanged text. Example: "Blue
     * Cafe" with "cafe" gives start 5 and end 9, so "Cafe" is bold. With no match, or with blank
     * or whitespace-only textToBold, the text comes back without styling.
     */
    public static SpannableStringBuilder makeSectionOfTextBold(String text, String textToBold){

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if(textToBold.length() > 0 && !textToBold.trim().equals("")){

            //for counting start/end indexes
            String testText = text.toLowerCase(Locale.US);
            String testTextToBold = textToBold.toLowerCase(Locale.US);
            int startingIndex = testText.indexOf(testTextToBold);
            int endingIndex = startingIndex + testTextToBold.length();

            if(startingIndex < 0 || endingIndex < 0){
                return builder.append(text);
            }
            else if(startingIndex >= 0 && endingIndex >=0){
                builder.append(text);
                builder.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0);
            }
        }
        else{
            return builder.append(text);
        }

        return builder;
    }

}
