// Stand-in for the engine's menus (the engine is not rebuilt): a Robolectric shadow of NativeMenu
// with the name bar's three menus: 0 the grid interval (the intervals, then "Snap to grid"), 1 the
// mixer strip type, 2 the envelopes shown. Choosing an interval sets the name bar's grid interval.
package engine;

import com.taltabex.studio.NativeMenu;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(NativeMenu.class)
public class ShadowNativeMenu
{
	private static final int INTERVALS = ShadowNamebarFragment.INTERVALS.length;
	private static final String[][] ITEMS = {
		Arrays.copyOf(ShadowNamebarFragment.INTERVALS, INTERVALS + 1),
		{ "Volume", "Pan", "Effects", "Aux sends" },
		{ "Volume envelope", "Pan envelope", "Mute envelope" } };
	static
	{
		ITEMS[0][INTERVALS] = "Snap to grid";
	}

	private static boolean snap = true;
	private static int stripe = 0;
	private static boolean[] envelopes = new boolean[ITEMS[2].length];

	@Resetter
	public static void reset()
	{
		snap = true;
		stripe = 0;
		envelopes = new boolean[ITEMS[2].length];
	}

	/** The menu's handle is its index plus one; 0 is no menu. */
	@Implementation
	protected long NativeCreateMenu(int menuIndex)
	{
		return menuIndex + 1;
	}

	@Implementation protected int GetItemsNumber(long menu) { return ITEMS[(int) menu - 1].length; }
	@Implementation protected String GetItemName(long menu, int index) { return ITEMS[(int) menu - 1][index]; }
	@Implementation protected int GetIntervalsNumber(long menu) { return menu == 1 ? INTERVALS : 0; }

	@Implementation
	protected boolean IsItemChecked(long menu, int index)
	{
		if (menu == 1)
			return index < INTERVALS ? index == ShadowNamebarFragment.GridInterval() : snap;
		return menu == 2 ? index == stripe : envelopes[index];
	}

	/** index -1 (the menu closing) and a released menu choose nothing. */
	@Implementation
	protected void SelectItem(long menu, int index)
	{
		if (index < 0 || menu == 0)
			return;
		if (menu == 1 && index < INTERVALS)
			ShadowNamebarFragment.SetGridInterval(index);
		else if (menu == 1)
			snap = !snap;
		else if (menu == 2)
			stripe = index;
		else
			envelopes[index] = !envelopes[index];
	}
}
