/*
 * A popup menu whose items come from a native menu. Each Show creates a native menu context for
 * the given index, and item count, names, checks, selection and intervals are all read through
 * that handle. Dismiss destroys the handle and sets it back to zero.
 */
package com.taltabex.studio;

import android.view.View;

public class NativeMenu extends nTrackPopupMenu {
	
	private long nativeContext = 0;
	
	public static NativeMenu CreateAndShow(View showOnView, int menuIndex) {
		NativeMenu ret = new NativeMenu(showOnView);
		ret.Show(menuIndex);
		return ret;
	}
	
	public NativeMenu(View parent) {
		super(parent);
	}
	
	/**
	 * Creates a new native context on every show. Only index 0 sets setMenuResultOnButton.
	 */
	public void Show(int menuIndex) {
		nativeContext = NativeCreateMenu(menuIndex);
		
		setMenuResultOnButton = (menuIndex == 0);
		super.Show();
	}
	
	/**
	 * Shows when the popup is hidden and dismisses it otherwise, so each dismissal frees the
	 * context that the previous Show created.
	 */
	public void Toggle(int menuIndex) {
		if (!popup.isShowing()) 
			Show(menuIndex);
		else
			Dismiss();
		
	}

	@Override protected int GetNumItems() {
		return GetItemsNumber(nativeContext);
	}
	
	@Override protected String GetItemName(int index) {
		return GetItemName(nativeContext, index);
	}

	@Override protected void SelectItem(int index) {
		SelectItem(nativeContext, index);		
	}
	/**
	 * No item is ever grayed.
	 */
	@Override protected boolean IsItemGrayed(int index) {
		return false;
	}

	@Override protected boolean IsItemChecked(int index) {
		return IsItemChecked(nativeContext, index);
	}
	
	@Override protected int GetIntervalsNumber() {
		return GetIntervalsNumber(nativeContext);
	}
	
	@Override public void Dismiss() {
		// The handle is destroyed before the popup is closed and then zeroed so it is not used
		// again.
		NativeDestroyMenu(nativeContext);
		nativeContext = 0;
		super.Dismiss();
	}

	private native long NativeCreateMenu(int menuIndex);
	private native int GetItemsNumber(long nativeContext);
	private native void SelectItem(long nativeContext, int index);
	private native String GetItemName(long nativeContext, int index);
	private native int GetIntervalsNumber(long nativeContext);
	private native boolean IsItemChecked(long nativeContext, int index);
	private native void NativeDestroyMenu(long nativeContext);
}
