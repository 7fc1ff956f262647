// Stand-in for the native engine's tuning fork (the tone generator is not rebuilt): a Robolectric
// shadow of DiapasonFragment's natives. It keeps the tone's frequency, volume, temperament, note
// naming and whether it plays, and gives equal-tempered pitches from the base frequency that
// ShadowDiapasonApp keeps.
package engine;

import com.taltabex.diapason.DiapasonFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(DiapasonFragment.class)
public class ShadowDiapasonFragment
{
	public static double frequency = ShadowDiapasonApp.STANDARD_BASE_FREQ;
	public static float volume = 0.707f;
	public static int temperament = 0;
	public static int noteNaming = 0;
	public static boolean playing = false;

	@Resetter
	public static void reset()
	{
		frequency = ShadowDiapasonApp.STANDARD_BASE_FREQ;
		volume = 0.707f;
		temperament = 0;
		noteNaming = 0;
		playing = false;
	}

	/** Tunes the tone to the key, in semitones from the base A, and octaves from the base octave. */
	@Implementation
	protected double NativeSetFrequencyWithKey(int keyIndex, int octaveOffset)
	{
		frequency = ShadowDiapasonApp.baseFreq * Math.pow(2, (keyIndex + 12 * octaveOffset) / 12.0);
		return frequency;
	}

	@Implementation protected void SetFrequency(double freq) { frequency = freq; }
	@Implementation protected void SetVolume(float vol) { volume = vol; }
	@Implementation protected void StartSound() { playing = true; }
	@Implementation protected void StopSound() { playing = false; }
	@Implementation protected void NativeSetTemperament(int newTemperament) { temperament = newTemperament; }
	@Implementation protected void NativeSetNoteNaming(int naming) { noteNaming = naming; }
}
