/*
 * Hosts the add-business flow, starting at AddBusinessStep1 with bottom menu bar hidden. A
 * fragment starts it for a result. finishWithNewBusiness ends it with RESULT_OK and the chosen
 * PlaceEntity under "place", which the starting fragment's onActivityResult receives.
 */
package com.eldevex.envy.post.addBusiness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.CustomFontActivity;
import com.eldevex.envy.models.PlaceEntity;

public class AddBusinessActivity extends CustomFontActivity {

    /**
     * Started through the fragment, so the result is delivered to that fragment's
     * onActivityResult. A null or detached fragment starts nothing.
     */
    public static void startAddBusinessActivity(Fragment fragment, int requestCode) {
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getContext(), AddBusinessActivity.class);
        fragment.startActivityForResult(intent, requestCode);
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
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.X_FRAGMENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_business);
        // The first step is added without a back stack entry, so it is the root of the flow.
        replaceFragmentNoBackstack(new AddBusinessStep1());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If the location permission request ends without permission, the activity closes with no
        // result set, which the caller sees as RESULT_CANCELED.
        if (requestCode == LOCATION_PERMISSION_REQUEST && !hasLocationPermission()) {
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The "place" key must match the one CreatePostStep4 reads.
     */
    public void finishWithNewBusiness(PlaceEntity place) {
        Intent intent = new Intent();
        intent.putExtra("place", place);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
