/*
 * Popup menu whose selection forwards the chosen item's command id to native code, or 0 when the
 * index is negative.
 */
package com.taltabex.studio;

import android.view.View;

public class ListPopupMenu extends ListPopupMenuBase
{
	ListPopupMenu(View ref) { super(ref); }

	@Override
	protected void SelectItem(int index)
	{
		if(index<0)
			SelectItemNative(0);
		else
			SelectItemNative(commandIds.get(index));
	}

	private native int SelectItemNative(int itemCommand);
}
