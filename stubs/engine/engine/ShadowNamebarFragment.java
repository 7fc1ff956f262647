// Stand-in for the native name bar (the engine is not rebuilt): a Robolectric shadow that keeps
// whether the timeline's grid is shown and its interval, and gives the time axis height.
package engine;

import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.NamebarFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NamebarFragment.class)
public class ShadowNamebarFragment
{
	/** The grid intervals, in the grid menu's order. */
	public static final String[] INTERVALS = { "Bar", "1/2", "1/4", "1/8", "1/16", "1/32" };

	private static boolean gridVisible = true;
	private static int interval = 2;

	@Resetter
	public static void reset()
	{
		gridVisible = true;
		interval = 2;
	}

	public static int GridInterval()
	{
		return interval;
	}

	@Implementation protected static void SetGridInterval(int i) { interval = i; }
	@Implementation protected static boolean IsGridVisible() { return gridVisible; }
	@Implementation protected static void ShowGrid(boolean b) { gridVisible = b; }
	@Implementation protected static String GetCurrentIntervalName() { return INTERVALS[interval]; }

	@Implementation
	protected int GetTimeAxisHeight()
	{
		return RenderingUtils.DipToPix(40);
	}
}
