// Stand-in for the native engine's application part (the .so libraries DiapasonApp loads are not
// rebuilt): a Robolectric shadow that keeps the tuner's base frequency as the engine does and
// counts the timer messages the Java timers post to it, per event id.
package engine;

import com.taltabex.diapason.DiapasonApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DiapasonApp.class)
public class ShadowDiapasonApp extends ShadowApplication
{
	public static final float STANDARD_BASE_FREQ = 440.0f;

	static float baseFreq = STANDARD_BASE_FREQ;

	/** Timer messages received, per event id. */
	public static final Map<Long, Integer> timerMessages = new ConcurrentHashMap<Long, Integer>();

	@Resetter
	public static void reset()
	{
		baseFreq = STANDARD_BASE_FREQ;
		timerMessages.clear();
	}

	/** Called on the timers' own threads. */
	@Implementation
	protected void NativePostTimerMessage(long eventID)
	{
		timerMessages.merge(eventID, 1, Integer::sum);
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
