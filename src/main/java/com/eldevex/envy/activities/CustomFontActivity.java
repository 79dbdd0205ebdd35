/*
 * Base activity that wraps each screen's layout in a shared frame with a top navbar, a bottom menu
 * bar and a content area, and applies Calligraphy fonts through a wrapped base context. Subclasses
 * declare the top bar's button behaviour and title and can hide either bar; setContentView builds
 * the frame, and onResume sets up both bars each time the screen returns. It also offers shared
 * helpers for dialogs, a loading indicator, the keyboard and fragment swapping, and runs the
 * location flow: getUserLocation either asks the fused location client for the last known fix or
 * parks the listener and requests permission, and onRequestPermissionsResult then replays or fails
 * that pending request. Activity results are first offered to FlowHelper.
 */
package com.eldevex.envy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.envy.R;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.components.BottomNavbarView;
import com.eldevex.envy.components.TopNavbarView;
import com.eldevex.envy.data.IDataProvider;
import com.eldevex.envy.interfaces.UserLocationListener;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.FlowHelper;
import com.eldevex.envy.utils.ShareUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class CustomFontActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult to tell the location prompt's answer from
     * other permission results.
     */
    protected static final int LOCATION_PERMISSION_REQUEST = 123;

    /**
     * Set in setContentView; while it is null, setupNavbar does nothing.
     */
    private TopNavbarView mTopNavbarView;

    /**
     * At most one dialog is kept; showIndicator dismisses any previous one before creating the
     * next.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created lazily, and only once location permission is held; null until then.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Listener waiting for the permission answer; cleared after each location permission result.
     */
    private UserLocationListener mUserLocationListener;

    /**
     * Picks the top-bar icon in setupNavbar and decides whether fragment changes update it; null
     * is treated as NONE.
     */
    protected abstract TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour();

    protected abstract String customNavbarText();

    protected boolean showTopNavbar() {
        return true;
    }

    protected boolean showBottomMenuBar() {
        return true;
    }

    protected boolean transparentNavbar() {
        return false;
    }

    /**
     * Labels for the bottom bar's extra items; a tapped label is routed back to onMoreItemClicked
     * by its text.
     */
    protected String[] moreOptions() {
        return new String[]{"SETTINGS", "HELP", "FEEDBACK"};
    }

    protected void onMoreItemClicked(String option) {
        // The clicked text is upper-cased, so matching ignores case; unknown labels do nothing.
        // HELP and FEEDBACK open the same web page.
        switch (option.toUpperCase()) {
            case "SETTINGS":
                startActivity(new Intent(this, ProfileSettings.class));
                break;
            case "HELP":
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.sample-app.example/")));
                break;
            case "FEEDBACK":
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.sample-app.example/")));
                break;
        }
    }

    /**
     * Every top-bar button tap goes through handleTopNavbarButtonClick, which subclasses may
     * override.
     */
    private View.OnClickListener mTopNavbarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleTopNavbarButtonClick();
        }
    };

    private View.OnClickListener mBottomMenuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Known button ids start screens; any other view is treated as a more-menu item and
            // identified by its text.
            switch (view.getId()) {
                case R.id.bottom_menu_search_btn:
                    startActivity(new Intent(CustomFontActivity.this, SearchActivity.class));
                    break;
                case R.id.bottom_menu_camera_btn:
                    // Started for a result so the add-post outcome returns through
                    // onActivityResult and FlowHelper.
                    startActivityForResult(new Intent(CustomFontActivity.this, PostActivity.class),
                            FlowHelper.ADD_POST_REQUEST_CODE);
                    break;
                case R.id.bottom_menu_notifications_btn:
                    // Avoids opening notifications again when already on that screen.
                    if (!(CustomFontActivity.this instanceof NotificationsActivity)) {
                        startActivity(
                                new Intent(CustomFontActivity.this, NotificationsActivity.class));
                    }
                    break;
                case R.id.bottom_menu_profile_btn:
                    ProfileActivity profileActivity = null;
                    if (CustomFontActivity.this instanceof ProfileActivity) {
                        profileActivity = (ProfileActivity) CustomFontActivity.this;
                    }

                    // Opens the user's own profile unless this is already a ProfileActivity
                    // showing the current user.
                    if (profileActivity == null || !profileActivity.isCurrentUser) {
                        ProfileActivity.startMyProfileActivity(CustomFontActivity.this);
                    }
                    break;
                default:
                    if (view instanceof TextView) {
                        TextView text = (TextView) view;
                        if (text.getText() != null) {
                            onMoreItemClicked(text.getText().toString());
                        }
                    }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The location client is created here only if permission is already granted; otherwise it
        // is created on grant or on demand.
        configureLocationApi();
    }

    protected void onResume() {
        super.onResume();

        // Both bars are set up on every resume, so title, icon and menu are refreshed when the
        // user comes back to the screen.
        setupNavbar();
        setupMenuBar();

        refreshUnreadNotificationCount();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to the views inflated in
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Permission is re-checked rather than read from grantResults; on grant the client is
            // created and the parked request is replayed, otherwise the parked listener gets a
            // null location and false.
            if (hasLocationPermission()) {
                configureLocationApi();

                if (mUserLocationListener != null) {
                    getUserLocation(mUserLocationListener);
                }
            } else if (mUserLocationListener != null) {
                mUserLocationListener.onLocation(null, false);
            }

            // Cleared in both branches so a later permission answer cannot deliver to a stale
            // listener.
            mUserLocationListener = null;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FlowHelper sees each result first; super only gets the ones it reports as not handled.
        if (!FlowHelper.handleOnActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The given layout is not set directly: the shared activity_base frame is set instead and the
     * subclass layout is inflated into its content area, so subclass views are still found by
     * findViewById afterwards.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);

        mTopNavbarView = (TopNavbarView) findViewById(R.id.activity_base_top_navbar);

        if (!showTopNavbar()) {
            mTopNavbarView.setVisibility(View.GONE);
        }

        if (!showBottomMenuBar()) {
            findViewById(R.id.activity_base_navbar).setVisibility(View.GONE);
            findViewById(R.id.activity_base_navbar_placeholder).setVisibility(View.GONE);
        }

        View toInflate = View.inflate(this, layoutResID, null);
        FrameLayout content = (FrameLayout) findViewById(R.id.activity_base_content);
        content.addView(toInflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // With a visible, opaque top bar the content is pushed down by the bar's height; with a
        // transparent bar the content runs underneath it.
        if (showTopNavbar() && !transparentNavbar()) {
            content.setPadding(0, (int) getResources().getDimension(R.dimen.top_navbar_height), 0, 0);
        }
    }

    /**
     * After the default back handling, fragment-style screens update the top icon from the
     * remaining back stack: empty shows no icon for FRAGMENT or the close icon for X_FRAGMENT, and
     * non-empty shows the back arrow.
     */
    public void onBackPressed() {
        super.onBackPressed();

        if (getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.FRAGMENT
                || getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.X_FRAGMENT) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mTopNavbarView.updateBackImage(getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.FRAGMENT ? 0 : R.drawable.whitex);
            } else {
                mTopNavbarView.updateBackImage(R.drawable.backwhite);
            }
        }
    }

    /**
     * setupNavbar maps BACK to a back arrow, CLOSE and X_FRAGMENT to a close icon, and NONE and
     * FRAGMENT to no icon; the two fragment values also follow back-stack changes.
     */
    public enum TOP_NAVBAR_BEHAVIOUR {
        NONE,
        BACK,
        CLOSE,

        FRAGMENT,
        X_FRAGMENT
    }

    public void hideKeyboard() {
        hideKeyboard(null);
    }

    /**
     * Hides the soft keyboard for the given view or, if null, the focused view, then clears that
     * view's focus; with no focused view nothing happens, and any exception is only printed.
     */
    public void hideKeyboard(View view) {
        try {
            // Fall back to the focused view
            if (view == null) {
                view = getCurrentFocus();
            }

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                view.clearFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only has an effect when some view has focus, since that view is the input target.
     */
    protected void showKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void replaceFragmentNoBackstack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fixed tag FRAGMENT_0 marks a root fragment; with no back-stack entry, back does not
        // return to the fragment it replaced.
        transaction.replace(R.id.container, fragment, "FRAGMENT_" + "0");
        transaction.commit();

        if (getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.FRAGMENT) {
            mTopNavbarView.updateBackImage(0);
        } else if (getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.X_FRAGMENT) {
            mTopNavbarView.updateBackImage(R.drawable.whitex);
        }
    }

    public void replaceFragmentAddBackstack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag joins the current back-stack depth with a 1 suffix, so a depth of 2 gives
        // FRAGMENT_21.
        transaction.replace(R.id.container, fragment, "FRAGMENT_" + getSupportFragmentManager().getBackStackEntryCount() + "1");
        transaction.addToBackStack(null);
        transaction.commit();

        // A fragment pushed on the back stack always gets the back arrow, since back now returns
        // to the previous fragment.
        if (getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.FRAGMENT
                || getNavbarBehaviour() == TOP_NAVBAR_BEHAVIOUR.X_FRAGMENT) {
            mTopNavbarView.updateBackImage(R.drawable.backwhite);
        }
    }

    public void shareFeedItem(FeedItem feedItem) {
        ShareUtils.shareFeedItem(this, feedItem);
    }

    public void simpleDialog(String message) {
        simpleDialog(null, message);
    }

    public void simpleDialog(String title, String message) {
        simpleDialog(title, message, null);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by OK; the button colours are
     * set after show(), since the dialog's buttons are created when it is shown.
     */
    public void simpleDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("OK", onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blue));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
    }

    /**
     * Yes runs the listener, while No only closes the dialog.
     */
    public void simpleDialogYesNo(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("Yes", onClickListener)
                .setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blue));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
    }

    public void simpleToast(String message) {
        // A null message becomes an empty toast rather than passing null text.
        if (message == null) {
            message = "";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showIndicator() {
        // Dismissing any earlier dialog first means repeated calls leave only one on screen; the
        // user may cancel it with back.
        hideIndicator();

        mProgressDialog = ProgressDialog.show(this, null, "Loading...");
        mProgressDialog.setCancelable(true);
    }

    public void hideIndicator() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so a later call starts from a known
        // empty state.
        mProgressDialog = null;
    }

    /**
     * Sets up the Universal Image Loader singleton with a disk cache in the app cache directory
     * and a 2 MB LRU memory cache; the library needs this init before images load through
     * ImageLoader.
     */
    protected void setupImageLoader() {
        //create directory if it ain't already existing
        File cacheDir = StorageUtils.getCacheDirectory(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .build();

        ImageLoader.getInstance().init(config);
    }

    protected boolean hasLocationPermission() {
        // Below Android 6.0 (API 23) permissions are granted at install, so the check passes
        // without a runtime request.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * With ignoreMissingValue false, the prompt appears only once: the stored flag defaults to
     * true and is set to false before the first request, so later calls return silently. Passing
     * true always asks again.
     */
    public void askForLocationPermissionIfNeeded(boolean ignoreMissingValue) {
        if (hasLocationPermission()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(".permissions", Context.MODE_PRIVATE);
        if (!ignoreMissingValue) {
            ignoreMissingValue = prefs.getBoolean(Manifest.permission.ACCESS_FINE_LOCATION, true);
        }

        if (ignoreMissingValue) {
            prefs.edit().putBoolean(Manifest.permission.ACCESS_FINE_LOCATION, false).apply();

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    private void configureLocationApi() {
        // Creates the client at most once, and only while permission is held.
        if (hasLocationPermission() && mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    @SuppressLint("MissingPermission")
    public void getUserLocation(final UserLocationListener listener) {
        if (hasLocationPermission()) {
            // The permission may have been granted on another screen after this one was created.
            configureLocationApi();
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (listener != null) {
                                listener.onLocation(location, true);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (listener != null) {
                                listener.onLocation(null, true);
                            }
                        }
                    });
        } else {
            // Only one pending listener is kept; a second call before the answer replaces the
            // first.
            mUserLocationListener = listener;
            askForLocationPermissionIfNeeded(true);
        }
    }

    public IDataProvider getDataProvider() {
        // Every screen shares the one data provider held by Global.
        return Global.getDataProvider();
    }

    private void setupNavbar() {
        if (mTopNavbarView == null) {
            return;
        }

        TOP_NAVBAR_BEHAVIOUR behaviour = getNavbarBehaviour();
        // A null behaviour falls back to NONE so the switch always matches a case.
        behaviour = behaviour != null ? behaviour : TOP_NAVBAR_BEHAVIOUR.NONE;

        switch (behaviour) {
            case NONE:
            case FRAGMENT:
                mTopNavbarView.setup(customNavbarText(), 0, mTopNavbarButtonClickListener, transparentNavbar());
                break;
            case X_FRAGMENT:
                mTopNavbarView.setup(customNavbarText(), R.drawable.whitex, mTopNavbarButtonClickListener, transparentNavbar());
                break;
            case BACK:
                mTopNavbarView.setup(customNavbarText(), R.drawable.backwhite, mTopNavbarButtonClickListener, transparentNavbar());
                break;
            case CLOSE:
                mTopNavbarView.setup(customNavbarText(), R.drawable.whitex,
                        mTopNavbarButtonClickListener, transparentNavbar());
                break;
        }
    }

    private void refreshUnreadNotificationCount() {
        // Relies on setContentView having placed the shared frame, since the bottom bar lives in
        // it.
        BottomNavbarView bottomNavbarView = (BottomNavbarView) findViewById(R.id.activity_base_navbar);
        bottomNavbarView.refreshUnreadNotificationCount();
    }

    protected void setupMenuBar() {
        BottomNavbarView bottomNavbarView = (BottomNavbarView) findViewById(R.id.activity_base_navbar);
        // Runs on every resume with the current more options and the shared click listener.
        bottomNavbarView.init(moreOptions(), mBottomMenuButtonClickListener);
    }

    protected void handleTopNavbarButtonClick() {
        // The default top-button action is the same as pressing back.
        onBackPressed();
    }

    protected void changeTopBarVisibility(int visibility) {
        View view = findViewById(R.id.activity_base_top_navbar);
        // Visibility is set only when it differs from the current value; a missing view is
        // ignored.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    protected void changeBottomMenuVisibility(int visibility) {
        View view = findViewById(R.id.activity_base_navbar);
        View placeHolder = findViewById(R.id.activity_base_navbar_placeholder);
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            // The placeholder follows the bar so the space reserved for it appears and disappears
            // with it.
            placeHolder.setVisibility(visibility);
        }
    }

    /**
     * Empty hooks for content changes; subclasses override the ones they need.
     */
    public void onFeedItemChanged(FeedItem feedItem) {

    }

    public void onCommentCountChanged(String postId, int commentCount) {

    }

    public void onNewPostAdded() {

    }

    /**
     * Posts to the UI thread so callbacks from other threads can call it; a null or empty message
     * only hides the indicator without showing a dialog.
     */
    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
                if (message != null && message.length() > 0) {
                    simpleDialog(message);
                }
            }
        });
    }

    public void onFollowListsChanged() {

    }

    public void onFeedItemRemoved(FeedItem feedItem) {

    }

    public void onItemAddedToEnvyBox() {

    }

    protected void callNumber(String callNumber) {
        // Strips parentheses, spaces and dashes before dialing, so "(555) 123-4567" becomes
        // "5551234567"; ACTION_DIAL opens the dialer without placing the call.
        String call = callNumber.replace(")", "").replace("(", "")
                .replace(" ", "").replace("-", "");

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + call));
        startActivity(intent);
    }

    protected void openUrl(String url) {
        try {
            if (url == null || url.length() == 0) {
                return;
            }

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            // ignore urls that cannot be opened
        }
    }
}
