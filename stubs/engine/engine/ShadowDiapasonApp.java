// Stand-in for the native engine's application part (the .so libraries DiapasonApp loads are not
// rebuilt): a Robolectric shadow that keeps the tuner's base frequency as the engine does.
package engine;

import com.taltabex.diapason.DiapasonApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;

@Implements(DiapasonApp.class)
public class ShadowDiapasonApp extends ShadowApplication
{
	public static final float STANDARD_BASE_FREQ = 440.0f;

	private static float baseFreq = STANDARD_BASE_FREQ;

	@Resetter
	public static void reset()
	{
		baseFreq = STANDARD_BASE_FREQ;
	}

	@RealObject
	private DiapasonApp realApp;

	/**
	 * The engine opens the audio device with the settings handed over before it, and asks the
	 * application for the storage folder where the songs live.
	 */
	@Implementation
	protected void InitNativeApplication(boolean demo)
	{
		ShadowAudioDevice.NativeApplyAudioSettingsChanges();
		realApp.GetStoragePath();
	}

	@Implementation
	protected float GetBaseFreq()
	{
		return baseFreq;
	}

	@Implementation
	protected boolean IsBaseFreqNonStandard()
	{
		return baseFreq != STANDARD_BASE_FREQ;
	}

	@Implementation
	protected void ResetBaseFreq()
	{
		baseFreq = STANDARD_BASE_FREQ;
	}

	@Implementation
	protected void CalibrateBaseFreq(float testedFreq)
	{
		baseFreq = testedFreq;
	}
}
