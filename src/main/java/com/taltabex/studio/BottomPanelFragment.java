/*
 * Hosts a natively rendered window in the activity's bottom panel. A SurfaceView is created here,
 * and the base class surface hooks pass its surface to native code together with whichWindow,
 * which selects the MIDI keyboard, piano roll or main mixer. The handle returned on creation is
 * passed back on destruction. The container's height is set when the view is built and switched
 * between a fixed height and full height when native code reports a maximize request through
 * nTrackSetRootWindowPos; isHeightMaximized records which of the two is applied.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltabex.common.RenderingUtils;
import com.taltabex.tuner.pro.R;

public class BottomPanelFragment extends nTrackFragment implements SurfaceHolder.Callback 
{
	 public static final int WhichWindowMIDIKeyboard = 0;
	 public static final int WhichWindowPianoroll    = 1;
	 public static final int WhichWindowMainMixer    = 2;

	 public static final String TAG="MIDIKeyboard";
	 /**
	  * Read in CreateView and on surface creation, so it has to be chosen before the view is
	  * built.
	  */
	 public     int                              whichWindow=WhichWindowMIDIKeyboard;
	 public     boolean                          isHeightMaximized=false;
	 
	/**
	 * The maximized height is the screen height minus 50 dp, otherwise a fixed 200 dp; at a
	 * density factor of 2.0 that is 400 pixels, and on a 1920-pixel-tall screen the maximized
	 * height is 1820.
	 */
	private int GetBottomFragmentHeight(boolean isMaximized)
	{
		int    diff    = (int) (50 * RenderingUtils.GetDip());
		return isMaximized==true ? RenderingUtils.GetScreenHeight() - diff : (int) (200 * RenderingUtils.GetDip());
	}

	private native long NativeOnSurfaceCreated(Surface surface, int width, int height, int format, Fragment fg,int which);
	private native void NativeOnSurfaceDestroyed(long win);

	@Override
	public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SurfaceView   sv = new SurfaceView(getActivity());

		sv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		SetupNativeWindowView(sv,whichWindow==WhichWindowPianoroll);

		// here we adjust bottom panel layout and height
		View			container_bottom_panel = getActivity().getWindow().findViewById(R.id.container_bottom_panel);
		ViewGroup.LayoutParams	lp                = container_bottom_panel.getLayoutParams();

		// The MIDI keyboard gets a fixed height, the other windows fill the panel
		lp.height = (whichWindow==WhichWindowMIDIKeyboard) ? GetBottomFragmentHeight(false) : ViewGroup.LayoutParams.MATCH_PARENT;
		// Any window other than the keyboard starts at full height, so the first maximize request
		// shrinks it.
		this.isHeightMaximized = whichWindow != WhichWindowMIDIKeyboard;

		container_bottom_panel.setLayoutParams(lp);
		container_bottom_panel.requestLayout();

		return sv;
	}

	@Override
	protected long OnSurfaceCreated(Surface surface, int width, int height, int format,nTrackFragment fg)
	{
		// The returned value is the native window handle that OnSurfaceDestroyed later receives.
		return NativeOnSurfaceCreated(surface,width,height,format,fg,whichWindow);
	}

	@Override
	protected void OnSurfaceDestroyed(long win)
	{
		NativeOnSurfaceDestroyed(win);
	}

	@Override
	protected native long OnSurfaceChanged(Surface newSurface,int width, int height,int format,long theNativeWindowPtr);

	@Override
	public void nTrackDestroyFragment()
	{
		super.nTrackDestroyFragment();
	}

	@Override
	protected void DummyTest()
	{
		
	}

	@Override
	public void nTrackSetRootWindowPos(int x,int y,int w,int h,int space,int isMaximized)
	{
		// Only a nonzero maximize flag acts, and the position arguments are ignored. Each such
		// call flips the panel: a full-height panel shrinks to the fixed height, and a fixed one
		// grows to fill its parent.
		if (isMaximized!=0)
		{
			// here we adjust bottom panel
			int newHeight  = isHeightMaximized==true ? GetBottomFragmentHeight(false) : ViewGroup.LayoutParams.MATCH_PARENT;
			isHeightMaximized = !isHeightMaximized;
			View 				          container_bottom_panel = getActivity().getWindow().findViewById(R.id.container_bottom_panel);
			ViewGroup.LayoutParams 	  lp                     = container_bottom_panel.getLayoutParams();

			lp.height = newHeight;

			container_bottom_panel.setLayoutParams(lp);
			container_bottom_panel.requestLayout();
		}
	}
}
