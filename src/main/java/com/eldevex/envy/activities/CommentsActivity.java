/*
 * Shows the comments on one post, whose id arrives as the "post_id" intent extra, and lets the
 * user add a comment from a text field. Loading goes through the shared data provider with this
 * activity as the callback, so every fetch lands in onSuccess, which rebuilds the list adapter and
 * records the comment count. Posting uses a separate callback that, on a true response, refetches
 * the whole list and clears the field. On back, the last counted number is returned to the caller
 * as an activity result so it can update its own copy of the post.
 */
package com.eldevex.envy.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.models.CommentModel;
import com.eldevex.envy.utils.FlowHelper;
import com.eldevex.envy.utils.GlideHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentsActivity extends CustomFontActivity implements HttpResponse<List<CommentModel>> {

    /**
     * Post id from the launching intent, used for fetching, for posting and in the back result;
     * null if the extra is missing.
     */
    private String mPostId;
    /**
     * Size of the latest fetched list; it stays 0 until the first fetch succeeds, so backing out
     * before then reports zero comments.
     */
    private int mCommentNumber;

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        // Shows a back arrow in the top bar; tapping it runs onBackPressed, so the comment count
        // is returned that way too.
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        mPostId = getIntent().getStringExtra("post_id");

        EditText edittext = (EditText) findViewById(R.id.addcomment);
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action submits; returning false lets the framework still apply
                // its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addComment();
                }
                return false;
            }
        });

        // The first load runs on creation; its result arrives in onSuccess below.
        getComments();
    }

    @Override
    public void onBackPressed() {
        // The post id and count travel together so the caller can tell which post changed; the
        // result must be set before super.onBackPressed finishes the activity.
        Intent result = new Intent(FlowHelper.COMMENTS_ACTIVITY_COMMENT_NUMBER_CHANGED_ACTION);
        result.putExtra("post_id", mPostId);
        result.putExtra("comment_count", mCommentNumber);
        setResult(RESULT_OK, result);

        super.onBackPressed();
    }

    void getComments() {
        showIndicator();
        // This activity is both the context and the HttpResponse callback, so the list arrives in
        // onSuccess and failures go to onError.
        getDataProvider().getCommentsForPost(this, mPostId, this);
    }

    void addComment() {
        hideKeyboard();
        // The text is used as typed, without trimming, so only a completely empty field triggers
        // the prompt; a field of spaces is posted.
        String strComment = ((EditText) findViewById(R.id.addcomment)).getText().toString();

        if (strComment.isEmpty()) {
            simpleDialog("Please enter a comment before submitting");
        } else {
            showIndicator();

            // A separate Boolean callback is used so the post result does not reach the
            // list-handling onSuccess of this activity.
            getDataProvider().postComment(this, mPostId, strComment, new HttpResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    // False keeps the typed comment so the user can retry.
                    if (!response) {
                        CommentsActivity.this.onError("Please try again later");
                        return;
                    }
                    // The new comment appears through the refetch rather than being added locally,
                    // and the field is cleared only after a true response.
                    hideIndicator();
                    getComments();

                    EditText edittext = (EditText) findViewById(R.id.addcomment);
                    edittext.setText("");
                }

                @Override
                public void onError(final String message) {
                    // Delegates to the activity's onError, which hides the indicator on the UI
                    // thread and shows the message if it is not empty.
                    CommentsActivity.this.onError(message);
                }
            });
        }
    }

    @Override
    public void onSuccess(List<CommentModel> response) {
        // A null list counts as zero; a list of 3 comments gives 3, which onBackPressed later
        // reports.
        mCommentNumber = (response != null) ? response.size() : 0;

        // An empty list replaces null so the adapter never holds a null list.
        CommentsAdapter adapter = new CommentsAdapter(this, response != null ? response : new ArrayList<CommentModel>());

        final ListView list = (ListView) findViewById(R.id.comments);

        // The spacer header keeps the first row below the top navbar; the check stops each refetch
        // from adding another header.
        if (list.getHeaderViewsCount() == 0) {
            list.addHeaderView(View.inflate(this, R.layout.top_navbar_placeholder, null));
        }

        list.setAdapter(adapter);

        // The empty-state view is shown for a null or empty list and hidden otherwise, so it
        // tracks every refetch.
        if (response == null || response.isEmpty()) {
            findViewById(R.id.nocomments).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nocomments).setVisibility(View.GONE);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Comment rows carry their CommentModel as tag (set in getView); the header
                    // has no such tag, so tapping it does nothing.
                    if (view.getTag() instanceof CommentModel) {
                        ProfileActivity.startProfileActivity(CommentsActivity.this,
                                ((CommentModel) view.getTag()).getUser().getId());
                    }
                }
            });

            // select the last comment once the list has been laid out
            list.post(new Runnable() {
                @Override
                public void run() {
                    // getCount includes the header row, so with 3 comments the count is 4 and
                    // selection 3 is the last comment.
                    list.setSelection(list.getCount() - 1);
                }
            });
        }

        // The indicator is hidden only after the list is bound, whether or not there are comments.
        hideIndicator();
    }

    /**
     * Binds each CommentModel to a list_comment_item2 row and tags the row with its model so the
     * click handler can open the author's profile.
     */
    public class CommentsAdapter extends ArrayAdapter<CommentModel> {

        Context context;

        List<CommentModel> data = null;

        ImageLoader imageLoader = ImageLoader.getInstance();


        CommentsAdapter(Context context, List<CommentModel> data) {
            super(context, R.layout.list_comment_item2, data);
            this.context = context;
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The position is adapter-relative, so the ListView header is already excluded and
            // index 0 is the first comment.
            CommentModel comment = data.get(position);

            // A recycled row is reused when given; every field below is set again, so no text from
            // an earlier comment remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_comment_item2, parent, false);
            }

            TextView comment_view = (TextView) convertView.findViewById(R.id.comment);
            TextView name_view = (TextView) convertView.findViewById(R.id.name);
            TextView date_view = (TextView) convertView.findViewById(R.id.date);
            ImageView userImage = (ImageView) convertView.findViewById(R.id.userimage);

            comment_view.setText(comment.getComment());
            name_view.setText(comment.getUser().getName());
            date_view.setText(comment.getAge());

            // The author's profile image is loaded into the row's image view through GlideHelper.
            GlideHelper.load(comment.getUser().getProfileImageUrl(), userImage);

            // The tag lets the activity's item click listener find the comment, and from it the
            // user id, for this row.
            convertView.setTag(comment);

            return convertView;
        }
    }
}
