/*
 * Holds one engine setting, the MIDI polyphony voice count, in a static field that starts at 16.
 * It moves to and from the common preferences only through Load and Save, so the setter changes
 * memory alone until Save runs. PrefManager.SetCommonPreferences must run before either of them.
 */
package com.taltabex.common;

/**
 * Engine configuration kept across runs in the common preferences.
 */
public class Configuration
{
	public static final String PREF_MIDI_POLYPHONY = "configuration_midi_polyphony_voices";
	public static final int DEFAULT_MIDI_POLYPHONY = 16;

	private static int midiPolyphonyVoices = DEFAULT_MIDI_POLYPHONY;

	public static void Load()
	{
		midiPolyphonyVoices = PrefManager.LoadInt(PREF_MIDI_POLYPHONY, DEFAULT_MIDI_POLYPHONY);
	}

	public static void Save()
	{
		PrefManager.SaveInt(PREF_MIDI_POLYPHONY, midiPolyphonyVoices);
	}

	public static int GetMidiPolyphonyVoices()
	{
		return midiPolyphonyVoices;
	}

	public static void SetMidiPolyphonyVoices(int voices)
	{
		midiPolyphonyVoices = voices;
	}
}
