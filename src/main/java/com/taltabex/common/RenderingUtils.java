/*
 * Caches the display metrics read in SetAllMetrics, which must run before any getter, and pushes
 * them to native code. The other native methods start and stop rendering for a given root handle.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;

public class RenderingUtils {
	private static DisplayMetrics theDisplayMetrics;
	private static int thePixelFormat = PixelFormat.RGB_565;

	public static int DipToPix(int dipSize) {
		return (int) (GetDip() * dipSize);
	}

	public native static void EnableGlobalNativeRendering(boolean enable);

	/**
	 * Derives the scale from the physical vertical dpi rather than the density bucket: ydpi 320
	 * gives 2.0, so DipToPix(48) returns 96, truncated toward zero.
	 */
	public static float GetActualDip() {
		return (float) (theDisplayMetrics.ydpi / 160.0);
	}

	public static float GetDip() {
		return GetActualDip();
	}

	public static float GetDpi() {
		return theDisplayMetrics.ydpi;
	}

	public static int GetDpiCategory() {
		return theDisplayMetrics.densityDpi;
	}

	/**
	 * Bucketed density from the system, which can differ from GetActualDip on the same screen.
	 */
	public static float GetNominalDip() {
		return theDisplayMetrics.density;
	}

	public static int GetPixelFormat() {
		return thePixelFormat;
	}

	public static int GetScreenHeight() {
		return theDisplayMetrics.heightPixels;
	}

	public static int GetScreenWidth() {
		return theDisplayMetrics.widthPixels;
	}

	/**
	 * Example: 1080 pixels at density 2.625 gives about 411.4.
	 */
	public static double GetScreenWidthInDip() {
		return theDisplayMetrics.widthPixels / theDisplayMetrics.density;
	}

	public static boolean IsScreenLarge(Context context) {
		int layout = context.getResources().getConfiguration().screenLayout;
		// Extra-large layouts also count, since the size constants rise with size.
		return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private native static void NativeSetDisplayMetrics(float dip, float dpi, int x,
			int y, int screenLarge);

	public native static void PrintWindowsState();

	public static void SetAllMetrics(Context context) {
		theDisplayMetrics = context.getResources().getDisplayMetrics();

		// Native code receives the ydpi-based scale rather than the system density, plus the pixel
		// size and 1 or 0 for a large screen.
		NativeSetDisplayMetrics(GetDip(), GetDpi(),
				theDisplayMetrics.widthPixels, theDisplayMetrics.heightPixels,
				IsScreenLarge(context) ? 1 : 0);
	}

	public native static void StartRendering(long root);

	public native static void StopRendering(long root);

	public static int TestScreenSize(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Dbg.msg("Large screen");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Dbg.msg("Normal screen");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			Dbg.msg("Small screen");
			break;
		// Extra-large and undefined sizes land here with their raw value.
		default:
			Dbg.msg("Screen neither large, normal or small: " + screenSize);
		}

		return screenSize;
	}

}
