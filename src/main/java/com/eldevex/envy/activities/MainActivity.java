/*
 * Entry screen that shows HomeFragment when a stored token exists and OnboardingIntroFragment
 * otherwise. The top navbar and bottom menu bar appear only in that same signed-in case. It
 * initialises the Facebook SDK and keeps a CallbackManager to which activity results are
 * forwarded.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.eldevex.envy.R;
import com.eldevex.envy.home.HomeFragment;
import com.eldevex.envy.onboarding.OnboardingIntroFragment;
import com.eldevex.envy.singleton.dataSingleton;
import com.eldevex.envy.utils.AppPrefs;

public class MainActivity extends CustomFontActivity {
	public CallbackManager mCallbackManager;

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.FRAGMENT;
    }


	@Override
    protected boolean showTopNavbar() {
        // A non-empty stored token counts as signed in, the same test used by showBottomMenuBar
        // and onCreate.
        return AppPrefs.getToken(this).length() > 0;
    }

	@Override
	protected boolean showBottomMenuBar() {
        return AppPrefs.getToken(this).length() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dataSingleton.getInstance().bustProfileData = false;
		FacebookSdk.sdkInitialize(getApplicationContext());
		setupImageLoader();
		// Created in onCreate so it exists before any result reaches onActivityResult.
		mCallbackManager = CallbackManager.Factory.create();
        boolean isLoggedIn = AppPrefs.getToken(this).length() > 0;
		if (isLoggedIn) {
			replaceFragmentNoBackstack(new HomeFragment());
		} else {
			replaceFragmentNoBackstack(new OnboardingIntroFragment());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// call parent onActivityResult
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the Facebook CallbackManager so that SDK callbacks registered on it
		// receive login results.
		if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}

    @Override
    protected String customNavbarText() {
        return null;
    }
}
