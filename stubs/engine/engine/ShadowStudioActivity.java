// Stand-in for the engine's part of the studio screen (the engine is not rebuilt): a Robolectric
// shadow of StudioActivity that keeps the running studio, which the engine calls back.
package engine;

import com.taltabex.studio.StudioActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(StudioActivity.class)
public class ShadowStudioActivity extends ShadowActivity
{
	private static StudioActivity studio = null;

	@RealObject
	private StudioActivity realStudio;

	@Resetter
	public static void reset()
	{
		studio = null;
	}

	/** The studio the engine calls back; null when none is created. */
	public static StudioActivity Studio()
	{
		return studio;
	}

	@Implementation
	protected void NativeOnCreate()
	{
		studio = realStudio;
	}

	@Implementation
	protected void NativeOnDestroy()
	{
		if (studio == realStudio)
			studio = null;
	}
}
