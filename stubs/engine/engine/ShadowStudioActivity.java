// Stand-in for the engine's part of the studio screen (the engine is not rebuilt): a Robolectric
// shadow of StudioActivity that keeps the running studio, which the engine calls back: it offers the
// available effects, removes effects (see ShadowEffectBox) and asks whether to delete wave files.
package engine;

import com.taltabex.studio.EffectBox;
import com.taltabex.studio.StudioActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(StudioActivity.class)
public class ShadowStudioActivity extends ShadowActivity
{
	private static StudioActivity studio = null;
	/** The lists of wave files the studio was asked about, by handle, until it answers. */
	private static final Map<Long, String[]> wavefiles = new HashMap<Long, String[]>();
	private static long lastWavefiles = 0;

	@RealObject
	private StudioActivity realStudio;

	@Resetter
	public static void reset()
	{
		studio = null;
		wavefiles.clear();
		lastWavefiles = 0;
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

	/** The engine asks whether to delete wave files that the song no longer uses. */
	public static void AskToDeleteWavefiles(String... files)
	{
		wavefiles.put(++lastWavefiles, files);
		studio.ShowWavefilesDeletionDialog(lastWavefiles, files);
	}

	@Implementation
	protected void NativeDeleteWavefiles(long clonedFilesMapPtr, boolean really)
	{
		String[] files = wavefiles.remove(clonedFilesMapPtr);
		if (really && files != null)
			for (String f : files)
				new File(f).delete();
	}

	@Implementation
	protected void NativeGetAvailableEffectsAndShowSelectionDialog(int channel)
	{
		realStudio.ShowEffectSelectionDialog(channel, ShadowEffectBox.AvailableEffects());
	}

	/** An effect box showing the channel lists its effects again. */
	@Implementation
	protected void NativeRemoveEffect(int channel, long effectPtr)
	{
		ShadowEffectBox.Remove(channel, effectPtr);
		EffectBox box = (EffectBox) realStudio.getSupportFragmentManager().findFragmentByTag("the_effect_box");
		if (box != null && box.isVisible())
			box.SetChannelID(channel);
	}
}
