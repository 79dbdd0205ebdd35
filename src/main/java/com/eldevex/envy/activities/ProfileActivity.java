/*
 * Shows a user's profile as a list whose first row is the profile header and whose later rows are
 * that user's folders, all fetched from the server. onCreate reads the "bean_data" and "user_id"
 * extras to decide whose profile to load and whether it is the signed-in user's own. getProfile
 * then requests it, refills the shared profile list with the profile object at index 0 followed by
 * each folder, and installs a fresh ProfileAdapter. The header's button calls changeFollow, which
 * flips iFollow, sends a follow or unfollow request and adjusts the follower count locally through
 * updateFollow. onResume refreshes only the header through bustProfileData when singleton flags
 * ask for it and a list already exists.
 */
package com.eldevex.envy.activities;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;
import com.eldevex.envy.utils.GlideHelper;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.poliveira.apps.parallaxlistview.ParallaxScrollEvent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends CustomFontActivity implements ParallaxScrollEvent {

    /**
     * Passes no extras, so onCreate leaves isCurrentUser true and, with user_id empty, the request
     * goes to "profiles/me"; a null context starts nothing.
     */
    public static void startMyProfileActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, ProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * Passes the id as the "user_id" extra, which onCreate turns into a "profiles/<id>" request; a
     * null context or id starts nothing.
     */
    public static void startProfileActivity(Context context, String userId) {
        if (context == null || userId == null) return;
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    /**
     * Backs the list: index 0 holds the profile object and each later index one folder object. The
     * adapter, the item click handler and updateFollow all index into it, so the order getProfile
     * builds must be kept.
     */
    ArrayList<JSONObject> profile = new ArrayList<JSONObject>();
    JSONObject profileData = new JSONObject();
    /**
     * Starts true and is cleared in onCreate when either extra names a user, then set again if
     * that user is the signed-in one; it hides the follow button and steers the URL choice.
     */
    boolean isCurrentUser = true;
    /**
     * Taken from the server's "iFollow" field on each full load and flipped locally by
     * changeFollow before its request completes.
     */
    boolean iFollow = false;

    String user_id;

    ListView listView;
    /**
     * Button from the most recently inflated header row; it is reassigned each time position 0 is
     * rendered, so updateFollow relabels whichever header was built last.
     */
    Button follow;
    FeedItem bean;

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    @Override
    public void onFollowListsChanged() {
        // Reloads the whole profile with the indicator, so counts and iFollow come back from the
        // server rather than from local edits.
        getProfile(true);
    }

    private void onFollowersClicked(String userId) {
        FollowersActivity.startFollowersActivity(this, userId);
    }

    private void onFollowingClicked(String userId) {
        FollowersActivity.startFollowingActivity(this, userId);
    }

    /**
     * Renders two row kinds from the same list: position 0 inflates the header layout, every other
     * position a folder row with its background image and name. A new row is inflated on every
     * call; convertView is not reused.
     */
    @SuppressWarnings("WeakerAccess")
    public class ProfileAdapter extends ArrayAdapter<JSONObject> {
        ProfileActivity context;
        ArrayList<JSONObject> data = null;
        int LayoutResourceId;

        ProfileAdapter(ProfileActivity context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (position == 0) {
                JSONObject object = data.get(position);
                LayoutInflater inflater = context.getLayoutInflater();
                View row = inflater.inflate(R.layout.list_profile_item, parent, false);
                TextView infofollowers = (TextView) row.findViewById(R.id.followers_info);
                TextView infofollowing = (TextView) row.findViewById(R.id.following_info);
                TextView infotext = (TextView) row.findViewById(R.id.info_text);
                follow = (Button) row.findViewById(R.id.follow);
                TextView name = (TextView) row.findViewById(R.id.name);
                ImageView img = (ImageView) row.findViewById(R.id.image);
                try {

                    GlideHelper.loadProfileImage(object.getString("profileImageUrl"), img);
                    name.setText(object.getString("name"));

                    // Location and description share one text view: location "Berlin" with bio
                    // "Designer" gives "Berlin\nDesigner", an empty location leaves just the bio,
                    // and both empty leave it blank.
                    String locationdata = "";
                    if (!object.getString("location").isEmpty())
                        locationdata = object.getString("location");

                    String bio = object.getString("description");
                    int countfollowing = object.getInt("numFollowing");
                    int countfollowers = object.getInt("numFollowers");

                    // On one's own profile the button is hidden; otherwise its label follows
                    // iFollow and a tap routes to changeFollow on the activity.
                    if (isCurrentUser) {
                        follow.setVisibility(View.GONE);
                    } else {

                        if (iFollow)
                            follow.setText(R.string.UNFOLLOW);
                        else
                            follow.setText(R.string.FOLLOW);

                        follow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                context.changeFollow();
                            }
                        });
                    }

                    if (!bio.isEmpty()) {
                        if (locationdata.isEmpty())
                            locationdata = bio;
                        else
                            locationdata += "\n" + bio;
                    }
                    infotext.setText(locationdata);

                    // Adds "s" unless the count is exactly 1: 1 gives "Follower 1", 3 gives
                    // "Followers 3", 0 gives "Followers 0".
                    String followers = "Follower";
                    if (countfollowers != 1)
                        followers += "s ";
                    else
                        followers += " ";
                    followers += countfollowers;

                    // Same rule with a leading space: 1 gives " Following 1", 2 gives " Followings
                    // 2".
                    String following = " Following";
                    if (countfollowing != 1)
                        following += "s ";
                    else
                        following += " ";
                    following += countfollowing;

                    infofollowers.setText(followers);
                    infofollowing.setText(following);

                    // The tag carries the profile's id to the click handler; optString yields ""
                    // when "id" is absent, which is still a String and is passed on.
                    infofollowers.setTag(object.optString("id"));
                    infofollowers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (view.getTag() instanceof String)
                                    onFollowersClicked((String) view.getTag());
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    });

                    infofollowing.setTag(object.optString("id"));
                    infofollowing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (view.getTag() instanceof String)
                                    onFollowingClicked((String) view.getTag());
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    // A missing key stops filling the header at that point: fields already set
                    // stay, later ones keep layout defaults, and the listeners below may not be
                    // attached.
                    e.printStackTrace();
                }

                // Tapping the header row closes the screen.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ProfileActivity.this.finish();
                    }
                });

                return row;

            } else {
                JSONObject object = data.get(position);
                LayoutInflater inflater = context.getLayoutInflater();
                View row = inflater.inflate(R.layout.list_profile_list_item, parent, false);
                TextView name = (TextView) row.findViewById(R.id.name);
                ImageView img = (ImageView) row.findViewById(R.id.image);
                try {
                    // Loads the folder's background image with a transparent placeholder and error
                    // image and a 500 ms cross-fade.
                    Glide.with(context)
                            .load(object.getString("backgroundImageUrl"))
                            .apply(new RequestOptions().placeholder(R.drawable.transp).error(R.drawable.transp))
                            .transition(DrawableTransitionOptions.withCrossFade(500))
                            .into(img);

                    name.setText(object.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return row;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Gson gson = new Gson();

        Intent intent = getIntent();
        String bean_data = intent.getStringExtra("bean_data");
        String user_id_data = intent.getStringExtra("user_id");

        // bean_data is a FeedItem serialized as JSON; a non-empty one means the profile of that
        // item's user, so isCurrentUser is cleared until the check below.
        if (bean_data!=null) {
            if (!bean_data.isEmpty()) {
                bean = gson.fromJson(bean_data, FeedItem.class);
                isCurrentUser = false;
            }
        }

        if (user_id_data!=null) {
            if (!user_id_data.isEmpty()) {
                user_id = user_id_data;
                isCurrentUser = false;
            }
        }

        // A missing or empty user_id extra becomes "", which getProfile and bustProfileData read as
        // "no explicit id".
        if (user_id_data==null || user_id_data.isEmpty()) {
            user_id = "";
        }

        // check if my own profile is asked for through userprofile, or through bean is from the current user
        UserEntity userEntity = AppPrefs.getUserProfile(this);

        // The explicit user_id is compared first, then the bean's user. A match hides the follow
        // button, but the URL still follows user_id: an own id passed explicitly loads
        // "profiles/<id>", while a matching bean with empty user_id loads "profiles/me".
        if (userEntity!=null) {
            if (userEntity.getId().equals(user_id)) {
                isCurrentUser = true;
            } else if (bean!=null) {
                if (bean.getUser()!=null) {
                    if (userEntity.getId().equals(bean.getUser().getId())) {
                        isCurrentUser = true;
                    }
                }
            }
        }

        getProfile(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are cleared only once listView exists, which happens after a successful
        // getProfile; before that they stay set for a later resume.
        if (dataSingleton.getInstance().bustProfileImageCache || dataSingleton.getInstance().bustProfileData) {
            if (listView != null) {
                forceImageRefresh = true;
                dataSingleton.getInstance().bustProfileImageCache = false;
                dataSingleton.getInstance().bustProfileData = false;
                bustProfileData();
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    boolean forceImageRefresh = false;

    /**
     * Re-fetches the profile with the same URL choice as getProfile but replaces only index 0, so
     * folder rows stay and iFollow is not reread. It relies on index 0 already holding the header,
     * which holds once listView has been set.
     */
    void bustProfileData() {

        RequestParams params = new RequestParams();

        String url = "profiles/me";
        if (!isCurrentUser && user_id.isEmpty()) {
            url = "profiles/" + bean.getUser().getId();
            user_id = bean.getUser().getId();
        } else if (!user_id.isEmpty()) {
            url = "profiles/" + user_id;
        }

        HTTPClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    profileData = response.getJSONObject("profile");
                    profile.set(0,profileData);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }
        });
    }

    ProfileAdapter adapter = null;
    /**
     * The indicator is shown only when asked for, but is hidden on both success and failure.
     */
    private void getProfile(boolean withindicator) {
        if (withindicator) {
            showIndicator();
        }

        RequestParams params = new RequestParams();

        // An explicit user_id wins; otherwise a profile opened from a bean uses the bean's user id
        // and stores it in user_id so later loads and follow requests target that user; otherwise
        // "profiles/me". Example: user_id "" and bean user "42" give "profiles/42".
        String url = "profiles/me";
        if (!isCurrentUser && user_id.isEmpty()) {
            url = "profiles/" + bean.getUser().getId();
            user_id = bean.getUser().getId();
        } else if (!user_id.isEmpty()) {
            url = "profiles/" + user_id;
        }

        HTTPClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    profileData = response.getJSONObject("profile");
                    iFollow = response.getBoolean("iFollow");

                    setupMenuBar();

                    // Refilled in place so the same list object serves the adapter and the click
                    // handler: header first, then folders in server order.
                    profile.clear();
                    profile.add(profileData);
                    JSONArray data = profileData.getJSONArray("folders");
                    for (int i = 0; i < data.length(); i++) {
                        profile.add(data.getJSONObject(i));
                    }

                    // Each successful load installs a new adapter and item listener, replacing
                    // those of the previous load.
                    adapter = new ProfileAdapter(ProfileActivity.this, R.layout.list_profile_item, profile);

                    listView = (ListView) findViewById(R.id.list);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int i, long l) {

                            // Position 0 is the header and closes the screen. A folder whose id
                            // contains "envybox" in any letter case opens
                            // ProfileEnvyBoxesActivity; any other folder opens ProfileFolder with
                            // its feedUrl.
                            if (i > 0) {
                                JSONObject folder = profile.get(i);

                                try {

                                    if (folder.getString("id").toLowerCase().contains("envybox")) {

                                        Intent intent = new Intent(ProfileActivity.this, ProfileEnvyBoxesActivity.class);
                                        startActivityForResult(intent, 1);

                                    } else {

                                        Intent intent = new Intent(ProfileActivity.this, ProfileFolder.class);
                                        intent.putExtra("url", folder.getString("feedUrl"));
                                        startActivityForResult(intent, 1);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                ProfileActivity.this.finish();
                            }

                        }
                    });

                } catch (JSONException e) {
                    // A JSON error skips the rest of this setup; the indicator is still hidden
                    // below.
                    e.printStackTrace();
                }

                hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }
        });
    }

    /**
     * Updates optimistically: iFollow is flipped first, then a POST (follow) or DELETE (unfollow)
     * goes to "follow/users/<user_id>". The responses only hide the indicator and log the body;
     * the local state set here stays either way.
     */
    private void changeFollow() {
        iFollow = !iFollow;

        showIndicator();
        RequestParams params = new RequestParams();

        if (iFollow) {
            //Follow
            HTTPClient.post(this, "follow/users/" + user_id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideIndicator();
                    Log.w("rsp", response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    hideIndicator();
                }
            });
        } else {
            //Unfollow
            HTTPClient.delete(this, "follow/users/" + user_id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideIndicator();
                    Log.w("rsp", response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    hideIndicator();
                }
            });
        }

        // Runs right after the request is queued, before any response, so the label and count
        // change at once.
        updateFollow(iFollow);
    }

    /**
     * Moves the header's numFollowers by one: following turns 4 into 5, unfollowing subtracts but
     * clamps at 0, so 0 stays 0; a missing field reads as 0. notifyDataSetChanged redraws the
     * header from the edited object, and the stored button is relabelled directly as well.
     */
    private void updateFollow(boolean follow) {
        try {
            if (profile != null) {
                if (profile.size() > 0) {
                    int numFollowers = profile.get(0).optInt("numFollowers");
                    if (follow)
                        numFollowers++;
                    else
                        numFollowers = Math.max(0, --numFollowers);

                    profile.get(0).put("numFollowers", numFollowers);
                }
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();

            if (this.follow != null) {
                if (iFollow)
                    this.follow.setText(R.string.UNFOLLOW);
                else
                    this.follow.setText(R.string.FOLLOW);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void onScroll(double v, double v1, View view) {
        // Scroll progress is only logged.
        Log.w("percentage", "" + v);
    }
}
