/*
 * Shows the comments of one post in a list and opens the add-comment form. The post id given to
 * newInstance is stored in mPostId during onCreate. Each onResume, including a return from
 * AddCommentsFragment, fetches the comments through the data provider with this fragment as the
 * callback. onSuccess reports the comment count to a hosting CustomFontActivity, fills the
 * ListView through CommentsAdapter, adds a header spacer once and reveals the empty-state view
 * when there are no comments. The indicator shown before each fetch is hidden at the end of
 * onSuccess.
 */
package com.eldevex.envy.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.CustomFontActivity;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.CommentModel;
import com.eldevex.envy.utils.FlowHelper;
import com.eldevex.envy.utils.GlideHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentsListFragment extends BaseFragment implements HttpResponse<List<CommentModel>> {


    public static CommentsListFragment newInstance(String post_id) {
        Bundle args = new Bundle();
        if(post_id != null)
            args.putString("post_id",post_id);

        CommentsListFragment fragment = new CommentsListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mPostId = getArguments().getString("post_id",null);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_comments_list, container, false);

        // Setup add comment button
        baseInit(view);

        // Return view
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreateView refreshes the list each time the fragment
        // returns to the front, such as after a comment is posted and the form is popped.
        if(mPostId != null) getComments();
    }

    void getComments() {
        // Without a post id there is nothing to request, so no indicator is shown.
        if(mPostId == null)
            return;

        showIndicator();
        getDataProvider().getCommentsForPost(getContext(), mPostId, this);

    }

    private void baseInit(@NonNull final View view){
        if(view == null)
            return;

        View addCommentBtn = view.findViewById(R.id.addcomment);
        addCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Adding to the back stack lets popBackStack in AddCommentsFragment return here,
                // where onResume refetches.
                replaceFragmentAddBackstack(AddCommentsFragment.newInstance(mPostId));
            }
        });

    }

    /**
     * Binds CommentModel items to list_comment_item rows; the context must be an Activity because
     * getView casts it to get an inflater.
     */
    public class CommentsAdapter extends ArrayAdapter<CommentModel> {
        Context context;
        CommentsAdapter(Context context, int layoutResourceId, List<CommentModel> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        int LayoutResourceId;

        List<CommentModel> data = null;

        ImageLoader imageLoader = ImageLoader.getInstance();
        @NonNull @Override public View getView(int position, View convertView,
                @NonNull ViewGroup parent) {

            CommentModel item = data.get(position);

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A recycled row keeps its views and only its texts and image are replaced; new rows
            // are inflated without attaching, since the ListView adds them itself.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.list_comment_item,parent,false);

            TextView comment = convertView.findViewById(R.id.comment);
            TextView name = convertView.findViewById(R.id.name);
            TextView date = convertView.findViewById(R.id.date);
            ImageView imageview = convertView.findViewById(R.id.userimage);


            comment.setText(item.getComment());
            name.setText(item.getUser().getName());
            date.setText(item.getAge());

            GlideHelper.load(item.getUser().getProfileImageUrl(), imageview);
            return convertView;
        }
    }

    @Override public void onSuccess(List<CommentModel> commentModelList) {

        // The count goes straight into the activity's onActivityResult as a result for
        // COMMENTS_LIST_FRAGMENT_REQUEST_CODE, and is skipped when the list is null, the fragment
        // is detached or the host is another activity type. For example, five comments send
        // comment_count 5 with this post id.
        if(getFragmentManager() != null && commentModelList != null && getActivity() instanceof CustomFontActivity && isAdded()){
            Intent res = new Intent(FlowHelper.COMMENTS_LIST_FRAGMENT_COMMENT_NUMBER_CHANGED_ACTION);
            res.putExtra("post_id",mPostId);
            res.putExtra("comment_count",commentModelList.size());
            ((CustomFontActivity) getActivity()).onActivityResult(FlowHelper.COMMENTS_LIST_FRAGMENT_REQUEST_CODE,Activity.RESULT_OK,res);
        }

        // The view can be gone when the response arrives after the fragment's view was destroyed;
        // this early return also leaves the indicator showing.
        if(getView() == null)
            return;

        // A new adapter is built for every response, so each fetch replaces the whole list.
        CommentsAdapter adapter = new CommentsAdapter(getActivity(),R.layout.list_comment_item,commentModelList);

        ListView comments = getView().findViewById(R.id.comments);
        // Add the page header so the list is always under the page header; once per list, as
        // this runs on every resume
        if(comments.getHeaderViewsCount() == 0)
            comments.addHeaderView(View.inflate(getContext(),R.layout.top_navbar_placeholder,null));
        comments.setAdapter(adapter);

        // For example, a post with zero comments shows only the header row in the list and reveals
        // the nocomments view.
        if(commentModelList == null || commentModelList.isEmpty()){
            getView().findViewById(R.id.nocomments).setVisibility(View.VISIBLE);
        }

        hideIndicator();
    }

    private String mPostId;
}
