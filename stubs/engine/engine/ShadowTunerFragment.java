// Stand-in for the native tuner view (spectrum and sonogram renderer, pitch tracker), not rebuilt:
// a Robolectric shadow of TunerFragment that keeps the options the Java side sends and gives them
// back. The microphone is stood in by the heard frequency, which only a test's own call sets. In the
// studio, the engine opens the equalizer panel (a TunerFragment) for a channel.
package engine;

import android.view.Surface;

import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.TunerFragment.SonogramOpts;
import com.taltabex.tuner.TunerFragment.TunerOpts;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(TunerFragment.class)
public class ShadowTunerFragment
{
	public static final float NO_PITCH = -1;

	private static float heardFrequency = NO_PITCH;
	private static long lastWindow = 0;
	private static int equalizerChannel = -1;

	@RealObject
	private TunerFragment fragment;

	/** The option codes received, in order. */
	public final List<Integer> spectrumOptions = new ArrayList<Integer>();
	public final List<Integer> sonogramOptions = new ArrayList<Integer>();
	public final List<Integer> freqResponseOptions = new ArrayList<Integer>();
	public long window = 0;
	public boolean sonogram, vuMeters, smoothRendering, roundedCorners, tunerVisible = true;
	public int horizontalShade, verticalShade, trackLiveMode = TunerFragment.LIVE_UNKNOWN;

	@Resetter
	public static void reset()
	{
		heardFrequency = NO_PITCH;
		lastWindow = 0;
		equalizerChannel = -1;
	}

	/** The engine opens or closes the studio's equalizer panel for a channel. */
	public static void ToggleEqualizer(int channel)
	{
		equalizerChannel = channel;
		ShadowStudioActivity.Studio().ToggleEqualizer();
	}

	/** The microphone: a test's own call sets the pitch it hears, NO_PITCH for silence. */
	public static void Hear(float frequency)
	{
		heardFrequency = frequency;
	}

	@Implementation
	public long InitializeTunerNativeWindow(Surface surface, int format, int w, int h, boolean showVu)
	{
		vuMeters = showVu;
		return window = ++lastWindow;
	}

	@Implementation
	protected long ResizeTunerNativeWindow(Surface surface, int format, int w, int h, long nativeWindow)
	{
		return nativeWindow;
	}

	@Implementation
	public void NativeSurfaceDestroyed(long nativeWindow)
	{
		window = 0;
	}

	@Implementation
	protected void SetSpectrumOptions(int what)
	{
		spectrumOptions.add(what);
		if (what == TunerOpts.EQ_CURVED_LINES)
			roundedCorners = !roundedCorners;
	}

	@Implementation
	protected void SetSonogramOptions(int what)
	{
		sonogramOptions.add(what);
		if (what >= SonogramOpts.SONOGRAM_HORIZ_GRADIENT && what < SonogramOpts.SONOGRAM_VERTICAL_GRADIENT)
			horizontalShade = what - SonogramOpts.SONOGRAM_HORIZ_GRADIENT;
		else if (what >= SonogramOpts.SONOGRAM_VERTICAL_GRADIENT && what < SonogramOpts.SONOGRAM_COLORS)
			verticalShade = what - SonogramOpts.SONOGRAM_VERTICAL_GRADIENT;
	}

	@Implementation
	protected void SetFreqResponseOptions(int what, boolean value)
	{
		freqResponseOptions.add(what);
	}

	@Implementation protected int GetHorizontalShadeIndex() { return horizontalShade; }
	@Implementation protected int GetVerticalShadeIndex() { return verticalShade; }
	@Implementation protected boolean GetIfRoundedCorners() { return roundedCorners; }
	@Implementation protected void SetSmoothRendering(boolean b) { smoothRendering = b; }
	@Implementation protected void NativeToggleSonogram(boolean b) { sonogram = b; }
	@Implementation protected void NativeShowVuMeters(boolean b) { vuMeters = b; }
	@Implementation protected void ShowTuner(boolean b) { tunerVisible = b; }
	@Implementation protected boolean IsTunerVisible() { return tunerVisible; }
	@Implementation protected int NativeGetTrackLiveMode() { return trackLiveMode; }

	@Implementation
	protected int NativeSetTrackLiveMode(int newMode)
	{
		return trackLiveMode = newMode;
	}

	/** The studio's equalizer panel shows its channel; the tuner's own view shows none. */
	@Implementation
	protected int NativeGetChannel()
	{
		boolean panel = fragment.getArguments() != null && fragment.getArguments().getBoolean("is_panel");
		return panel ? equalizerChannel : -1;
	}

	/** The pitch the tracker follows: the one heard, or NO_PITCH. */
	@Implementation
	protected float IsTunerTrackingFrequency()
	{
		return heardFrequency;
	}
}
