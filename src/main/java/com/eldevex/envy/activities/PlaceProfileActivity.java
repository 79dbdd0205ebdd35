/*
 * Shows a place's profile: a header with its image, name, like count, address and follow button,
 * above a grid of the place's feed posts. onCreate takes the place from intent extras, either a
 * JSON feed post or an explicit id, and calls getProfile. getProfile fetches the place with its
 * follow and manage flags, and only then fetches the feed. When the feed arrives it builds
 * ProfileAdapter over the posts, fills the header through setHeaderData, and routes taps to the
 * post detail or place detail screens. updateFollow syncs the follow state with the server, using
 * the placeId and button that getProfile and setHeaderData set first.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.JsonHandler;
import com.eldevex.envy.helpers.HeaderGridView;
import com.eldevex.envy.models.FeedItem;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceProfileActivity extends CustomFontActivity {

    /**
     * Grid adapter over feed posts kept as raw JSON; each cell shows only the first media image of
     * its post, loaded asynchronously through the shared ImageLoader.
     */
    public class ProfileAdapter extends ArrayAdapter<JSONObject> {
        PlaceProfileActivity context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;

        ImageLoader imageLoader = ImageLoader.getInstance();


        /**
         * The same list is stored and passed to the superclass, so getItem and getCount read the
         * list the activity fills.
         */
        ProfileAdapter(PlaceProfileActivity context, int LayoutResourceId,
                       ArrayList<JSONObject> data) {
            super(context, LayoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView,
                            @NonNull ViewGroup parent) {

            // Each row is a feed post as JSON. It is parsed into a FeedItem only to read the URL
            // of its first media entry; a post with an empty media list keeps an empty cell.
            JSONObject row = data.get(position);

            View listItem;
            // The cell layout is fixed here; LayoutResourceId is only handed to the superclass.
            listItem = context.getLayoutInflater().inflate(R.layout.list_profile_folder_list_item, parent, false);
            FeedItem bean = new Gson().fromJson(row.toString(), FeedItem.class);

            // The transparent stub shows while the image loads; downloads are cached on disk and
            // fade in over 500 ms.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.transp).cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(500)).build();

            if (!bean.getObject().getMedia().isEmpty())
                this.imageLoader.displayImage(bean.getObject().getMedia()
                    .get(0).getUrl(), (ImageView) listItem
                    .findViewById(R.id.image), options);




            return listItem;

        }

    }

    /**
     * Both flags come from the place response in getProfile. iFollow is then flipped locally by
     * updateFollow and picks the button label.
     */
    boolean iFollow = false;
    boolean iManage = false;
    JSONObject profileData = new JSONObject();
    /**
     * The id actually in use, set by getProfile from the override or the incoming post, and read
     * by updateFollow to build its request path.
     */
    String placeId = "";
    /**
     * Empty means no override was passed; onCreate turns a missing extra into the empty string so
     * getProfile can test isEmpty.
     */
    String placeIdOverriden = "";

    /**
     * Assigned in setHeaderData and relabelled by updateFollow and its failure callbacks, which
     * works because updateFollow is only reached through the click listener set up in that same
     * method.
     */
    Button follow;
    String feed = "";
    /**
     * profile holds just the current place object, replaced on each successful profile fetch;
     * feedResults backs the grid adapter, and each post of the feed response is appended to it.
     */
    ArrayList<JSONObject> profile = new ArrayList<JSONObject>();
    ArrayList<JSONObject> feedResults = new ArrayList<JSONObject>();

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Parsed from the bean_data extra; stays null when that extra is absent or empty.
     */
    FeedItem bean; // incoming bean

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place_profile);

        Gson gson = new Gson();

        String beanData;

        final Intent intent = getIntent();

        beanData = intent.getStringExtra("bean_data");
        placeIdOverriden = intent.getStringExtra("placeIdOverriden");

        // An absent or empty extra leaves bean null, so the caller must then supply
        // placeIdOverriden, because getProfile otherwise reads the id from bean.
        if(beanData!=null && beanData.length()>0)
        {
            bean = gson.fromJson(beanData,
                    FeedItem.class);
        }

        if(placeIdOverriden==null)
            placeIdOverriden="";

        getProfile(true);
    }

    void updateFollow(){

        // The flag is flipped before the request. The branch below then sends POST to follow and
        // DELETE to unfollow. The button label changes right away, without waiting for the
        // server's response; a failed request flips both back.
        iFollow = !iFollow;

        showIndicator();

        RequestParams params = new RequestParams();

        if(iFollow) {
            // Following and unfollowing use the same path and differ only by HTTP verb; success
            // changes nothing, because the flag and label were already updated.
            HTTPClient.post(this, "follow/places/" + placeId, params,
                    new JsonHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            hideIndicator();
                            Log.w("rsp", response.toString());

                        }


                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            hideIndicator();
                            iFollow = !iFollow;
                            follow.setText(iFollow ? "UNFOLLOW" : "FOLLOW");
                        }
                    });

        }
        else {
            HTTPClient.delete(this, "follow/places/" + placeId, params,
                    new JsonHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            hideIndicator();
                            Log.w("rsp", response.toString());

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            hideIndicator();
                            iFollow = !iFollow;
                            follow.setText(iFollow ? "UNFOLLOW" : "FOLLOW");
                        }
                    });
        }


        if(iFollow){
            follow.setText("UNFOLLOW");

        }
        else
        {
            follow.setText("FOLLOW");
        }

    }

    /**
     * Fills the header cell from profileData, so it must run after the place response has been
     * stored; it also assigns the follow button that updateFollow relabels.
     */
    void setHeaderData(View grid) {


        TextView infoText = (TextView) grid.findViewById(R.id.info_text);
        follow = (Button) grid.findViewById(R.id.follow);
        TextView name = (TextView) grid.findViewById(R.id.name);
        ImageView profileImage = (ImageView) grid.findViewById(R.id.image);
        DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.transp)
                .displayer(new FadeInBitmapDisplayer(500))
                .cacheOnDisk(true).build();

        //SET UI DATA
        try {

            // A missing key or wrong type throws, except in the address, whose lines default to "".
            // The catch then skips every later step, including attaching the follow click listener.
            imageLoader.displayImage(profileData.getString("profileImageUrl"), profileImage, options);

            name.setText(profileData.getString("name"));
            String address1 = profileData.getJSONObject("address").optString("street1");
            String address2 = profileData.getJSONObject("address").optString("street2");
            String city = profileData.getJSONObject("address").optString("city");
            String state = profileData.getJSONObject("address").optString("state");
            String numLikes =profileData.getInt("numLikes") + " likes";

            // Example: 12 likes and address parts A, B, C, D give "12 likes" and, on the next
            // line, "A B C, D"; an empty street2 leaves two spaces between its neighbours.
            String info = numLikes + "\n"  + address1 + " " +address2 + " "+ city + ", " + state;

            // A manager of the place sees no follow button and gets no click listener.
            if (iManage){

                follow.setVisibility(View.GONE);

            }
            else {
                if(iFollow){
                    follow.setText("UNFOLLOW");

                }
                else
                {
                    follow.setText("FOLLOW");
                }
                follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        updateFollow();

                    }
                });
            }

            infoText.setMaxLines(3);
            infoText.setText(info);
            grid.findViewById(R.id.following_info).setVisibility(View.GONE);
            grid.findViewById(R.id.followers_info).setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Loads the place, then its feed, in two chained requests, so the feed handler can rely on
     * profileData, iFollow and iManage being set. The indicator shown here is hidden by whichever
     * callback ends the chain.
     */
    private void getProfile(boolean showIndicator) {

        if (showIndicator)
            showIndicator();

        final RequestParams params = new RequestParams();

        String url="";

        // The override wins over the id of the incoming post. The profile path, the feed path and
        // placeId all come from the same id.
        if (placeIdOverriden.isEmpty()){

            url = "places/" + bean.getPlace().getId();
            feed = "feeds/places/" + bean.getPlace().getId();
            placeId = bean.getPlace().getId();

        }
        else {
            url = "places/" + placeIdOverriden;
            feed = "feeds/places/" + placeIdOverriden;
            placeId = placeIdOverriden;
        }

        HTTPClient.get(this, url, params,
                new JsonHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {

                            // A missing place, iFollow or iManage key throws before all three are
                            // stored, and the feed request is then skipped.
                            profileData = response.getJSONObject("place");

                            iFollow = response.getBoolean("iFollow");
                            iManage = response.getBoolean("iManage");

                            profile.clear();
                            profile.add(profileData);

                           // URL for feed
                            HTTPClient.get(PlaceProfileActivity.this, feed, params,
                                    new JsonHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                            hideIndicator();

                                            try {

                                                JSONArray propArray = response.getJSONArray("results");

                                                // Posts are appended in the order of the results
                                                // array.
                                                for(int i=0; i<propArray.length();i++){

                                                    feedResults.add(propArray.getJSONObject(i));

                                                }

                                               // The adapter, header and listeners are built only
                                               // once the feed has arrived, so a failed feed
                                               // request leaves both the grid and the header
                                               // missing.
                                               final ProfileAdapter arrayAdapter = new ProfileAdapter(PlaceProfileActivity.this,R.layout.list_profile_item,feedResults);
                                               final HeaderGridView  listView = (HeaderGridView)findViewById(R.id.list);

                                                View grid = LayoutInflater.from(PlaceProfileActivity.this).inflate(R.layout.list_profile_item, null);
                                                // Tapping the header opens the place detail popup
                                                // with the full place JSON.
                                                grid.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {

                                                        Intent intent = new Intent(PlaceProfileActivity.this, PlaceDetailPopup.class);
                                                        intent.putExtra("bean_data", profileData.toString());
                                                        startActivityForResult(intent, 1);
                                                    }
                                                });

                                                // setHeaderData also binds the follow button, so
                                                // follow stays null until this point.
                                                setHeaderData(grid);

                                                listView.addHeaderView(grid);
                                                listView.setAdapter(arrayAdapter);
                                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                {
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                    {
                                                        // Positions count the header as headerCount times
                                                        // numColumns cells; with three columns and one
                                                        // header, position 4 maps to p = 4 - 1*3 = 1, the
                                                        // second post.
                                                        int p = position - listView.getHeaderViewCount() * listView.getNumColumns();
                                                        JSONObject item = arrayAdapter.getItem(p);

                                                        // Open the post detail with the selected grid element as parameter

                                                        Intent intent = new Intent(PlaceProfileActivity.this, PostDetailActivity.class);
                                                        // The post detail receives the raw JSON of the
                                                        // tapped post under the same bean_data key this
                                                        // activity reads.
                                                        intent.putExtra("bean_data", item.toString());
                                                        startActivityForResult(intent, 1);

                                                    }
                                                });

                                                Log.w("feed", response.toString());

                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                            }

                                            hideIndicator();

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers,
                                                              Throwable throwable, JSONObject errorResponse) {

                                            hideIndicator();
                                        }

                                    });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // No feed request is sent, so nothing else hides the indicator.
                            hideIndicator();
                        }
                    }

                    // A failed place request ends the chain: no feed is loaded and the header
                    // never appears.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        hideIndicator();

                    }

                });

    }


}
