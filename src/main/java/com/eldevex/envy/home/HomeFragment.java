/*
 * Shows the home feed in a list, loading it page by page from the data provider and caching it in
 * dataSingleton.homeFeed so that a rebuilt view can show it again without a network call. getData
 * either reuses the cache or fetches page `offset`, and then setData pushes the rows to the
 * FeedAdapter. On the first full pass, setData also installs the headers, the row click handler
 * and a scroll listener that asks for the next page at the bottom. The fields offset, loadingMore
 * and noMorePosts are shared by these three paths and decide whether a result replaces the list or
 * is appended to it. The remaining public methods are row callbacks that open other screens for
 * one feed item.
 */
package com.eldevex.envy.home;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.EnvyBoxActivity;
import com.eldevex.envy.activities.FollowersActivity;
import com.eldevex.envy.activities.InviteFriendsActivity;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.activities.PlaceProfileActivity;
import com.eldevex.envy.activities.PostDetailActivity;
import com.eldevex.envy.activities.ProfileActivity;
import com.eldevex.envy.activities.SearchResultsActivity;
import com.eldevex.envy.adapters.FeedAdapter;
import com.eldevex.envy.comments.CommentsListFragment;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.interfaces.UserLocationListener;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.SearchResult;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.FlowHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment  implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * The inflated root, kept so that baseInit and setData can find the list and swipe layout
     * after onCreateView has returned.
     */
    View _view;
    FeedAdapter arrayAdapter;
    /**
     * After any successful load or cache read, this is the same list object as
     * dataSingleton.homeFeed, so the clear() in onRefresh also empties it before page 0 is
     * appended.
     */
    ArrayList<FeedItem> feed = new ArrayList<>();
    /**
     * Page index passed to getHomeFeed: 0 is the first page, each bottom scroll adds one, and a
     * failed next page takes it back by one.
     */
    int offset = 0;
    /**
     * True while a next page is in flight; it makes getData skip the cache, sends setData down the
     * append path and blocks further scroll loads.
     */
    boolean loadingMore = false;
    /**
     * Stops the two header views from being added again when setData takes its full path more than
     * once, for example after a pull to refresh.
     */
    boolean hasHeader = false;
    SwipeRefreshLayout swipeLayout;
    /**
     * Set when a page comes back empty. setData then leaves the list alone after an empty next
     * page, until onRefresh clears the flag.
     */
    boolean noMorePosts = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_home, container, false);
        // A new view means a new ListView with no headers, so they must be added again.
        hasHeader = false;
        return _view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) _view.findViewById(R.id.feed);
        // The adapter outlives the view, so a recreated view reuses it and the rows it already
        // holds.
        if (arrayAdapter == null){
            arrayAdapter = new FeedAdapter(getActivity(),R.layout.list_feed_item,this);
        }
        if (listView.getAdapter() == null){
            listView.setAdapter(arrayAdapter);
        }
        // Runs once the adapter is set, so cached rows are handed to it at once.
        baseInit();
        // if it's coming from main activity
        if (getActivity() instanceof MainActivity){
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.askForLocationPermissionIfNeeded(false);
        }
    }

    /**
     * Adding a post, adding to the envy box and removing an item all reload the feed from page 0
     * and drop the cache.
     */
    @Override
    public void onNewPostAdded() {
        onRefresh();
    }
    @Override
    public void onItemAddedToEnvyBox() {
        onRefresh();
    }
    @Override
    public void onFeedItemRemoved(FeedItem item) {
        onRefresh();
    }
    @Override
    public void onFeedItemChanged(FeedItem item) {
        // Updates a single row in place without fetching the feed again.
        if (item != null && arrayAdapter != null) {
            arrayAdapter.updateItem(item);
        }
    }

    @Override
    public void onCommentCountChanged(String postId, int commentCount) {
        if (postId != null && arrayAdapter != null) {
            arrayAdapter.updateCommentCount(postId, commentCount);
        }
    }
    private void baseInit(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The push token is sent to the data provider before the feed is requested.
        getDataProvider().savePushToken(getContext(),refreshedToken);

        Log.d("PUSH TOKEN", "Refreshed token received");
        getData();
        // The swipe layout is looked up after getData, so a cache hit in that call sees it as
        // null; that is why getData checks it for null.
        swipeLayout = (SwipeRefreshLayout) _view.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_dark));
    }

    @Override
    public void onRefresh() {
        // Resetting offset and clearing the cache, in that order before getData, makes getData
        // fail its cache check and fetch page 0.
        offset = 0;
        dataSingleton.getInstance().homeFeed.clear();
        noMorePosts = false;
        getData();
    }

    private void getData(){
        // The cache is used only for a first load, not for paging. For example, returning to this
        // screen with 20 cached items shows them without a request.
        if (dataSingleton.getInstance().homeFeed.size() > 0 && !loadingMore){
            feed = dataSingleton.getInstance().homeFeed;
            setData();
            if (swipeLayout != null && swipeLayout.isRefreshing()){
                swipeLayout.setRefreshing(false);
            }

        }else {
            // Hidden again in setData on success or in onError.
            showIndicator();
            getDataProvider().getHomeFeed(getContext(), offset, new HttpResponse<List<FeedItem>>() {
                @Override
                public void onSuccess(List<FeedItem> feedItems) {
                    // For example, page 3 coming back as [] sets the flag, and setData then
                    // returns without touching the adapter.
                    if (feedItems.size() == 0){
                        noMorePosts = true;
                    }
                    // Appends to feed; after a refresh this list was emptied, so page 0 replaces
                    // the old rows.
                    feed.addAll(feedItems);
                    // Stores the same list object as the cache, so later appends show up there
                    // too.
                    dataSingleton.getInstance().homeFeed = feed;
                    setData();
                    if (swipeLayout != null && swipeLayout.isRefreshing()){
                        swipeLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(String error) {
                    hideIndicator();
                    // A failed next page is asked for again, at the same offset, on the next
                    // bottom scroll; a failed pull stops its spinner.
                    if (loadingMore){
                        loadingMore = false;
                        // For example, offset 2 fails and goes back to 1, so the next bottom
                        // scroll asks for page 2 again.
                        offset = offset - 1;
                    }
                    if (swipeLayout != null && swipeLayout.isRefreshing()){
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    void setData(){
        // Any exception in setData is only logged.
        try {
        hideIndicator();
        // After an empty next page the adapter is not updated at all; only the paging flag is
        // cleared. An empty first page or refresh still empties the list and shows the headers.
        if (noMorePosts && loadingMore){
            loadingMore = false;
            return;
        }
        // A next page only hands the grown feed to the adapter. The headers and listeners below
        // were already installed by the first load.
        if (loadingMore){
            loadingMore = false;
            arrayAdapter.refreshData(feed);
            return;
        }
        if(arrayAdapter != null) {
            arrayAdapter.refreshData(feed);
        }
        final ListView listView = (ListView) _view.findViewById(R.id.feed);
        // A new invite header is inflated on every full pass, but only the copy from the first
        // pass is added to the list.
        LinearLayout inviteHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.home_header, null);
        inviteHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToInvite = new Intent(getActivity(), InviteFriendsActivity.class);
                startActivityForResult(goToInvite, SEARCH_NOTIFICATION);
            }
        });
        if (!hasHeader) {
            hasHeader = true;
            // The placeholder is added first and the invite header second, so getHeaderViewsCount
            // is 2 from here on.
            listView.addHeaderView(View.inflate(getContext(),R.layout.top_navbar_placeholder,null));
            listView.addHeaderView(inviteHeader);
        }
        // Each full pass replaces the click and scroll listeners from the previous pass.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // list positions include the header views
                    String feedItem = new Gson().toJson(feed.get(i - listView.getHeaderViewsCount()));
                    Intent gotoPostDetail =
                            new Intent(getActivity(), PostDetailActivity.class);
                    gotoPostDetail.putExtra("bean_data", feedItem);
                    startActivityForResult(gotoPostDetail,FlowHelper.POST_DETAILS_ACTIVITY_REQUEST_CODE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The bottom check runs only when scrolling stops, not on every scroll frame.
                if(i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Example: with 2 headers, no footers and 10 rows, a last visible position of
                    // 11 gives 11-2-0=9, which is at least 9, so the next page is loaded.
                    if (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() -
                            listView.getFooterViewsCount() >= (arrayAdapter.getCount() - 1)) {
                        // Now your listview has hit the bottom
                        if (loadingMore){
                            return;
                        }
                        // The flag is set before getData so that getData goes to the network
                        // instead of the cache.
                        loadingMore = true;
                        offset = offset + 1;
                        getData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Request code used when opening the profile and place screens.
     */
    public static int UPDATE_FEED_NOTIFICATION = 1;
    /**
     * Request code used when opening the invite screen.
     */
    static int SEARCH_NOTIFICATION = 1;
    public void EnvyShareSelected(FeedItem bean){
        // Does nothing when no base activity is available.
        if (getBaseActivity() != null){
            getBaseActivity().shareFeedItem(bean);
        }
    }

    public void CategorySelected(FeedItem bean){
        // Opens search results for the item's category feed. The URL is the current base URL plus
        // "feeds/categories/" and the category id, and the user's location is passed only when GPS
        // is on and a fix exists; otherwise it is null.
        getUserLocation(new UserLocationListener() {
            @Override
            public void onLocation(@Nullable Location location, boolean gpsEnabled) {
                SearchResult mSearchResult = new SearchResult();
                String url = HTTPClient.getCurrentUrl() + "feeds/categories/" + bean.getCategory().getId();
                LocationModel userLocation = null;
                if(gpsEnabled && location != null){
                    userLocation = new LocationModel(location);
                }
                mSearchResult.setFeedUrl(url);
                mSearchResult.setTitle(bean.getCategory().getName());
                SearchResultsActivity.startSearchResultsActivity(getContext(), mSearchResult, userLocation);
            }
        });
    }

    public void CommentsSelected(FeedItem bean){
        try {
            // Any exception here, for example from a missing object, is only logged.
            replaceFragmentAddBackstack(CommentsListFragment.newInstance(bean.getObject().getId()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void EnvyNameSelected(FeedItem bean){
        try {
            // The whole feed item goes to the profile screen as JSON under "bean_data"; any
            // failure is only logged.
            String feedItem = new Gson().toJson(bean);
            Intent gotoProfile =
                    new Intent(getActivity(), ProfileActivity.class);
            gotoProfile.putExtra("bean_data", feedItem);
            startActivityForResult(gotoProfile,UPDATE_FEED_NOTIFICATION);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void EnvyCountSelected(FeedItem bean){
        // A null item or a null object does nothing.
        if (bean != null && bean.getObject() != null){
            FollowersActivity.startEnvysActivity(getActivity(), bean.getObject().getId());
        }
    }

    public void PlaceSelected(FeedItem bean){
        try {
            // The place screen receives the whole item as JSON, in the same way as the profile
            // screen.
            String feedItem = new Gson().toJson(bean);
            Intent gotoProfile =
                    new Intent(getActivity(), PlaceProfileActivity.class);
            gotoProfile.putExtra("bean_data", feedItem);
            startActivityForResult(gotoProfile,UPDATE_FEED_NOTIFICATION);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void EnvyFooterSelected(FeedItem bean){
        // Go to envy box
        try {
            String feedItem = new Gson().toJson(bean);
            Intent gotoEnvyBox =
                    new Intent(getActivity(), EnvyBoxActivity.class);
            gotoEnvyBox.putExtra("bean_data", feedItem);
            startActivityForResult(gotoEnvyBox,FlowHelper.ENVY_BOX_ACTIVITY_REQUEST_CODE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void postSelected(FeedItem bean){
        try {
            // Opens the same post detail screen as a row click, with the same extra and request
            // code.
            String feedItem = new Gson().toJson(bean);
            Intent gotoPostDetail =
                    new Intent(getActivity(), PostDetailActivity.class);
            gotoPostDetail.putExtra("bean_data", feedItem);
            startActivityForResult(gotoPostDetail,FlowHelper.POST_DETAILS_ACTIVITY_REQUEST_CODE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
