/*
 * Drives the studio's audio settings dialog through its widgets under Robolectric and checks what
 * reaches AudioDevice and the stored preferences. Each test starts the studio, opens the dialog
 * from its button, changes spinners or clicks buttons, and idles the main looper so posted
 * selection and click handlers run before the asserts. The tests cover applying with OK,
 * discarding with back or close, the earpiece routing box, the latency button, and buffer settings
 * the device refuses.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Spinner;

import com.taltabex.studio.StudioActivity;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsDialogTest
{
	/**
	 * Clicks the audio settings button, runs StartApp.CreateSurfaces, then finds the dialog by its
	 * fragment tag. Callers reassign their dialog variable after each reopen, because a closed
	 * dialog reports isAdded as false.
	 */
	private static AudioSettingsDialog Open(StudioActivity studio)
	{
		studio.findViewById(R.id.audio_settings_button).performClick();
		StartApp.CreateSurfaces(studio);
		return (AudioSettingsDialog) studio.getSupportFragmentManager().findFragmentByTag("audio_settings_dialog");
	}

	/**
	 * Returns the selected entry as text, so tests compare against entry labels and not positions.
	 */
	private static String Shown(AudioSettingsDialog dialog, int spinnerId)
	{
		return (String) ((Spinner) dialog.getView().findViewById(spinnerId)).getSelectedItem();
	}

	/** Picks the spinner's entry with the given text, as a user does. */
	private static void Choose(AudioSettingsDialog dialog, int spinnerId, String entry)
	{
		Spinner spinner = dialog.getView().findViewById(spinnerId);
		// Selects every entry whose text equals the given one; if none matches, the selection
		// stays where it was and the assertion below fails.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).equals(entry))
				spinner.setSelection(i);
		// Idling runs the selection listener that the spinner posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(entry, Shown(dialog, spinnerId));
	}

	private static void Click(AudioSettingsDialog dialog, int id)
	{
		dialog.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSettingsShowTheActiveDeviceAndOkAppliesAndSavesTheChoices()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		AudioSettingsDialog dialog = Open(studio);
		// The two arrays pair by index: each spinner with the label it shows on a fresh start.
		int[] spinners = { R.id.spinner_in_interface, R.id.spinner_out_interface, R.id.spinner_samplerate,
				R.id.spinner_framesperbuffer, R.id.spinner_numbuffers, R.id.spinner_rec_preset, R.id.spinner_max_drift,
				R.id.spinner_midi_polyphony, R.id.spinner_composite_device_mode, R.id.spinner_back_button_behaviour };
		String[] shown = { "Built-in microphone", "Built-in speaker", "44100 Hz", "1024", "2", "Default", "2 buffers",
				"16", "Audio + MIDI", "Exit immediately" };
		for (int i = 0; i < spinners.length; i++)
			assertEquals(shown[i], Shown(dialog, spinners[i]));

		Choose(dialog, R.id.spinner_samplerate, "48000 Hz");
		Choose(dialog, R.id.spinner_framesperbuffer, "512");
		Choose(dialog, R.id.spinner_numbuffers, "3");
		Choose(dialog, R.id.spinner_rec_preset, "No processing");
		Choose(dialog, R.id.spinner_back_button_behaviour, "Ask for confirmation");
		// Choosing only changes the dialog; the device keeps 44100 until OK applies the choices.
		assertEquals(44100, AudioDevice.GetSampleRate(true));
		Click(dialog, R.id.btn_ok);

		assertFalse(dialog.isAdded());
		assertEquals(48000, AudioDevice.GetSampleRate(true));
		assertEquals(512, AudioDevice.GetFramesPerBuffer(true));
		assertEquals(3, AudioDevice.GetNumberOfBuffers(true));
		assertEquals(48000, PrefManager.LoadInt(AudioDevice.PREF_AUDIO_SAMPRATE, 0));
		assertEquals(512, PrefManager.LoadInt(AudioDevice.PREF_AUDIO_BUFFSIZE, 0));
		// The "No processing" entry is stored as the voice-recognition recording preset.
		assertEquals(AudioDevice.REC_PRESET_VOICE_RECOGNITION, PrefManager.LoadInt(AudioDevice.PREF_AUDIO_RECPRES, 0));
		assertEquals(StudioActivity.BACK_BUTTON_ASK, PrefManager.LoadInt(StudioActivity.BACK_BUTTON_PREF, 0));
		// Reopening must show the applied rate, so the dialog fills its spinners from the current
		// settings.
		assertEquals("48000 Hz", Shown(Open(studio), R.id.spinner_samplerate));
	}

	@Test
	public void cancelAppliesNothingTheEarpieceBoxRoutesTheOutputAndTheLatencyButtonOpensItsDialog()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		AudioSettingsDialog dialog = Open(studio);
		// A back press cancels the dialog, and the looper is idled so the dismissal completes
		// before isAdded is read.
		dialog.getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isAdded());
		dialog = Open(studio);
		Choose(dialog, R.id.spinner_samplerate, "22050 Hz");
		// Close discards the 22050 choice: the device keeps its default rate, and the next open
		// shows 44100 again.
		Click(dialog, R.id.btn_close);
		assertFalse(dialog.isAdded());
		assertEquals(AudioDevice.DEFAULT_SAMPRATE, AudioDevice.GetSampleRate(true));

		dialog = Open(studio);
		assertEquals("44100 Hz", Shown(dialog, R.id.spinner_samplerate));
		AudioManager audio = (AudioManager) studio.getSystemService(Context.AUDIO_SERVICE);
		// Ticking the earpiece box puts AudioManager in in-call mode and sets the earpiece output
		// route. Unticking it returns to normal mode.
		Click(dialog, R.id.checkbox_earpiece_out);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertEquals(AudioDevice.OUTPUT_ROUTE_EARPIECE, AudioDevice.GetOutputRoute());
		Click(dialog, R.id.checkbox_earpiece_out);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		// The latency button closes the settings and opens the latency alert, which is recognised
		// by its neutral "Set manually" button.
		Click(dialog, R.id.button_latencycompensation);
		assertFalse(dialog.isAdded());
		assertEquals("Set manually", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void settingsTheDeviceRefusesShowTheApplyErrorAndStayOpen()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		AudioSettingsDialog dialog = Open(studio);
		// The device refuses 2048 frames with 30 buffers on apply. The error alert appears, the
		// dialog stays added so the values can be changed, and the buffer count stays at its
		// default.
		Choose(dialog, R.id.spinner_framesperbuffer, "2048");
		Choose(dialog, R.id.spinner_numbuffers, "30");
		Click(dialog, R.id.btn_ok);

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Audio settings error", shadowOf(error).getTitle().toString());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Invalid buffer size: try with different settings"));
		assertTrue(dialog.isAdded());
		assertEquals(AudioDevice.DEFAULT_NUMBUFF, AudioDevice.GetNumberOfBuffers(true));
	}
}
