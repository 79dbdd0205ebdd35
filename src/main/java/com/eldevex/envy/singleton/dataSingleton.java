/*
 * Holds state shared between screens as public mutable fields on one eagerly created instance.
 * This covers the home feed, the bitmaps and settings of a post being created, image-editing state
 * and cache-busting flags.
 */
package com.eldevex.envy.singleton;

import android.graphics.Bitmap;

import com.eldevex.envy.models.FeedItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class dataSingleton {

    private static dataSingleton ourInstance = new dataSingleton();

    public ArrayList<FeedItem> homeFeed;
    public boolean bustProfileImageCache;
    public boolean bustProfileData;
    public ArrayList<Bitmap> postBitmaps;
    public JSONObject postCategory;
    public boolean isPostPublic;
    public Bitmap editingBitmap;
    public Bitmap editingOriginal;
    public boolean didEditBitmap;
    public String comment;
    public long lastTimeImageChanged;

    public static dataSingleton getInstance() {
        return ourInstance;
    }

    /**
     * Swaps in a fresh instance with default values. References obtained earlier from getInstance
     * still point at the old object.
     */
    public static void removeInstance() {
        ourInstance = new dataSingleton();
    }


    private dataSingleton() {
        homeFeed = new ArrayList<>();
        bustProfileImageCache = true;
        bustProfileData = false;
        postBitmaps = new ArrayList<>();
        postCategory = null;
        isPostPublic = true;
        editingBitmap = null;
        didEditBitmap = false;
        editingOriginal = null;
        comment = "";
        // This is set at construction, so a reset also updates it.
        lastTimeImageChanged = System.currentTimeMillis();
    }
}
