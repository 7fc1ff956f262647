// Stand-in for the native transport (the engine is not rebuilt): a Robolectric shadow that keeps
// the playing, recording and loop state and a play position that runs with the clock while
// playing.
package engine;

import android.os.SystemClock;

import com.taltabex.studio.Transport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Locale;

@Implements(Transport.class)
public class ShadowTransport
{
	private static boolean playing = false, recording = false, loop = false;
	/** The position in ms when playback last started or stopped. */
	private static long position = 0;
	private static long startedAt = 0;

	@Resetter
	public static void reset()
	{
		playing = recording = loop = false;
		position = startedAt = 0;
	}

	/** The play position in ms. */
	public static long Position()
	{
		return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
	}

	@Implementation
	protected static void Play()
	{
		if (!playing)
			startedAt = SystemClock.uptimeMillis();
		playing = true;
	}

	@Implementation
	protected static void Record()
	{
		Play();
		recording = true;
	}

	@Implementation
	protected static void Stop()
	{
		position = Position();
		playing = recording = false;
	}

	@Implementation
	protected static void StopPlaybackImmediately()
	{
		Stop();
	}

	@Implementation
	protected static void Rewind()
	{
		position = 0;
		startedAt = SystemClock.uptimeMillis();
	}

	@Implementation protected static boolean IsPlaying() { return playing; }
	@Implementation protected static boolean IsRecording() { return recording; }
	@Implementation protected static void SetLoop(boolean enable) { loop = enable; }
	@Implementation protected static boolean IsLoopEnabled() { return loop; }

	/** Minutes, seconds and milliseconds: "01:02.345". */
	@Implementation
	protected static String GetTimeText()
	{
		long ms = Position();
		return String.format(Locale.US, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
	}
}
