/*
 * Shows the user's notifications in a swipeable list loaded from the server, after first asking
 * the data provider to mark them all read. onCreate calls markRead, and both its success and error
 * callbacks start getNotification, which replaces the shared list, builds a new adapter and
 * reattaches the swipe-left touch helper. Swiping a row opens a confirm dialog; confirming sends a
 * DELETE for that notification's id, and every outcome of the dialog or the request reloads the
 * list, so the swiped row comes back unless the server removed it. Tapping a row reads the
 * NotificationEntity stored as its tag and opens a screen chosen by substrings of its action path.
 */
package com.eldevex.envy.activities;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.data.JsonHandler;
import com.eldevex.envy.models.NotificationEntity;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends CustomFontActivity
{

	@Override
	protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour()
	{
		return TOP_NAVBAR_BEHAVIOUR.BACK;
	}

	@Override
	protected String customNavbarText()
	{
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		// The list is not fetched here; markRead starts the fetch from both its success and error
		// callbacks, so loading always follows the mark-read call.
		markRead();
	}

	/**
	 * Kept so a reload can detach the previous helper from the RecyclerView before attaching the
	 * new one.
	 */
	private ItemTouchHelper mItemTouchHelper;

	/**
	 * Builds a left-swipe-only callback that paints a red strip with a clear icon behind the
	 * moving row and asks for delete confirmation when the swipe completes, then swaps it in as
	 * the active helper.
	 */
	private void setUpItemTouchHelper(final RecyclerView recyclerView)
	{

		// Callback which is used to create the ItemTouch helper. Only enables left swipe.

		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
		{

			private Drawable xMark;
			private int xMarkMargin;
			private boolean initiated;

			// Runs lazily from the first onChildDraw. A failure loading the icon or its margin is
			// only logged, and initiated is still set, so the load is not retried.
			private void init() {
				background = new ColorDrawable(Color.RED);
				try {
					xMark = ContextCompat.getDrawable(NotificationsActivity.this, R.drawable.ic_clear);
					xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					xMarkMargin = (int) NotificationsActivity.this.getResources().getDimension(R.dimen.ic_clear_margin);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				initiated = true;
			}
			// used for up and down movements
			@Override
			public boolean onMove(RecyclerView recyclerView,
								  RecyclerView.ViewHolder viewHolder,
								  RecyclerView.ViewHolder target)
			{
				// Drag flags are 0, so no drag starts and nothing is reordered.
				return false;
			}


			// Created in init, not here, so it is null until the first draw.
			private Drawable background;

			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				return super.getSwipeDirs(recyclerView, viewHolder);
			}

			// Called when a user swipes left or right on a ViewHolder
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder,
								 int swipeDir)
			{
				// Captured now because the dialog callbacks run later and index into list with it.
				final int swipedPosition = viewHolder.getAdapterPosition();
				Log.w("delete", "position"+ swipedPosition);
				new AlertDialog.Builder(NotificationsActivity.this)
						.setTitle("Delete Notification")
						.setMessage("This notification will be deleted, are you sure?")
						.setNegativeButton("Delete Notification", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								RequestParams requestParams = new RequestParams();
								String url = "notifications/";
								try
								{
									// If the entry has no "id", the exception is logged and the
									// DELETE goes to the bare "notifications/" path.
									JSONObject notification = list.get(swipedPosition);
									url += notification.getString("id");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								// On success the list is fetched again, so the server's current
								// set replaces the row that was swiped away.
								HTTPClient.delete(NotificationsActivity.this, url, requestParams, new JsonHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
										getNotification();
									}

									// A failed delete reloads too, which brings the swiped row back.
									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
										getNotification();
									}
								});
							}
						})
						.setPositiveButton("No, Go Back", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The swipe already moved the row off-screen; reloading builds a
								// new adapter, which shows it again in place.
								getNotification();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Back or a tap outside the dialog goes back as "No, Go Back" does.
								getNotification();
							}
						})
						.create()
						.show();
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = viewHolder.itemView;
				int position = viewHolder.getAdapterPosition();
				// A row with no adapter position (being removed or not yet bound) is not drawn at
				// all, including the translation that super would apply.
				if (position == RecyclerView.NO_POSITION)
				{
					return;
				}
				if (!initiated) {
					init();
				}
				// draw red background
				background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
				background.draw(c);

				int itemHeight = itemView.getBottom() - itemView.getTop();
				int intrinsicWidth = xMark.getIntrinsicWidth();
				int intrinsicHeight = xMark.getIntrinsicHeight();

				// The icon sits at the right edge inset by xMarkMargin and is centred vertically;
				// a 200 px row with a 48 px icon puts its top 76 px below the row top.
				int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
				int xMarkRight = itemView.getRight() - xMarkMargin;
				int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
				int xMarkBottom = xMarkTop + intrinsicHeight;
				if (xMark != null) {
					xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

					xMark.draw(c);
				}

				// super applies the translation, so the row follows the finger over the background
				// painted above.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

		};

		// Without detaching, each reload would leave an earlier helper still attached and handling
		// swipes.
		if (mItemTouchHelper != null)
		{
			mItemTouchHelper.attachToRecyclerView(null);
		}
		mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		mItemTouchHelper.attachToRecyclerView(recyclerView);

	}

	/**
	 * Rows from the last successful load; the adapter holds this same list, so swipe positions
	 * index the same entries the rows were bound from.
	 */
	private ArrayList<JSONObject> list;

	private void getNotification()
	{
		RequestParams requestParams = new RequestParams();
		showIndicator();
		// Each successful load replaces list and builds a new adapter, layout manager and touch
		// helper. The indicator is hidden at the end of a successful parse, or when the load fails.
		HTTPClient.get(NotificationsActivity.this, HTTPClient.API_GET_NOTIFICATIONS, requestParams, new JsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try
				{
					// A missing "notifications" array throws before list is replaced, so the
					// previous rows and adapter stay on screen.
					JSONArray notifications = response.getJSONArray("notifications");
					list = new ArrayList<>();
					for (int i=0;i<notifications.length();i++)
					{
						list.add(notifications.getJSONObject(i));
					}
					// toString(1) indents the logged JSON by one space per level.
					Log.w("notifications", notifications.toString(1));
					NotificationsAdapter adapter = new NotificationsAdapter(NotificationsActivity.this, R.layout.list_notification_item, list);
					RecyclerView recList = (RecyclerView) findViewById(R.id.list);
					// A fresh layout manager is set each time because the RecyclerView is
					// reconfigured on every load.
					recList.setLayoutManager(new LinearLayoutManager(NotificationsActivity.this));
					recList.setAdapter(adapter);
					setUpItemTouchHelper(recList);
					hideIndicator();
				} catch (JSONException e) {
					e.printStackTrace();
					hideIndicator();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				hideIndicator();
			}
		});
	}

	void markRead()
	{
		// getNotification shows the indicator again; it is hidden only once the list load
		// finishes.
		showIndicator();
		getDataProvider().markAllNotificationsRead(this, new HttpResponse<Boolean>()
		{
			@Override
			public void onSuccess(Boolean success)
			{
				getNotification();
			}

			@Override
			public void onError(String error)
			{
				getNotification();
			}
		});
	}

	/**
	 * Binds entries of the given list by position to FolderHolder rows.
	 */
	public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<JSONObject> folders;
		private Context context;
		private int itemResource;

		NotificationsAdapter(Context context, int itemResource, List<JSONObject> folders) {
			this.folders = folders;
			this.context = context;
			this.itemResource = itemResource;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return new FolderHolder(context, LayoutInflater.from(viewGroup.getContext()).inflate(itemResource, viewGroup, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FolderHolder)
				((FolderHolder) holder).bindFolder(folders.get(position), position);
		}

		@Override
		public int getItemCount() {
			return folders.size();
		}
	}

	/**
	 * Holds one row's views, fills them from a notification entry and routes taps on the row.
	 */
	public class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageLoader imageLoader;
		private TextView name;
		private TextView age;
		private TextView action;
		private TextView comment;
		private ImageView img;

		FolderHolder(Context context, View itemView) {
			super(itemView);
			imageLoader = ImageLoader.getInstance();

			name = (TextView) itemView.findViewById(R.id.name);
			age = (TextView) itemView.findViewById(R.id.age);
			action = (TextView) itemView.findViewById(R.id.action);
			comment = (TextView) itemView.findViewById(R.id.comment);
			img = (ImageView) itemView.findViewById(R.id.userimage);
			// The whole row is clickable; onClick finds what was tapped through the tag set in
			// bindFolder.
			itemView.setOnClickListener(this);

		}

		/**
		 * Each JSON entry is converted to NotificationEntity via Gson. If any step throws, the
		 * comment text and the tag are cleared and the views set before the failure keep their
		 * values.
		 */
		void bindFolder(JSONObject folder, int position) {
			try {
				Gson gson = new Gson();
				NotificationEntity entity = gson.fromJson(folder.toString(), NotificationEntity.class);
				name.setText(entity.getTitle());
				action.setText(entity.getBody());
				// A transparent stub shows while the image loads, then the bitmap fades in over
				// 500 ms.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.transp)
						.displayer(new FadeInBitmapDisplayer(500))
						.build();
				// An empty icon string skips the image request and clears the picture of the
				// notification this recycled row showed before.
				if (entity.getIcon().length()>0)
					imageLoader.displayImage(entity.getIcon(), img, options);
				else
				{
					imageLoader.cancelDisplayTask(img);
					img.setImageDrawable(null);
				}
				age.setText(entity.getAge());
				comment.setText(entity.getPreview());
				// Set last, so only a fully bound row carries an entity for onClick.
				itemView.setTag(entity);

			} catch (Exception e) {
				comment.setText("");
				itemView.setTag(null);
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View view) {
			// A row whose binding failed has a null tag, so tapping it does nothing.
			if (view.getTag()instanceof NotificationEntity)
			{
				try
				{
					String actionUrl = ((NotificationEntity) view.getTag()).getAction();
					// The order of these checks matters: "feeds/users", "feeds/places" and
					// "feeds/category" are tested before the shorter "users", "place" and
					// "category", which they also contain. For example "feeds/users/42" would
					// otherwise open ProfileActivity instead of the user's feed.
					if (actionUrl.contains("feeds/users"))
					{
						// The id is the last "/" segment; split drops trailing empty strings, so
						// both "feeds/users/42" and "feeds/users/42/" give "42".
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, ProfileFolder.class);
						intent.putExtra("url", HTTPClient.getCurrentUrl()+"feeds/users/"+id);
						startActivityForResult(intent, 1);
					}
					else if (actionUrl.contains("feeds/places"))
					{
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, ProfileFolder.class);
						intent.putExtra("url", HTTPClient.getCurrentUrl()+"feeds/places/"+id);
						startActivityForResult(intent, 1);
					}
					else if (actionUrl.contains("feeds/category"))
					{
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, ProfileFolder.class);
						intent.putExtra("url", HTTPClient.getCurrentUrl()+"categories/"+id);
						startActivityForResult(intent, 1);
					}
					else if ( actionUrl.contains("users"))
					{
						// Shorter paths only carry the id here; ProfileActivity receives it
						// directly rather than a feed URL.
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
						intent.putExtra("user_id", id);
						startActivityForResult(intent, 1);
					}
					else if (actionUrl.contains("place"))
					{
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, PlaceProfileActivity.class);
						intent.putExtra("placeIdOverriden", id);
						startActivityForResult(intent, 1);
					}
					else if (actionUrl.contains("category"))
					{
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						Intent intent = new Intent(NotificationsActivity.this, ProfileFolder.class);
						intent.putExtra("url", HTTPClient.getCurrentUrl()+"categories/"+id);
						startActivityForResult(intent, 1);
					}
					else if (actionUrl.contains("comments"))
					{
						// Removing "/comments" first leaves the post id as the last segment:
						// "posts/7/comments" becomes "posts/7", giving "7".
						actionUrl = actionUrl.replace("/comments","");
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						RequestParams requestParams = new RequestParams();
						// The full post is fetched so PostDetailActivity gets its JSON in
						// "bean_data"; show_comments asks it to open on the comments.
						HTTPClient.get(NotificationsActivity.this, "posts/"+id, requestParams, new JsonHttpResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								Log.w("tag" , response.toString());
								try
								{
									JSONObject post = response.getJSONObject("post");
									Intent intent = new Intent(NotificationsActivity.this, PostDetailActivity.class);
									intent.putExtra("bean_data", post.toString());
									intent.putExtra("show_comments", true);
									startActivityForResult(intent, 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Neither failure callback does anything, so the tap has no visible
							// result when the post cannot be loaded.
							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

							}
						});
					}

					else if (actionUrl.contains("posts"))
					{
						// Same fetch as the comments branch but without show_comments, so the post
						// opens normally.
						List<String> s = new ArrayList<>(Arrays.asList(actionUrl.split("/")));
						String id = s.get(s.size()-1);
						RequestParams requestParams = new RequestParams();
						HTTPClient.get(NotificationsActivity.this, "posts/"+id, requestParams, new JsonHttpResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								Log.w("tag" , response.toString());
								try
								{
									JSONObject post = response.getJSONObject("post");
									Intent intent = new Intent(NotificationsActivity.this, PostDetailActivity.class);
									intent.putExtra("bean_data", post.toString());
									startActivityForResult(intent, 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

							}
						});
					}
				} catch (Exception ex) {
					// Any exception while routing, such as a null action on the entity, is logged
					// and the tap has no effect.
					ex.printStackTrace();
				}

			}
		}
	}
}
