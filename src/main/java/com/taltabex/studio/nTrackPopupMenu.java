/*
 * Shows a list popup menu whose item names, check marks, gray state and selection all come from
 * subclass callbacks by index. Show rebuilds the adapter through CookActionsAdapter, which also
 * measures every row to find the popup width. The popup then appears either as a dropdown under
 * the anchor or at a screen position set earlier by SetPositionInsideAnchor or
 * SetAbsolutePosition. A click selects the item unless it is grayed and then closes the menu, and
 * each dismissal reports index -1 to SelectItem.
 */
package com.taltabex.studio;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;

import java.util.ArrayList;

public abstract class nTrackPopupMenu implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	public String TAG = "Actions menu";	
	public static final int MENU_MIN_WIDTH = (int) (140 * RenderingUtils.GetDip());
	public PopupWindow popup;
	public View anchorView;
	public Context context;
	public boolean setMenuResultOnButton;
	public ArrayList<Integer> menuItems=new ArrayList<Integer>();
	/**
	 * This value only grows. It starts at the minimum width and keeps the widest measured row
	 * across every Show on this instance.
	 */
	private int maxMenuItemWidth = MENU_MIN_WIDTH;
	private int TEXT_SIZE = 16;
	private boolean showAsDropdown = true;	
	int xOffset=0;
	int yOffset=0;

	protected abstract int GetNumItems();
	protected abstract String GetItemName(int index);
	protected abstract int GetIntervalsNumber();
	protected abstract boolean IsItemChecked(int index);
	protected abstract boolean IsItemGrayed(int index);
	protected abstract void SelectItem(int index);
	
	public nTrackPopupMenu(View anchorView_) {
		anchorView = anchorView_;
		context=anchorView.getContext();
		popup = new PopupWindow(context);
		popup.setFocusable(true);
	}

	public void Dismiss() {
		popup.dismiss();
	}

	public ArrayAdapter<Integer> CookActionsAdapter(Context c) {
		// Fills menuItems afresh, so each call holds one set of indices.
		menuItems.clear();
		for (int i = 0; i < GetNumItems(); i++)
			menuItems.add(i);

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(c, android.R.layout.simple_list_item_1, menuItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Integer item = getItem(position);

				TextView menuTitle = null;
				if (convertView != null)
					menuTitle = (TextView) convertView;
				else
					menuTitle = new TextView(getContext());

				// If GetDip returns 2, rows get 8 pixels of padding at the sides and 16 above and
				// below.
				int subItemPadding = (int) (4 * RenderingUtils.GetDip());

				menuTitle.setPadding(subItemPadding, subItemPadding * 2, subItemPadding, subItemPadding * 2);
				boolean checked=IsItemChecked(item);
				boolean isGrayed=IsItemGrayed(item);

				// Unchecked rows get four spaces in place of the check mark, so the names roughly
				// line up.
				menuTitle.setText((checked? "\u2713" :"    ")+ GetItemName(item));
				// The tag holds the item index, which onItemClick reads back from the clicked
				// view.
				menuTitle.setTag(item);
				menuTitle.setTextSize(TEXT_SIZE);

				if(!isGrayed) {
					menuTitle.setTextColor(Color.WHITE);
				}else{
					menuTitle.setTextColor(0x99999999);
				}
				return menuTitle;
			}
		};
		
		FrameLayout buffer = new FrameLayout(context);
		
		int rc = adapter.getCount();
		
		// measure every item so the popup is wide enough for the longest one
		for (int i = 0; i < rc; ++i) {
			View v = adapter.getView(i, null, buffer);

			// Zero specs mean unspecified, so each row reports its natural width with no limit.
			v.measure(0, 0);
			int w=v.getMeasuredWidth();
			if (maxMenuItemWidth < w)
				maxMenuItemWidth = w;
		}
		return adapter;
	}

	void SetShowAsDropdown() {
		showAsDropdown = true;
	}	

	void SetPositionInsideAnchor(int x, int y) {
		showAsDropdown = false;

		int pos[] = new int[2];
		anchorView.getLocationOnScreen(pos);

		// Converts anchor-relative coordinates to screen coordinates. An anchor at (100, 200) with
		// x 10 and y 20 places the popup's top-left corner at (110, 220).
		xOffset = pos[0] + x;
		yOffset = pos[1] + y;
	}

	void SetAbsolutePosition(int x, int y) {
		showAsDropdown = false;

		xOffset = x;
		yOffset = y;
	}
	
	void Show() {
		ListView listView = new ListView(context);

		ArrayAdapter<Integer> adapter = CookActionsAdapter(context);

		// set listview adapter

		listView.setAdapter(adapter);

		// attach the listener
		listView.setOnItemClickListener(this);

		popup.setContentView(listView);
		popup.setOnDismissListener(this);

		popup.setWindowLayoutMode(0, 0);

		if (showAsDropdown) {
			// Start narrow; the update call after showing sets the width.
			popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			popup.setWidth(20);
			popup.showAsDropDown(anchorView);
		} else
			popup.showAtLocation(anchorView, Gravity.LEFT | Gravity.TOP, xOffset, yOffset);
		// Applies the measured width plus a margin. With GetDip at 2 and the minimum width of 280,
		// the popup is 300 pixels wide.
		popup.update(maxMenuItemWidth + (int) (10 * RenderingUtils.GetDip()), WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, final View v, int position, long id) {
		final int item = (Integer) v.getTag();
		
		if (!IsItemGrayed(item)) {
			SelectItem(item);
			// The chosen name is copied onto the anchor only for indices below GetIntervalsNumber,
			// and in that case the anchor must be a Button.
			if (setMenuResultOnButton && item < GetIntervalsNumber())
				((Button) anchorView).setText(GetItemName(item));
		}

		// Dismissing triggers onDismiss, so a selection is followed by SelectItem(-1).
		Dismiss();
	}

	@Override
	public void onDismiss() {
		SelectItem(-1);
	}
}
