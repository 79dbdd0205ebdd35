/*
 * Third post step: shows the chosen pictures, takes a comment and a public flag, and opens
 * CreatePostStep4 once the comment is not empty. The public flag is written to
 * dataSingleton.isPostPublic when the view is built and on every checkbox change, but the comment
 * is copied to dataSingleton.comment only on Next. A counter shows how many characters remain of a
 * limit read from resources, and clicking or focusing the comment scrolls the page to its bottom.
 */
package com.eldevex.envy.post;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.singleton.dataSingleton;

public class CreatePostStep3 extends BaseFragment {

    View view;
    int [] thumbHolders = new int[]{R.id.container1, R.id.container2, R.id.container3};
    int [] thumbIds = new int[]{R.id.thumb1, R.id.thumb2, R.id.thumb3};
    /**
     * Starts true; follows the checkbox and is copied to dataSingleton.isPostPublic.
     */
    boolean isPublic = true;
    EditText notetext;
    /**
     * Comment length limit from resources, read at the start of onCreateView, before the counter
     * can use it.
     */
    private int mMaxCommentLength;


    @Override
    public void onStart(){
        super.onStart();
        hideKeyboard(getView());
    }

    private ScrollView mScrollView;
    /**
     * Runs 100 ms later, after the current click or focus event is handled, and scrolls to the
     * measured height of the first child, which is the bottom of the content; any failure, such as
     * a missing child, is logged and ignored.
     */
    private void scrollView(){
        if(mScrollView!=null){
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mScrollView.smoothScrollTo(0, mScrollView.getChildAt(0).getMeasuredHeight());
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }


                }
            }, 100L);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMaxCommentLength = getResources().getInteger(R.integer.max_post_comment_length);
        view = inflater.inflate(R.layout.fragment_create_post_step3, container, false);
        // All three slots start hidden and only the first postBitmaps.size() are shown, so at most
        // three pictures can be shown.
        for(int x = 0; x<thumbHolders.length; x++){
            view.findViewById(thumbHolders[x]).setVisibility(View.GONE);
        }
        // Written before any checkbox change so the next steps see a value even if the box is
        // never touched.
        dataSingleton.getInstance().isPostPublic = isPublic;
        for(int x = 0; x < dataSingleton.getInstance().postBitmaps.size(); x++){
            view.findViewById(thumbHolders[x]).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(thumbIds[x])).setImageBitmap(dataSingleton.getInstance().postBitmaps.get(x));
        }

        view.findViewById(R.id.backfooter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getView());
                popBackStack();
            }
        });
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getView());
                // Any non-empty text passes, even spaces only, and the comment reaches
                // dataSingleton only here.
                if(!notetext.getText().toString().isEmpty()){
                    dataSingleton.getInstance().comment = notetext.getText().toString();
                    replaceFragmentAddBackstack(new CreatePostStep4());
                }
                else{
                    simpleDialog("Please add a comment");
                }
            }
        });

        ((CheckBox)view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isPublic = b;
                dataSingleton.getInstance().isPostPublic = isPublic;
            }
        });


        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        notetext = (EditText) view.findViewById(R.id.note);
        notetext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Counts down from the limit by the current length: with a limit of 200 and 199
                // characters typed, numLeft is 1 and the singular label is shown.
                int numLeft = mMaxCommentLength - charSequence.length();
                ((TextView) view.findViewById(R.id.characters)).setText(numLeft+" characters left");
                if(numLeft==1){
                    ((TextView) view.findViewById(R.id.characters)).setText(numLeft+" character left");

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        notetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView();
            }
        });

        // Fires both on gaining and on losing focus, and both cases scroll.
        notetext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                scrollView();
            }
        });



        return view;
    }


}
