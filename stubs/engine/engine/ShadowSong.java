// Stand-in for the native song engine (the engine is not rebuilt): a Robolectric shadow of Song
// holding a plain song: a name, a folder and a list of tracks, modified when its tracks differ
// from the ones last opened or saved. Each change keeps the tracks as they were for undo and redo.
// A song is saved as a small text file (.sng: the line "song", then one "kind<TAB>file" line per
// track, a file in the song's folder by its name alone) or packed with its files in a zip (.sgw:
// that text as "song.sng" beside the files); opening either reads it back.
package engine;

import com.taltabex.studio.Song;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

@Implements(Song.class)
public class ShadowSong
{
	public static final String AUDIO = "audio", MIDI = "midi", INSTRUMENT = "instrument";
	private static final String HEADER = "song";
	private static final String PACKED_SONG_ENTRY = "song.sng";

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

	@Resetter
	public static void reset()
	{
		NativeClose();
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

	/** A file that doesn't exist is not imported. */
	@Implementation
	protected static boolean ImportAudioFile(String path)
	{
		if (!new File(path).isFile())
			return false;
		Add(AUDIO, path);
		return true;
	}

	@Implementation
	protected static boolean ImportMIDIFile(String path)
	{
		if (!new File(path).isFile())
			return false;
		Add(MIDI, path);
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
	 * Writes the song (format SONG or PACKED_SONG; other formats are not written here). moveFiles
	 * moves the tracks' files into the song's folder first. Unless asCopy, the song takes the
	 * file's name and folder and is no longer modified.
	 */
	@Implementation
	protected static boolean Save(String path, int format, boolean moveFiles, boolean asCopy)
	{
		boolean packed = format == Song.Format.PACKED_SONG.ordinal();
		if (!packed && format != Song.Format.SONG.ordinal())
			return false;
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
