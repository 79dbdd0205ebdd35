/*
 * Shows the device's contacts in an alphabetical, searchable list with a pinned section header,
 * and sends app invites to a chosen email address or phone number. onCreate checks READ_CONTACTS,
 * and once it is granted startThread runs NewThread. NewThread's background step fills the
 * contacts field through getContacts, and its completion calls setData on the UI thread. setData
 * sorts the list, builds ContactsAdapter and wires up search and item clicks. A click opens a
 * dialog of the contact's addresses, and the pick goes to inviteByEmail or inviteBySMS, which post
 * a hash of it to the server and open a messaging app with the returned invite text and link.
 */
package com.eldevex.envy.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.contacts.AsyncTaskEx;
import com.eldevex.envy.contacts.AsyncTaskThreadPool;
import com.eldevex.envy.contacts.CircularContactView;
import com.eldevex.envy.contacts.ContactImageUtil;
import com.eldevex.envy.contacts.ContactsQuery;
import com.eldevex.envy.contacts.ImageCache;
import com.eldevex.envy.contacts.PinnedHeaderListView;
import com.eldevex.envy.contacts.SearchablePinnedHeaderListViewAdapter;
import com.eldevex.envy.contacts.StringArrayAlphabetIndexer;
import com.eldevex.envy.data.HTTPClient;
import com.eldevex.envy.data.JsonHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsActivity extends CustomFontActivity {

    /**
     * Request code that ties the READ_CONTACTS request made in onCreate to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACT_PERMISSION_CODE = 41;

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    /**
     * NewThread fills this on a background thread and setData reads it on the UI thread
     * afterwards. It is null when the permission is missing or the contacts query returns no
     * cursor.
     */
    ArrayList<Contact> contacts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		// The adapter's row inflation and the pinned header both use this inflater, so it must be
		// set before setData runs.
		mInflater = LayoutInflater.from(this);
        // With the permission already granted, loading starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (checkContactsReadPermission()) {
            startThread();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_CONTACT_PERMISSION_CODE);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Results for other request codes belong to the superclass, so they are passed on
        // untouched.
        if (requestCode != REQUEST_CONTACT_PERMISSION_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Handle the result
        if (grantResults.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // the permission is now granted
            startThread();
        } else {
            // A denied request, or an empty result array from a cancelled dialog, closes the
            // screen because there is nothing to list.
            finish();
        }
    }

    /**
     * Shows the progress indicator, which setData hides again once loading ends.
     */
    private void startThread() {
        showIndicator();
        new NewThread().execute(new String[0]);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: 32
     * characters for the 16-byte digest. If MD5 is unavailable it returns an empty string.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF turns each signed byte into 0..255 so it prints as exactly two
            // digits; for example, byte -1 becomes ff rather than ffffffff.
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the hashed address and the contact name to links/appinvite. On success it opens an
     * ACTION_SEND plain-text message addressed to s, with the server's inviteBody and inviteUrl on
     * separate lines.
     */
    void inviteByEmail(final String s, Contact contact) {
        showIndicator();
        RequestParams rp = new RequestParams();
        rp.add("contactMethod", "Email");
        // Only the hash of the address goes to the server, not the address itself.
        rp.add("contactMethodValueHash", md5(s));
        rp.add("givenName", contact.displayName);
        rp.add("familyName", contact.displayName);
        HTTPClient.post(this, "links/appinvite", rp, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                Log.w("rsp", response.toString());
                try {
                    // A response missing either key throws JSONException, which is only printed,
                    // so no message app opens.
                    String inviteBody = response.getString("inviteBody");
                    String inviteUrl = response.getString("inviteUrl");
                    Intent shareAction = new Intent(Intent.ACTION_SEND);

                    shareAction.setType("text/plain");
                    shareAction.putExtra(Intent.EXTRA_EMAIL, new String[]{s});

                    shareAction.putExtra(Intent.EXTRA_TEXT, inviteBody + "\n" + inviteUrl);
                    startActivity(shareAction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onError("Please try again later");
            }
        });
    }

    /**
     * Makes the same server call as inviteByEmail but with contactMethod Phone. On success it
     * opens an SMS compose view prefilled with the number and the invite text.
     */
    void inviteBySMS(final String s, Contact contact) {
        showIndicator();
        RequestParams rp = new RequestParams();
        rp.add("contactMethod", "Phone");
        rp.add("contactMethodValueHash", md5(s));
        rp.add("givenName", contact.displayName);
        rp.add("familyName", contact.displayName);
        HTTPClient.post(this, "links/appinvite", rp, new JsonHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                Log.w("rsp", response.toString());
                try {
                    String inviteBody = response.getString("inviteBody");
                    String inviteUrl = response.getString("inviteUrl");
                    Intent share = new Intent(Intent.ACTION_VIEW);
                    share.setType("vnd.android-dir/mms-sms");
                    // Strips spaces, dashes and parentheses, so "(12) 345-678" becomes "12345678".
                    // The hash sent above is taken of the unstripped string.
                    String sendTo = s.replace(" ", "").replace("-", "").replace(")", "").replace("(", "");
                    share.putExtra("address", sendTo);
                    share.putExtra("sms_body", inviteBody + "\n" + inviteUrl);
                    startActivity(share);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onError("Please try again later");
            }
        });
    }

	/*
	 * Extracts a resource ID from an attribute
	 * 
	 * @param attr
	 *            attribute to extract
	 * @return resource id
	 */
	public static int getResIdFromAttribute(final Activity activity, final int attr) {
		// Attribute 0 short-circuits to resource id 0 without touching the theme.
		if (attr == 0)
			return 0;
		final TypedValue typedvalueattr = new TypedValue();
        // Passing true resolves references, so the returned id is the final resource behind the
        // theme attribute.
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
		return typedvalueattr.resourceId;
	}

	/**
	 * Builds one Contact per row of the ContactsQuery cursor and attaches the first email and the
	 * first phone number found for that contact id. Contacts with neither are dropped. Returns
	 * null without the permission or when the query yields no cursor. Runs on NewThread's
	 * background thread and issues two extra queries per contact.
	 */
	private ArrayList<Contact> getContacts() {
        if (!checkContactsReadPermission()) {
            return null;
        }
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed in this
		// method.
		Cursor c = managedQuery(ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);

		if (c == null) {
			return null;
		}

		final ContentResolver contactsHelper = getContentResolver();

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		while (c.moveToNext()) {
			Contact cont = new Contact();
			// Columns 0 to 3 are read by position as contact id, lookup key, name and photo id, so
			// they depend on the column order of ContactsQuery.PROJECTION.
			cont.contactUri = ContactsContract.Contacts.getLookupUri(c.getLong(0), c.getString(1));
			cont.displayName = c.getString(2);
			cont.photoId = c.getString(3);
			String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
			ArrayList<String> phones = new ArrayList<String>();
			Integer columnCount = 0;
			if (c != null) {
				columnCount = c.getColumnCount();
			}

			if (c != null && columnCount > 0) {
				// Only the first email row is taken, and its address is stored in phones. The
				// click handler later tells it apart from a number by the @ sign.
				Cursor emails = contactsHelper.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				if (emails != null) {
					if (emails.moveToFirst()) {
						String emailTep = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						phones.add(emailTep);
					}
					emails.close();
				}

				// Only the first phone row is taken, so phones holds at most two entries: an
				// email, then a number.
				Cursor pCur = contactsHelper.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				if (pCur != null) {
					if (pCur.moveToFirst()) {
						String first = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						phones.add(first);
					}
					pCur.close();
				}
				cont.phones = phones;
				// A contact with no email and no number has nothing to invite by, so it is left
				// out.
				if (phones != null && phones.size() > 0)
					contacts.add(cont);
			}
		}
		return contacts;
	}

    private boolean checkContactsReadPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * mAdapter exists only after setData, so a screen closed while loading has no photo pool to
     * cancel.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop pending photo loads once the list is no longer used
		if (mAdapter != null)
			mAdapter.mAsyncTaskThreadPool.cancelAllTasks(true);
	}

    /**
     * Filters through the adapter, which tests each contact with doFilter. The pinned section
     * header is shown only while the query is empty.
     */
    public void performSearch(final String query) {
        mAdapter.getFilter().filter(query);
        mAdapter.setHeaderViewVisible(TextUtils.isEmpty(query));
    }

    SearchView search;
    /*********************
    Setup Data
     */
    private void setData() {
        hideIndicator();
        // A null list means the permission was missing or the query gave no cursor, so the screen
        // closes.
        if (contacts == null) {
            finish();
            return;
        }
        // Orders by the uppercased first character, with an empty name sorting as a space, and
        // falls back to a case-sensitive comparison of full names on a tie. For example, alice
        // comes before Bob since 'A' minus 'B' is -1. Anna comes before adam because both start
        // with A and 'A' sorts below 'a'.
        Collections.sort(contacts, new Comparator<Contact>() {
            public int compare(Contact p1, Contact p2) {
                char char1 = ' ';
                if (!TextUtils.isEmpty(p1.displayName)) {
                    char1 = p1.displayName.charAt(0);
                }
                char char2 = ' ';
                if (!TextUtils.isEmpty(p2.displayName)) {
                    char2 = p2.displayName.charAt(0);
                }
                char1 = Character.toUpperCase(char1);
                char2 = Character.toUpperCase(char2);
                int result = char1 - char2;
                if (result == 0) {
                    return p1.displayName.compareTo(p2.displayName);
                }
                return result;
            }
        });

		mListView = (PinnedHeaderListView) findViewById(R.id.friendslistview);
        search = (SearchView)findViewById(R.id.search);
        // Submitting and every text change both refilter, so the list narrows as the user types.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                return true;
            }

            public void callSearch(String query) {
                performSearch(query);
            }
        });
		// The adapter builds its section indexer from this list's order, so it must be created
		// after the sort.
		mAdapter = new ContactsAdapter(contacts);

        final int colorBgListView = getResources().getColor(
                getResIdFromAttribute(this, android.R.attr.colorBackground));

        // Set pinned header view
        final View pinnedHeaderView = mInflater.inflate(R.layout.pinned_header_listview_side_header, mListView, false);
        // The header was inflated against mListView without attaching it, so the list's layout
        // params apply while the list keeps it as its pinned header.
        mListView.setPinnedHeaderView(pinnedHeaderView);
        // Set adapter
        mListView.setAdapter(mAdapter);
        // The adapter also follows scrolling to update the pinned header
        mListView.setOnScrollListener(mAdapter);

        mListView.setEnableHeaderTransparencyChanges(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact c = mAdapter.getItem(position);
                if (c.phones == null)
                    return;
                final Contact selected = c;
                if (c.phones.size() > 0)
                    Log.w("contact", c.phones.get(0));
                // The dialog lists every stored address. The chosen string goes to email when it
                // contains @ and to SMS otherwise.
                final CharSequence[] phoneItems = c.phones.toArray(new String[c.phones.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(InviteFriendsActivity.this);
                builder.setTitle(c.displayName);
                builder.setItems(phoneItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String send = phoneItems[which].toString();
                        if (send.contains("@")) {
                            inviteByEmail(send, selected);
                        }
                        else {
                            inviteBySMS(send, selected);
                        }

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }


	private ContactsAdapter mAdapter;
	private LayoutInflater mInflater;
	private PinnedHeaderListView mListView;

    @Override
    protected String customNavbarText() {
        return null;
    }

    /**
     * Runs getContacts off the UI thread and hands the result over through the contacts field.
     * onPostExecute then builds the list on the UI thread.
     */
    class NewThread extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            contacts = getContacts();
            return "this is a test";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setData();
        }
    }

	/**
     * Adapter that extends {@link com.eldevex.envy.contacts.SearchablePinnedHeaderListViewAdapter} to provide the data items
     * and the views of the pinned headers and the list items.
     * 
     */
	private class ContactsAdapter extends SearchablePinnedHeaderListViewAdapter<Contact> {

		/**
		 * The unfiltered list, handed back through getOriginalList as the source for filtering.
		 */
		private ArrayList<Contact> mContacts;

		/**
		 * setData runs first and builds the section indexer. The color array and photo size are
		 * then read from resources for use in getView.
		 */
		public ContactsAdapter(final ArrayList<Contact> contacts) {
			setData(contacts);
			// Resources
			PHOTO_TEXT_BACKGROUND_COLORS = getResources().getIntArray(R.array.contacts_text_background_colors);
			CONTACT_PHOTO_IMAGE_SIZE = getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);
		}

		private final int[] PHOTO_TEXT_BACKGROUND_COLORS;
		// Pool of separate threads for putting images from cache, getting & decoding images, etc
		private final AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(1, 2, 10);
		private final int CONTACT_PHOTO_IMAGE_SIZE;

		@Override
		public CharSequence getSectionTitle(final int sectionIndex) {
			// The indexer's sections are StringArrayAlphabetIndexer.AlphaBetSection objects, so
			// the cast yields the section's name.
			return ((StringArrayAlphabetIndexer.AlphaBetSection) getSections()[sectionIndex]).getName();
		}

		/**
		 * Replaces the list and rebuilds the alphabet indexer from the names in the same order.
		 * The indexer's sections line up with list positions only when the list is already sorted.
		 */
		public void setData(ArrayList<Contact> contacts) {
			mContacts = contacts;
			String[] contactSectionNames = generateContactNames(contacts);
			// Get all the names sections titles & counts
			setSectionIndexer(new StringArrayAlphabetIndexer(contactSectionNames, true));
		}

		/**
         * Generates an array with all the contacts
         */
		private String[] generateContactNames(
				final List<Contact> contacts) {
			// Put all the names in that array
			final ArrayList<String> contactNamesArray = new ArrayList<String>(contacts !=null?contacts.size(): 0);
			// A null list yields an empty name array.
			if (contacts!=null) {
				for (final Contact contact : contacts) {
					contactNamesArray.add(contact.displayName);
				}
			}
			// Transform the array into a simple String[]
			final String[] contactNames = contactNamesArray.toArray(new String[contactNamesArray.size()]);
			return contactNames;
		}

		@SuppressWarnings("deprecation")
        @Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			final ViewHolder viewHolder;
			final View itemView;
			// A new row looks up its subviews once and stores them as its tag; recycled rows reuse
			// that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				// Inflate the list item layout and all the subviews referenced
                // here
				itemView = mInflater.inflate(R.layout.listview_item, parent, false);

				viewHolder.friendProfileCircularContactView = (CircularContactView) itemView.findViewById(R.id.listview_item__friendPhotoImageView);
                viewHolder.friendProfileCircularContactView.getTextView().setTextColor(Color.WHITE);
				viewHolder.friendName = (TextView) itemView.findViewById(R.id.listview_item__friendNameTextView);
				viewHolder.headerView = (TextView) itemView.findViewById(R.id.header_text);

				itemView.setTag(viewHolder);
			} else {
				final View oldView = convertView;
				viewHolder = (ViewHolder) oldView.getTag();
				itemView = oldView;
			}
			// Put the name in the TextView
			final Contact contact = getItem(position);
			final String name = contact.displayName;
			viewHolder.friendName.setText(name);

			// Get the photo id
			final String photoData = contact.photoId;
			// Only contacts with a photo id can have their photo loaded
			final boolean isLoadable = !TextUtils.isEmpty(photoData);

			// Reset any pending updates to the view
			if (viewHolder.updateTask != null && !viewHolder.updateTask.isCancelled()) {
				// A recycled row may still have a photo load running for the contact it showed
				// before, so that task is cancelled before a new one is bound.
				viewHolder.updateTask.cancel(true);
			}

			Bitmap cachedPhoto = null;
			// Look up the photo in the memory cache
			if (isLoadable)
			{
				final String photoKey=contact.photoId;
				// The cache is keyed by photo id, so rows sharing a photo id share one bitmap.
				cachedPhoto = ImageCache.INSTANCE.getBitmapFromMemCache(photoKey);
			}

			if (cachedPhoto != null) {
				viewHolder.friendProfileCircularContactView.setImageBitmap(cachedPhoto);
			} else {
				// Pick a background color based on the position
				int backgroundColorToUse;
				final int backgroundColorCount = PHOTO_TEXT_BACKGROUND_COLORS.length;
				// Colors cycle by row position; with 5 colors, row 7 uses index 2.
				backgroundColorToUse = PHOTO_TEXT_BACKGROUND_COLORS[position % backgroundColorCount];

				if (TextUtils.isEmpty(name)) {
					// With no name there is no initial to draw, so a transparent drawable sits
					// over the color. Otherwise the first letter is shown, uppercased in the
					// default locale.
					viewHolder.friendProfileCircularContactView.setImageResource(R.drawable.transp, backgroundColorToUse);
				} else {
					final String textToDisplay = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
					viewHolder.friendProfileCircularContactView.setTextAndBackgroundColor(textToDisplay, backgroundColorToUse);
				}

				// Load the contact photo in the background
				if (isLoadable) {

					// Loads the thumbnail, crops it to a square of CONTACT_PHOTO_IMAGE_SIZE,
					// caches it and shows it. If loading returns null, the placeholder set above
					// stays.
					viewHolder.updateTask = new AsyncTaskEx<Void, Void, Bitmap>() {

						@Override
						public Bitmap doInBackground(final Void... params) {

							// Checked before the blocking load, so a task cancelled while queued
							// skips the work.
							if (isCancelled()) {
								return null;
							}
							Bitmap bitmap = ContactImageUtil.loadContactPhotoThumbnail(
                                    InviteFriendsActivity.this, contact.photoId,
                                    CONTACT_PHOTO_IMAGE_SIZE);
							if (bitmap != null) {
								// extractThumbnail center-crops and scales the photo to a square
								// of that size.
								bitmap = ThumbnailUtils.extractThumbnail(bitmap, CONTACT_PHOTO_IMAGE_SIZE, CONTACT_PHOTO_IMAGE_SIZE);
							}
							return bitmap;
						}

						@Override
						public void onPostExecute(final Bitmap loadedBitmap) {

							super.onPostExecute(loadedBitmap);

							if (loadedBitmap == null) {
								return;
							}

							// Put the new image in the cache

							final String photoKey = contact.photoId;
							ImageCache.INSTANCE.addBitmapToCache(photoKey, loadedBitmap);

							viewHolder.friendProfileCircularContactView.setImageBitmap(loadedBitmap);

						}

					};

					// Runs on the adapter's own pool, which onDestroy cancels.
					mAsyncTaskThreadPool.executeAsyncTask(viewHolder.updateTask);
				}
			}

			// Bind the section header
			bindSectionHeader(viewHolder.headerView, null, position);

			return itemView;
		}

        @Override
        public boolean doFilter(Contact item, CharSequence constraint) {
            // An empty query matches every contact. Otherwise a case-insensitive substring test on
            // the name is used, so "ann" matches "Joanna", and a contact with no name never
            // matches.
            if (TextUtils.isEmpty(constraint)) {
                return true;
            }
            final String filterString = item.displayName;
            if (TextUtils.isEmpty(filterString)) {
                return false;
            }

            // Matching logic
            if (filterString.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                return true;
            }
            return false;
        }

        @Override
        public ArrayList<Contact> getOriginalList() {
            return mContacts;
        }
	}
	/**
	 * Holds a row's subviews and its pending photo task so getView can reuse the row and cancel
	 * the task.
	 */
	private static class ViewHolder {

		public CircularContactView friendProfileCircularContactView;
		TextView friendName;
		TextView headerView;
		public AsyncTaskEx<Void, Void, Bitmap> updateTask;
	}

	/**
	 * phones holds at most the first email and the first phone number found for the contact.
	 */
	private static class Contact {
		long contactId;
		Uri contactUri;
		String displayName;
		String photoId;
		ArrayList<String> phones;
	}
}
