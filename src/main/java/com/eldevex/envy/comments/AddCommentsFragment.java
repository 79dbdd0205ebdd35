/*
 * Lets the user write a comment on one post and submit it. The post id goes from newInstance
 * through the arguments into mPostId in onCreate. The save button reads the text field and asks
 * the data provider to post the comment, with this fragment as the callback. onSuccess then pops
 * the screen or shows a retry message.
 */
package com.eldevex.envy.comments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;

public class AddCommentsFragment extends BaseFragment implements HttpResponse<Boolean>{


    public static AddCommentsFragment newInstance(String post_id) {
        Bundle args = new Bundle();
        // A null id is left out of the bundle, so onCreate reads back the null default.
        if(post_id != null)
            args.putString("post_id",post_id);

        AddCommentsFragment fragment = new AddCommentsFragment();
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
        final View view = inflater.inflate(R.layout.fragment_add_comments, container, false);

        // Setup save button
        baseInit(view);

        // Return view
        return view;
    }

    private void baseInit(@NonNull final View view){
        if(view == null)
            return;

        View saveBtn = view.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideKeyboard();

                String comment = ((EditText)view.findViewById(R.id.commentfield)).getText().toString();

                // Only an empty string is rejected; whitespace such as "  " is still posted.
                if(comment.isEmpty()){
                    simpleDialog("Please enter a comment before submitting");
                }else {
                    showIndicator();
                    getDataProvider().postComment(getContext(), mPostId, comment,
                            AddCommentsFragment.this);
                }
            }
        });
    }

    @Override public void onSuccess(Boolean success) {
        if(success){
            hideIndicator();
            // Popping returns to the screen below; CommentsListFragment refetches in onResume, so
            // the new comment appears there.
            popBackStack();
        }else{
            simpleDialog("Please try again later");
            hideIndicator();
        }
    }

    private String mPostId;
}
