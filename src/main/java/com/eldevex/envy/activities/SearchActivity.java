/*
 * Runs a search screen that shows a popular feed when the search field is empty, queries the
 * search API for typed text, and queries a location API for text in the location field. Each
 * request is asynchronous through HTTPClient, and its success handler drops replies whose term no
 * longer matches the field. Accepted replies refill resultsData or locations and redraw the one
 * shared ListView, R.id.results, through filterResults or setLocations. Term results are grouped
 * into header, item and "show more" footer rows, and a footer tap swaps in the full group. An item
 * tap leads to handleClick, which opens another screen and finishes this one, while the chosen
 * location is kept in memory and in AppPrefs.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.CoordinatesEntity;
import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.utils.AppPrefs;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends CustomFontActivity {

    /**
     * Raw results of the last accepted popular-feed or term reply; cleared just before each refill
     * and then grouped by filterResults.
     */
    ArrayList<SearchResult>                 resultsData  = new ArrayList<>();
    boolean                                 searchingCategories = true;
    /**
     * While true, searchLocation returns at once; it is raised around programmatic edits so that
     * writing into the location field does not start a location query.
     */
    boolean                                 disableSearch = false;
    /**
     * Maps an icon ref to its results in arrival order; it is rebuilt on every filterResults call
     * and looked up again when a footer is tapped. As a HashMap, it gives no fixed group order on
     * screen.
     */
    Map<String, ArrayList<SearchResult>>    resultsFiltered = new HashMap<>();
    /**
     * Flat rows backing SearchAdapter: a header per group, its first items and an optional footer,
     * so a list position maps straight to an entry here.
     */
    ArrayList<SearchResult>                 resultsFilteredAndOrdered = new ArrayList<>();
    /**
     * Rows of one expanded group; after a footer tap it points at that group's list from
     * resultsFiltered, holding every item of the group.
     */
    ArrayList<SearchResult>                 resultsFilteredAndOrderedExpanded = new ArrayList<>();

    /**
     * Entries of the last accepted location reply; setLocations and its click handler share this
     * list with LocationAdapter.
     */
    ArrayList<LocationModel> locations = new ArrayList<>();
    /**
     * Location sent with term searches and handed on by handleClick; loaded from AppPrefs on start
     * and set to null when the location field gains focus.
     */
    private LocationModel mSelectedLocation;

    /**
     * Draws each row from its isHeader and isFooter flags using one of three layouts, inflating a
     * new view on every call.
     */
    public class SearchAdapter extends ArrayAdapter<SearchResult> {
        Context context;
        int layoutResourceId;
        ArrayList<SearchResult> data = null;

        public SearchAdapter(Context context, int layoutResourceId, ArrayList<SearchResult> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            SearchResult object = data.get(position);

            final boolean isHeader = object.isHeader;
            final boolean isFooter = object.isFooter;

            // The header flag is tested first, so a record with both flags set is drawn as a
            // header.
            if ( isHeader ) {
                // The context is cast to Activity, so the adapter must be built with an Activity;
                // each construction here passes this activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.list_search_header, parent, false);

                TextView t = ((TextView)row.findViewById(R.id.title));
                t.setText(object.getTitle());
            } else
            if ( isFooter ) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.list_search_footer, parent, false);
                TextView t = ((TextView)row.findViewById(R.id.title));
                t.setText(object.getTitle());
            } else {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.list_search_item, parent, false);
                TextView t = ((TextView)row.findViewById(R.id.title));
                t.setText(object.getTitle());
            }

            return row;

        }
    }

    /**
     * Draws every location as a list_search_item row showing its label.
     */
    public class LocationAdapter extends ArrayAdapter<LocationModel> {
        Context context;
        int layoutResourceId;
        ArrayList<LocationModel> data = null;

        public LocationAdapter(Context context, int layoutResourceId, ArrayList<LocationModel> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            LocationModel object = data.get(position);

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.list_search_item, parent, false);
            TextView t = ((TextView)row.findViewById(R.id.title));
            t.setText(object.getLabel());

            return row;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ((EditText) findViewById(R.id.searchfield)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                searchingCategories = true;
                // Clearing the search field brings back the popular feed instead of sending an
                // empty query.
                if (s.toString().length() == 0) {
                    getPopularFeed();
                } else {
                    searchTerm(s.toString());
                }
            }
        });

        // The saved label is written before the location watcher is attached, so restoring it does
        // not start a location search.
        mSelectedLocation = AppPrefs.getLocation(this);
        if (mSelectedLocation != null) {
            ((EditText) findViewById(R.id.locationfield)).setText(mSelectedLocation.getLabel());
        }

        ((EditText) findViewById(R.id.locationfield)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit queries locations, including the empty text written by the focus
                // handler below, unless disableSearch is set.
                searchingCategories = false;
                searchLocation(s.toString());
            }
        });

        ((EditText) findViewById(R.id.locationfield)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus forgets the location in memory and in AppPrefs, so term searches
                // send latlng "0" until a new one is picked.
                if (hasFocus) {
                    mSelectedLocation = null;
                    AppPrefs.saveLocation(SearchActivity.this, mSelectedLocation);
                    ((EditText) findViewById(R.id.locationfield)).setText("");
                }
            }
        });

        // Fills the list with the popular feed before anything is typed.
        getPopularFeed();
    }

    /**
     * Sends the term as q to the location API; on success it replaces locations with Gson-parsed
     * entries of the "locations" array and shows them. Both failure handlers do nothing, so the
     * list shown stays as it was.
     */
    void searchLocation(String term) {
        if (disableSearch) {
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.add("q", term);

        HTTPClient.get(this, HTTPClient.API_SEARCH_LOCATION, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply for a term the field no longer holds is dropped.
                if (!term.equals(((EditText) findViewById(R.id.locationfield)).getText().toString())) return;
                // The list is cleared only after the staleness check, so a dropped reply leaves
                // the current rows in place.
                locations.clear();
                try {
                    JSONArray resultsList = response.getJSONArray("locations");
                    for (int i = 0; i < resultsList.length(); i++) {
                        JSONObject json = resultsList.getJSONObject(i);
                        // Each array element is turned back into JSON text and read by Gson into a
                        // LocationModel.
                        LocationModel locationModel = new Gson().fromJson(json.toString(), LocationModel.class);
                        locations.add(locationModel);
                    }
                    setLocations();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("feed", resultsData.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Sends the term as q plus a latlng value to the search API; an accepted reply replaces
     * resultsData and is regrouped by filterResults.
     */
    void searchTerm(String term) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("q", term);

        CoordinatesEntity coordinates = null;
        if ((mSelectedLocation != null) && (mSelectedLocation.getCoordinates() != null)) {
            coordinates = mSelectedLocation.getCoordinates();
            // Locale.US keeps the decimal separator a dot, and %f gives six decimals: latitude
            // 52.5 and longitude 13.4 become "52.500000,13.400000".
            requestParams.add("latlng", String.format(Locale.US, "%f,%f", coordinates.getLatitude(), coordinates.getLongitude()));
        } else {
            // With no location or no coordinates, "0" is sent in place of a coordinate pair.
            requestParams.add("latlng", "0");
        }

        HTTPClient.get(this, HTTPClient.API_SEARCH, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply for a term the field no longer holds is dropped.
                if (!term.equals(((EditText) findViewById(R.id.searchfield)).getText().toString())) return;
                resultsData.clear();
                try {
                    JSONArray resultsList = response.getJSONArray("results");
                    for (int i = 0; i < resultsList.length(); i++) {
                        JSONObject json = resultsList.getJSONObject(i);
                        SearchResult result = new Gson().fromJson(json.toString(), SearchResult.class);
                        resultsData.add(result);
                    }
                    filterResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("feed", resultsData.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Asks for the popular feed with no parameters and fills resultsData from its "results" array,
     * the same way searchTerm does.
     */
    void getPopularFeed() {
        HTTPClient.get(this, HTTPClient.API_POPULAR_FEEDS, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply that comes after a term was typed is dropped.
                if (((EditText) findViewById(R.id.searchfield)).length() > 0) return;
                resultsData.clear();
                try {
                    JSONArray resultsList = response.getJSONArray("results");
                    for (int i = 0; i < resultsList.length(); i++) {
                        JSONObject json = resultsList.getJSONObject(i);
                        SearchResult result = new Gson().fromJson(json.toString(), SearchResult.class);
                        resultsData.add(result);
                    }
                    filterResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("feed", resultsData.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Puts a LocationAdapter over locations on the shared results list and installs its click
     * handler. Whichever reply arrives last, term or location, decides what the list shows.
     */
    public void setLocations() {
        LocationAdapter adapter = new LocationAdapter(
                this,
                R.layout.list_search_item,
                locations);
        final ListView lstView = (ListView) findViewById(R.id.results);
        lstView.setAdapter(adapter);
        Log.w("feed", resultsFiltered.toString());

        // click handler
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Location rows have no headers or footers, so the position indexes locations
                // directly.
                mSelectedLocation = locations.get(position);
                // Raised around setText so the location watcher's call to searchLocation returns
                // without a request, then lowered again below.
                disableSearch = true;
                ((EditText) findViewById(R.id.locationfield)).setText(mSelectedLocation.getLabel());
                AppPrefs.saveLocation(SearchActivity.this, mSelectedLocation);
                locations.clear();
                // The emptied list gets a fresh adapter, clearing the rows once a location is
                // picked.
                LocationAdapter adapter = new LocationAdapter(
                        SearchActivity.this,
                        R.layout.list_search_item,
                        locations);
                ((ListView) findViewById(R.id.results)).setAdapter(adapter);
                hideKeyboard();
                disableSearch = false;
            }
        });
    }

    /**
     * Groups resultsData by icon ref and flattens each group into a header, at most three items
     * and a footer when more remain. For example, refs a, a, a, a, b give: header "A", three a
     * items, footer "SHOW MORE A", header "B", one b item, with the two groups in HashMap order.
     */
    public void filterResults() {

        resultsFiltered = new HashMap<>();
        resultsFilteredAndOrdered.clear();
        for (int i = 0; i < resultsData.size(); i++) {
            SearchResult sr = resultsData.get(i);
            String key = sr.getIconRef();
            if ( resultsFiltered.containsKey(key) ) {
                resultsFiltered.get(key).add(sr);
            } else {
                ArrayList<SearchResult> list = new ArrayList<SearchResult>();
                list.add(sr);
                resultsFiltered.put(key, list);
            }
        }

        // Build a flat list: header per group, at most three items, then a "show more" footer
        for ( String key: resultsFiltered.keySet()  ){
            ArrayList<SearchResult> list = resultsFiltered.get(key);

            SearchResult headerRecord = new SearchResult();
            headerRecord.isHeader = true;
            headerRecord.setTitle(key.toUpperCase());
            resultsFilteredAndOrdered.add(headerRecord);

            // A group of exactly three shows all three with no footer; only four or more add one.
            if ( list.size() > 3 ) {
                resultsFilteredAndOrdered.addAll(list.subList(0,3));
                SearchResult footerRecord = new SearchResult();
                footerRecord.isFooter = true;
                // The footer carries the group's icon ref; list.get(2) is in the same group, so
                // this is the key used to find the full list when the footer is tapped.
                footerRecord.setIconRef(list.get(2).getIconRef());
                footerRecord.setTitle("SHOW MORE " + key.toUpperCase());
                resultsFilteredAndOrdered.add(footerRecord);
            } else {
                resultsFilteredAndOrdered.addAll(list);
            }
        }

        SearchAdapter adapter = new SearchAdapter(
                this,
                R.layout.list_search_item,
                resultsFilteredAndOrdered);
        final ListView lstView = (ListView) findViewById(R.id.results);
        lstView.setAdapter(adapter);
        Log.w("feed", resultsFiltered.toString());

        // click handler
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions index the flat list, and taps on header rows are ignored.
                SearchResult r = resultsFilteredAndOrdered.get(position);

                if (!r.isHeader) {
                    if (r.isFooter) {
                        String iconRef = r.getIconRef();
                        // A footer with an empty icon ref does nothing on tap.
                        if (!iconRef.isEmpty()) {
                            ArrayList<SearchResult> list = resultsFiltered.get(iconRef);

                            resultsFilteredAndOrderedExpanded.clear();
                            resultsFilteredAndOrderedExpanded = list;

                            SearchAdapter adapter = new SearchAdapter(
                                    SearchActivity.this,
                                    R.layout.list_search_item,
                                    resultsFilteredAndOrderedExpanded);

                            final ListView lstView = (ListView) findViewById(R.id.results);
                            lstView.setAdapter(adapter);

                            // Switches to the single-group view: the title field shows the group
                            // key in upper case, the search field is hidden, and the location
                            // field is made nearly transparent.
                            findViewById(R.id.titlefield).setVisibility(View.VISIBLE);
                            findViewById(R.id.searchfield).setVisibility(View.INVISIBLE);
                            findViewById(R.id.locationfield).setAlpha(0.01f);

                            ((EditText)findViewById(R.id.titlefield)).setText(r.getIconRef().toUpperCase());

                            // The expanded list has no header or footer rows, so this handler
                            // indexes resultsFilteredAndOrderedExpanded directly.
                            lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    SearchResult r = resultsFilteredAndOrderedExpanded.get(position);
                                    hideKeyboard();
                                    disableSearch = true;
                                    handleClick(r);
                                }
                            });
                        }

                    } else {
                        // An item row hides the keyboard, blocks location queries and then opens
                        // the next screen.
                        hideKeyboard();
                        disableSearch = true;
                        handleClick(r);
                    }
                }
            }
        });
    }

    /**
     * Shows a close control in the top bar; the two overrides below turn off the bottom menu and
     * give no custom title.
     */
    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected boolean showBottomMenuBar() {
        return false;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    private void handleClick(SearchResult r) {
        if (( r == null ) || (r.getAction() == null)) {
            return;
        }

        String action = r.getAction();
        if (action.contains("envy://profile/")) {
            ProfileActivity.startProfileActivity(this, action.replace("envy://profile/", ""));
            finish();
        } else {
            SearchResultsActivity.startSearchResultsActivity(this, r, mSelectedLocation);
            finish();
        }
    }
}
