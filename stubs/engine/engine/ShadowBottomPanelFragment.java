// Stand-in for the engine's bottom panel windows (MIDI keyboard, piano roll, main mixer; the engine
// is not rebuilt): a Robolectric shadow of BottomPanelFragment that gives each surface a window
// handle, kept while the surface changes.
package engine;

import android.support.v4.app.Fragment;
import android.view.Surface;

import com.taltabex.studio.BottomPanelFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BottomPanelFragment.class)
public class ShadowBottomPanelFragment
{
	private static long lastWindow = 0;

	@Resetter
	public static void reset()
	{
		lastWindow = 0;
	}

	@Implementation
	protected long NativeOnSurfaceCreated(Surface surface, int width, int height, int format, Fragment fg, int which)
	{
		return ++lastWindow;
	}

	@Implementation
	protected long OnSurfaceChanged(Surface newSurface, int width, int height, int format, long theNativeWindowPtr)
	{
		return theNativeWindowPtr;
	}
}
