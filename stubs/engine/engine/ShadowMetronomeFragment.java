// Stand-in for the native metronome (the engine is not rebuilt): a Robolectric shadow of
// MetronomeFragment's natives that keeps each value as the Java side sets it and gives it back.
package engine;

import com.taltabex.studio.MetronomeFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MetronomeFragment.class)
public class ShadowMetronomeFragment
{
	private static int bpm = 120, beats = 4, division = 4, sound = 0;
	private static float volume = 1.0f;
	private static boolean enabled = false;

	@Resetter
	public static void reset()
	{
		bpm = 120;
		beats = 4;
		division = 4;
		sound = 0;
		volume = 1.0f;
		enabled = false;
	}

	@Implementation protected static int GetBpm() { return bpm; }
	@Implementation protected static void SetBpm(int value) { bpm = value; }
	@Implementation protected static int GetBeats() { return beats; }
	@Implementation protected static void SetBeats(int value) { beats = value; }
	@Implementation protected static int GetDivision() { return division; }
	@Implementation protected static void SetDivision(int value) { division = value; }
	@Implementation protected static int GetSound() { return sound; }
	@Implementation protected static void SetSound(int value) { sound = value; }
	@Implementation protected static float GetVolume() { return volume; }
	@Implementation protected static void SetVolume(float value) { volume = value; }
	@Implementation protected static boolean IsEnabled() { return enabled; }

	/** Turns the metronome on or off and gives the new state. */
	@Implementation
	protected static boolean NativeToggle()
	{
		enabled = !enabled;
		return enabled;
	}
}
