package com.taltabex.studio;

/**
 * Static façade over the native transport.
 */
public class Transport
{
	public static native void StopPlaybackImmediately();

	public static native void Record();
}
