// Stand-in for the engine's channels (the engine is not rebuilt): a Robolectric shadow of Channel
// that answers a channel's kind from the song's tracks. A track channel (mode Track, its order the
// track's index) is MIDI for a MIDI or instrument track and an instrument for an instrument track;
// every other channel is audio.
package engine;

import com.taltabex.studio.Channel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(Channel.class)
public class ShadowChannel
{
	@Implementation protected static boolean IsMidi(int channel) { return !Kind(channel).equals(ShadowSong.AUDIO); }
	@Implementation protected static boolean IsInstrument(int channel) { return Kind(channel).equals(ShadowSong.INSTRUMENT); }

	private static String Kind(int channel)
	{
		int order = Channel.GetOrder(channel);
		List<ShadowSong.Track> tracks = ShadowSong.Tracks();
		boolean track = Channel.GetMode(channel) == Channel.Mode.Track && order >= 0 && order < tracks.size();
		return track ? tracks.get(order).kind : ShadowSong.AUDIO;
	}
}
