/*
 * Keeps session data in one private SharedPreferences file: an auth token, a custom URL, a user
 * profile stored as JSON text, and a location serialized with Gson. Accessors given a null Context
 * return an empty string or null, or do nothing. Only the profile is also held in memory:
 * getUserProfile parses it once into a static cache, and saveUserProfile clears that cache so the
 * next read parses the stored text again. logout removes the token and the profile and then calls
 * dataSingleton.removeInstance.
 */
package com.eldevex.envy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldevex.envy.models.LocationModel;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.singleton.dataSingleton;
import com.google.gson.Gson;

import org.json.JSONObject;

public class AppPrefs
{
	private static final String TOKEN_KEY = "TOKEN_KEY";
	private static final String PROFILE_KEY = "PROFILE_KEY";
	private static final String LOCATION_KEY = "LOCATION_KEY";
	private static final String CUSTOM_URL_KEY = "CUSTOM_URL_KEY";
	
	private static final String USER_SETTINGS_FILE = ".userV2_prod_";

	/**
	 * Shared by all callers; it is set only after a successful parse in getUserProfile and reset
	 * by every saveUserProfile call, including the one made by logout.
	 */
	private static UserEntity sCachedUserProfile;

    private static SharedPreferences getSharedPreferences(Context ctx, String fileName) {
        return ctx.getSharedPreferences( fileName, Context.MODE_PRIVATE);
    }

	@NonNull
	public static String getCustomUrl(Context ctx)
	{
		if (ctx == null)
			return "";

		return getSharedPreferences(ctx, USER_SETTINGS_FILE).getString(CUSTOM_URL_KEY, "");
	}

	public static void saveCustomUrl(Context ctx, String customUrl)
	{
		if (ctx == null)
			return;

		// A null URL removes the key instead of storing null, so getCustomUrl falls back to the
		// empty string; apply updates memory at once and writes to disk in the background.
		if (customUrl == null)
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().remove(CUSTOM_URL_KEY).apply();
		else
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().putString(CUSTOM_URL_KEY, customUrl).apply();
	}
	
	@NonNull
	public static String getToken(Context ctx)
	{
		if (ctx == null)
			return "";

		return getSharedPreferences(ctx, USER_SETTINGS_FILE).getString(TOKEN_KEY, "");
	}

	public static void saveToken(Context ctx, String token)
	{
		if (ctx == null)
			return;

		if (token == null)
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().remove(TOKEN_KEY).apply();
		else
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().putString(TOKEN_KEY, token).apply();
	}
	
	public static UserEntity getUserProfile(Context ctx)
	{
		// The cache is checked before the Context, so a cached profile is returned even when ctx
		// is null.
		if (sCachedUserProfile != null)
			return sCachedUserProfile;

		if (ctx == null)
			return null;

		try
		{
			SharedPreferences preferences = getSharedPreferences(ctx, USER_SETTINGS_FILE);

			// Without the key there is no JSON to parse, so the method returns null early.
			if (!preferences.contains(PROFILE_KEY))
				return null;
	
			String profile = preferences.getString(PROFILE_KEY, "");
	
			// Malformed JSON throws here, and the catch below returns null without setting the
			// cache.
			return sCachedUserProfile = new UserEntity(new JSONObject(profile));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void saveUserProfile(Context ctx, String profile)
	{
		// The cache is cleared before the null-context check, so even a call with no Context makes
		// the next getUserProfile read storage again.
		sCachedUserProfile = null;

		if (ctx == null)
			return;

		if (profile == null)
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().remove(PROFILE_KEY).apply();
		else
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().putString(PROFILE_KEY, profile).apply();
	}

	public static void logout(Context ctx) {
		AppPrefs.saveToken(ctx, null);
		AppPrefs.saveUserProfile(ctx, null);
		dataSingleton.removeInstance();
	}

	@Nullable
	public static LocationModel getLocation(Context ctx)
	{
		if (ctx == null)
			return null;

		try {
			Gson gson = new Gson();
			// With no stored location this is the empty string, and Gson returns null for empty
			// input, so the method returns null instead of throwing.
			String json = getSharedPreferences(ctx, USER_SETTINGS_FILE).getString(LOCATION_KEY, "");

			return gson.fromJson(json, LocationModel.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void saveLocation(Context ctx, LocationModel locationModel)
	{
		if (ctx == null)
			return;

		if (locationModel == null)
			getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().remove(LOCATION_KEY).apply();
		else {
			try
			{
				Gson gson = new Gson();
				String json = gson.toJson(locationModel);
				getSharedPreferences(ctx, USER_SETTINGS_FILE).edit().putString(LOCATION_KEY, json).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
