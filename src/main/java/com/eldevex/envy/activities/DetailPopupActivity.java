/*
 * Shows a popup of actions for one feed post, which arrives as JSON under "bean_data" and is
 * parsed into a FeedItem with Gson. The user can share the post's place details as plain text,
 * pass the same JSON on to FlagActivity, email support, or delete the post. The delete button is
 * visible only when the post's permissions allow deletion. Delete asks for confirmation, then
 * sends a DELETE to posts/<id> with confirm=true. On success it returns RESULT_OK to the caller
 * with the removed-post action and the item.
 */
package com.eldevex.envy.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.utils.FlowHelper;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class DetailPopupActivity  extends CustomFontActivity {
    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected boolean transparentNavbar() {
        return true;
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_popup);

        // Every handler below reads from this one parsed bean, so callers must always supply the
        // post JSON under this key.
        String beanData = getIntent().getStringExtra("bean_data");
        final FeedItem bean = new Gson().fromJson(beanData, FeedItem.class);

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish() only schedules the close, so the rest of this handler still runs and
                // starts the chooser.
                finish();
                // Builds lines of the form "name, street1 street2", "city, state zip", then phone,
                // then the post URL. String concatenation writes any null field as the text
                // "null".
                String message = bean.getPlace().getName() +
                        ", " + bean.getPlace().getAddress().getStreet1() + " " + bean.getPlace().getAddress().getStreet2() +
                        "\n" + bean.getPlace().getAddress().getCity() + ", " + bean.getPlace().getAddress().getState() + " " + bean.getPlace().getAddress().getZip();
                message += "\n" + bean.getPlace().getPhone();
                message += "\n" + bean.getObject().getUrl();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Clears the app that receives the share from this task when the task is reset.
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_SUBJECT,"Download the Envy App: ");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(share, "Share Post!"));

            }
        });

        findViewById(R.id.flag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Forwards the raw JSON string rather than the parsed bean, so FlagActivity parses
                // the same post itself.
                Intent intent = new Intent(DetailPopupActivity.this,FlagActivity.class);
                intent.putExtra("bean_data",beanData);
                startActivityForResult(intent,1);
                finish();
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

        // Only the visibility depends on the permission; the click listener below is attached
        // either way.
        if(bean.getPermissions().getCanDelete()) {
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.delete).setVisibility(View.GONE);
        }

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(DetailPopupActivity.this).create();
                alertDialog.setTitle("Delete Post");
                alertDialog.setMessage("This post will be deleted, are you sure?");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No, Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" closes the whole popup, not just the dialog.
                        finish();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        RequestParams params = new RequestParams();
                        params.put("confirm", true);
                        // The post id goes into the path, and confirm=true goes in the request
                        // parameters.
                        HTTPClient.delete(DetailPopupActivity.this, "posts/"+bean.getObject().getId(), params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // The caller matches this action through the FlowHelper constant
                                // and reads the removed post from "item".
                                Intent intent = new Intent(FlowHelper.DETAIL_POPUP_ACTIVITY_POST_REMOVED_ACTION);
                                intent.putExtra("item",bean);
                                setResult(RESULT_OK,intent);
                                finish();
                            }

                            // On either failure form, no result is set, the popup stays open and
                            // the user is asked to try again.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                simpleDialog("Please try again later");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                simpleDialog("Please try again later");
                            }

                        });
                    }
                });
                alertDialog.show();
            }
        });
    }
}
