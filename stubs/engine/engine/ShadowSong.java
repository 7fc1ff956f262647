// Stand-in for the native song engine (the engine is not rebuilt): a Robolectric shadow of Song
// holding a plain song: a name, a folder and a list of tracks, modified when its tracks differ
// from the ones last opened or saved. Each change keeps the tracks as they were for undo and redo.
// A song is saved as a small text file (.sng: the line "song", then one "kind<TAB>file" line per
// track, a file in the song's folder by its name alone) or packed with its files in a zip (.sgw:
// that text as "song.sng" beside the files); opening either reads it back. Exports: a WAVE
// mixdown sums the PCM of the audio tracks' files (16-bit, in the first one's rate and channels),
// an MP3 hands that mixdown on to the LAME encoder port (de.sciss:jump3r) at the bitrate of the
// quality set, and a MIDI export writes the MIDI tracks' files as one standard MIDI file.
package engine;

import com.taltabex.studio.Song;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(Song.class)
public class ShadowSong
{
	public static final String AUDIO = "audio", MIDI = "midi", INSTRUMENT = "instrument";
	private static final String HEADER = "song";
	private static final String PACKED_SONG_ENTRY = "song.sng";
	/** The MP3 bitrates (kbps) of the qualities, lowest to highest. */
	private static final int[] MP3_BITRATES = { 64, 128, 192, 320 };
	private static final int MIDI_RESOLUTION = 480;

	/** A track: its kind (AUDIO, MIDI or INSTRUMENT) and its file (audio, MIDI, soundfont; "" for none). */
	public static final class Track
	{
		public final String kind, file;

		public Track(String kind, String file)
		{
			this.kind = kind;
			this.file = file;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Track && ((Track) o).kind.equals(kind) && ((Track) o).file.equals(file);
		}

		@Override
		public int hashCode()
		{
			return kind.hashCode() * 31 + file.hashCode();
		}
	}

	private static List<Track> tracks = new ArrayList<Track>();
	private static List<Track> saved = new ArrayList<Track>();
	private static final Deque<List<Track>> undo = new ArrayDeque<List<Track>>();
	private static final Deque<List<Track>> redo = new ArrayDeque<List<Track>>();
	private static String name = "", folder = "";
	public static int mp3Quality = 2;

	@Resetter
	public static void reset()
	{
		NativeClose();
		mp3Quality = 2;
	}

	/** The song's tracks; a track channel's order is its index here. */
	public static List<Track> Tracks()
	{
		return Collections.unmodifiableList(tracks);
	}

	/** Keeps the tracks as they are for undo; call before each change of the song. */
	public static void BeginChange()
	{
		undo.push(new ArrayList<Track>(tracks));
		redo.clear();
	}

	/** Adds a track as one change. */
	public static void Add(String kind, String file)
	{
		BeginChange();
		tracks.add(new Track(kind, file));
	}

	@Implementation protected static void AddTrack() { Add(AUDIO, ""); }
	@Implementation protected static void AddMIDITrack() { Add(MIDI, ""); }
	@Implementation protected static void AddInstrument(String soundfontPath) { Add(INSTRUMENT, soundfontPath); }

	@Implementation protected static boolean ImportAudioFile(String path) { return Import(AUDIO, path); }
	@Implementation protected static boolean ImportMIDIFile(String path) { return Import(MIDI, path); }

	/** A file that doesn't exist is not imported. */
	private static boolean Import(String kind, String path)
	{
		if (!new File(path).isFile())
			return false;
		Add(kind, path);
		return true;
	}

	@Implementation
	protected static void Undo()
	{
		if (!undo.isEmpty())
		{
			redo.push(tracks);
			tracks = undo.pop();
		}
	}

	@Implementation
	protected static void Redo()
	{
		if (!redo.isEmpty())
		{
			undo.push(tracks);
			tracks = redo.pop();
		}
	}

	@Implementation protected static void SetMp3Quality(int quality) { mp3Quality = quality; }
	@Implementation protected static boolean IsModified() { return !tracks.equals(saved); }
	@Implementation protected static String GetName() { return name; }
	@Implementation protected static String GetAbsPath() { return folder; }

	/** An empty song with no name and no folder. */
	@Implementation
	protected static void NativeClose()
	{
		tracks = new ArrayList<Track>();
		saved = new ArrayList<Track>();
		undo.clear();
		redo.clear();
		name = folder = "";
	}

	/** An .sgw's files are unpacked into its folder. */
	@Implementation
	protected static boolean NativeOpen(String path)
	{
		File file = new File(path).getAbsoluteFile();
		File dir = file.getParentFile();
		List<String> lines = new ArrayList<String>();
		try
		{
			if (path.endsWith(".sgw"))
				lines = Unpack(file, dir);
			else
				lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return false;
		}
		if (lines.isEmpty() || !lines.get(0).equals(HEADER))
			return false;
		NativeClose();
		for (String line : lines.subList(1, lines.size()))
		{
			String[] p = (line + "\t").split("\t", -1);
			String f = p[1].isEmpty() || new File(p[1]).isAbsolute() ? p[1] : new File(dir, p[1]).getPath();
			tracks.add(new Track(p[0], f));
		}
		Saved(file);
		return true;
	}

	/**
	 * Writes the song (format SONG or PACKED_SONG) or exports it (WAVE, MP3, MIDI; the song stays
	 * as it is). moveFiles moves the tracks' files into the song's folder first. Unless asCopy, a
	 * saved song takes the file's name and folder and is no longer modified.
	 */
	@Implementation
	protected static boolean Save(String path, int format, boolean moveFiles, boolean asCopy)
	{
		boolean packed = format == Song.Format.PACKED_SONG.ordinal();
		if (!packed && format != Song.Format.SONG.ordinal())
			return Export(path, Song.Format.values()[format]);
		File file = new File(path + (packed ? ".sgw" : ".sng")).getAbsoluteFile();
		File dir = file.getParentFile();
		try
		{
			dir.mkdirs();
			if (moveFiles && !packed)
				for (int i = 0; i < tracks.size(); i++)
				{
					Track t = tracks.get(i);
					File moved = new File(dir, new File(t.file).getName());
					if (!t.file.isEmpty() && !moved.equals(new File(t.file).getAbsoluteFile()))
					{
						Files.move(new File(t.file).toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING);
						tracks.set(i, new Track(t.kind, moved.getPath()));
					}
				}
			StringBuilder text = new StringBuilder(HEADER).append('\n');
			for (Track t : tracks)
			{
				File f = new File(t.file).getAbsoluteFile();
				boolean byName = packed || dir.equals(f.getParentFile());
				text.append(t.kind).append('\t').append(t.file.isEmpty() ? "" : byName ? f.getName() : t.file).append('\n');
			}
			if (packed)
				Pack(file, text.toString());
			else
				Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			return false;
		}
		if (!asCopy)
			Saved(file);
		return true;
	}

	private static boolean Export(String path, Song.Format format)
	{
		try
		{
			new File(path).getAbsoluteFile().getParentFile().mkdirs();
			if (format == Song.Format.MIDI)
				WriteMidi(new File(path + ".mid"));
			else if (format == Song.Format.WAVE)
				AudioSystem.write(Mixdown(), AudioFileFormat.Type.WAVE, new File(path + ".wav"));
			else
				EncodeMp3(Mixdown(), new File(path + ".mp3"));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The audio tracks' files summed, clipped to 16 bits. */
	private static AudioInputStream Mixdown() throws Exception
	{
		AudioFormat format = null;
		int[] mix = new int[0];
		for (Track t : tracks)
			if (t.kind.equals(AUDIO) && !t.file.isEmpty())
			{
				AudioInputStream in = AudioSystem.getAudioInputStream(new File(t.file));
				if (format == null)
					format = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
				byte[] pcm = AudioSystem.getAudioInputStream(format, in).readAllBytes();
				if (mix.length < pcm.length / 2)
					mix = Arrays.copyOf(mix, pcm.length / 2);
				for (int i = 0; i < pcm.length / 2; i++)
					mix[i] += (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			}
		if (format == null)
			format = new AudioFormat(44100, 16, 2, true, false);
		byte[] out = new byte[mix.length * 2];
		for (int i = 0; i < mix.length; i++)
		{
			int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
			out[2 * i] = (byte) v;
			out[2 * i + 1] = (byte) (v >> 8);
		}
		return new AudioInputStream(new ByteArrayInputStream(out), format, mix.length / format.getChannels());
	}

	private static void EncodeMp3(AudioInputStream mixdown, File file) throws IOException
	{
		LameEncoder encoder = new LameEncoder(mixdown.getFormat(), MP3_BITRATES[mp3Quality], LameEncoder.CHANNEL_MODE_AUTO,
				LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = mixdown.readAllBytes();
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try (OutputStream out = new FileOutputStream(file))
		{
			for (int i = 0; i < pcm.length; i += encoder.getPCMBufferSize())
				out.write(mp3, 0, encoder.encodeBuffer(pcm, i, Math.min(encoder.getPCMBufferSize(), pcm.length - i), mp3));
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		}
		encoder.close();
	}

	/** One MIDI track for each of the song's, holding the events of its file's tracks. */
	private static void WriteMidi(File file) throws Exception
	{
		Sequence song = new Sequence(Sequence.PPQ, MIDI_RESOLUTION);
		for (Track t : tracks)
			if (t.kind.equals(MIDI))
			{
				javax.sound.midi.Track out = song.createTrack();
				if (!t.file.isEmpty())
				{
					Sequence in = MidiSystem.getSequence(new File(t.file));
					for (javax.sound.midi.Track track : in.getTracks())
						for (int i = 0; i < track.size(); i++)
							out.add(new MidiEvent(track.get(i).getMessage(), track.get(i).getTick() * MIDI_RESOLUTION / in.getResolution()));
				}
			}
		MidiSystem.write(song, 1, file);
	}

	/** The song now stands as written in file. */
	private static void Saved(File file)
	{
		String fileName = file.getName();
		name = fileName.substring(0, fileName.lastIndexOf('.'));
		folder = file.getParent() + File.separator;
		saved = new ArrayList<Track>(tracks);
	}

	private static void Pack(File file, String text) throws IOException
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			zip.putNextEntry(new ZipEntry(PACKED_SONG_ENTRY));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			Set<String> packed = new HashSet<String>();
			for (Track t : tracks)
				if (!t.file.isEmpty() && packed.add(new File(t.file).getName()))
				{
					zip.putNextEntry(new ZipEntry(new File(t.file).getName()));
					Files.copy(new File(t.file).toPath(), zip);
				}
		}
	}

	/** Writes the packed files into dir and gives back the song's lines. */
	private static List<String> Unpack(File file, File dir) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file)))
		{
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			{
				if (e.getName().equals(PACKED_SONG_ENTRY))
					lines = Arrays.asList(new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
				else
					Files.copy(zip, new File(dir, new File(e.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return lines;
	}
}
