/*
 * Keeps one context in a static field shared by all callers; each call replaces the last one.
 */
package com.beldevik.common;

import android.content.Context;

/**
 * Holds the context that MainActivity hands it at start.
 */
public class Utils {
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}
}
