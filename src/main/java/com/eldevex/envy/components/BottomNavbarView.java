package com.eldevex.envy.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.data.HttpResponse;

/**
 * Bottom bar with fixed buttons, an optional slide-up "more" menu and an unread-notifications
 * bubble. The bubble's count comes back through onSuccess or onError.
 */
public class BottomNavbarView extends FrameLayout
                              implements HttpResponse<Integer> {

    // Notifications bubble
    private TextView mNotificationsBubble;

    // True while the initial notification count is being loaded
    private boolean loadingInitData = false;

    // Broadcast receiver for when notifications are received
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Any "notification" broadcast refetches the count rather than reading it from the intent.
        // The answer lands in onSuccess.
        @Override public void onReceive(Context context, Intent intent) {
            Global.getDataProvider().getNotificationCount(BottomNavbarView.this.getContext(),
                    BottomNavbarView.this);
        }
    };

    // Other interesting components
    private LinearLayout mMoreLayout;

    // Click listeners
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMoreLayoutVisibility();
        }
    };
    /**
     * Closes the menu first, then forwards the tap. The forwarded view is the generated TextView,
     * which has no id, so it can only be told apart by its text.
     */
    private View.OnClickListener mMoreItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMoreLayoutVisibility();
            if(mOnClickListener != null)
                mOnClickListener.onClick(v);
        }
    };

    //Animations
    private Animation mInAnim;
    private Animation mOutAnim;

    public BottomNavbarView(@NonNull Context context) {
        super(context);
        init();
    }

    public BottomNavbarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavbarView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // First add the inflated container.
        // Set this as effectively the "root"
        // for the "init" method
        addView(inflate(getContext(), R.layout.bottom_navbar_view, null));

        // Notifications bubble init
        mNotificationsBubble = findViewById(R.id.notifications_bubble);

        mMoreLayout = findViewById(R.id.more_options_layout);
        mInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
        mOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);

        // Get new notification data
        loadingInitData = true;
        // The flag is set just above so that a reply arriving at once still clears it. Until then
        // refreshUnreadNotificationCount does nothing.
        Global.getDataProvider().getNotificationCount(getContext(), this);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here pairs with unregistering in onDetachedFromWindow, so repeated attach
        // and detach holds at most one registration.
        try {
            // Register broadcast receiver to be called when we
            // receive a new notification
            if (getContext() != null)
                getContext().registerReceiver(mMessageReceiver, new IntentFilter("notification"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
        // for example after a failed registration; the catch swallows it.
        try {
            // Important: Unregister broadcast receiver
            // to avoid leaks
            if (getContext() != null)
                getContext().unregisterReceiver(mMessageReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
        The "init" method sets up click actions for the items in the bottom navbar:

        <ul>
            <li>bottom_menu_search_btn</li>
            <li>bottom_menu_camera_btn</li>
            <li>bottom_menu_profile_btn</li>
            <li>bottom_menu_notifications_btn</li>
            <li>bottom_menu_more_btn: Clicking this will display a sliding menu with additional
                                      items, as configured by "moreItemsList" and handled by
                                      "onClickListener". Hidden if there are no additional items.</li>
        </ul>

        All items, including "more" items, are handled by onClickListener.
        @param moreItemsList An array with items that can be displayed when clicking the "more"
               button. Can be null and/ or empty if there are no additional items that needs
               to be displayed.
        @param onClickListener The click listener that will be called for all items in the
               navbar, including the "more" items.
     */
    public void init(String[] moreItemsList, View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;

        findViewById(R.id.bottom_menu_search_btn).setOnClickListener(onClickListener);
        findViewById(R.id.bottom_menu_profile_btn).setOnClickListener(onClickListener);
        findViewById(R.id.bottom_menu_camera_btn).setOnClickListener(onClickListener);
        findViewById(R.id.bottom_menu_notifications_btn).setOnClickListener(onClickListener);
        // This listener is replaced just below: by null when there are no extra items, otherwise
        // by the menu toggle.
        findViewById(R.id.bottom_menu_more_btn).setOnClickListener(onClickListener);

        // Show or hide additional items
        if(moreItemsList == null || moreItemsList.length <= 0){
            findViewById(R.id.bottom_menu_more_btn).setVisibility(View.GONE);
            findViewById(R.id.bottom_menu_more_btn).setOnClickListener(null);
        }else{
            // Special overrides for "more"
            findViewById(R.id.bottom_menu_more_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_menu_more_btn).setOnClickListener(mMoreClickListener);
            // Calling init again clears and rebuilds the menu items rather than appending to them.
            addMoreItems(moreItemsList);
        }
    }

    public void refreshUnreadNotificationCount(){
        // Skipped while the first fetch is pending; that fetch's callback sets the bubble and
        // clears the flag.
        if(!loadingInitData)
            onSuccess(Global.sUnreadNotificationsCount);
    }

    private void addMoreItems(String[] list){
        if(mMoreLayout == null) return;

        // First clear view
        mMoreLayout.removeAllViews();

        Typeface tf = Typeface
                .createFromAsset(getContext().getAssets(), "ITCAvantGardePro-Demi.ttf");

        // Add additional items
        for(String s: list)
            addMoreButton(mMoreLayout, s, tf);
    }

    private void addMoreButton(LinearLayout layout, String text, Typeface tf){
        if(layout == null) return;

        // 10dp in pixels; at density 3.0 this is 30px.
        int btnPadding = (int)
                (10 * getResources().getDisplayMetrics().density);

        TextView textview = new TextView(getContext());
        textview.setTextColor(Color.WHITE);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textview.setText(text);
        textview.setGravity(Gravity.CENTER);
        textview.setOnClickListener(mMoreItemClickListener);
        textview.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);

        if(tf != null)
            textview.setTypeface(tf);

        layout.addView(textview, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void toggleMoreLayoutVisibility(){
        // Taps are ignored while an animation is attached, so a second slide can't start over the
        // first.
        if(mMoreLayout != null && mMoreLayout.getAnimation() == null) {
            if(mMoreLayout.getVisibility() == View.GONE) {
                mMoreLayout.setVisibility(View.VISIBLE);
                mMoreLayout.startAnimation(mInAnim);
            }else {
                // The slide-out starts before GONE so the parent keeps drawing the view until the
                // animation ends. In the reverse order it would vanish at once.
                mMoreLayout.startAnimation(mOutAnim);
                mMoreLayout.setVisibility(View.GONE);
            }
        }
    }

    /*
        HTTP response callbacks
     */

    @Override
    public void onSuccess(Integer response) {
        if(mNotificationsBubble != null){
            // Zero hides the bubble; any other count is shown as its number.
            if(response == 0)
                mNotificationsBubble.setVisibility(View.GONE);
            else {
                mNotificationsBubble.setVisibility(View.VISIBLE);
                mNotificationsBubble.setText(String.valueOf(response));
            }
        }
        loadingInitData = false;
    }

    @Override
    public void onError(String errorMessage) {
        // A failed fetch hides the bubble instead of keeping an old count.
        if(mNotificationsBubble != null){
            mNotificationsBubble.setVisibility(View.GONE);
        }
        loadingInitData = false;
    }
}
