package com.taltabex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The preferences shared by every part of the app, and the audio device settings kept in them.
 */
public class PrefManager
{
	public static final String COMMON_PREFERENCES = "CommonPreferences";

	/**
	 * Null until SetCommonPreferences runs; every load and save below reads through it.
	 */
	private static SharedPreferences commonPreferences = null;

	public static void SetCommonPreferences(Context context)
	{
		commonPreferences = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static SharedPreferences GetCommonPreferences()
	{
		return commonPreferences;
	}

	public static int LoadInt(String key, int defaultValue)
	{
		return commonPreferences.getInt(key, defaultValue);
	}

	public static void SaveInt(String key, int value)
	{
		// commit() writes synchronously on the calling thread; its result is not checked here.
		commonPreferences.edit().putInt(key, value).commit();
	}

	public static String LoadString(String key, String defaultValue)
	{
		return commonPreferences.getString(key, defaultValue);
	}

	public static void SaveString(String key, String value)
	{
		commonPreferences.edit().putString(key, value).commit();
	}

	/**
	 * Returns null when nothing is stored under the key or the stored object can't be read back.
	 */
	public static Object LoadObject(String key)
	{
		// Objects are stored as Base64 text of their Java serialization, so they fit in a string
		// preference.
		String encoded = commonPreferences.getString(key, null);
		if (encoded == null)
			return null;
		try
		{
			// Data that no longer deserializes, such as an incompatible class change, is logged
			// and gives null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
			Object o = in.readObject();
			in.close();
			return o;
		}
		catch (Exception e)
		{
			Dbg.e("PrefManager", "Can't load object " + key + ": " + e);
			return null;
		}
	}

	public static boolean SaveObject(Serializable object, String key)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			// Returns commit's result, so a failed write also gives false.
			return commonPreferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		}
		catch (Exception e)
		{
			Dbg.e("PrefManager", "Can't save object " + key + ": " + e);
			return false;
		}
	}

	/**
	 * Hands the stored buffer count, buffer size and sample rate to the audio device as its next
	 * settings.
	 */
	public static void LoadNativePreferences()
	{
		// On first run, with nothing stored, the device gets the AudioDevice defaults.
		AudioDevice.SetNumberOfBuffers(LoadInt(AudioDevice.PREF_AUDIO_NUMBUFF, AudioDevice.DEFAULT_NUMBUFF));
		AudioDevice.SetFramesPerBuffer(LoadInt(AudioDevice.PREF_AUDIO_BUFFSIZE, AudioDevice.DEFAULT_BUFFSIZE));
		AudioDevice.SetSampleRate(LoadInt(AudioDevice.PREF_AUDIO_SAMPRATE, AudioDevice.DEFAULT_SAMPRATE));
	}

	/**
	 * Stores the active buffer count, buffer size and sample rate of the audio device.
	 */
	public static void SaveNativePreferences()
	{
		SaveInt(AudioDevice.PREF_AUDIO_NUMBUFF, AudioDevice.GetNumberOfBuffers(true));
		SaveInt(AudioDevice.PREF_AUDIO_BUFFSIZE, AudioDevice.GetFramesPerBuffer(true));
		SaveInt(AudioDevice.PREF_AUDIO_SAMPRATE, AudioDevice.GetSampleRate(true));
	}
}
