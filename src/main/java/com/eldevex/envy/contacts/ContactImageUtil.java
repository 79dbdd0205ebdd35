package com.eldevex.envy.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a contact's photo from its thumbnail URI (ContactsQuery's fourth column).
 */
public class ContactImageUtil {

    /**
     * Decodes the photo, halved while it stays at least imageSize on each side. Returns null when
     * there is no photo or it cannot be read.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData, int imageSize) {
        Uri uri = Uri.parse(photoData);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);

            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= imageSize
                    && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(context, uri, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
