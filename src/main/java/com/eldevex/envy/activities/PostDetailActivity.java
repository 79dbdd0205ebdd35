/*
 * Shows one feed post in detail: a swipeable image pager, the poster and the place, its address,
 * phone and website, envy and comment counts, and buttons for rides and booking. onCreate parses
 * the post from a JSON intent extra, fills the views and wires each click either to an envy toggle
 * in place or to another screen. The parsed post is kept in beanCopy and is also the tag of the
 * envy holder, so envy toggles and comment count updates change the same object that onBackPressed
 * returns as the result. When the post is removed, the screen returns a different result action
 * and finishes.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.FlowHelper;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class PostDetailActivity extends CustomFontActivity {
    private ImageView  envyIcon;
    private TextView   envyLabel;
    private TextView   envyCount;
    private TextView   commentCount;
    /**
     * Shared loader instance that MyAdapter uses to fetch each slide's image.
     */
    ImageLoader        imageLoader = ImageLoader.getInstance();

    /**
     * Holds the same object as the local bean, not a separate copy, so changes made through either
     * one are seen by both.
     */
    FeedItem beanCopy;

    /**
     * Request code used only for the envy box screen; the profile and place screens use 1, and
     * comments and the popup use FlowHelper codes.
     */
    private static final int UPDATE_FEED_NOTIFICATION = 7;

    /**
     * Screen chrome settings: close-style navbar, no custom navbar text, a transparent navbar and
     * no bottom menu bar.
     */
    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    @Override
    protected boolean transparentNavbar() {
        return true;
    }

    @Override
    protected boolean showBottomMenuBar(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        Intent intent = getIntent();
        // The post arrives as JSON text, and the same string is passed unchanged to the profile,
        // place, popup and envy box screens, so they get the post as it was opened, without envy
        // changes made here.
        final String beanData = intent.getStringExtra("bean_data");
        // When true, the comments screen is opened right after this screen is set up, so it sits
        // on top of the detail view.
        boolean openComments = intent.getBooleanExtra("show_comments", false);
        final FeedItem bean = new Gson().fromJson(beanData, FeedItem.class);
        beanCopy = bean;

        ArrayList<String> images = new ArrayList<>();

        envyIcon = (ImageView) findViewById(R.id.envy_icon);
        envyLabel = (TextView) findViewById(R.id.envy_text);
        envyCount = (TextView) findViewById(R.id.envy_count);
        commentCount = (TextView) findViewById(R.id.comment_count);

        // One URL per media entry, in order; with an empty media list the pager has zero pages.
        for (int i = 0; i < bean.getObject().getMedia().size(); i++) {
            images.add(bean.getObject().getMedia().get(i).getUrl());
        }

        ViewPager viewPager = ((ViewPager)findViewById(R.id.feed_image));
        // The adapter keeps this list, so the page order matches the order of the media.
        viewPager.setAdapter(new MyAdapter(this, images));

        ((TextView)findViewById(R.id.feed_name)).setText(bean.getUser().getDisplayName());
        ((TextView)findViewById(R.id.feed_location)).setText(bean.getPlace().getName());
        ((TextView)findViewById(R.id.feed_comment)).setText("" + bean.getObject().getDescription());
        ((TextView)findViewById(R.id.url)).setText(bean.getPlace().getWebsite());
        ((TextView)findViewById(R.id.addresslbl)).setText(bean.getPlace().getAddress().getStreet1()
                + " " + bean.getPlace().getAddress().getStreet2()+"\n"+
                bean.getPlace().getAddress().getCity()+", "+bean.getPlace().getAddress().getState() +" " +bean.getPlace().getAddress().getZip());
        ((TextView)findViewById(R.id.phone)).setText(bean.getPlace().getPhone());

        // Tapping the description or the comment count opens the same comments screen.
        findViewById(R.id.feed_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCommentActivity();
            }
        });

        // The post is stored as the view's tag so the click handler reads it back from the view it
        // gets.
        findViewById(R.id.envyholder).setTag(bean);
        findViewById(R.id.envyholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FeedItem itemObj = (FeedItem)v.getTag();
                // Further taps are blocked until the server call reports success or error, so one
                // toggle cannot start a second request before the first ends.
                v.setClickable(false);
                if (itemObj != null && !itemObj.getObject().getEnvyd())
                {
                    // The state changes locally before the request is sent. For example, 3 envies
                    // not yet envied become 4 and envied, and the label switches to ENVYD at once.
                    itemObj.getObject().setEnvyd(true);
                    itemObj.getObject().setNumEnvies(itemObj.getObject().getNumEnvies() + 1);
                    getDataProvider().postEnvy(PostDetailActivity.this, itemObj.getObject().getId(), new HttpResponse<Boolean>(){

                        @Override
                        public void onSuccess(Boolean data) {
                            v.setClickable(true);
                        }

                        @Override
                        public void onError(String error) {
                            v.setClickable(true);
                        }
                    });
                }
                else if (itemObj != null)
                {
                    itemObj.getObject().setEnvyd(false);
                    // Math.max keeps the count from going below zero, so a count of 0 stays 0 when
                    // un-envying.
                    itemObj.getObject().setNumEnvies(Math.max(0, itemObj.getObject().getNumEnvies() - 1));
                    getDataProvider().deleteEnvy(PostDetailActivity.this, itemObj.getObject().getId(), new HttpResponse<Boolean>(){

                        @Override
                        public void onSuccess(Boolean data) {
                            v.setClickable(true);
                        }

                        @Override
                        public void onError(String error) {
                            v.setClickable(true);
                        }
                    });
                }

                // Redraws the label, icon and count from the object just changed, using the same
                // mapping as the initial render at the end of onCreate.
                if (itemObj != null && itemObj.getObject() != null) {
                    if (itemObj.getObject().getEnvyd()) {
                        envyLabel.setText(R.string.ENVYD);
                        envyIcon.setImageResource(R.drawable.envy_full);
                    } else {
                        envyLabel.setText(R.string.ENVY);
                        envyIcon.setImageResource(R.drawable.envy_outline);
                    }
                    envyCount.setText(String.valueOf(itemObj.getObject().getNumEnvies()));
                }
            }
        });

        // Each ride button appears only when its feature flag is set; GONE also removes its space
        // from the layout.
        if(bean.getFeatures().getUber() == true) {

            findViewById(R.id.ride1).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.ride1).setVisibility(View.GONE);
        }

        if(bean.getFeatures().getFare() == true) {

            findViewById(R.id.ride2).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.ride2).setVisibility(View.GONE);
        }

        findViewById(R.id.feed_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, ProfileActivity.class);
                intent.putExtra("bean_data", beanData);
                // Both the profile and place screens are started with request code 1 and get the
                // raw post JSON.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.feed_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, PlaceProfileActivity.class);
                intent.putExtra("bean_data", beanData);
                startActivityForResult(intent, 1);
            }
        });


        findViewById(R.id.booknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The website is preferred, and the phone number is used only when the website
                    // is empty. PlaceModel gives "" for a missing website or phone, so with neither
                    // the button does nothing.
                    if(bean.getPlace().getWebsite().isEmpty() == false){
                        openUrl(bean.getPlace().getWebsite());

                    }
                    else
                    {
                        if(bean.getPlace().getPhone().isEmpty() == false){
                            callNumber(bean.getPlace().getPhone());
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }


            }
        });


        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, DetailPopupActivity.class);
                intent.putExtra("bean_data", beanData);
                // The popup gets the same post JSON and reports back under FlowHelper's popup
                // request code.
                startActivityForResult(intent, FlowHelper.DETAIL_POPUP_ACTIVITY_REQUEST_CODE);
            }
        });

        findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the phone even when it is empty, unlike the book button, which checks the
                // website first.
                callNumber(bean.getPlace().getPhone());
            }
        });

        findViewById(R.id.addresslbl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try{
                    // The geo URI centers on the coordinates and labels the pin with the place
                    // name (encoded) in parentheses. If no app handles it, the catch shows a toast.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + bean.getPlace().getAddress().getCoordinates().getLatitude() + "," + bean.getPlace().getAddress().getCoordinates().getLongitude() + " (" + Uri.encode(bean.getPlace().getName()) + ")"));
                    // For example, a place named Cafe X at 40.7,-74.0 gives geo:0,0?q=40.7,-74.0
                    // (Cafe%20X).
                    startActivity(intent);
                }
                catch(Exception e)
                {
                    Toast.makeText(PostDetailActivity.this,"Cannot open maps.",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.ride2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination comes from the place's coordinates, and its name is passed as a
                // query parameter.
                String x = "https://ridefare.app.link/Envy?destination_latitude="+bean.getPlace().getAddress().getCoordinates().getLatitude()+"&destination_longitude="+bean.getPlace().getAddress().getCoordinates().getLongitude()+"&destination_name="+Uri.encode(bean.getPlace().getName());
                // The place name is encoded, spaces as %20, so no character of it can end the
                // query or add a parameter.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(x));
                // No try block here, so if no app can handle the link, startActivity throws and
                // nothing catches it.
                startActivity(intent);

            }
        });

        findViewById(R.id.ride1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Only the exception matters: getPackageInfo throws NameNotFoundException when
                    // the package is not installed, which switches to the web link below. The
                    // returned info is not used.
                    getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
                    // The app link asks for pickup at the current location and drop-off at the
                    // place's coordinates.
                    String x = "uber://?action=setPickup&pickup=my_location&client_id=YOUR_UBER_CLIENT_ID&dropoff[latitude]="+bean.getPlace().getAddress().getCoordinates().getLatitude()+"&dropoff[longitude]="+bean.getPlace().getAddress().getCoordinates().getLongitude();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(x));
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // Uber app not installed: open the mobile web link instead
                    String x = "https://m.uber.com/ul/?client_id=YOUR_UBER_CLIENT_ID&action=setPickup&pickup=my_location&dropoff[latitude]=" +bean.getPlace().getAddress().getCoordinates().getLatitude()+"&dropoff[longitude]="+bean.getPlace().getAddress().getCoordinates().getLongitude();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(x));
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Any failure to open the website is dropped silently, with no toast or log.
                    openUrl(bean.getPlace().getWebsite());
                }
                catch(Exception e){

                }


            }
        });

        findViewById(R.id.envy_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, EnvyBoxActivity.class);
                intent.putExtra("bean_data", beanData);
                // The envy box gets the post JSON and is tracked with request code 7.
                startActivityForResult(intent, UPDATE_FEED_NOTIFICATION);
            }
        });

        findViewById(R.id.comment_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCommentActivity();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guards on beanCopy keep a tap from reaching share or the envies list with no
                // post.
                if(beanCopy != null)
                {
                    shareFeedItem(beanCopy);
                }
            }
        });

        findViewById(R.id.envy_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(beanCopy != null && beanCopy.getObject() != null)
                {
                    // Only the post id is passed, not the full post.
                    FollowersActivity.startEnvysActivity(PostDetailActivity.this, beanCopy.getObject().getId());
                }
            }
        });

        // Initial render of envy state and counts; it is skipped if the post has no object, which
        // leaves the layout's defaults.
        if (bean.getObject() != null) {
            if (bean.getObject().getEnvyd()) {
                envyLabel.setText(R.string.ENVYD);
                envyIcon.setImageResource(R.drawable.envy_full);
            } else {
                envyLabel.setText(R.string.ENVY);
                envyIcon.setImageResource(R.drawable.envy_outline);
            }
            envyCount.setText(String.valueOf(bean.getObject().getNumEnvies()));
            commentCount.setText(String.valueOf(bean.getObject().getNumComments()));
        }

        // Runs last, after every view and listener is set.
        if (openComments) {
            startCommentActivity();
        }
    }

    /**
     * Updates only if the id matches this post; any exception, such as from a null post, is caught
     * and printed.
     */
    @Override
    public void onCommentCountChanged(String articleId, int count) {
        try {
            if (beanCopy.getObject().getId().equals(articleId)) {
                beanCopy.getObject().setNumComments(count);
                // Calls the private overload below, which only sets the label text.
                onCommentCountChanged(count);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFeedItemRemoved(FeedItem post) {
        // The post is put in the intent, so FeedItem must be Serializable or Parcelable for this
        // putExtra to compile.
        Intent intent = new Intent(FlowHelper.POST_DETAILS_ACTIVITY_POST_REMOVED_ACTION);
        intent.putExtra("post", post);
        setResult(Activity.RESULT_OK, intent);
        // Finishes right away, so onBackPressed does not run and the post-changed result is not
        // sent.
        finish();
    }

    @Override
    public void onBackPressed() {
        if(this.beanCopy != null)
        {
            // The result carries the post with any envy or comment count changes, and it is set
            // before super is called, since that is where the screen closes.
            Intent intent = new Intent(FlowHelper.POST_DETAILS_ACTIVITY_POST_CHANGED_ACTION);
            intent.putExtra("post", this.beanCopy);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    private void onCommentCountChanged(int count) {
        try {
            commentCount.setText(String.valueOf(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCommentActivity() {
        try {
            Intent intent = new Intent(PostDetailActivity.this, CommentsActivity.class);
            // Uses beanCopy's id; a null post or object throws, which is caught and printed, and
            // no screen opens.
            intent.putExtra("post_id", beanCopy.getObject().getId());
            startActivityForResult(intent, FlowHelper.COMMENTS_ACTIVITY_REQUEST_CODE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pager adapter with one page per image URL; each page inflates the slide layout and loads its
     * image through the shared loader.
     */
    public class MyAdapter extends PagerAdapter {
        private ArrayList<String> images;
        private LayoutInflater inflater;

        MyAdapter(Context context, ArrayList<String> images) {
            this.images=images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem added, since that view also serves as the
            // page key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.slide, view, false);

            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

            // While the image loads, a stub drawable is shown, and then the bitmap fades in over
            // 500 ms.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.transp)
                    .displayer(new FadeInBitmapDisplayer(500))
                    .build();

            imageLoader.displayImage(images.get(position), imageView, options);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an image closes the detail screen the way Back does.
                    PostDetailActivity.this.onBackPressed();
                }
            });
            // The view is added at index 0, and the view itself is returned as the page key that
            // isViewFromObject compares.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Works because instantiateItem returns the page view itself as the key.
            return view.equals(object);
        }
    }
}
