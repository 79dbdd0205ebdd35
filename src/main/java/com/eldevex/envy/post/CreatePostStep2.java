/*
 * Second post step: shows the pictures chosen in the first step and lets the user pick a category
 * by searching as they type. Each non-empty edit stores the text in term and calls searchTerm,
 * which queries categories/search and rebuilds the list from the answer, adding a trailing entry
 * marked noresult. Tapping a category stores its JSON object in dataSingleton.postCategory and
 * opens CreatePostStep3, while tapping the trailing entry opens SuggestCategory instead. Next
 * opens CreatePostStep3 only once postCategory is set, and onCreateView clears postCategory each
 * time the view is built.
 */
package com.eldevex.envy.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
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
import com.eldevex.envy.activities.SuggestCategory;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostStep2 extends BaseFragment {

    View view;
    EditText searchField;
    /**
     * Parallel arrays: index x names the container and the image view of picture x.
     */
    int [] thumbHolders = new int[]{R.id.container1, R.id.container2, R.id.container3};
    int [] thumbIds = new int[]{R.id.thumb1, R.id.thumb2, R.id.thumb3};

    @Override
    public void onStart(){
        super.onStart();
        hideKeyboard(getView());
    }

    /**
     * Latest search text; searchTerm compares it with the text it sent so it can drop a late
     * answer, and the adapter reads it while drawing rows to bold the match.
     */
    public String term;
    /**
     * Rows behind the list; after each successful search the last row is the noresult entry.
     */
    ArrayList<JSONObject> resultsArray = new ArrayList<>();
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_post_step2, container, false);
        // All three slots start hidden and only the first postBitmaps.size() are shown, so
        // postBitmaps must hold at most three entries, which the three slots of CreatePostStep1
        // ensure.
        for(int x = 0; x<thumbHolders.length; x++){
            view.findViewById(thumbHolders[x]).setVisibility(View.GONE);
        }
        hideKeyboard();

        for(int x = 0; x < dataSingleton.getInstance().postBitmaps.size(); x++){
            view.findViewById(thumbHolders[x]).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(thumbIds[x])).setImageBitmap(dataSingleton.getInstance().postBitmaps.get(x));
        }

        view.findViewById(R.id.backfooter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getView());
                popBackStack();
            }
        });
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getView());
                if(dataSingleton.getInstance().postCategory!=null){
                    replaceFragmentAddBackstack(new CreatePostStep3());
                }
                else{
                    simpleDialog("Please select a category");
                }
            }
        });

        // Reset on every view build, so a category chosen on an earlier visit must be picked again
        // before Next works.
        dataSingleton.getInstance().postCategory = null;
        searchField = (EditText) view.findViewById(R.id.title);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the field sends no request and leaves the previous results on screen.
                if(charSequence.length()!=0){
                    term = searchField.getText().toString();
                    searchTerm();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        return view;
    }

    private void searchTerm() {
        RequestParams params = new RequestParams();
        // As a parameter the term is encoded, so spaces, & or # stay part of it.
        params.put("q", term);
        // Snapshot of the query text, compared with term when the answer arrives.
        final String sent = term;
        HTTPClient.get(getContext(), "categories/search", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.w("feed", response.toString());
                // The user may have left this step, or typed on, before the answer came.
                if(getActivity() == null || !sent.equals(term)){
                    return;
                }
                try {
                    JSONArray jsonarray = response.getJSONArray("categories");
                    // getJSONArray runs before the clear, so an answer without categories only
                    // logs the exception and the old rows stay.
                    resultsArray.clear();
                    for(int x=0; x<jsonarray.length(); x++){
                        resultsArray.add(jsonarray.getJSONObject(x));
                    }
                    // Row with no name that the adapter draws as the suggestion link and the click
                    // handler finds by its last position.
                    JSONObject blank = new JSONObject();
                    blank.put("noresult",true);
                    resultsArray.add(blank);

                    // A new adapter is set on every answer; it keeps the resultsArray list itself,
                    // not a copy of it.
                    Adapter mAdapter = new Adapter(getActivity(), R.layout.list_category_item, resultsArray);
                    ListView listView = (ListView) view.findViewById(R.id.list);
                    listView.setAdapter(mAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            hideKeyboard(getView());
                            // The last position is the sentinel row: three categories give four
                            // rows, and position 3 opens SuggestCategory.
                            if(position+1 == resultsArray.size()){
                                Intent myIntent = new Intent(getActivity(), SuggestCategory.class);
                                startActivityForResult(myIntent, 1);
                            }
                            else{
                                dataSingleton.getInstance().postCategory = resultsArray.get(position);
                                replaceFragmentAddBackstack(new CreatePostStep3());
                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Failures are ignored, so the list keeps whatever the last successful search showed.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Draws one row per JSONObject, reusing convertView when one is given; the title is set again
     * on every call, so a reused row does not show the text of the row it held before.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;

        Adapter(@NonNull Context context, int resource, @NonNull ArrayList<JSONObject> objects) {
            super(context, resource, objects);
            this.context = context;
            this.LayoutResourceId = resource;
            this.data = objects;

        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final JSONObject w = data.get(position);
            if (convertView == null) {
                // The cast needs context to be an Activity, which searchTerm supplies through
                // getActivity().
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_category_item, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            try {
                // For the sentinel row getString fails on the missing name and only logs, so the
                // next block supplies its text.
                title.setText(makeSectionOfTextBold(w.getString("name"), term));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A category without a noresult key makes getBoolean throw, which is caught and
                // leaves its name in place; the sentinel's true value puts in the link text
                // instead.
                if(w.getBoolean("noresult")){
                    title.setText(Html.fromHtml("<u><b>Don't see your category?</b></u>"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

    /**
     * Bolds the first case-insensitive match of textToBold in text, comparing Locale.US lowercase
     * forms. For text Home Decor and textToBold dec the match runs from 5 to 8, so Dec is bold. An
     * empty or all-whitespace textToBold, or no match, returns the text with no styling.
     */
    public static SpannableStringBuilder makeSectionOfTextBold(String text, String textToBold) {
        int startIndexOfLink = -1;
        int endIndexOfLink = -1;
        SpannableStringBuilder textBuilder = new SpannableStringBuilder();
        if (textToBold.length() > 0 && !textToBold.trim().equals("")) {
            String lowerCaseMessage = text.toLowerCase(Locale.US);
            String lowerCaseTextToBold = textToBold.toLowerCase(Locale.US);
            startIndexOfLink = lowerCaseMessage.indexOf(lowerCaseTextToBold);
            endIndexOfLink = startIndexOfLink + lowerCaseTextToBold.length();
            if (startIndexOfLink == -1) {
                textBuilder.append(text);
                return textBuilder;
            } else if (textBuilder.length() == 0) {
                textBuilder.append(text);
                textBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfLink, endIndexOfLink, 0);
            } else {
                textBuilder.append(text);
                textBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfLink, endIndexOfLink, 0);
            }
        } else {
            textBuilder.append(text);
        }
        return textBuilder;
    }
}
