/*
 * Shows feed posts in a list view, one inflated row per FeedItem. refreshData replaces the whole
 * list, while updateItem and updateCommentCount patch single entries and redraw. Each getView call
 * rebinds a recycled row: it fills the cached views and reattaches every listener. Swipes post a
 * like or dislike, and the envy button toggles state locally before its request returns. Taps on
 * the name, place, category, counts and share are passed to the owning HomeFragment.
 */
package com.eldevex.envy.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.application.Global;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.helpers.OnSwipeTouchListener;
import com.eldevex.envy.home.HomeFragment;
import com.eldevex.envy.models.FeedItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedAdapter extends BaseAdapter {

	private int layoutResourceId;
	private Context context;
	/**
	 * Stays null until refreshData is first called; getCount reports 0 while it is null.
	 */
	private ArrayList<FeedItem> data = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private HomeFragment _fragment;

	/**
	 * The context must be an Activity, because getView casts it to one to get a layout inflater.
	 */
	public FeedAdapter(Context context,
			int layoutResourceId, HomeFragment fragment) {
		super();
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this._fragment = fragment;
	}

	/**
	 * Finds the entry by equals and puts the given object in its slot, so the row now shows the
	 * new instance's fields. Nothing happens if no entry is equal to the item.
	 */
	public void updateItem(FeedItem item)
	{
		if (data != null && data.contains(item))
		{
			int index = data.indexOf(item);
			if (index >= 0)
			{
				// Replace the item in the ArrayList.
				data.remove(index);
				data.add(index, item);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the first item whose object id matches is updated, because the loop breaks after it.
	 * Items with a null object or id are skipped rather than compared.
	 */
	public void updateCommentCount(String objectId, int numComments)
	{
		if (data != null)
		{
			for (FeedItem item : data)
			{
				if (item.getObject() != null &&
						item.getObject().getId() != null &&
						item.getObject().getId().equals(objectId))
				{
					item.getObject().setNumComments(numComments);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		try {
			return data.get(position);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The items are copied into a new ArrayList, so later adds or removes on the caller's list do
	 * not change the rows until refreshData is called again.
	 */
	public void refreshData(List<FeedItem> items) {
		data = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Rows are recycled: a new row is inflated and its views cached in an ItemHolder tag,
		// while a reused row reads its cached views back from that tag.
		View row = convertView;
		ItemHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ItemHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.feed_image);
			holder.feed_name = (TextView) row.findViewById(R.id.feed_name);
			holder.feed_location = (TextView) row
					.findViewById(R.id.feed_location);
			holder.envyText = (TextView) row.findViewById(R.id.envy_text);
			holder.envyIcon = (ImageView) row.findViewById(R.id.envy_icon);
			holder.envycnt = (TextView) row.findViewById(R.id.envy_count);
			holder.category = (TextView) row.findViewById(R.id.category);
			holder.feed_comment = (TextView) row
					.findViewById(R.id.feed_comment);
			holder.comment_count = (TextView) row
					.findViewById(R.id.comment_count);
			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		final View finalRow = row;

		final FeedItem bean = data.get(position);

		// The touch listener is replaced on every bind, so the closure holds the bean for the
		// current position and not the item the recycled row showed before.
		row.setOnTouchListener(new OnSwipeTouchListener(context) {

					public void onSwipeLeft() {
						final ImageView unlikeIcon = (ImageView) finalRow
								.findViewById(R.id.unlike);
						unlikeIcon.setVisibility(View.VISIBLE);
						// Fades the icon from 0 to 1 over 350 ms, and the single REVERSE repeat
						// fades it back to 0, 700 ms in all. setFillAfter keeps that final
						// transparent state, so the icon looks hidden again even though it stays
						// VISIBLE.
						AlphaAnimation out = new AlphaAnimation(0.0f, 1.0f);
						out.setDuration(350);
						out.setRepeatCount(1);
						out.setFillAfter(true);
						out.setRepeatMode(AlphaAnimation.REVERSE);
						unlikeIcon.startAnimation(out);
						
						RequestParams rParam = new RequestParams();
						
						// Posts to "save/<object id>/dislike" with empty parameters; the id comes
						// from the bean captured for this bind.
						HTTPClient.post(context, "save/"
								+ bean.getObject().getId() + "/dislike",
								rParam, new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											Throwable throwable,
											JSONObject errorResponse) {

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											String responseString,
											Throwable throwable) {

									}
								});
					}

					@Override
					public void onPress() {
						_fragment.postSelected(bean);
					}

					public void onSwipeRight() {
						final ImageView likeIcon = (ImageView) finalRow
								.findViewById(R.id.like);
						likeIcon.setVisibility(View.VISIBLE);
						AlphaAnimation out = new AlphaAnimation(0.0f, 1.0f);
						out.setDuration(350);
						out.setRepeatCount(1);
						out.setFillAfter(true);
						out.setRepeatMode(AlphaAnimation.REVERSE);
						likeIcon.startAnimation(out);

						RequestParams rParam = new RequestParams();
						
						// Posts to "save/<object id>/like", mirroring the swipe-left path.
						HTTPClient.post(context, "save/"
								+ bean.getObject().getId() + "/like", rParam,
								new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											Throwable throwable,
											JSONObject errorResponse) {

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											String responseString,
											Throwable throwable) {

									}
								});
					}

				});

		// The stub image shows until the download finishes, then the bitmap fades in over 500 ms.
		// Downloads are cached on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.transp).cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();

		// Only the first media entry's URL is displayed.
		imageLoader.displayImage(bean.getObject().getMedia().get(0).getUrl(),
				holder.imgIcon, options);
		holder.feed_name.setText(bean.getUser().getDisplayName());
		holder.feed_location.setText(bean.getPlace().getName());
		holder.category.setText(bean.getCategory().getName());
		holder.feed_comment.setText(bean.getObject().getDescription());
		int numComments = bean.getObject().getNumComments();
		holder.comment_count.setText(String.valueOf(numComments));

		row.findViewById(R.id.feed_name).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_fragment.EnvyNameSelected(bean);
					}
				});

		row.findViewById(R.id.feed_location).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_fragment.PlaceSelected(bean);
					}
				});

		final TextView envyTextview = holder.envyText;
		final TextView envyCnt = holder.envycnt;
		final ImageView envyIcon = holder.envyIcon;

		// The bean is stored as the button's tag on each bind, so the click handler reads the item
		// the row currently shows from the view it gets.
		row.findViewById(R.id.envyholder).setTag(bean);
		row.findViewById(R.id.envyholder).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(final View envyButton) {

						FeedItem b = (FeedItem) envyButton.getTag();
						// The button stays unclickable until the delete or post callback runs,
						// whether it succeeds or fails. This stops a second tap from toggling
						// again while a request is in flight.
						envyButton.setClickable(false);

						if (b == null || b.getObject().getEnvyd() == true) {
							if (b != null) {
								b.getObject().setEnvyd(false);
								// Math.max keeps the count from going below zero. For example, an
								// envied item with 0 envies drops to 0, not -1.
								b.getObject().setNumEnvies(Math.max(0, b.getObject().getNumEnvies() - 1));

								Global.getDataProvider().deleteEnvy(context, b.getObject().getId(), new HttpResponse<Boolean>() {
									@Override
									public void onSuccess(Boolean data) {
										envyButton.setClickable(true);
									}

									@Override
									public void onError(String message) {
										envyButton.setClickable(true);
									}
								});
							}
						} else {
							// The object is marked envied and its count raised before postEnvy
							// answers. If the request fails, only the button's clickability is
							// restored; the local values are not rolled back.
							b.getObject().setEnvyd(true);
							b.getObject().setNumEnvies(b.getObject().getNumEnvies() + 1);

							Global.getDataProvider().postEnvy(context, b.getObject().getId(), new HttpResponse<Boolean>() {
								@Override
								public void onSuccess(Boolean data) {
									envyButton.setClickable(true);
								}

								@Override
								public void onError(String message) {
									envyButton.setClickable(true);
								}
							});
						}

						// Update UI now, rather than waiting for HTTP response.
						if (b != null && b.getObject() != null) {
							if (b.getObject().getEnvyd()) {
								envyTextview.setText(R.string.ENVYD);
								envyIcon.setImageResource(R.drawable.envy_full);
							} else {
								envyTextview.setText(R.string.ENVY);
								envyIcon.setImageResource(R.drawable.envy_outline);
							}
							envyCnt.setText(String.valueOf(b.getObject().getNumEnvies()));
						}
					}
				});

		row.findViewById(R.id.envy_box).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_fragment.EnvyFooterSelected(bean);
					}
				});

		row.findViewById(R.id.comment_count).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_fragment.CommentsSelected(bean);
					}
				});

		row.findViewById(R.id.share).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_fragment.EnvyShareSelected(bean);
			}
		});

		row.findViewById(R.id.category).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_fragment.CategorySelected(bean);
					}
				});

		holder.envycnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_fragment.EnvyCountSelected(bean);
			}
		});

		// Envy state is written on every bind because a recycled row may still show the previous
		// item's label, icon and count.
		if (bean.getObject() != null) {
			if (bean.getObject().getEnvyd()) {
				holder.envyText.setText(R.string.ENVYD);
				holder.envyIcon.setImageResource(R.drawable.envy_full);
			} else {
				holder.envyText.setText(R.string.ENVY);
				holder.envyIcon.setImageResource(R.drawable.envy_outline);
			}
			holder.envycnt.setText(String.valueOf(bean.getObject().getNumEnvies()));
		}

		return row;
	}

	/**
	 * Caches the row's child views so a recycled row skips repeated findViewById lookups. It is
	 * stored as the row view's tag.
	 */
	public class ItemHolder {
		ImageView imgIcon;
		TextView feed_name;
		TextView feed_location;
		TextView category;
		TextView envycnt;
		TextView envyText;
		ImageView envyIcon;
		TextView feed_comment;
		TextView comment_count;
	}

}
