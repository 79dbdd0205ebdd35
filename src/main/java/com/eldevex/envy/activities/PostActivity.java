/*
 * Hosts the post creation flow. onCreate clears the singleton's bustProfileData flag, shows
 * CreatePostStep1 without a back stack entry, initializes the Facebook SDK and image loader, and
 * creates a CallbackManager. Activity results go to that manager first, and onDestroy empties the
 * shared postBitmaps list.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.eldevex.envy.R;
import com.eldevex.envy.post.CreatePostStep1;
import com.eldevex.envy.singleton.dataSingleton;

public class PostActivity extends CustomFontActivity {

    /**
     * Created in onCreate before any result can arrive, and checked first by onActivityResult.
     */
    public CallbackManager mCallbackManager;

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {

        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {

        return null;
    }

    @Override
    protected boolean showBottomMenuBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post);

        dataSingleton.getInstance().bustProfileData = false;

        replaceFragmentNoBackstack(new CreatePostStep1());
        FacebookSdk.sdkInitialize(getApplicationContext());
        setupImageLoader();

        //callBackManager
        mCallbackManager = CallbackManager.Factory.create();

    }

    // Fb manager
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {

            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmaps live in the singleton across the steps, so clearing them here drops them
        // once the whole flow ends.
        dataSingleton.getInstance().postBitmaps.clear();
    }

}
