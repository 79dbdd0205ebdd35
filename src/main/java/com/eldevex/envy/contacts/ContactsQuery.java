package com.eldevex.envy.contacts;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;

/**
 * Query for the invite list: one row per aggregate contact that has a display name. The columns
 * are, in this order, the contact id, the lookup key, the display name and the photo thumbnail URI
 * (what ContactImageUtil.loadContactPhotoThumbnail reads).
 */
public interface ContactsQuery {

    Uri CONTENT_URI = Contacts.CONTENT_URI;

    String[] PROJECTION = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI
    };

    // Contacts without a name are left out, since the list is sorted and indexed by name.
    String SELECTION = Contacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL";

    String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;
}
