/*
 * Shares a feed item through the system share chooser as address text, attaching the first media
 * image when one can be downloaded. With media, ImagesAsynctask shows the activity's indicator,
 * downloads that image to the cache on a background thread, then hides the indicator and builds
 * the intent back on the main thread. Without media the intent is built at once. The activity is
 * held weakly, so if it is gone by the time the download finishes, nothing is shared.
 */
package com.eldevex.envy.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.eldevex.envy.activities.CustomFontActivity;
import com.eldevex.envy.models.FeedItem;
import com.eldevex.envy.providers.ShareFileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    public static void shareFeedItem(CustomFontActivity activity, FeedItem bean) {
        // A missing activity, item or item object ends the call with no share and no indicator.
        if (activity == null || bean == null || bean.getObject() == null) return;
        try {
            if (bean.getObject().getMedia() != null && bean.getObject().getMedia().size() > 0) {
                new ImagesAsynctask(activity, bean).execute();
            } else {
                shareFeedItem(activity, bean, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void shareFeedItem(Context receiverApplicationContext, FeedItem bean, List<String> images) {
        try {

            // Any null along the place or address chain throws here; the catch below logs it and
            // the share silently does not happen.
            String shareText = bean.getPlace().getName() + ", " +
                    bean.getPlace().getAddress().getStreet1() + " " +
                    bean.getPlace().getAddress().getStreet2() + "\n" +
                    bean.getPlace().getAddress().getCity() + ", " +
                    bean.getPlace().getAddress().getState() + " " +
                    bean.getPlace().getAddress().getZip() +
                    "\n" + bean.getPlace().getPhone() + "\n" +
                    bean.getObject().getUrl();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Text only, unless an image gets attached below.
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download the Envy App: ");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Only the first path is used; a missing file or null URI keeps the intent as plain
            // text.
            if (images != null && images.size() > 0) {
                File file = new File(images.get(0));
                if (file.exists()) {
                    // A content URI, plus the read-grant flag below, lets the receiving app open
                    // the cached file.
                    Uri uriToImage = ShareFileProvider.getUriForFile(receiverApplicationContext, "com.eldevex.envy.fileprovider", file);
                    if (uriToImage != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                        shareIntent.setType("image/jpeg");
                    }
                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            receiverApplicationContext.startActivity(Intent.createChooser(shareIntent, "Share Post!"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ImagesAsynctask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Held weakly so the pending download does not keep a finished activity alive.
         */
        private WeakReference<CustomFontActivity> activityReference;
        private FeedItem bean;

        ImagesAsynctask(CustomFontActivity activity, FeedItem bean) {
            this.activityReference = new WeakReference<>(activity);
            this.bean = bean;
        }

        @Override
        protected void onPreExecute() {
            if (activityReference != null && activityReference.get() != null)
                activityReference.get().showIndicator();
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> images = null;
            try {
                List<FeedItem.Media> itemImages = bean.getObject().getMedia();
                images = new ArrayList<>();
                // May be null if the activity is gone, and is passed to the download as is.
                Context context = activityReference.get();
                if (itemImages.size() > 0) {
                    // The nanoTime file name gives each share its own cache file, for example
                    // 123456789.jpg.
                    String path = IO.downloadImageToCache(context, itemImages.get(0).getUrl(), System.nanoTime() + ".jpg");
                    // A null or empty path means the download failed, so the list stays empty and
                    // the share falls back to text.
                    if (path != null && path.length() > 0)
                        images.add(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is null only if an exception occurs before the list is created; the share
            // method accepts null.
            return images;
        }

        @Override
        protected void onPostExecute(List<String> images) {
            if (activityReference != null && activityReference.get() != null) {
                activityReference.get().hideIndicator();
                shareFeedItem(activityReference.get(), bean, images);
            }
        }
    }
}
