/*
 * Drives StudioActivity under Robolectric and checks the audio side of the studio: latency
 * measurement and manual entry, the metronome dialog, the purchase-failure alert, the demo invite,
 * and how the audio drivers follow the activity lifecycle and audio focus. Results are read back
 * from the engine shadows (ShadowSong, ShadowAudioDevice), from LatencyCompensation,
 * MetronomeFragment and PrefManager, and from Robolectric's dialog, toast and intent shadows.
 * Clicks often post their work to the paused main looper, so the helpers idle it before any
 * assertion reads a dialog or a value. Static state outlives each test in the same JVM, and the
 * @After method resets the one static flag these tests touch.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PrefManager;
import com.taltabex.studio.demo.DemoPurchaseInviteDialog;
import com.taltabex.tuner.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import engine.ShadowAudioDevice;
import engine.ShadowSong;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StudioAudioTest
{
	/**
	 * Static fields are not cleared between tests. Setting ignoreFocus back to false keeps a test
	 * that leaves it set from changing how focus is handled in the next test.
	 */
	@After
	public void Reset()
	{
		ReflectionHelpers.setStaticField(AudioDevice.class, "ignoreFocus", false);
	}

	/**
	 * Runs every task queued on the paused main looper. Without this, dialogs and callbacks posted
	 * by a click would not exist yet when the test asserts.
	 */
	private static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the most recently shown AlertDialog in the process, whichever code showed it.
	 * Callers must make sure the alert they want was shown last.
	 */
	private static AlertDialog LatestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String Message(AlertDialog alert)
	{
		return shadowOf(alert).getMessage().toString();
	}

	/**
	 * The idle after the click lets a dialog opened by that button appear, so the next LatestAlert
	 * call returns it rather than the dialog just pressed.
	 */
	private static void Press(int button)
	{
		LatestAlert().getButton(button).performClick();
		Idle();
	}

	/**
	 * Looks up the DialogFragment by its tag and searches its dialog's view tree. If no fragment
	 * has that tag, getDialog is called on null and throws.
	 */
	private static View Shown(StudioActivity studio, String tag, int id)
	{
		return ((DialogFragment) studio.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
	}

	private static String Text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	/** Runs the recording's second, then the measurement. */
	private static void RecordAndMeasure()
	{
		// Runs AsyncTask work inline on the calling thread instead of on a pool. The measurement
		// then finishes during the looper idles that follow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Advances the main looper clock by one second, so tasks scheduled within that time run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Runs whatever the measurement posted back, such as the result alert.
		Idle();
	}

	@Test
	public void estimatingAfterConfirmingRecordsTheImportedSweepAndKeepsTheMeasuredLatency()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		// On a fresh start the compensation has not been measured, so startup already shows the
		// estimation alert with 0 samples.
		assertTrue(Message(LatestAlert()).endsWith("Current: 0 samples (NOT up-to-date)"));
		// Adding a track marks the song modified. That is why confirming the estimation next asks
		// about unsaved changes.
		Song.AddTrack();
		Press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your song has unsaved changes that will be lost. Continue?", Message(LatestAlert()));
		// Accepting the loss replaces the song: track 0 is the imported sweep and track 1 is the
		// audio track being recorded.
		Press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("microsweep.wav", new File(ShadowSong.Tracks().get(0).file).getName());
		// A canonical WAV header is 44 bytes, so a longer file holds sample data.
		assertTrue(new File(ShadowSong.Tracks().get(0).file).length() > 44);
		assertEquals(ShadowSong.AUDIO, ShadowSong.Tracks().get(1).kind);
		assertTrue(Transport.IsRecording());
		RecordAndMeasure();
		assertFalse(Transport.IsRecording());
		AlertDialog result = LatestAlert();
		// A latency of 2048 samples is stored as a compensation of -2048. The measurement song's
		// tracks are cleared afterwards.
		assertTrue(Message(result).startsWith("Measured latency: 2048 samples."));
		assertEquals(-2048, LatencyCompensation.Get());
		assertTrue(ShadowSong.Tracks().isEmpty());

		StartApp.Start(StudioActivity.class);
		// A second start shows no new alert, because the compensation is no longer dirty; the
		// latest alert is still the result.
		assertSame(result, LatestAlert());
		assertFalse(LatencyCompensation.IsDirty());
	}

	@Test
	public void latencyIsSetManuallyInSamplesMeasuredWithTheSweepOfTheRateAndDirtyWhenTheBuffersChange()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		studio.ShowLatencyEstimationDialog(false);
		// The neutral button opens a text entry for the latency in samples.
		Press(DialogInterface.BUTTON_NEUTRAL);
		((EditText) shadowOf(LatestAlert()).getView()).setText("256");
		Press(DialogInterface.BUTTON_POSITIVE);
		// The entered 256 is stored negated, as -256.
		assertEquals(-256, LatencyCompensation.Get());
		assertEquals("New latency compensation value: 256 samples", ShadowToast.getTextOfLatestToast());
		assertFalse(LatencyCompensation.IsDirty());
		studio.ShowLatencyEstimationDialog(false);
		assertTrue(Message(LatestAlert()).endsWith("Current: 256 samples"));
		Press(DialogInterface.BUTTON_NEUTRAL);
		((EditText) shadowOf(LatestAlert()).getView()).setText("");
		// Confirming an empty entry keeps the previous value of -256.
		Press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-256, LatencyCompensation.Get());

		AudioDevice.SetSampleRate(48000);
		AudioDevice.SetNumberOfBuffers(3);
		// Applying a new rate and buffer count returns 0 here and marks the stored compensation
		// dirty, since it was measured under other settings.
		assertEquals(0, AudioDevice.ApplyAudioSettingsChanges());
		assertTrue(LatencyCompensation.IsDirty());
		studio.ShowLatencyEstimationDialog(true);
		Press(DialogInterface.BUTTON_POSITIVE);
		// At 48000 Hz the estimation imports the 48k sweep file instead of the default one.
		assertEquals("microsweep_48k.wav", new File(ShadowSong.Tracks().get(0).file).getName());
		RecordAndMeasure();
		// With these settings the shadow engine measures 3072 samples, stored as -3072.
		assertEquals(-3072, LatencyCompensation.Get());
		assertFalse(LatencyCompensation.IsDirty());
	}

	/** Brings the view into sight as a user scrolls to it, and tells whether all of it shows. */
	private static boolean Reachable(View v)
	{
		// With immediate set to true, each scrolling parent moves at once instead of animating, so
		// one idle is enough before measuring.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		Idle();
		Rect seen = new Rect();
		// The visible rectangle must cover the view's full height. A view cut off at an edge, or
		// not visible at all, returns false.
		return v.getGlobalVisibleRect(seen) && seen.height() == v.getHeight();
	}

	/**
	 * Landscape resources leave the dialog less height, so the Reachable checks exercise scrolling
	 * inside the metronome dialog.
	 */
	@Test
	@Config(qualifiers = "land")
	public void theMetronomeStepsItsValuesThroughTheEngine()
	{
		// A stored volume of 0.5 must place the seek bar at exactly half its maximum.
		MetronomeFragment.SetVolume(0.5f);
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		studio.findViewById(R.id.metronome_button).performClick();
		Idle();
		SeekBar volume = (SeekBar) Shown(studio, "mixer_dialog", R.id.seekbar_volume);
		assertEquals(volume.getMax() / 2, volume.getProgress());
		// A touch at 20% of the bar's width sets progress below half, and the stored volume must
		// equal progress divided by max with zero tolerance.
		assertTrue(StartApp.Touch(volume, 0.2f) < volume.getMax() / 2);
		assertEquals((float) volume.getProgress() / volume.getMax(), MetronomeFragment.GetVolume(), 0);
		assertTrue(Reachable(Shown(studio, "mixer_dialog", R.id.btn_activate)));
		assertTrue(Reachable(Shown(studio, "mixer_dialog", R.id.btn_close)));
		String[] displays = { "120", "4", "4", "Enable" };
		int[] ids = { R.id.display_bpm, R.id.display_beats, R.id.display_division, R.id.btn_activate };
		for (int i = 0; i < ids.length; i++)
			assertEquals(displays[i], Text(Shown(studio, "mixer_dialog", ids[i])));

		// Worked steps: 120 minus 1 is 119, a long click subtracts 10 to give 109, and plus 1
		// gives 110.
		Shown(studio, "mixer_dialog", R.id.btn_bpm_minus).performClick();
		Shown(studio, "mixer_dialog", R.id.btn_bpm_minus).performLongClick();
		Shown(studio, "mixer_dialog", R.id.btn_bpm_plus).performClick();
		assertEquals("110", Text(Shown(studio, "mixer_dialog", R.id.display_bpm)));
		assertEquals(110, MetronomeFragment.GetBpm());
		// Beats step by one: 4 + 1 + 1 - 1 = 5.
		Shown(studio, "mixer_dialog", R.id.btn_beats_plus).performClick();
		Shown(studio, "mixer_dialog", R.id.btn_beats_plus).performClick();
		Shown(studio, "mixer_dialog", R.id.btn_beats_minus).performClick();
		assertEquals("5", Text(Shown(studio, "mixer_dialog", R.id.display_beats)));
		// Division doubles and halves: 4 becomes 8, then minus twice gives 4 and then 2.
		Shown(studio, "mixer_dialog", R.id.btn_division_plus).performClick();
		assertEquals("8", Text(Shown(studio, "mixer_dialog", R.id.display_division)));
		Shown(studio, "mixer_dialog", R.id.btn_division_minus).performClick();
		Shown(studio, "mixer_dialog", R.id.btn_division_minus).performClick();
		assertEquals("2", Text(Shown(studio, "mixer_dialog", R.id.display_division)));
		((Spinner) Shown(studio, "mixer_dialog", R.id.spinner_sound)).setSelection(3);
		// The spinner delivers its selection through a posted callback, so the idle is needed
		// before the sound index is read.
		Idle();
		assertEquals(3, MetronomeFragment.GetSound());

		// Activating flips the enabled state, the button label and the metronome button's
		// drawable; a second click turns it off again.
		Shown(studio, "mixer_dialog", R.id.btn_activate).performClick();
		assertTrue(MetronomeFragment.IsEnabled());
		assertEquals("Disable", Text(Shown(studio, "mixer_dialog", R.id.btn_activate)));
		assertEquals(R.drawable.metronome_on, shadowOf(((android.widget.ImageButton) studio.findViewById(R.id.metronome_button)).getDrawable()).getCreatedFromResId());
		Shown(studio, "mixer_dialog", R.id.btn_activate).performClick();
		assertFalse(MetronomeFragment.IsEnabled());
		// Closing dismisses the fragment, and after the idle it is no longer registered under its
		// tag.
		Shown(studio, "mixer_dialog", R.id.btn_close).performClick();
		Idle();
		assertNull(studio.getSupportFragmentManager().findFragmentByTag("mixer_dialog"));
	}

	@Test
	public void fastTempoAndFineDivisionHoldEachOtherBackOnlyUpward()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		studio.ShowMetronomeDialog();
		Idle();
		View divisionPlus = Shown(studio, "mixer_dialog", R.id.btn_division_plus);
		View bpmPlus = Shown(studio, "mixer_dialog", R.id.btn_bpm_plus);
		// From 4, two clicks reach 16. The third click, toward 32, is refused at 120 bpm with a
		// toast, and division stays at 16.
		divisionPlus.performClick();
		divisionPlus.performClick();
		divisionPlus.performClick();
		assertEquals("Division too high, try lowering Bpm", ShadowToast.getTextOfLatestToast());
		assertEquals(16, MetronomeFragment.GetDivision());
		// Raising bpm is still allowed while division is 16: 120 becomes 121.
		bpmPlus.performClick();
		assertEquals(121, MetronomeFragment.GetBpm());

		// A long click lowers bpm by 10, to 111, which lets division rise to 32.
		Shown(studio, "mixer_dialog", R.id.btn_bpm_minus).performLongClick();
		divisionPlus.performClick();
		assertEquals(32, MetronomeFragment.GetDivision());
		// At division 32, a long click toward 121 is refused and bpm stays at 111, while a single
		// step to 112 is accepted. Lowering division is never blocked.
		bpmPlus.performLongClick();
		assertEquals("Bpm too high,  try lowering Division", ShadowToast.getTextOfLatestToast());
		assertEquals(111, MetronomeFragment.GetBpm());
		bpmPlus.performClick();
		assertEquals(112, MetronomeFragment.GetBpm());
		Shown(studio, "mixer_dialog", R.id.btn_division_minus).performClick();
		assertEquals(16, MetronomeFragment.GetDivision());
	}

	@Test
	public void theFailureAlertOffersReportAfterSixFailuresAndTheCounterStartsOverAfterEight()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		// Each call counts as one purchase failure. The report button is visible only on the 7th
		// and 8th failures, and after nine calls the stored counter reads 2.
		for (int failure = 1; failure <= 9; failure++)
		{
			studio.AskToAddMIDITrack();
			Idle();
			Button report = LatestAlert().getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("failure " + failure, failure == 7 || failure == 8, report.getVisibility() == View.VISIBLE);
		}
		assertEquals(2, PrefManager.LoadInt("ntrack_purchase_failures_counter", 0));
		// A counter of 6 makes the next failure the 7th, so the report button is shown again.
		PrefManager.SaveInt("ntrack_purchase_failures_counter", 6);
		studio.AskToAddMIDITrack();
		Idle();
		Press(DialogInterface.BUTTON_POSITIVE);
		// Reporting starts a chooser whose EXTRA_INTENT wraps the mail intent carrying the
		// subject.
		Intent mail = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[In-App Billing] Purchase error"));
	}

	@Test
	public void theDemoInviteClosesOnNotNowAndOpensTheStorePages()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		DemoPurchaseInviteDialog invite = DemoPurchaseInviteDialog.Create(studio);
		invite.Show();
		Dialog shown = ShadowDialog.getLatestDialog();
		// Each store button starts a view intent with a market URI and leaves the invite open.
		// Only "not now" hides it.
		shown.findViewById(R.id.button_get_studio).performClick();
		assertEquals("market://details?id=com.taltabex.studio", shadowOf(studio).getNextStartedActivity().getDataString());
		shown.findViewById(R.id.button_get_studio_pro).performClick();
		assertEquals("market://details?id=com.taltabex.studio.pro", shadowOf(studio).getNextStartedActivity().getDataString());
		assertTrue(invite.IsVisible());
		shown.findViewById(R.id.button_not_now).performClick();
		assertFalse(invite.IsVisible());
	}

	@Test
	public void theDriversRunWhileTheStudioIsResumedAndHoldsTheAudioFocus()
	{
		// setup runs create, start and resume, so the drivers are already running when it returns.
		ActivityController<StudioActivity> studio = Robolectric.buildActivity(StudioActivity.class).setup();
		assertTrue(ShadowAudioDevice.driversRunning);
		studio.pause();
		assertFalse(ShadowAudioDevice.driversRunning);
		studio.resume();
		assertTrue(ShadowAudioDevice.driversRunning);

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient focus loss stops the drivers, and regaining focus restarts them.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(ShadowAudioDevice.driversRunning);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(ShadowAudioDevice.driversRunning);

		// Bluetooth audio switched on twice: one receiver hears its state changes.
		AudioDevice.ActivateBluetoothAudio(studio.get());
		AudioDevice.ActivateBluetoothAudio(studio.get());
		// Only one receiver for SCO state updates is registered after the two activations.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).size());
	}

	@Test
	public void focusRefusedTwiceOffersForceStartAndReport()
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Every focus request fails, so the drivers must not start.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		StartApp.Start(StudioActivity.class);
		assertFalse(ShadowAudioDevice.driversRunning);
		AlertDialog focusError = null;
		// The focus error is looked up by title among all shown dialogs, because other alerts can
		// be shown at startup after it.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Audio focus error".equals(shadowOf((AlertDialog) d).getTitle().toString()))
				focusError = (AlertDialog) d;
		assertNotNull(focusError);
		assertEquals("Report issue", focusError.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The neutral button starts the drivers despite the refused focus.
		focusError.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Idle();
		assertTrue(ShadowAudioDevice.driversRunning);
	}
}
