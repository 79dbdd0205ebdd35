/*
 * Shows a summary of a draft post and publishes it. The category, comment, visibility flag and
 * image bitmaps come from dataSingleton, and the business details come from the PlaceEntity passed
 * to newInstance. Publishing runs as a chain of callbacks: save creates the post, its response
 * sets postId and fills the parallel uploadUrl and uploadImg lists, and uploadNextImage sends them
 * one at a time. After the last upload, finalizePost closes the post and finishes with RESULT_OK.
 * The loading indicator stays up from save until a success or failure callback hides it.
 */
package com.eldevex.envy.post;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.JsonHandler;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.PlaceEntity;
import com.eldevex.envy.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class CreatePostReview extends BaseFragment {

    EditText notetext;
    private PlaceEntity mPlace;
    View view;
    /**
     * Parallel arrays: the i-th container holds the i-th thumbnail ImageView.
     */
    int[] thumbHolders = {R.id.container1, R.id.container2, R.id.container3};
    int[] thumbIds = {R.id.thumb1, R.id.thumb2, R.id.thumb3};
    String postId;
    /**
     * Filled in save's success callback; uploadUrl.get(i) is the destination for uploadImg.get(i),
     * and uploadIndex is the entry currently being sent.
     */
    public ArrayList<String> uploadUrl;
    public ArrayList<Bitmap> uploadImg;
    int uploadIndex = 0;



    public CreatePostReview() {
        // Required empty public constructor
    }

    public static CreatePostReview newInstance(PlaceEntity p) {

        Bundle args = new Bundle();
        args.putParcelable("place", p);

        CreatePostReview fragment = new CreatePostReview();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "place" argument mPlace stays null, and onCreateView then finishes instead of
        // building the screen.
        if ( getArguments() != null && getArguments().containsKey("place")) {
            mPlace = getArguments().getParcelable("place");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        hideKeyboard(getView());
    }

    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle bundle) {
        view = inflater.inflate(R.layout.fragment_create_post_review, container, false);

        hideKeyboard();

        if ( mPlace == null ) {
            finish();
            return  view;
        }

        // All holders are hidden first, then one is shown for each post bitmap, so unused slots
        // stay hidden.
        for ( int i = 0 ; i < thumbHolders.length; i++ ) {
            view.findViewById(thumbHolders[i]).setVisibility(View.GONE);
        }
        for ( int i = 0 ; i < dataSingleton.getInstance().postBitmaps.size(); i++ ) {
            view.findViewById(thumbHolders[i]).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(thumbIds[i])).setImageBitmap(dataSingleton.getInstance().postBitmaps.get(i));
        }


        view.findViewById(R.id.backfooter).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                popBackStack();
            }
        });
        view.findViewById(R.id.post).setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v){
                save();
            }
        });
        // Builds a block such as "BUSINESS\nName\n Street, City,
        // State\n\nWEBSITE\n...\n\nPHONE\n...".
        String businessText = "BUSINESS\n"+mPlace.getName()+"\n";
        businessText += " " + mPlace.getAddress().getStreet1();
        businessText += ", " + mPlace.getAddress().getCity();
        businessText += ", " + mPlace.getAddress().getState();
        businessText += "\n\nWEBSITE\n"+mPlace.getWebsite();
        businessText += "\n\nPHONE\n"+mPlace.getPhone();


        // If the category has no "name", the JSONException skips every setText after it, leaving
        // the comment, business and visibility texts unset.
        try {
            ((TextView)view.findViewById(R.id.category)).setText(dataSingleton.getInstance().postCategory.getString("name"));
            ((TextView)view.findViewById(R.id.comment)).setText(dataSingleton.getInstance().comment);
            ((TextView)view.findViewById(R.id.business)).setText(businessText);
            String publicText = "YOUR POST WILL BE PUBLIC";
            if ( !dataSingleton.getInstance().isPostPublic ) {
                publicText = "YOUR POST WILL BE PRIVATE";
            }
            ((TextView)view.findViewById(R.id.publictxt)).setText(publicText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }


    void save() {
        showIndicator();
        RequestParams rp = new RequestParams();

        // A missing category "id" throws before placeId is added, and the request is still sent
        // without either field.
        try {
            rp.put("categoryId",dataSingleton.getInstance().postCategory.getString("id"));
            rp.put("placeId",mPlace.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rp.put("description", dataSingleton.getInstance().comment);
        rp.put("public", dataSingleton.getInstance().isPostPublic);

        HTTPClient.post(getContext(), "posts", rp, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response must carry "id", "fileUploadEndpoint" and "variations"; if any is
                // missing, the catch runs and no upload starts.
                JSONArray variations = new JSONArray();

                try {
                    postId = response.getString("id");
                    String fileEndpoint = response.getString("fileUploadEndpoint");
                     variations = response.getJSONArray("variations");
                    uploadUrl = new ArrayList<>();
                    uploadImg = new ArrayList<>();
                    // Order is each image's original followed by its variations: with two images
                    // and variation keys k1 and k2, the six URLs are 0/original, 0/k1, 0/k2,
                    // 1/original, 1/k1, 1/k2.
                    for ( int i = 0 ; i < dataSingleton.getInstance().postBitmaps.size(); i++ ) {
                        uploadUrl.add(fileEndpoint + "/" + i + "/original");
                        Bitmap b = dataSingleton.getInstance().postBitmaps.get(i);
                        uploadImg.add(b);

                        for ( int x = 0; x < variations.length(); x ++ ){
                            JSONObject v = variations.getJSONObject(x);
                            String key = v.getString("key");
                            double width = v.getDouble("width");
                            uploadUrl.add(fileEndpoint + "/" + i + "/" + key);
                            // Each variation is a square of width by width pixels, whatever the
                            // source aspect ratio; a width of 320.7 becomes 320.
                            Bitmap bm = Bitmap.createScaledBitmap(b, (int)width, (int)width, false);
                            uploadImg.add(bm);
                        }
                    }

                    // Uploads start from the first entry, and each success callback starts the
                    // next one.
                    uploadIndex = 0;
                    uploadNextImage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("rsp",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                simpleDialog("Please try again later");
                hideIndicator();
            }
        });

    }

    /**
     * Called only after every image has uploaded; it uses the postId saved from save's response.
     */
    void finalizePost() {
        RequestParams rp = new RequestParams();
        HTTPClient.post(getContext(), "posts/" + postId + "/finalize", rp, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                // getActivity is null once the fragment is detached, so the result is set only
                // while it is attached.
                if ( getActivity() != null ) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                simpleDialog("Could not post, please try again later");
            }
        });
    }

    /**
     * Sends the entry at uploadIndex as a JPEG at quality 70, built in memory and posted as the
     * "file" part named file.jpg, to the full URL built in save. Only one request is in flight at
     * a time.
     */
    private void uploadNextImage() {

        String url = uploadUrl.get(uploadIndex);
        Bitmap bi = uploadImg.get(uploadIndex);

        RequestParams rp = new RequestParams();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bi.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        rp.put("file", new ByteArrayInputStream(byteArray), "file.jpg");

        HTTPClient.postFull(getContext(),url, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The last index triggers finalizePost, and any other index moves on to the next
                // entry; there are uploadUrl.size() requests in total before finalizing.
                if ( uploadIndex == uploadUrl.size() - 1 ) {
                    finalizePost();
                } else {
                    uploadIndex++;
                    uploadNextImage();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideIndicator();
                simpleDialog("Could not post, please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                simpleDialog("Could not post, please try again later");
            }

        });
    }

}
