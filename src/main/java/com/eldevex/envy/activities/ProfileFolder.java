/*
 * Fetches a JSON feed from the URL passed in the launching intent, shows its posts as a grid of
 * thumbnails, and opens a post's detail screen when a cell is tapped. onCreate reads the extras
 * and calls getFeedUrl. Its success callback fills the shared feedResults list, builds a
 * ProfileAdapter over that list and wires up the grid. A non-empty "name" extra switches the
 * screen into EnvyBox mode, which reads posts from a different response key and adds a footer with
 * the box title and an editable note. In that mode, tapping the footer's EDIT/DONE label while the
 * note is focused calls saveNote with the id and name taken from the response.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.models.FeedItem;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFolder extends CustomFontActivity {

    String url;
    String name;
    String envyId;
    /**
     * True only when the intent carried a non-null, non-empty "name". It picks the "posts" or
     * "results" key and decides whether the note footer is built.
     */
    Boolean isEnvyBox = false;
    /**
     * Filled from the response and shared by the adapter and the item click handler, so a clicked
     * position is looked up in the same list the grid draws.
     */
    ArrayList<JSONObject> feedResults = new ArrayList<JSONObject>();
    /**
     * This field, editStatus and envyName are set only in EnvyBox mode, when the footer is
     * inflated.
     */
    EditText noteField;
    TextView editStatus;
    String envyName;

    @Override
    protected String customNavbarText()
    {
        return null;
    }

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour()
    {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_folder);

        Intent intent = getIntent();
        // Both a missing and an empty "name" extra leave the screen in normal feed mode.
        url= intent.getStringExtra("url");
        name = intent.getStringExtra("name");
        if (name != null)
        {
            if (!name.isEmpty())
                isEnvyBox = true;
        }
        getFeedUrl(url);
	}

    private void getFeedUrl (String feedUrl)
    {

        final RequestParams param = new RequestParams();

        // Both callbacks hide the indicator first, so it goes away on success and on failure.
        showIndicator();

        HTTPClient.getUrl(ProfileFolder.this, feedUrl, param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                JSONArray feedArray = null;
                try
                {
                    // For example, launching with name "Trips" reads response.posts, while
                    // launching without a name reads response.results. A missing key throws a
                    // JSONException, which skips everything below, including setAdapter.
                    if (isEnvyBox)
                        feedArray = response.getJSONArray("posts");
                    else
                        feedArray = response.getJSONArray("results");

                    // Copies each JSON element into feedResults in response order.
                    for (int i = 0; i < feedArray.length(); i++)
                    {
                        feedResults.add(feedArray.getJSONObject(i));
                    }

                    final ProfileAdapter adapter = new ProfileAdapter(ProfileFolder.this,  R.layout.list_profile_item, feedResults);


                    GridViewWithHeaderAndFooter list = (GridViewWithHeaderAndFooter)findViewById(R.id.list);

                    // spacer so the first row is not hidden behind the top navbar
                    View v = getLayoutInflater().inflate(R.layout.top_navbar_placeholder, null);
                    list.addHeaderView(v);

                    if (isEnvyBox)
                    {
                        final LayoutInflater inflater = LayoutInflater.from(ProfileFolder.this);
                        View footer = inflater.inflate(R.layout.list_feed_footer, null);

                        TextView title = (TextView) footer.findViewById(R.id.title);
                        // getString throws if "name", "id" or "note" is absent. That aborts the
                        // footer setup and also skips attaching the adapter.
                        title.setText("EnvyBox: " + response.getString("name"));

                        envyId = response.getString("id");
                        envyName = response.getString("name");

                        noteField = (EditText)footer.findViewById(R.id.notefield);
                        editStatus = (TextView)footer.findViewById(R.id.edit);

                        noteField.setText(response.getString("note"));

                        editStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The label works as a toggle. If the note is focused, the
                                // keyboard is hidden and the note is saved. Otherwise the keyboard
                                // is shown and the note takes focus. The focus listener below
                                // changes the label text.
                                if (noteField.hasFocus())
                                {
                                    hideKeyboard();
                                    if (isEnvyBox)
                                    {
                                        saveNote(noteField.getText().toString(), envyName, envyId);
                                    }
                                }
                                else
                                {
                                    showKeyboard();
                                    noteField.requestFocus();
                                }
                            }
                        });

                        noteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                // The label follows focus: "DONE" while the note is being edited,
                                // "EDIT" otherwise. Losing focus does not save; only the label tap
                                // calls saveNote.
                                if (!hasFocus)
                                {
                                    editStatus.setText("EDIT");
                                }
                                else
                                {
                                    editStatus.setText("DONE");
                                }
                            }
                        });

                        // The footer is added as not selectable, so taps on it are not passed to
                        // the item click listener.
                        list.addFooterView(footer, null, false);
                    }

                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The post is handed to the detail screen as a serialized JSON string
                            // under "bean_data", started with request code 1.
                            JSONObject post = feedResults.get(position);
                            Intent in = new Intent(ProfileFolder.this, PostDetailActivity.class);

                            in.putExtra("bean_data", post.toString());
                            startActivityForResult(in, 1);
                        }
                    });


                    Log.w("feed", response.toString());
                }
                catch (JSONException e)
                {
                    // On a parse error the stack trace is printed and nothing is shown. The
                    // indicator was already hidden above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the indicator is hidden and no message is shown.
                hideIndicator();

            }

        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Builds one grid cell per JSON post by converting it to a FeedItem and loading its first
     * media image.
     */
    public class ProfileAdapter extends ArrayAdapter<JSONObject> {

        ProfileFolder context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;
        /**
         * Shared ImageLoader singleton, used for every row this adapter builds.
         */
        ImageLoader imageLoader = ImageLoader.getInstance();

        public ProfileAdapter(ProfileFolder context, int LayoutResourceId, ArrayList<JSONObject> data) {
            super(context, LayoutResourceId, data);

            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        /**
         * Inflates a fresh row on every call and never reuses the passed-in view.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            JSONObject feedItem = data.get(position);

            LayoutInflater inflater = this.context.getLayoutInflater();
            View row = inflater.inflate( R.layout.list_profile_folder_list_item, parent, false);

            // Converts the JSONObject to a string and parses it back into a FeedItem with Gson, so
            // the typed getters below can be used.
            FeedItem feed = new Gson().fromJson(feedItem.toString(), FeedItem.class);

            // Shows the transparent stub while loading, fades the bitmap in over 500 ms, and
            // caches it on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.transp)
                    .displayer(new FadeInBitmapDisplayer(500))
                    .cacheOnDisk(true)
                    .build();

            // Only the URL of the first media entry of the post's object is shown as the
            // thumbnail.
            String url = feed.getObject().getMedia().get(0).getUrl();
            ImageView image = (ImageView) row.findViewById(R.id.image);
            imageLoader.displayImage(url, image, options);

            return row;

        }

    }




    /**
     * Sends {"note": note, "folderName": folderName} by PUT to "save/folders/{folderId}/note" and
     * reports the outcome in a toast. For example, folderId "7" targets "save/folders/7/note".
     */
    private void saveNote(String note, String folderName, String folderId)
    {

        JSONObject postRequest = new JSONObject();
        try
        {
            postRequest.put("note", note);
            postRequest.put("folderName", folderName);
        }
        catch (JSONException e) {
            // If building the body fails, the request is still sent with whatever fields were
            // added before the exception.
            e.printStackTrace();
        }

        HTTPClient.put(ProfileFolder.this, "save/folders/" + folderId + "/note", postRequest, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(ProfileFolder.this ,"Description updated.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ProfileFolder.this ,"", Toast.LENGTH_SHORT).show();
                Toast.makeText(ProfileFolder.this ,"Description update failed.", Toast.LENGTH_SHORT).show();
            }

        });

    }



}
