/*
 * Base class for the app's fragments that forwards dialogs, toasts, keyboard hiding, fragment
 * swaps, the progress indicator, location requests and errors to the hosting CustomFontActivity.
 * Every forward checks the host first, so when the fragment is detached or hosted by another
 * activity type the call does nothing. The public methods with empty bodies are hooks that
 * subclasses override to react to feed, comment-count, follow-list, envy-box and new-post changes.
 */
package com.eldevex.envy.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.eldevex.envy.activities.CustomFontActivity;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.data.IDataProvider;
import com.eldevex.envy.interfaces.UserLocationListener;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.FlowHelper;

public class BaseFragment extends Fragment {


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FlowHelper gets the first chance at the result and super runs only if it declines; under
        // a host that is not a CustomFontActivity, neither runs.
        if(getActivity() instanceof CustomFontActivity) {
            boolean handled = FlowHelper.handleOnActivityResult((CustomFontActivity) getActivity(), requestCode, resultCode, data);
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * When the fragment is detached the runnable is dropped, not queued, so callers cannot count
     * on it running.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }


    public void onFeedItemRemoved(FeedItem feedItem) {

    }

    public void onFeedItemChanged(FeedItem feedItem) {

    }

    public void onCommentCountChanged(String postID, int count) {

    }

    public void onFollowListsChanged() {

    }

    public void onItemAddedToEnvyBox() {

    }

    /**
     * Public, unlike the other forwarders, so code outside the subclass can route errors to the
     * host's onError.
     */
    public void onError(String error) {
        if (getBaseActivity() != null) {
            getBaseActivity().onError(error);
        }
    }

    /**
     * Returns null both when detached and when the host is another Activity type, and each
     * forwarder below checks for that.
     */
    protected CustomFontActivity getBaseActivity() {
        if (getActivity() instanceof CustomFontActivity) {
            return (CustomFontActivity) getActivity();
        }
        return null;
    }

    protected void hideKeyboard() {
        hideKeyboard(null);
    }

    protected void hideKeyboard(View view) {
        if (getBaseActivity() != null) {
            getBaseActivity().hideKeyboard(view);
        }
    }

    protected void replaceFragmentNoBackstack(Fragment fragment) {
        if (getBaseActivity() != null) {
            getBaseActivity().replaceFragmentNoBackstack(fragment);
        }
    }

    protected void replaceFragmentAddBackstack(Fragment fragment) {
        if (getBaseActivity() != null) {
            getBaseActivity().replaceFragmentAddBackstack(fragment);
        }
    }

    protected void simpleDialog(String msg) {
        if (getBaseActivity() != null) {
            getBaseActivity().simpleDialog(msg);
        }
    }

    protected void simpleDialog(String title, String msg) {
        if (getBaseActivity() != null) {
            getBaseActivity().simpleDialog(title, msg);
        }
    }

    protected void simpleToast(String msg) {
        if (getBaseActivity() != null) {
            getBaseActivity().simpleToast(msg);
        }
    }

    protected void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void popBackStack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    protected void popBackStack(String name, int flags) {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(name, flags);
        }
    }

    protected void showIndicator() {
        if (getBaseActivity() != null) {
            getBaseActivity().showIndicator();
        }
    }

    protected void hideIndicator() {
        if (getBaseActivity() != null) {
            getBaseActivity().hideIndicator();
        }
    }

    protected void getUserLocation(UserLocationListener listener) {
        if (getBaseActivity() != null) {
            getBaseActivity().getUserLocation(listener);
        }
    }

    /**
     * Reads the shared provider from Global and does not depend on the host activity.
     */
    protected IDataProvider getDataProvider() {
        return Global.getDataProvider();
    }

    public void onNewPostAdded() {

    }

}
