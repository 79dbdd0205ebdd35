/*
 * Lists users in one of three modes: the followers of a profile, the users a profile follows, or
 * the users who envied a post. Each static starter puts an id and a mode into intent extras.
 * onCreate reads these, falls back to FOLLOWERS, closes if no id is present, builds the list and
 * fetches it. onResume loads the current following list into the adapter, which decides each row's
 * follow state. The two shared response callbacks and the follow toggles all update the adapter on
 * success, and any completed toggle sets RESULT_OK for the starting activity.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldevex.envy.R;
import com.eldevex.envy.adapters.FollowersAdapter;
import com.eldevex.envy.components.EnvySwipeRefreshLayout;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.utils.FlowHelper;
import com.eldevex.envy.utils.NavbarPlaceholderItemDecorator;

import java.util.List;

/**
 * Shows lists of people who follows us, or whom we follow, and Envys
 *
 */
public class FollowersActivity extends CustomFontActivity implements View.OnClickListener, FollowersAdapter.FollowerAdapterListener {
    private FollowersAdapter mAdapter;
    private String mProfileId;
    private String mPostId;
    private EnvySwipeRefreshLayout mSwipe;
    /**
     * Mode read from the "view_type" extra; it picks both the request made in callMainWS and the
     * navbar title.
     */
    private VIEW_TYPE mViewType;

    public enum VIEW_TYPE {
        FOLLOWERS, FOLLOWING, ENVYS
    }

    /**
     * Returns without doing anything on a null activity or id; the three starters share one
     * request code, so the caller cannot tell the mode from the code alone.
     */
    public static void startFollowersActivity(Activity activity, String forUserId) {
        if (activity == null || forUserId == null) return;

        Intent intent = new Intent(activity, FollowersActivity.class);
        intent.putExtra("profile_id", forUserId);
        intent.putExtra("view_type", VIEW_TYPE.FOLLOWERS);

        activity.startActivityForResult(intent, FlowHelper.FOLLOWERS_ACTIVITY_REQUEST_CODE);
    }

    public static void startFollowingActivity(Activity activity, String forUserId) {
        if (activity == null || forUserId == null) return;

        Intent intent = new Intent(activity, FollowersActivity.class);
        intent.putExtra("profile_id", forUserId);
        intent.putExtra("view_type", VIEW_TYPE.FOLLOWING);

        activity.startActivityForResult(intent, FlowHelper.FOLLOWERS_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Puts the id under "post_id" rather than "profile_id", so only mPostId is filled in onCreate.
     */
    public static void startEnvysActivity(Activity activity, String forPostId) {
        if (activity == null || forPostId == null) return;

        Intent intent = new Intent(activity, FollowersActivity.class);
        intent.putExtra("post_id", forPostId);
        intent.putExtra("view_type", VIEW_TYPE.ENVYS);

        activity.startActivityForResult(intent, FlowHelper.FOLLOWERS_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {
        // mViewType is still null until onCreate reads the extras, and in that case no custom
        // title is returned.
        if (mViewType != null) {
            switch (mViewType) {
                case FOLLOWERS: {
                    return getString(R.string.FOLLOWERS);
                }
                case FOLLOWING: {
                    return getString(R.string.FOLLOWING);
                }
                case ENVYS: {
                    return getString(R.string.ENVY_S);
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_followers);

        mSwipe = findViewById(R.id.swipe);

        // A pull repeats both the list fetch and the following fetch, and whichever response
        // arrives stops the spinner.
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callMainWS();
                callMyFollowingsWS();
            }
        });

        if (getIntent() != null) {
            mProfileId = getIntent().getStringExtra("profile_id");
            mPostId = getIntent().getStringExtra("post_id");
            // The enum is Serializable, so it travels as a serializable extra; a missing extra
            // yields null, which the next line replaces.
            mViewType = (VIEW_TYPE) getIntent().getSerializableExtra("view_type");
        }

        if (mViewType == null) mViewType = VIEW_TYPE.FOLLOWERS;

        // An envys screen carries only a post id and a profile screen only a profile id; with
        // neither there is nothing to load, so the activity closes.
        if (mProfileId == null && mPostId == null) { finish(); return; }

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FollowersAdapter(getLayoutInflater(), this);
        recycler.setAdapter(mAdapter);

        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            recycler.removeItemDecorationAt(i);
        }

        recycler.addItemDecoration(new NavbarPlaceholderItemDecorator());

        // Hides the keyboard only when the first row stops being visible. firstItemVisible
        // remembers the previous state, so scrolling from position 0 to 2 hides it once, while 2
        // to 3 does nothing.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean firstItemVisible = true;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int firstVisibleItemPosition = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition();
                if(this.firstItemVisible && firstVisibleItemPosition > 0) hideKeyboard(recyclerView);
                this.firstItemVisible = firstVisibleItemPosition == 0;
            }
        });

        // Only the main list is fetched here; the following list comes from onResume, which runs
        // after onCreate.
        callMainWS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded every time the screen returns to the foreground, including after a
        // ProfileActivity opened from onItemClicked.
        callMyFollowingsWS();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {}
    }

    @Override
    public void onItemClicked(UserEntity item) {
        if (item != null) ProfileActivity.startProfileActivity(this, item.getId());
    }

    @Override
    public void onFollowClicked(final UserEntity item) {
        if (mAdapter != null && item != null) {
            showIndicator();
            // Whether the user is in the adapter's following list decides the action: present
            // means unfollow, absent means follow. The local list changes only in onSuccess, so a
            // failed request leaves the row unchanged, and the indicator is hidden on both paths.
            if (mAdapter.getFollowingUsers().contains(item)) {
                getDataProvider().unFollow(this, item, new HttpResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        hideIndicator();
                        // Tells the activity that used startActivityForResult that a follow
                        // changed.
                        setResult(RESULT_OK);
                        if (mAdapter != null) {
                            mAdapter.getFollowingUsers().remove(item);
                            mAdapter.notifyFollowChanged(item);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideIndicator();
                    }
                });
            }
            else {
                getDataProvider().follow(this, item, new HttpResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        hideIndicator();
                        setResult(RESULT_OK);
                        if (mAdapter != null) {
                            mAdapter.getFollowingUsers().add(item);
                            mAdapter.notifyFollowChanged(item);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideIndicator();
                    }
                });
            }
        }
    }

    private void callMainWS() {
        showIndicator();
        // mViewType cannot be null here, since onCreate replaces a missing value with FOLLOWERS.
        switch (mViewType) {
            case FOLLOWERS: { getDataProvider().getFollowers(this, mProfileId, mHttpResponse); break; }
            case FOLLOWING: { getDataProvider().getFollowing(this, mProfileId, mHttpResponse); break; }
            case ENVYS: { getDataProvider().getEnvys(this, mPostId, mHttpResponse); break; }
        }
    }

    private void callMyFollowingsWS() {
        // Uses the getFollowing overload that takes no profile id; its result goes to
        // mMyHttpResponse and into the adapter's following set.
        getDataProvider().getFollowing(this, mMyHttpResponse);
    }

    /**
     * Main list callback; the adapter and the spinner are touched inside runOnUiThread, and the
     * whole list is replaced.
     */
    private HttpResponse<List<UserEntity>> mHttpResponse = new HttpResponse<List<UserEntity>>() {
        @Override
        public void onSuccess(final List<UserEntity> item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideIndicator();
                    if (mSwipe != null) mSwipe.setRefreshing(false);
                    mAdapter.refresh(item);
                }
            });
        }

        @Override
        public void onError(String error) {
            FollowersActivity.this.onError(error);
        }
    };

    /**
     * Following-list callback; it also stops the indicator and spinner, so a pull-to-refresh ends
     * when either response arrives.
     */
    private HttpResponse<List<UserEntity>> mMyHttpResponse = new HttpResponse<List<UserEntity>>() {
        @Override
        public void onSuccess(final List<UserEntity> item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideIndicator();
                    if (mSwipe != null) mSwipe.setRefreshing(false);
                    mAdapter.refreshMyFollowings(item);
                }
            });
        }

        @Override
        public void onError(String error) {
            FollowersActivity.this.onError(error);
        }
    };

    /**
     * Both callbacks send errors here; after the base handling, the spinner is stopped on the UI
     * thread.
     */
    @Override
    public void onError(String error) {
        super.onError(error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwipe != null) mSwipe.setRefreshing(false);
            }
        });
    }
}
