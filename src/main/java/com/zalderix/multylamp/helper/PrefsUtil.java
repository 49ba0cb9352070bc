/*
 * Reads and writes values in one private SharedPreferences file, "multylamp.config". Every write
 * opens an editor and calls commit, which saves to disk on the calling thread before returning;
 * its success flag is discarded. The getters fall back to a given default, or to "" and false in
 * the short forms.
 */
package com.zalderix.multylamp.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	
	/**
	 * Every method uses this one file, so keys from all callers share a single namespace.
	 */
	private static String PREFS_NAME = "multylamp.config";
	
	public static Boolean getBoolean(Context context, String key, boolean defaultVal) {
		// Reading a key that holds another type, for example getBoolean on an int, throws
		// ClassCastException from SharedPreferences.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultVal);
	}
	
	public static String getString(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	public static void clear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removes every key in the file, not only the keys this class wrote.
		editor.clear();
		
		editor.commit();
	}
	
	// 修改指定属性的值, 如果不存在对应的属性, 就新建一个
	public static void putInt(Context context, String key, int val) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		editor.commit();
	}
	
	/**
	 * val is unboxed to a boolean, so null cannot be stored.
	 */
	public static void putBoolean(Context context, String key, Boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	public static void putString(Context context, String key, String val) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	public static int getInt(Context context, String key, int defaultVal) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, defaultVal);
	}
	
	/**
	 * Missing keys read as false, so a stored false and an absent key look the same.
	 */
	public static Boolean getBoolean(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

}
