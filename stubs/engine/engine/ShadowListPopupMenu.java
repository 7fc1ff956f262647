// Stand-in for the engine's side of its popup menus (the engine is not rebuilt): a Robolectric
// shadow of ListPopupMenu that keeps the commands the menus send, in order (0 when a menu closes).
package engine;

import com.taltabex.studio.ListPopupMenu;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(ListPopupMenu.class)
public class ShadowListPopupMenu
{
	private static final List<Integer> commands = new ArrayList<Integer>();

	@Resetter
	public static void reset()
	{
		commands.clear();
	}

	public static List<Integer> Commands()
	{
		return commands;
	}

	@Implementation
	protected int SelectItemNative(int itemCommand)
	{
		commands.add(itemCommand);
		return 0;
	}
}
