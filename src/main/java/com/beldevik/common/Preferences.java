/*
 * Both methods open the same private preferences file on every call, with no cached copy.
 */
package com.beldevik.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one shared-preferences file. Values are Integers or Booleans and come
 * back as the type they were stored with.
 */
public class Preferences {
	private static final String FILE_NAME = "hl6626_RGB_preferences";

	public static Object getPreferences(Context context, String key, Object default_value) {
		Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
		// A key that was never stored returns the caller's default, of whatever type the caller
		// passes.
		return value == null ? default_value : value;
	}

	public static void setPreferences(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		// Anything that is not a Boolean is cast to Integer, so other types throw
		// ClassCastException.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putInt(key, (Integer) value);
		// commit writes to disk before returning; its success flag is ignored.
		editor.commit();
	}
}
