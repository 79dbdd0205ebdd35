/*
 * Shows the feed behind one search result as a deck of swipeable cards. onCreate reads the
 * SearchResult extra and an optional location, and baseInit fetches the result's feed URL.
 * LongOperation parses the "results" array into feedResults off the main thread, and then
 * setResults binds that same list to a SwipeDeckAdapter inside the SwipeDeck. A left swipe posts a
 * dislike for the card's id and a right swipe posts a like. The adapter draws each card, toggles
 * envy optimistically and reverts if the server answers false, and opens the detail, comments,
 * envy box and envy list screens.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.cardstack.SwipeDeck;
import com.eldevex.envy.components.GlideImageView;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.data.JsonHandler;
import com.eldevex.envy.home.HomeFragment;
import com.eldevex.envy.models.CoordinatesEntity;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.utils.FlowHelper;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends CustomFontActivity {

    /**
     * Stays null until onCreate finds a "result" extra; without it, nothing is loaded.
     */
    private SearchResult searchItem;
    /**
     * Filled on the background thread, then handed to the adapter as the same instance, so swipe
     * callbacks and the adapter read and change one list.
     */
    ArrayList<FeedItem> feedResults = new ArrayList<>();
    SwipeDeck cardStack;
    /**
     * Null until setResults runs, which is why the update callbacks check it first.
     */
    private SearchResultsActivity.SwipeDeckAdapter mAdapter;
    private LocationModel location;

    /**
     * Returns without starting anything when context or searchItem is null; location is added only
     * when present.
     */
    public static void startSearchResultsActivity(Context context, SearchResult searchItem, LocationModel location) {
        if (context == null || searchItem == null) {
            return;
        }
        Intent intent = new Intent(context, SearchResultsActivity.class);
        // These extra keys must match the ones onCreate reads back.
        intent.putExtra("result", searchItem);
        if (location != null) intent.putExtra("location", location);
        context.startActivity(intent);
    }

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {
        // The title is known only once onCreate has read the result extra.
        return searchItem != null ? searchItem.getTitle() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        if (getIntent() != null && getIntent().hasExtra("result")) {
            searchItem = getIntent().getParcelableExtra("result");
        }
        if (getIntent() != null && getIntent().hasExtra("location")) {
            location = getIntent().getParcelableExtra("location");
        }
        // baseInit reads the title and feed URL from searchItem, so it runs only when one was
        // delivered.
        if (searchItem == null) {
            return;
        }
        baseInit();
    }

    /**
     * Comment-count changes that arrive before setResults has built the adapter are dropped.
     */
    @Override
    public void onCommentCountChanged(String postId, int commentCount) {
        if (mAdapter != null) {
            mAdapter.updateCommentCount(postId, commentCount);
        }
    }

    @Override
    public void onFeedItemChanged(FeedItem item) {
        if (mAdapter != null) {
            mAdapter.updateItem(item);
        }
    }

    void baseInit() {
        // A failure here, such as a null title, is printed and ignored so the feed still loads;
        // toUpperCase uses the default locale.
        try {
            ((TextView) findViewById(R.id.category)).setText(searchItem.getTitle().toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        // latlng is sent only when coordinates exist. Locale.US keeps '.' as the decimal mark, and
        // %f gives six decimals, so 51.5 and -0.12 become "51.500000,-0.120000".
        if (location != null && location.getCoordinates() != null) {
            CoordinatesEntity coordinates = location.getCoordinates();
            params.add("latlng", String.format(Locale.US, "%f,%f", coordinates.getLatitude(), coordinates.getLongitude()));
        }
        // Hidden again in onFailure or, after parsing, in setResults.
        showIndicator();
        HTTPClient.getUrl(this, searchItem.getFeedUrl(), params, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        // Parsing runs in an AsyncTask so the main thread is not blocked; the log
                        // line runs after the task has started.
                        new LongOperation().execute(response);
                        Log.w("feed", response.toString());
                    }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }
        });
    }

    /**
     * doInBackground only fills feedResults. onPostExecute runs on the UI thread, where setResults
     * can touch views.
     */
    private class LongOperation extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... response) {
            JSONArray array;
            try {
                // A response without a "results" array throws JSONException and leaves feedResults
                // empty; setResults still runs, so the deck shows only the end card.
                array = response[0].getJSONArray("results");
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    // Each element is parsed on its own, so one malformed entry is skipped and the
                    // rest are kept.
                    try {
                        feedResults.add(gson.fromJson(array.getJSONObject(i).toString(), FeedItem.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            setResults();
        }

    }

    /**
     * Builds the adapter over feedResults itself, not a copy, so adapter positions match list
     * indexes. The like and unlike overlays are given by view id.
     */
    public void setResults() {
        hideIndicator();
        cardStack = (SwipeDeck) findViewById(R.id.swipe_deck);
        mAdapter = new SearchResultsActivity.SwipeDeckAdapter(feedResults, this);
        cardStack.setAdapter(mAdapter);
        cardStack.setRightImage(R.id.like);
        cardStack.setLeftImage(R.id.unlike);
        cardStack.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {
                Log.i("MainActivity", "card was swiped left, position in adapter: " + position);
                RequestParams params = new RequestParams();
                // The swipe position indexes feedResults directly because the adapter wraps this
                // same list.
                FeedItem item = feedResults.get(position);
                // Posts to "save/<id>/dislike". Every response handler is empty, so local state
                // stays the same whether the request succeeds or fails.
                HTTPClient.post(SearchResultsActivity.this, "save/" + item.getObject().getId() + "/dislike", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }
                });
            }

            @Override
            public void cardSwipedRight(int position) {
                Log.i("MainActivity", "card was swiped right, position in adapter: " + position);
                RequestParams params = new RequestParams();
                FeedItem item = feedResults.get(position);
                // Same request as the left swipe with "/like"; responses are ignored likewise.
                HTTPClient.post(SearchResultsActivity.this, "save/" + item.getObject().getId() + "/like", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }
                });
            }

            @Override
            public void cardsDepleted() {
                // Only logged; the deck is not refilled.
                Log.i("MainActivity", "no more cards");
            }

            @Override
            public void cardActionDown() {
            }

            @Override
            public void cardActionUp() {
            }

        });
    }

    /**
     * Holds a reference to the list it is given, so changes made through updateItem and
     * updateCommentCount are seen by the activity's swipe callbacks.
     */
    public static class SwipeDeckAdapter extends BaseAdapter {

        private List<FeedItem> data;
        private Activity activity;

        SwipeDeckAdapter(List<FeedItem> data, Activity activity) {
            this.data = data;
            this.activity = activity;
        }

        /**
         * Finds the element through FeedItem equality and puts the passed instance in its place at
         * the same index. For example, if it matches index 2, index 2 is removed and the new item
         * is inserted at 2, then the view is redrawn.
         */
        public void updateItem(FeedItem item) {
            if (data != null && data.contains(item)) {
                int index = data.indexOf(item);
                if (index >= 0) {
                    data.remove(index);
                    data.add(index, item);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Only the first item whose object id equals postId is updated; items with a null object
         * or id are skipped.
         */
        public void updateCommentCount(String postId, int commentCount) {
            if (data != null) {
                for (FeedItem item : data) {
                    if (item.getObject() != null && item.getObject().getId() != null && item.getObject().getId().equals(postId)) {
                        item.getObject().setNumComments(commentCount);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // One position more than the data, for the trailing "search_empty" card. For example,
            // 3 items give a count of 4: positions 0 to 2 are cards and 3 is the end card.
            return data.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The end card has no data item, so it is inflated fresh and returned before data.get
            // is reached.
            if (position == getCount() - 1) {
                return activity.getLayoutInflater().inflate(R.layout.search_empty, parent, false);
            } else if (convertView == null) {
                // A recycled view is reused as is; the tag and every listener below are set again
                // on each bind, so they point at the current position.
                convertView = activity.getLayoutInflater().inflate(R.layout.search_card, parent, false);
            }
            // The bound item's object must have at least one media entry, and its user and place
            // must be set, because these are read without checks.
            final FeedItem feedItem = data.get(position);
            ((GlideImageView)convertView.findViewById(R.id.feed_image)).setImage(feedItem.getObject().getMedia().get(0).getUrl());
            ((TextView) convertView.findViewById(R.id.feed_name)).setText(feedItem.getUser().getDisplayName());
            ((TextView) convertView.findViewById(R.id.feed_location)).setText(feedItem.getPlace().getName());
            // The tag holds the item bound at draw time, and the click handler reads the item from
            // it.
            convertView.findViewById(R.id.envyholder).setTag(feedItem);
            convertView.findViewById(R.id.envyholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final FeedItem tag = (FeedItem) view.getTag();
                    // The button stays disabled until the server answers, so a second tap cannot
                    // start another toggle while a request is in flight.
                    view.setClickable(false);
                    // The toggle is optimistic: state and count change before the request. For
                    // example, 4 envies and not envied becomes envied with 5, and a false answer
                    // turns it back to not envied with 4.
                    if (tag != null && !tag.getObject().getEnvyd()) {
                        tag.getObject().setEnvyd(true);
                        tag.getObject().setNumEnvies(tag.getObject().getNumEnvies() + 1);
                        Global.getDataProvider().postEnvy(activity, tag.getObject().getId(), new HttpResponse<Boolean>() {
                            @Override
                            public void onSuccess(Boolean data) {
                                view.setClickable(true);
                                // A request the server did not take (false) puts the card back.
                                if (!data) {
                                    tag.getObject().setEnvyd(false);
                                    tag.getObject().setNumEnvies(tag.getObject().getNumEnvies() - 1);
                                    // Redraws after the revert so the card shows the restored
                                    // state.
                                    updateItem(tag);
                                }
                            }

                            @Override
                            public void onError(String failureReason) {
                                view.setClickable(true);
                            }
                        });
                    } else if (tag != null) {
                        // Removing an envy is applied at once as well, and a false answer restores
                        // it in onSuccess below.
                        tag.getObject().setEnvyd(false);
                        // Clamped so the shown count cannot drop below zero.
                        tag.getObject().setNumEnvies(Math.max(0, tag.getObject().getNumEnvies() - 1));
                        Global.getDataProvider().deleteEnvy(activity, tag.getObject().getId(), new HttpResponse<Boolean>() {
                            @Override
                            public void onSuccess(Boolean data) {
                                view.setClickable(true);
                                if (!data) {
                                    tag.getObject().setEnvyd(true);
                                    tag.getObject().setNumEnvies(tag.getObject().getNumEnvies() + 1);
                                    updateItem(tag);
                                }
                            }

                            @Override
                            public void onError(String failureReason) {
                                view.setClickable(true);
                            }
                        });
                    }
                    // Redraws at once with the optimistic values, before either request has
                    // answered.
                    updateItem(tag);
                }
            });
            // Labels and counts are set only when the item has an object; otherwise a recycled
            // view keeps its old text.
            if (feedItem.getObject() != null) {
                if (feedItem.getObject().getEnvyd()) {
                    ((TextView) convertView.findViewById(R.id.envy_text)).setText(R.string.ENVYD);
                    ((ImageView) convertView.findViewById(R.id.envy_icon)).setImageResource(R.drawable.envy_full);
                } else {
                    ((TextView) convertView.findViewById(R.id.envy_text)).setText(R.string.ENVY);
                    ((ImageView) convertView.findViewById(R.id.envy_icon)).setImageResource(R.drawable.envy_outline);
                }
                ((TextView) convertView.findViewById(R.id.envy_count)).setText(String.valueOf(feedItem.getObject().getNumEnvies()));
                ((TextView) convertView.findViewById(R.id.comment_count)).setText(String.valueOf(feedItem.getObject().getNumComments()));
            }
            convertView.findViewById(R.id.envy_box).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EnvyBoxActivity.class);
                    // The item is passed as a JSON string under "bean_data", with the request code
                    // taken from HomeFragment.
                    intent.putExtra("bean_data", new Gson().toJson(data.get(position)));
                    activity.startActivityForResult(intent, HomeFragment.UPDATE_FEED_NOTIFICATION);
                }
            });
            convertView.findViewById(R.id.comment_count).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read from data at click time, so the list's current element at this position
                    // is used.
                    FeedItem feedItem = data.get(position);
                    // Any failure building or starting the comments screen is printed and ignored.
                    try {
                        Intent i = new Intent(activity, CommentsActivity.class);
                        i.putExtra("post_id", feedItem.getObject().getId());
                        activity.startActivityForResult(i, FlowHelper.COMMENTS_ACTIVITY_REQUEST_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            convertView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedItem item = data.get(position);
                    // Sharing needs the host to be a CustomFontActivity; otherwise the tap does
                    // nothing.
                    if (item != null && activity instanceof CustomFontActivity) {
                        ((CustomFontActivity) activity).shareFeedItem(item);
                    }
                }
            });
            convertView.findViewById(R.id.envy_count).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedItem item = data.get(position);
                    if (item != null && item.getObject() != null && activity != null) {
                        // Opens the list of envies for the post's id; skipped if the item or its
                        // object is null.
                        FollowersActivity.startEnvysActivity(activity, item.getObject().getId());
                    }
                }
            });
            // Tapping anywhere else on the card opens the post detail with the same JSON form used
            // for the envy box.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String beanData = new Gson().toJson(data.get(position));
                        Intent intent = new Intent(activity, PostDetailActivity.class);
                        intent.putExtra("bean_data", beanData);
                        activity.startActivityForResult(intent, FlowHelper.POST_DETAILS_ACTIVITY_REQUEST_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }
}
