/*
 * Wraps android.util.Log, with a fixed tag for msg. Toast does nothing until SetAppContext has
 * stored a context, so toasts requested before that are dropped without notice.
 */
package com.taltabex.common;

import android.content.Context;
import android.util.Log;

/**
 * Debug helpers: log through android.util.Log and show long toasts with the application context.
 */
public class Dbg
{
	private static final String TAG = "Debug";
	private static Context appContext = null;

	public static void SetAppContext(Context context)
	{
		appContext = context;
	}

	public static void msg(String message)
	{
		Log.i(TAG, message);
	}

	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}

	public static void Toast(String message)
	{
		if (appContext != null)
			android.widget.Toast.makeText(appContext, message, android.widget.Toast.LENGTH_LONG).show();
	}
}
