/*
 * Asks the user to confirm reporting one post, which arrives as JSON under "bean_data". Go back
 * just closes the screen. Flag posts to posts/<id>/flag with no parameters and closes the screen
 * only on success. Info opens an email chooser addressed to support.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.FeedItem;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FlagActivity extends CustomFontActivity {
    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flag);

        String beanData = getIntent().getStringExtra("bean_data");
        final FeedItem bean = new Gson().fromJson(beanData, FeedItem.class);

        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.flagpost).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // Only the post id from the parsed bean is used, placed in the path; the body
                // parameters are empty.
                HTTPClient.post(FlagActivity.this, "posts/"+bean.getObject().getId()+"/flag", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        finish();
                    }

                    // Neither failure form closes the screen or shows a message, so the user can
                    // press flag again or go back.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }
                });
            }
        });

        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a mailto URI from its parts; the chooser lets the user pick which mail
                // app opens it.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                startActivity(Intent.createChooser(email, "Send email..."));
            }
        });

    }
}
