/*
 * Builds the name bar, a native-drawn surface with a strip of tool buttons whose height matches
 * the native time axis. CreateView inflates the layout, sizes the strip, binds the surface and
 * wires the grid toggle, the grid-interval button, the stripe selector and the envelope selector
 * to onClick. The grid toggle keeps its current on/off state in its view tag and mirrors each
 * change to native code. The other three buttons open native menus 0, 1 and 2. Surface lifecycle
 * callbacks are implemented natively, and ToolChanged shows the envelope button only in envelope
 * mode.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taltabex.tuner.pro.R;

public class NamebarFragment extends nTrackFragment implements View.OnClickListener, SurfaceHolder.Callback {
	public static final String TAG = "Namebar";
	
	
	ImageButton showGridButton = null;
	ImageButton selectStripeTypesButton = null;
	ImageButton selectEnvelopesButton = null;
	Button intervalButton = null;

	private static native void SetGridInterval(int interval);
	private static native boolean IsGridVisible();
	private static native void ShowGrid(boolean show);
	private static native String GetCurrentIntervalName();	
	private native int GetTimeAxisHeight();
	
	@Override public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.namebar, container, false);
		
		LinearLayout extraButtons = (LinearLayout)v.findViewById(R.id.namebar_buttons);
		SurfaceView surface = (SurfaceView)v.findViewById(R.id.surface_namebar);

		RelativeLayout.LayoutParams extrabLp = (RelativeLayout.LayoutParams) extraButtons.getLayoutParams();
		// The height comes from native code in pixels, so the strip lines up with the time axis
		// drawn on the surface.
		extrabLp.height = GetTimeAxisHeight();
		extraButtons.setLayoutParams(extrabLp);

		SetupNativeWindowView(surface, false);
		
		showGridButton = (ImageButton)v.findViewById(R.id.button_showgrid);
		showGridButton.setOnClickListener(this);
		boolean isGridVisible = IsGridVisible();
		// The tag holds the current visibility as a Boolean, and onClick reads it back to decide
		// the toggle direction.
		showGridButton.setTag(isGridVisible); // are we going to show grid
		showGridButton.setImageResource(isGridVisible ? R.drawable.grid_on : R.drawable.grid_off); 
		
		intervalButton = (Button)v.findViewById(R.id.button_gridinterval);
		intervalButton.setOnClickListener(this);
		intervalButton.setText(GetCurrentIntervalName());		
		// GONE, not INVISIBLE, so a hidden interval button takes no room in the strip.
		intervalButton.setVisibility(isGridVisible ? View.VISIBLE : View.GONE);
		
		selectStripeTypesButton = (ImageButton)v.findViewById(R.id.button_stripe_select);
		selectStripeTypesButton.setOnClickListener(this);
		
		selectEnvelopesButton = (ImageButton)v.findViewById(R.id.button_envelopes_select);
		selectEnvelopesButton.setOnClickListener(this);
		
		return v;
	}

	@Override public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_showgrid:
				Boolean isGridVisible = (Boolean)showGridButton.getTag();
				// A missing tag is treated as grid hidden, so the first press turns the grid on.
				if (isGridVisible == null) 
					isGridVisible = false;
				// Example: tag true means the grid is shown; the icon becomes grid_off, the tag
				// becomes false, ShowGrid(false) is called and the interval button is hidden.
				showGridButton.setImageResource(isGridVisible ? R.drawable.grid_off : R.drawable.grid_on);
				showGridButton.setTag(!isGridVisible);
				ShowGrid(!isGridVisible);
				
				// View.findViewById matches the view's own id, so this returns intervalButton
				// itself.
				Button b = (Button)intervalButton.findViewById(R.id.button_gridinterval);
				b.setVisibility(isGridVisible ? View.GONE : View.VISIBLE);
				if (b.getVisibility() == View.VISIBLE) {
					// The label is read again from native code each time the button becomes
					// visible.
					b.setText(GetCurrentIntervalName());
				}
				break;
			case R.id.button_gridinterval: 
				// Menu index 0 is the one NativeMenu shows with setMenuResultOnButton set, so a
				// choice from it is reflected on this button.
				NativeMenu.CreateAndShow(v, 0);
				break;
			case R.id.button_stripe_select: 
				NativeMenu.CreateAndShow(v, 1);
				break;
			case R.id.button_envelopes_select: 
				NativeMenu.CreateAndShow(v, 2);
				break;			
			default:
				Log.e(TAG, "Button not handled");
				break;
		}
	}
	
	@Override
	protected void DummyTest() { }

	/**
	 * The long returned here is the native context later passed to OnSurfaceChanged and
	 * OnSurfaceDestroyed.
	 */
	@Override protected native long OnSurfaceCreated(Surface surface, int width, int height, int pixelFormat, nTrackFragment fragment);

	@Override protected native long OnSurfaceChanged(Surface surface, int width, int height, int pixelFormat, long nativeCtx);

	@Override protected native void OnSurfaceDestroyed(long nativeCtx);


	public void ToolChanged(ToolChangedDelegate.Mode mode) {
		// The envelope selector is shown only for ENVELOPE mode and is GONE for every other mode.
		selectEnvelopesButton.setVisibility(mode == ToolChangedDelegate.Mode.ENVELOPE ? View.VISIBLE : View.GONE); 
		LinearLayout extraButtons = (LinearLayout)getActivity().findViewById(R.id.namebar_buttons);
		// Re-lays out the strip so space freed or taken by the envelope button is applied.
		extraButtons.requestLayout();
	}

}
