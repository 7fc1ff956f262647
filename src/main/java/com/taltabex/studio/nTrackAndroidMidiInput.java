package com.taltabex.studio;

/**
 * MIDI input streamed from a device to the native engine.
 */
public class nTrackAndroidMidiInput
{
	/**
	 * Declared on the instance, so a call needs an object. As a native method, it needs its
	 * library loaded first.
	 */
	public native void PauseMIDI();
}
