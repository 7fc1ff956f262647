package com.taltabex.studio;

/**
 * Static façade over the native transport.
 */
public class Transport
{
	public static native void StopPlaybackImmediately();

	/**
	 * Records on the armed tracks; playback runs while recording.
	 */
	public static native void Record();

	public static native void Play();

	public static native void Stop();

	/**
	 * Back to the start of the song.
	 */
	public static native void Rewind();

	/**
	 * Polled by the transport bar on each refresh to decide whether to keep refreshing.
	 */
	public static native boolean IsPlaying();

	public static native boolean IsRecording();

	/**
	 * The transport bar toggles it from IsLoopEnabled.
	 */
	public static native void SetLoop(boolean enable);

	public static native boolean IsLoopEnabled();

	/**
	 * The play position as the transport shows it.
	 */
	public static native String GetTimeText();

	/**
	 * The timeline's editing tool, a ToolChangedDelegate.Mode ordinal.
	 */
	public static native void SetTool(int tool);
}
