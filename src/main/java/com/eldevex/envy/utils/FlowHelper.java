/*
 * Sends onActivityResult results back to the activity and its fragments. handleOnActivityResult
 * tries each handler in turn. A handler claims a result only when the request code equals its
 * constant. It then checks for RESULT_OK, and for some handlers also an intent action and extras,
 * before calling the same notification on the activity and then on every BaseFragment returned by
 * getAllFragments. Once its code matches, a handler returns true even for a cancelled result or a
 * missing extra. It returns false only when the code differs or a notification threw. The action
 * strings must equal the actions the launched screens set on their result intents.
 */
package com.eldevex.envy.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.eldevex.envy.activities.CustomFontActivity;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FlowHelper {
    /**
     * Request codes 100 to 106 must stay distinct, because each handler claims a result only by
     * comparing the code.
     */
    public static final int ADD_POST_REQUEST_CODE = 100;
    public static final int FOLLOWERS_ACTIVITY_REQUEST_CODE = 101;
    public static final int ENVY_BOX_ACTIVITY_REQUEST_CODE = 102;
    public static final int POST_DETAILS_ACTIVITY_REQUEST_CODE = 103;
    public static final String POST_DETAILS_ACTIVITY_POST_REMOVED_ACTION = "com.eldevex.envy.activities.PostDetailActivity.POST_REMOVED_ACTION";
    public static final String POST_DETAILS_ACTIVITY_POST_CHANGED_ACTION= "com.eldevex.envy.activities.PostDetailActivity.POST_CHANGED_ACTION";
    public static final int COMMENTS_LIST_FRAGMENT_REQUEST_CODE = 104;
    public static final String COMMENTS_LIST_FRAGMENT_COMMENT_NUMBER_CHANGED_ACTION = "com.eldevex.envy.comments.CommentsListFragment.COMMENT_NUMBER_CHANGED_ACTION";
    public static final int DETAIL_POPUP_ACTIVITY_REQUEST_CODE = 105;
    public static final String DETAIL_POPUP_ACTIVITY_POST_REMOVED_ACTION = "com.eldevex.envy.activities.DetailPopupActivity.POST_REMOVED_ACTION";
    public static final int COMMENTS_ACTIVITY_REQUEST_CODE = 106;
    public static final String COMMENTS_ACTIVITY_COMMENT_NUMBER_CHANGED_ACTION = "com.eldevex.envy.activities.CommentsActivity.COMMENT_NUMBER_CHANGED_ACTION";

    /**
     * Because the codes are distinct, at most one handler matches a given requestCode. If that
     * handler catches an exception and returns false, the later handlers are tried but cannot
     * match, so the method returns false and the caller can treat the result as unhandled.
     */
    public static boolean handleOnActivityResult(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (tryToHandleFollowersResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryToHandleAddPostResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryToHandleEnvyBoxActivityResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryTohandlePostDetailsActivityResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryToHandleCommentListFragmentResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryToHandleDetailPopupActivityResponse(activity, requestCode, resultCode, data))
            return true;
        if (tryToHandleCommentsActivityResponse(activity, requestCode, resultCode, data))
            return true;

        return false;
    }

    private static boolean tryToHandleFollowersResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == FOLLOWERS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The activity is notified before the fragments; if it throws, the fragment
                    // loop is skipped and the handler returns false.
                    activity.onFollowListsChanged();

                    List<Fragment> fragments = getAllFragments(activity);
                    // getAllFragments returns a list, possibly empty, so the loop simply does
                    // nothing when no tagged fragment exists.
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            // Fragments that are not BaseFragment instances get no notification.
                            if (f instanceof BaseFragment)
                                ((BaseFragment) f).onFollowListsChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Also reached for any result other than RESULT_OK, such as a cancel, so the code is
            // consumed and later handlers never see it.
            return true;
        }

        return false;
    }

    private static boolean tryToHandleAddPostResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_POST_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    activity.onNewPostAdded();

                    List<Fragment> fragments = getAllFragments(activity);
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f instanceof BaseFragment)
                                ((BaseFragment) f).onNewPostAdded();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private static boolean tryToHandleEnvyBoxActivityResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == ENVY_BOX_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    activity.onItemAddedToEnvyBox();

                    List<Fragment> fragments = getAllFragments(activity);
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f instanceof BaseFragment)
                                ((BaseFragment) f).onItemAddedToEnvyBox();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Unlike the three handlers above, this one reads the intent action to decide between a
     * removal notice and a change notice.
     */
    private static boolean tryTohandlePostDetailsActivityResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == POST_DETAILS_ACTIVITY_REQUEST_CODE) {
            try {
                // For RESULT_OK with POST_CHANGED_ACTION the else branch runs. Any other action,
                // null data, or a missing "post" extra notifies no one, but the method still
                // returns true.
                if (resultCode == Activity.RESULT_OK && data != null && FlowHelper.POST_DETAILS_ACTIVITY_POST_REMOVED_ACTION.equals(data.getAction())) {
                    if (data.hasExtra("post")) {
                        FeedItem post = data.getParcelableExtra("post");
                        activity.onFeedItemRemoved(post);

                        List<Fragment> fragments = getAllFragments(activity);
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                if (f instanceof BaseFragment)
                                    ((BaseFragment) f).onFeedItemRemoved(post);
                            }
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_OK && data != null && FlowHelper.POST_DETAILS_ACTIVITY_POST_CHANGED_ACTION.equals(data.getAction())) {
                    if (data.hasExtra("post")) {
                        FeedItem post = data.getParcelableExtra("post");
                        activity.onFeedItemChanged(post);

                        List<Fragment> fragments = getAllFragments(activity);
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                if (f instanceof BaseFragment)
                                    ((BaseFragment) f).onFeedItemChanged(post);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    private static boolean tryToHandleCommentListFragmentResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == COMMENTS_LIST_FRAGMENT_REQUEST_CODE) {
            try {
                if (resultCode == Activity.RESULT_OK && data != null && FlowHelper.COMMENTS_LIST_FRAGMENT_COMMENT_NUMBER_CHANGED_ACTION.equals(data.getAction())) {
                    // Both extras must be present. getIntExtra falls back to 0 only if
                    // comment_count holds a value of another type.
                    if (data.hasExtra("post_id") && data.hasExtra("comment_count")) {
                        String postId = data.getStringExtra("post_id");
                        int commentCount = data.getIntExtra("comment_count", 0);

                        activity.onCommentCountChanged(postId, commentCount);

                        List<Fragment> fragments = getAllFragments(activity);
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                if (f instanceof BaseFragment)
                                    ((BaseFragment) f).onCommentCountChanged(postId, commentCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Same flow as the post-details removal branch, but this screen puts the removed item under
     * the "item" extra rather than "post".
     */
    private static boolean tryToHandleDetailPopupActivityResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == DETAIL_POPUP_ACTIVITY_REQUEST_CODE) {
            try {
                if (resultCode == Activity.RESULT_OK && data != null && FlowHelper.DETAIL_POPUP_ACTIVITY_POST_REMOVED_ACTION.equals(data.getAction())) {
                    if (data.hasExtra("item")) {
                        FeedItem post = data.getParcelableExtra("item");
                        activity.onFeedItemRemoved(post);

                        List<Fragment> fragments = getAllFragments(activity);
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                if (f instanceof BaseFragment)
                                    ((BaseFragment) f).onFeedItemRemoved(post);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Mirrors the comment-list handler, but uses its own request code and action string.
     */
    private static boolean tryToHandleCommentsActivityResponse(CustomFontActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == COMMENTS_ACTIVITY_REQUEST_CODE) {
            try {
                if (resultCode == Activity.RESULT_OK && data != null && FlowHelper.COMMENTS_ACTIVITY_COMMENT_NUMBER_CHANGED_ACTION.equals(data.getAction())) {
                    if (data.hasExtra("post_id") && data.hasExtra("comment_count")) {
                        String postId = data.getStringExtra("post_id");
                        int commentCount = data.getIntExtra("comment_count", 0);

                        activity.onCommentCountChanged(postId, commentCount);

                        List<Fragment> fragments = getAllFragments(activity);
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                if (f instanceof BaseFragment)
                                    ((BaseFragment) f).onCommentCountChanged(postId, commentCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Collects fragments tagged FRAGMENT_0, FRAGMENT_1 and so on, in order, and stops at the first
     * missing index. With tags FRAGMENT_0, FRAGMENT_1 and FRAGMENT_3, only the first two are
     * returned because FRAGMENT_2 is absent.
     */
    private static List<Fragment> getAllFragments(FragmentActivity activity) {
        List<Fragment> fragments = new ArrayList<>();

        try {
            Fragment f;
            int i = 0;
            f = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_" + Integer.toString(i));

            while (f != null) {
                fragments.add(f);

                f = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_" + Integer.toString(++i));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return fragments;
    }
}
