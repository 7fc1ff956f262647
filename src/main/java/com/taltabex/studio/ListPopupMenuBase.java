/*
 * Backs a popup menu with three parallel lists supplied by SetItems: labels, flag bitmasks and
 * command ids. The popup base queries items by index. The item count comes from the labels list,
 * and the checked and grayed states are bits tested in flags.
 */
package com.taltabex.studio;

import android.view.View;

import java.util.ArrayList;

public abstract class ListPopupMenuBase extends nTrackPopupMenu
{
	
	protected ArrayList<String> menuItemsText;
	/**
	 * Flag bits can combine, e.g. 0x9 marks an item both checked and grayed.
	 */
	final int MF_CHECKED = 0x00000008;
	final int MF_GRAYED = 0x00000001;

	protected ArrayList<Integer> flags;
	protected ArrayList<Integer> commandIds;

	@Override
	protected int GetNumItems()
	{
		return menuItemsText.size();
	}

	@Override
	protected String GetItemName(int index)
	{
		return menuItemsText.get(index);
	}

	@Override
	protected boolean IsItemChecked(int index)
	{
		return((flags.get(index) & MF_CHECKED)!=0);
	}

	@Override
	protected boolean IsItemGrayed(int index)
	{
		return((flags.get(index) & MF_GRAYED)!=0);
	}

	@Override
	protected int GetIntervalsNumber()
	{
		return GetNumItems();
	}

	public ListPopupMenuBase(View ref) {
		super(ref);
		menuItemsText = new ArrayList<String>();
	}

	/**
	 * The lists are stored by reference and must have equal lengths. Until this is called, flags
	 * and commandIds are null.
	 */
	public void SetItems(ArrayList<String> items,  ArrayList<Integer> flags_, ArrayList<Integer> cmds)
	{
		menuItemsText = items;
		flags = flags_;
		commandIds = cmds;
	}

}
