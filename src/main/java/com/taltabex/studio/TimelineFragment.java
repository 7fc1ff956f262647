/*
 * Inflates the timeline layout and hands its SurfaceView to nTrackFragment's
 * SetupNativeWindowView. The three native methods receive the surface's create, change and destroy
 * events. The change and destroy calls take a long nativeWindow, the same kind of value that the
 * create and change calls return.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.tuner.pro.R;

/**
 * The song timeline, drawn by native code.
 */
public class TimelineFragment extends nTrackFragment
{
	@Override
	public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.timeline, container, false);
		SetupNativeWindowView((SurfaceView) v.findViewById(R.id.timeline_surface), true);
		return v;
	}

	@Override
	protected void DummyTest()
	{
	}

	@Override
	protected native long OnSurfaceCreated(Surface surface, int width, int height, int format, nTrackFragment fragment);

	@Override
	protected native long OnSurfaceChanged(Surface surface, int width, int height, int format, long nativeWindow);

	@Override
	protected native void OnSurfaceDestroyed(long nativeWindow);
}
