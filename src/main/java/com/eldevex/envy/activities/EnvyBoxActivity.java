/*
 * Saves one post, given as JSON under "bean_data", into a folder. On start it fetches the user's
 * folders from API_GET_FOLDERS and lists them. The user either picks an existing folder, whose
 * saved note is then loaded, or types a new folder name of at least three characters. Either path
 * hides the list and the add button, locks the name field and shows the note area. Save then posts
 * to save/<postId> with the folder and note, and returns RESULT_OK on success.
 */
package com.eldevex.envy.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.models.FolderModel;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvyBoxActivity extends CustomFontActivity {
    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    /**
     * Each row is inflated from list_envybox_item on every call and shows only the folder name.
     */
    public class EnvyBoxAdapter extends ArrayAdapter<FolderModel> {
        Context context;
        int LayoutResourceId;
        ArrayList<FolderModel> data = null;

        public EnvyBoxAdapter(Context context, int layoutResourceId, ArrayList<FolderModel> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FolderModel item = data.get(position);
            // Casting context to Activity means the adapter must be built with an Activity, as
            // setFolders does with this.
            View view = ((Activity)context).getLayoutInflater().inflate(R.layout.list_envybox_item,parent,false);

            ((TextView)view.findViewById(R.id.title)).setText(item.getName());

            return view;
        }
    }

    FeedItem bean;
    ArrayList<FolderModel> folders = new ArrayList<FolderModel>();
    /**
     * savePost reads these two fields: a non-null selected folder wins, and otherwise folderName
     * names a new folder.
     */
    FolderModel selected = null;
    String folderName = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_envy_box);

        String beanData = getIntent().getStringExtra("bean_data");
        bean = new Gson().fromJson(beanData, FeedItem.class);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String typedName = ((EditText)findViewById(R.id.searchfield)).getText().toString();
                // Length counts every character with no trimming, so "ab" is rejected while "abc"
                // and "  a" pass.
                if(typedName.length() < 3) {
                    simpleDialog("Please enter at least 3 characters");
                }
                else {
                    // The raw typed name is kept for the request; the field only shows it with a
                    // label prefix, and disabling it stops further edits.
                    folderName = typedName;
                    ((EditText)findViewById(R.id.searchfield)).setText("EnvyBox: "+typedName);
                    ((EditText)findViewById(R.id.searchfield)).setEnabled(false);
                    findViewById(R.id.folders).setVisibility(View.GONE);
                    findViewById(R.id.add).setVisibility(View.GONE);
                    findViewById(R.id.noteContainer).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePost();
            }
        });

        RequestParams params = new RequestParams();
        HTTPClient.get(this, HTTPClient.API_GET_FOLDERS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Clearing first keeps a repeated response from adding duplicate folders.
                folders.clear();
                try {
                    // A response without a "folders" array throws JSONException, which is printed,
                    // and setFolders is then not called.
                    JSONArray json = response.getJSONArray("folders");

                    for(int i = 0; i < json.length(); i++) {
                        FolderModel model = new Gson().fromJson(json.getJSONObject(i).toString(), FolderModel.class);
                        folders.add(model);

                    }
                    setFolders();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so no folder list is set, but a new name can still be typed.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    void savePost() {
        String note = ((EditText)findViewById(R.id.notefield)).getText().toString();

        String itemid = bean.getObject().getId();

        RequestParams params = new RequestParams();
        // A picked folder sends both its id and its name; a new folder sends only the typed name.
        if(selected != null) {
            params.put("folderId",selected.getId());
            params.put("folderName",selected.getName());
        }
        else {
            params.put("folderName",folderName);
        }
        params.put("note",note);

        // The indicator is hidden again on success and on both kinds of failure.
        showIndicator();
        HTTPClient.post(this, "save/" + itemid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                hideIndicator();
            }
        });
    }

    private void setFolders()  {
        EnvyBoxAdapter mAdapter = new EnvyBoxAdapter(this, R.layout.list_search_item, folders);
        ListView list = (ListView)findViewById(R.id.folders);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                findViewById(R.id.folders).setVisibility(View.GONE);
                findViewById(R.id.add).setVisibility(View.GONE);
                findViewById(R.id.noteContainer).setVisibility(View.VISIBLE);

                // The adapter is backed by this same list, so the clicked position indexes folders
                // directly.
                final FolderModel item = folders.get(position);
                ((EditText)findViewById(R.id.searchfield)).setText("EnvyBox: "+item.getName());
                ((EditText)findViewById(R.id.searchfield)).setEnabled(false);
                selected = item;

                // The server's note replaces whatever is in the note field when the response
                // arrives.
                getFolderNote(item);

            }
        });
    }

    void getFolderNote(FolderModel folder) {
        RequestParams params = new RequestParams();
        HTTPClient.get(this, "save/folders/"+folder.getId()+"/note", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing "note" key throws JSONException, and the field is left as it was.
                    String note = response.getString("note");
                    ((EditText)findViewById(R.id.notefield)).setText(note);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }
}
