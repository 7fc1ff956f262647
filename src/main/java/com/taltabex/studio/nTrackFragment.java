/*
 * Connects a SurfaceView to a native rendering root window and keeps that root's handle in
 * nativeRootPtr. Surface callbacks pass the surface to the subclass hooks, which create, resize or
 * release the native root and return its handle. Each new handle goes on to the touch listener,
 * and onStart and onStop start and stop rendering with it. Registered listeners hear when the
 * fragment's view is created and destroyed. The native side can also ask for the fragment to be
 * removed, and two flags keep the native window from being released twice.
 */
package com.taltabex.studio;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SurfaceTouchListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class nTrackFragment extends Fragment implements SurfaceHolder.Callback 
{
	public interface nTrackFragmentListener
	{
		void OnFragmentViewCreated(nTrackFragment fragment);
		void OnFragmentViewDestroyed(nTrackFragment fragment);
	}
	
	private static final String TAG = "n-Track Fragment";
	/**
	 * This is a set, so adding a listener twice keeps one entry and AddListener then returns
	 * false. The order in which listeners are notified is not fixed.
	 */
	private Set<nTrackFragmentListener> listeners = new HashSet<nTrackFragmentListener>();
	
	/**
	 * Zero while no surface exists. The subclass hooks set it, and it is cleared when the surface
	 * is destroyed or when the native side removes the fragment.
	 */
	private long nativeRootPtr = 0; 	
	private SurfaceTouchListener touchListener = null;
	protected boolean destroyingFromNative = false;
	protected boolean surfaceBeingDestroyed = false;
	private SurfaceView nativeWindowSurfaceView = null; 
	
	protected abstract View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	protected abstract long OnSurfaceCreated(Surface surface, int width, int height, int pixelFormat, nTrackFragment fragment);
	protected abstract long OnSurfaceChanged(Surface surface, int width, int height, int pixelFormat, long rootWindow);
	protected abstract void OnSurfaceDestroyed(long rootWindow);
	protected abstract void DummyTest();
	
	public boolean AddListener(nTrackFragmentListener listener)
	{
		return listeners.add(listener);
	}
	
	protected void CallOnFragmentViewCreated(nTrackFragment fragment)
	{
		for (nTrackFragmentListener listener : listeners)
			listener.OnFragmentViewCreated(fragment);
	}
	
	protected void CallOnFragmentViewDestroyed(nTrackFragment fragment)
	{
		for (nTrackFragmentListener listener : listeners)
			listener.OnFragmentViewDestroyed(fragment);
	}
	
	protected void CallTheDummyTest()
	{
		DummyTest();
	}
		
	public void ClearListeners()
	{
		listeners.clear();
	}
	
	public boolean RemoveListener(nTrackFragmentListener listener)
	{
		return listeners.remove(listener);
	}

	/**
	 * Registers this fragment for the surface callbacks and creates the touch listener that those
	 * callbacks and nTrackSetEnableScaleGesture update, so it must run before either is used.
	 */
	protected void SetupNativeWindowView(SurfaceView sv, boolean enableTransformGesture)
	{		
		nativeWindowSurfaceView = sv;
		SurfaceHolder holder = nativeWindowSurfaceView.getHolder();
		holder.setFormat(RenderingUtils.GetPixelFormat());		
		holder.addCallback(this);
		touchListener = new SurfaceTouchListener(getActivity(), nativeWindowSurfaceView);
		touchListener.SetGestureDetection(enableTransformGesture);
		nativeWindowSurfaceView.setOnTouchListener(touchListener);
		nativeWindowSurfaceView.setHapticFeedbackEnabled(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "FRAGMENT " + getTag() + " onCreateView");
		
		View v = CreateView(inflater, container, savedInstanceState);		
		// Listeners are notified after the subclass has built the view but before the view is
		// returned to the fragment manager.
		CallOnFragmentViewCreated(this);
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		Log.i(TAG, "FRAGMENT " + getTag() + " onDestroyView");
		super.onDestroyView();
		CallOnFragmentViewDestroyed(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
		RenderingUtils.StartRendering(nativeRootPtr);
	}

	@Override
	public void onStop()
	{
		super.onStop();		
		RenderingUtils.StopRendering(nativeRootPtr);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The hook receives the current root handle and returns the one to keep, which may be the
		// same handle or a new one.
		nativeRootPtr = OnSurfaceChanged(holder.getSurface(), width, height, format, nativeRootPtr);
		touchListener.SetNativeRootWindow(nativeRootPtr);
	}
	    
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A new surface starts a fresh lifecycle, so flags left over from an earlier
		// native-initiated removal are reset.
		destroyingFromNative = false;
		surfaceBeingDestroyed = false;
		
		Rect r = holder.getSurfaceFrame();		
		nativeRootPtr = OnSurfaceCreated(holder.getSurface(), r.width(), r.height(), RenderingUtils.GetPixelFormat(), this);
		touchListener.SetNativeRootWindow(nativeRootPtr);
	}
	  
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceBeingDestroyed = true;
		// the native side already released the window when it requested the destruction
		if (!destroyingFromNative)
			OnSurfaceDestroyed(nativeRootPtr);
		// The handle is cleared in both paths, so the touch listener and later onStop calls never
		// get the released handle.
		nativeRootPtr = 0;
		touchListener.SetNativeRootWindow(0);
	}
	    	
	public void nTrackDestroyFragment()
	{
		// Skipped once surfaceDestroyed has run for the current surface, because that path has
		// already dealt with the native window.
		if (!surfaceBeingDestroyed)
		{
			// Set before removal so that the surfaceDestroyed which follows skips
			// OnSurfaceDestroyed. The commit runs asynchronously, which is why the handle is also
			// cleared here.
			destroyingFromNative = true;
			
			getFragmentManager().beginTransaction().remove(this).commit();
			
			nativeRootPtr = 0;
		}
	}
	
	public void nTrackSetRootWindowPos(int captionHeight, int borderLeft, int borderBottom, int borderRight, int width, int height)
	{
	}
	
	public void nTrackSetEnableScaleGesture(int enable)
	{
		touchListener.SetGestureDetection(enable != 0);
	}

	protected int[] calculateAnchorViewPosition(View view) {

		final int[] location = new int[2];
		view.getLocationOnScreen(location);

		return location;
	}

	protected void nTrackShowMenu(int x,int y, String[] menuItems,int []itemIds,int []itemFlags)
	{
		ArrayList<String>items=new ArrayList<String>();
		ArrayList<Integer>ids=new ArrayList<Integer>();
		ArrayList<Integer>flags=new ArrayList<Integer>();
		// itemIds and itemFlags are read at the same index, so each must be at least as long as
		// menuItems. The three lists stay index-aligned.
		for(int i=0;i<menuItems.length;++i)
		{
			items.add(menuItems[i]);
			ids.add(itemIds[i]);
			flags.add(itemFlags[i]);
		}

		ListPopupMenu pop=new ListPopupMenu(nativeWindowSurfaceView);
		pop.SetItems(items,flags,ids);
		// x and y are offsets inside the surface view, which serves as the menu's anchor.
		pop.SetPositionInsideAnchor(x,y);
		pop.Show();
	}

	public void nTrackTest(int dummy,int dummy2)
	{
		Toast.makeText(getActivity(), "nTrackTest", Toast.LENGTH_LONG).show();
	}
}
