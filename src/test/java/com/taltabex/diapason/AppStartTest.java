/*
 * Checks that the native library loads without error, and that application onCreate reads the
 * stored recording preset, maximum drift and latency compensation into AudioDevice and
 * LatencyCompensation.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PrefManager;
import com.taltabex.tuner.pro.TunerProApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void applicationStartsWithTheEngineAndTheStoredSettings()
	{
		TunerProApp app = (TunerProApp) RuntimeEnvironment.getApplication();
		assertFalse(DiapasonApp.libraryLoadingError);

		PrefManager.SaveInt(AudioDevice.PREF_AUDIO_RECPRES, AudioDevice.REC_PRESET_CAMCORDER);
		PrefManager.SaveInt(AudioDevice.PREF_AUDIO_MAXDRIFT, 6);
		PrefManager.SaveInt(LatencyCompensation.PREF_COMPENSATION, -512);
		// onCreate runs again after the saves, so the asserts see values loaded from preferences
		// rather than defaults.
		app.onCreate();

		assertEquals(AudioDevice.REC_PRESET_CAMCORDER, AudioDevice.GetRecordingPreset());
		assertEquals(6, AudioDevice.GetMaxDriftInBuffers(true));
		assertEquals(-512, LatencyCompensation.Get());
	}
}
