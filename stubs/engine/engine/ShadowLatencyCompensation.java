// Stand-in for the native engine's latency compensation: a Robolectric shadow that keeps the
// compensation as set.
package engine;

import com.taltabex.common.LatencyCompensation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(LatencyCompensation.class)
public class ShadowLatencyCompensation
{
	private static int compensation = 0;

	@Resetter
	public static void reset()
	{
		compensation = 0;
	}

	@Implementation
	protected static int NativeGetCompensation()
	{
		return compensation;
	}

	@Implementation
	protected static void NativeSetCompensation(int newCompensation)
	{
		compensation = newCompensation;
	}
}
