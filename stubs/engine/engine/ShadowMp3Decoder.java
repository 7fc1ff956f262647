// Stand-in for the engine's mp3 decoder (the engine is not rebuilt): a Robolectric shadow of
// Mp3Decoder whose natives decode for real by handing on to the JLayer decoder (javazoom:jlayer),
// writing a 16-bit .wav beside the mp3. A file with no frame that decodes gives "failure".
package engine;

import com.taltabex.studio.Mp3Decoder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(Mp3Decoder.class)
public class ShadowMp3Decoder
{
	/** The part of the file decoded, 0 to 1. */
	private volatile float progress = 0;

	@Implementation
	protected long CreateNativeContext()
	{
		return 1;
	}

	@Implementation
	protected float GetProgress(long nativeCtx)
	{
		return progress;
	}

	@Implementation
	protected long DestroyNativeContext(long nativeCtx)
	{
		return 0;
	}

	/** Gives the .wav's path, or "failure". */
	@Implementation
	protected String NativeMp3Decode(String filename, long nativeCtx)
	{
		File mp3 = new File(filename);
		File wav = new File(mp3.getParent(), mp3.getName().replaceFirst("(?i)\\.mp3$", "") + ".wav");
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int rate = 0, channels = 0;
		try (FileInputStream in = new FileInputStream(mp3))
		{
			Bitstream stream = new Bitstream(in);
			Decoder decoder = new Decoder();
			for (Header h = stream.readFrame(); h != null; h = stream.readFrame())
			{
				SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, stream);
				rate = out.getSampleFrequency();
				channels = out.getChannelCount();
				for (int i = 0; i < out.getBufferLength(); i++)
				{
					pcm.write(out.getBuffer()[i]);
					pcm.write(out.getBuffer()[i] >> 8);
				}
				stream.closeFrame();
				progress = (float) in.getChannel().position() / mp3.length();
			}
			if (pcm.size() == 0)
				return "failure";
			AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()), format, pcm.size() / format.getFrameSize()),
					AudioFileFormat.Type.WAVE, wav);
		}
		catch (Exception e)
		{
			return "failure";
		}
		progress = 1;
		return wav.getPath();
	}
}
