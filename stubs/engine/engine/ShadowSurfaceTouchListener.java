// Stand-in for the native engine's touch input, not rebuilt: a Robolectric shadow of
// SurfaceTouchListener that keeps each touch dispatched to the native window, as it was packed.
package engine;

import com.taltabex.common.SurfaceTouchListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceTouchListener.class)
public class ShadowSurfaceTouchListener
{
	public static class Touch
	{
		public long rootWindow;
		public int eventType;
		public int[] coordinates;
		public int[] states;
		public long changedIndex;
	}

	/** The touches received, in order. */
	public final List<Touch> touches = new ArrayList<Touch>();

	@Implementation
	protected void DispatchMultiTouchEvent(long rootWindow, int eventType, int[] coordinates, int[] states, long changedIndexPacked)
	{
		Touch t = new Touch();
		t.rootWindow = rootWindow;
		t.eventType = eventType;
		t.coordinates = coordinates;
		t.states = states;
		t.changedIndex = changedIndexPacked;
		touches.add(t);
	}
}
