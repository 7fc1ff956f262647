// Stand-in for the engine's latency measurement (the engine is not rebuilt): a Robolectric shadow
// of LatencyEstimator.NativeEstimateLatency. The engine finds the reference sweep of the song in
// the recorded take; here no sound goes from speaker to microphone, so the take is assumed to hear
// the sweep after the device's buffering: a good measurement of -(frames per buffer x number of
// buffers) of the active settings, as long as the song holds the imported sweep.
package engine;

import com.taltabex.common.AudioDevice;
import com.taltabex.studio.LatencyEstimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(LatencyEstimator.class)
public class ShadowLatencyEstimator
{
	/** The trust level and the compensation in samples. */
	@Implementation
	protected static int[] NativeEstimateLatency()
	{
		for (ShadowSong.Track t : ShadowSong.Tracks())
			if (ShadowSong.AUDIO.equals(t.kind) && new File(t.file).getName().startsWith("microsweep"))
				return new int[] { LatencyEstimator.LATENCY_MEASUREMENT_GOOD,
						-AudioDevice.GetFramesPerBuffer(true) * AudioDevice.GetNumberOfBuffers(true) };
		return new int[] { LatencyEstimator.LATENCY_MEASUREMENT_INVALID, 0 };
	}
}
