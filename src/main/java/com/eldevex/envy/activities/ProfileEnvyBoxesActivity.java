/*
 * Lists the folders returned by HTTPClient.API_GET_FOLDERS and lets each be opened or deleted.
 * getProfile fetches them, refills the profile list and rebuilds the adapter, decoration and swipe
 * handler on every load. FolderHolder tints each row from a three-shade cycle and on tap opens
 * ProfileFolder with that folder's URL and name. A left swipe asks for confirmation in a dialog,
 * and every outcome ends in a fresh getProfile, which removes the row or puts it back.
 */
package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.utils.NavbarPlaceholderItemDecorator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEnvyBoxesActivity extends CustomFontActivity {

    /**
     * Folder objects in server order; the adapter and the swipe dialog both look folders up by
     * adapter position.
     */
    private ArrayList<JSONObject> profile = new ArrayList<>();
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Kept so the next load can detach the previous helper before attaching a new one.
     */
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.CLOSE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_envy_boxes);
        getProfile(true);

        // nextColor cycles through these three grey shades by row position.
        colors.add(0xFF818285);
        colors.add(0xFF6D6E71);
        colors.add(0xFF58585A);
    }
    @Override
    protected String customNavbarText() {
        return null;
    }

    private void getProfile(boolean withIndicator) {
        if (withIndicator)
            showIndicator();

        RequestParams params = new RequestParams();

        // On success the list is refilled in place, then a new adapter, layout manager, decoration
        // and swipe helper are set up; the indicator is hidden on both outcomes.
        HTTPClient.get(this, HTTPClient.API_GET_FOLDERS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    profile.clear();
                    JSONArray data = response.getJSONArray("folders");
                    for (int i = 0; i < data.length(); i++) {
                        profile.add(data.getJSONObject(i));
                    }

                    FolderAdapter adapter = new FolderAdapter(R.layout.list_envy_list_item, profile);
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
                    recyclerView.setLayoutManager(new LinearLayoutManager(ProfileEnvyBoxesActivity.this));
                    // Earlier decorations are removed before the placeholder decorator is added,
                    // so repeated loads do not stack another one each time.
                    for (int i = 0; i < recyclerView.getItemDecorationCount(); i++)
                        recyclerView.removeItemDecorationAt(i);

                    recyclerView.addItemDecoration(new NavbarPlaceholderItemDecorator());
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);
                    setUpItemTouchHelper(recyclerView);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }
        });
    }

    /**
     * Holds the list by reference and binds each position to a FolderHolder inflated from the
     * given layout.
     */
    @SuppressWarnings("ConstantConditions")
    public class FolderAdapter extends RecyclerView.Adapter<FolderHolder> {
        private List<JSONObject> folders;
        private int itemResource;

        FolderAdapter(int itemResource, List<JSONObject> folders) {
            this.folders = folders;
            this.itemResource = itemResource;
        }

        @Override
        public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderHolder(LayoutInflater.from(parent.getContext()).inflate(itemResource, parent, false));
        }

        @Override
        public void onBindViewHolder(FolderHolder holder, int position)  {holder.bindFolder(folders.get(position), position);}

        @Override
        public int getItemCount() {
            return folders.size();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View backholder = null;
        private TextView name;
        private JSONObject object;

        FolderHolder(View itemView) {
            super(itemView);
            backholder = itemView.findViewById(R.id.back);
            name = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }


        /**
         * Keeps the folder object for onClick and picks the row colour from its position.
         */
        void bindFolder(JSONObject object, int position) {
            this.object = object;
            try {
                name.setText(this.object.getString("name"));
                backholder.setBackgroundColor(nextColor(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Positions inside the palette are used directly; beyond it, the loop steps i through 0,
         * 1, 2, 0, ... index times, which equals index mod size. Example with 3 shades: index 4
         * steps i to 1, 2, 0, 1 and returns shade 1, the same as 4 % 3.
         */
        Integer nextColor(int index) {
            int i = 0;
            if (index > colors.size() - 1) {
                for (int j = 0; j < index; j++) {
                    if (i >= (colors.size() - 1))
                        i = 0;
                    else
                        i++;
                }
                index = i;
            }
            return colors.get(index);
        }

        /**
         * Builds a full URL from the current base plus "save/folders/<id>" and passes the folder
         * name along.
         */
        @Override
        public void onClick(View view) {

            JSONObject object = this.object;

            try {
                Intent intent = new Intent(ProfileEnvyBoxesActivity.this, ProfileFolder.class);
                intent.putExtra("url", HTTPClient.getCurrentUrl() + "save/folders/" + object.getString("id"));
                intent.putExtra("name", object.getString("name"));
                startActivityForResult(intent, 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setUpItemTouchHelper(RecyclerView mRecyclerView) {
        // Only left swipes are recognized and dragging is disabled, since drag directions are 0
        // and onMove refuses every move.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            // Built lazily on the first draw; initiated keeps this from running again.
            private void init() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(ProfileEnvyBoxesActivity.this, R.drawable.ic_clear);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) ProfileEnvyBoxesActivity.this.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                // The position is captured at swipe time and used later, when the dialog is
                // answered, to find the folder in profile.
                final int position = viewHolder.getAdapterPosition();
                Log.w("delete", "position" + position);

                new AlertDialog.Builder(ProfileEnvyBoxesActivity.this)
                        .setTitle("Delete Folder")
                        .setMessage("This folder will be deleted, are you sure?")
                        .setNegativeButton("Delete Folder", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                RequestParams params = new RequestParams();

                                // The delete targets "save/folders/<id>" of the swiped folder;
                                // both outcomes reload the list.
                                String url = "save/folders/";
                                try {
                                    url += profile.get(position).getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                HTTPClient.delete(ProfileEnvyBoxesActivity.this, url, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        ProfileEnvyBoxesActivity.this.getProfile(true);
                                    }

                                    // A failed delete reloads too, so the swiped row comes back.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        ProfileEnvyBoxesActivity.this.getProfile(true);
                                    }
                                });
                            }
                        })
                        .setPositiveButton("No, Go Back", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // reload so the swiped row is restored
                                ProfileEnvyBoxesActivity.this.getProfile(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside restores the row the same way.
                                ProfileEnvyBoxesActivity.this.getProfile(true);
                            }
                        })
                        .create()
                        .show();
            }

            // Paints a red strip from the row's right edge back by the swipe offset, with the
            // clear icon right-aligned inside a margin and centred vertically, then lets the
            // default drawing move the row. Example: right edge 1080 and dX -200 give a strip
            // spanning 880 to 1080.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, final boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int itemHeight = itemView.getBottom() - itemView.getTop();

                // Rows without an adapter position, such as ones being removed, are left undrawn.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int xMarkWidth = xMark.getIntrinsicWidth();
                int xMarkHeight = xMark.getIntrinsicWidth();
                int xMarkLeft = itemView.getRight() - xMarkMargin - xMarkWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - xMarkHeight) / 2;
                int xMarkBottom = xMarkTop + xMarkHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive);
            }
        };
        // The handler of an earlier load is let go, so each swipe is handled once.
        if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
        // A new helper is bound to the freshly configured list on every load.
        mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

}
