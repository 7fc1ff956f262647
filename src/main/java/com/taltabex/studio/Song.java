package com.taltabex.studio;

import java.util.HashSet;
import java.util.Set;

/**
 * Static façade over the native song engine. Listeners are told before a song is opened or
 * closed.
 */
public class Song
{
	public static enum Format
	{
		SONG,
		PACKED_SONG,
		WAVE,
		MP3,
		MIDI
	}

	public static interface SongEventListener
	{
		void OnSongBeforeOpen();
		void OnSongBeforeClose();
	}

	/**
	 * A set: adding a listener twice keeps one entry and returns false. Call order is not defined.
	 */
	private static Set<SongEventListener> listeners = new HashSet<SongEventListener>();

	public static boolean AddListener(SongEventListener listener)
	{
		return listeners.add(listener);
	}

	public static boolean RemoveListener(SongEventListener listener)
	{
		return listeners.remove(listener);
	}

	public static boolean Open(String path)
	{
		// Iterates a copy, so a listener may add or remove listeners, itself included, without a
		// ConcurrentModificationException.
		for (SongEventListener l : new HashSet<SongEventListener>(listeners))
			l.OnSongBeforeOpen();
		// Listeners are told before the native open, even when it then fails.
		return NativeOpen(path);
	}

	public static void Close()
	{
		for (SongEventListener l : new HashSet<SongEventListener>(listeners))
			l.OnSongBeforeClose();
		// Listeners are told before the song actually closes.
		NativeClose();
	}

	private static native boolean NativeOpen(String path);

	private static native void NativeClose();

	/**
	 * Saves in the Format of the given ordinal; the extension is added to path. With asCopy the
	 * song keeps its own name and folder.
	 */
	public static native boolean Save(String path, int format, boolean moveFiles, boolean asCopy);

	/**
	 * The quality of the next MP3 saves, 0 (lowest) to 3 (highest).
	 */
	public static native void SetMp3Quality(int quality);

	public static native boolean IsModified();

	public static native void AddTrack();

	public static native void AddMIDITrack();

	/**
	 * An empty path adds the built-in sampler, otherwise the soundfont at that path.
	 */
	public static native void AddInstrument(String soundfontPath);

	public static native boolean ImportAudioFile(String path);

	public static native boolean ImportMIDIFile(String path);

	public static native void Undo();

	public static native void Redo();

	public static native String GetName();

	/**
	 * The song's folder, ending with a separator; empty for a song never saved.
	 */
	public static native String GetAbsPath();
}
