/*
 * Drives the tuner fragment inside its pager activity and checks what reaches the recording engine
 * shadow. Each test starts the app with StartApp, opens the options panel by its tag and changes
 * spinners, check boxes and buttons. It then reads the option codes, flags and touch records that
 * the shadow has collected. Spinner changes and panel toggles are delivered through the main
 * looper, so the helpers idle it after each action. A tab switch needs new surfaces from StartApp
 * before the new fragment's engine state can be read.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.taltabex.common.PrefManager;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.TunerFragment.FreqRespOpts;
import com.taltabex.tuner.TunerFragment.SonogramOpts;
import com.taltabex.tuner.TunerFragment.TunerOpts;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import engine.ShadowSurfaceTouchListener;
import engine.ShadowSurfaceTouchListener.Touch;
import engine.ShadowTunerFragment;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class TunerFragmentTest
{
	/**
	 * Tuner fragments are tagged "tuner" plus their tab index: 0 is the spectrum tuner and 1 is
	 * the sonogram.
	 */
	private static TunerFragment Tuner(TunerPagerActivity activity, int tab)
	{
		// Returns null if no fragment carries that tag, and the cast then passes the null through.
		return (TunerFragment) activity.FindFragment("tuner" + tab);
	}

	private static ShadowTunerFragment Engine(TunerFragment tuner)
	{
		// Gets the ShadowTunerFragment that Robolectric keeps for this fragment. It holds the
		// window, the lists of option codes sent and the flags the fragment has set.
		return Shadow.extract(tuner);
	}

	private static void ToggleOptions(TunerPagerActivity activity)
	{
		activity.getWindow().getDecorView().findViewWithTag("options").performClick();
		// The panel is opened or closed by posted work, so the looper is idled before the test
		// reads visibility.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ShowTab(TunerPagerActivity activity, int buttonId)
	{
		activity.findViewById(buttonId).performClick();
		// The newly shown fragment gets its engine window only once the surfaces exist.
		StartApp.CreateSurfaces(activity);
	}

	private static void Choose(View table, int spinnerId, int position)
	{
		((Spinner) table.findViewById(spinnerId)).setSelection(position);
		// Spinner selection listeners fire from the looper, not inside setSelection, so the looper
		// is idled before any option code is recorded.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T> T Last(List<T> list)
	{
		// Throws on an empty list. Each caller first does something that should have sent a code.
		return list.get(list.size() - 1);
	}

	@Test
	public void optionsPanelSendsEachChoiceAndReplaysThemOnTheNextSurface()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		TunerFragment tuner = Tuner(activity, 0);
		View panel = tuner.getView().findViewById(R.id.options_panel);
		// A non-zero window shows that the engine was attached to the surface during start.
		assertTrue(Engine(tuner).window != 0);
		assertEquals(View.GONE, panel.getVisibility());

		ToggleOptions(activity);
		assertEquals(View.VISIBLE, panel.getVisibility());
		Choose(tuner.spectrumOptions, R.id.spin_window_size, 2);
		// Window size position 2 maps to WINDOW_DIM_BASE + 8, not to base + position as the pro
		// spinners below do.
		assertEquals(TunerOpts.WINDOW_DIM_BASE + 8, (int) Last(Engine(tuner).spectrumOptions));
		Choose(tuner.spectrumOptions, R.id.spin_ampl_range, 0);
		assertEquals(FreqRespOpts.IDC_RANGE10, (int) Last(Engine(tuner).freqResponseOptions));
		tuner.spectrumOptions.findViewById(R.id.check_rounded_corners).performClick();
		tuner.spectrumOptions.findViewById(R.id.check_smooth_rendering).performClick();
		// Clicking toggles each box, so smoothRendering ending false means that box started
		// checked.
		assertTrue(Engine(tuner).roundedCorners);
		assertFalse(Engine(tuner).smoothRendering);
		ToggleOptions(activity);
		assertEquals(View.GONE, panel.getVisibility());

		// Going to the tuning-fork tab and back builds a new tuner fragment and surface. The
		// asserts below check that the choices made above come back in its views and are sent to
		// its engine again.
		ShowTab(activity, R.id.button_show_diapason);
		ShowTab(activity, R.id.button_show_tuner);
		tuner = Tuner(activity, 0);
		ShadowTunerFragment engine = Engine(tuner);
		assertEquals(2, ((Spinner) tuner.spectrumOptions.findViewById(R.id.spin_window_size)).getSelectedItemPosition());
		assertTrue(((CheckBox) tuner.spectrumOptions.findViewById(R.id.check_rounded_corners)).isChecked());
		assertFalse(((CheckBox) tuner.spectrumOptions.findViewById(R.id.check_smooth_rendering)).isChecked());
		assertTrue(engine.spectrumOptions.contains(TunerOpts.WINDOW_DIM_BASE + 8));
		assertTrue(engine.freqResponseOptions.contains(FreqRespOpts.IDC_RANGE10));
		assertTrue(engine.roundedCorners);
	}

	@Test
	public void sonogramTabAndTheModeButtonSwitchTheViewAndItsOptions()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		ShowTab(activity, R.id.button_show_sonogram);
		TunerFragment tuner = Tuner(activity, 1);
		ImageButton modeButton = (ImageButton) tuner.getView().findViewById(R.id.button_spectrum_sonogram);
		assertTrue(Engine(tuner).sonogram);
		// Child 1 of the options composer is the mode-specific table: sonogram options here,
		// spectrum options in spectrum mode.
		assertSame(tuner.sonogramOptions, tuner.optionsComposer.getChildAt(1));
		assertEquals(R.drawable.panel_btn_sonogram, shadowOf(modeButton.getDrawable()).getCreatedFromResId());

		modeButton.performClick();
		assertFalse(Engine(tuner).sonogram);
		assertSame(tuner.spectrumOptions, tuner.optionsComposer.getChildAt(1));
		assertEquals(R.drawable.panel_btn_spectrum, shadowOf(modeButton.getDrawable()).getCreatedFromResId());
		modeButton.performClick();
		assertTrue(Engine(tuner).sonogram);

		// The engine changes the shades on its own; the panel shows them when it opens.
		ReflectionHelpers.callInstanceMethod(tuner, "SetSonogramOptions", ClassParameter.from(int.class, SonogramOpts.SONOGRAM_HORIZ_GRADIENT + 4));
		// The spinners are filled from these codes when the panel opens. So HORIZ_GRADIENT + 4
		// must show as position 4 and VERTICAL_GRADIENT as position 0.
		ReflectionHelpers.callInstanceMethod(tuner, "SetSonogramOptions", ClassParameter.from(int.class, SonogramOpts.SONOGRAM_VERTICAL_GRADIENT));
		ToggleOptions(activity);
		assertEquals(4, ((Spinner) tuner.sonogramOptions.findViewById(R.id.spin_sonogram_horizontal_gradient)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) tuner.sonogramOptions.findViewById(R.id.spin_sonogram_vertical_gradient)).getSelectedItemPosition());

		// The studio demo leaves the sonogram with the button and can't go back to it.
		ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getApplication().getBaseContext(), "mPackageInfo"), "mPackageName", "com.taltabex.studio.demo");
		modeButton.performClick();
		assertFalse(Engine(tuner).sonogram);
		// The second click stays in spectrum mode and shows a toast instead.
		modeButton.performClick();
		assertFalse(Engine(tuner).sonogram);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sonogram mode is only available"));
	}

	@Test
	public void baseFrequencyIsRestoredCalibratedToTheHeardPitchResetAndStored()
	{
		// The stored value is written before start so that the app loads 435.5 Hz as its base
		// frequency.
		PrefManager.GetCommonPreferences().edit().putFloat("baseFrequency", 435.5f).commit();
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		DiapasonApp app = (DiapasonApp) activity.getApplication();
		TunerFragment tuner = Tuner(activity, 0);
		Button calibrate = (Button) tuner.tunerOptions.findViewById(R.id.button_calibrate_base_freq);
		assertEquals(435.5f, app.GetBaseFreq(), 0);

		ToggleOptions(activity);
		// When no pitch has been heard, the button offers a reset and shows the stored frequency.
		assertEquals("Reset base frequency (435.5 Hz)", calibrate.getText().toString());
		calibrate.performClick();
		assertEquals(440f, app.GetBaseFreq(), 0);
		assertEquals("Base frequency back to default", ShadowToast.getTextOfLatestToast());
		// A reset restores 440 Hz, shows a toast and closes the panel. When the panel opens again
		// the button is hidden, because there is nothing to reset and no pitch to calibrate to.
		assertEquals(View.GONE, tuner.getView().findViewById(R.id.options_panel).getVisibility());
		ToggleOptions(activity);
		assertEquals(View.GONE, calibrate.getVisibility());
		ToggleOptions(activity);

		// After a heard pitch, the same button offers calibration to that pitch, and clicking it
		// sets the base frequency to 442.25.
		ShadowTunerFragment.Hear(442.25f);
		ToggleOptions(activity);
		assertEquals(View.VISIBLE, calibrate.getVisibility());
		assertEquals("Calibrate base frequency to 442.25Hz", calibrate.getText().toString());
		calibrate.performClick();
		assertEquals(442.25f, app.GetBaseFreq(), 0);
		assertEquals("Calibrated at 442.25 Hz", ShadowToast.getTextOfLatestToast());

		ShowTab(activity, R.id.button_show_sonogram);
		// Leaving the tab writes the calibrated frequency back to the common preferences.
		assertEquals(442.25f, PrefManager.GetCommonPreferences().getFloat("baseFrequency", 0), 0);
	}

	@Test
	public void proOnlySpinnersAreFreeAndTheRemoveAdsButtonIsHiddenInPro()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		TunerFragment tuner = Tuner(activity, 0);
		ToggleOptions(activity);
		// Each row pairs a spinner with its option base. For these spinners, position 2 must send
		// base + 2, and all of them are recorded in the spectrum options list. In this pro build
		// no choice is blocked.
		int[][] proSpinners = {
				{ R.id.spin_detection_technique, TunerOpts.PITCH_DETECTION_TECHNIQUE },
				{ R.id.spin_tuned_quantum, TunerOpts.TUNER_QUANTUM_PRESET },
				{ R.id.spin_tuner_preset, TunerOpts.TUNER_PRESET },
				{ R.id.spin_temperament, TunerOpts.TUNER_TEMPERAMENT },
				{ R.id.spin_note_naming, TunerOpts.TUNER_NOTE_NAMING } };
		for (int[] spinner : proSpinners)
		{
			Choose(tuner.tunerOptions, spinner[0], 2);
			assertEquals(2, ((Spinner) tuner.tunerOptions.findViewById(spinner[0])).getSelectedItemPosition());
			assertEquals(spinner[1] + 2, (int) Last(Engine(tuner).spectrumOptions));
		}
		Choose(tuner.spectrumOptions, R.id.spin_scale, 2);
		assertEquals(FreqRespOpts.IDC_SCALE_MEL, (int) Last(Engine(tuner).freqResponseOptions));
		// The pro build hides the remove-ads button and its separator line.
		assertEquals(View.GONE, tuner.getView().findViewById(R.id.remove_ads).getVisibility());
		assertEquals(View.GONE, tuner.getView().findViewById(R.id.ads_separator_line).getVisibility());
	}

	/**
	 * Builds a multi-pointer event from x,y pairs, with pointer ids 0..n-1 and finger tool type. n
	 * = xy.length / 2, so an odd trailing value is ignored.
	 */
	private static MotionEvent Event(long downTime, long time, int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The arguments after the coords are metaState 0, buttonState 0, x and y precision 1, and
		// device id, edge flags, source and flags all 0.
		return MotionEvent.obtain(downTime, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesOnTheSurfaceReachTheEngineAsRawEventsAndGestures()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		TunerFragment tuner = Tuner(activity, 0);
		SurfaceView surface = (SurfaceView) tuner.getView().findViewById(R.id.tunerSurfaceView);
		// The surface's touch listener has its own shadow, which collects each Touch record the
		// fragment passes on.
		ShadowSurfaceTouchListener engine = Shadow.extract(shadowOf(surface).getOnTouchListener());
		long t = SystemClock.uptimeMillis();

		surface.dispatchTouchEvent(Event(t, t, MotionEvent.ACTION_DOWN, 30, 40));
		Touch down = Last(engine.touches);
		assertEquals(Engine(tuner).window, down.rootWindow);
		assertEquals(0, down.eventType);
		// Coordinates are packed as x | y << 16: for (30, 40) that is 30 + 40 × 65536 = 2621470.
		assertEquals(30 | 40 << 16, down.coordinates[0]);
		assertEquals(1 << 16, down.states[0]);
		surface.dispatchTouchEvent(Event(t, t + 50, MotionEvent.ACTION_UP, 30, 40));
		assertEquals(2 << 16, Last(engine.touches).states[0]);

		surface.dispatchTouchEvent(Event(t + 150, t + 150, MotionEvent.ACTION_DOWN, 32, 41));
		// A second tap 150 ms later and 2 pixels away arrives as event type 1, not 0.
		assertEquals(1, Last(engine.touches).eventType);
		surface.dispatchTouchEvent(Event(t + 150, t + 200, MotionEvent.ACTION_UP, 32, 41));

		int[] at = new int[2];
		surface.getLocationOnScreen(at);
		// A second of idle time keeps the next press from pairing with the taps before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		// The window hands the surface the event in its own coordinates, then recycles it for the
		// next event to take.
		MotionEvent press = Event(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 10);
		activity.getWindow().getDecorView().dispatchTouchEvent(press);
		// The decor view got screen coordinates at + (20, 10), and the surface must report them
		// relative to itself as 20 | 10 << 16.
		assertEquals(20 | 10 << 16, Last(engine.touches).coordinates[0]);
		press.recycle();
		// This obtain can take back the recycled press, which overwrites its coordinates with 0,
		// 0. The checks below require the delayed record to still carry 20, 10.
		Event(t, t, MotionEvent.ACTION_DOWN, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Holding the press for a second yields a delayed record of type 5.
		assertEquals(5, Last(engine.touches).eventType);
		assertEquals(20 | 10 << 16, Last(engine.touches).coordinates[0]);
		surface.dispatchTouchEvent(Event(t, t + 1000, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 10));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(Event(t, t, MotionEvent.ACTION_DOWN, 100, 200));
		// The pointer index is placed above ACTION_POINTER_INDEX_SHIFT, so this is pointer 1 going
		// down while pointer 0 stays.
		surface.dispatchTouchEvent(Event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 300, 200));
		Touch second = Last(engine.touches);
		assertEquals(1, second.changedIndex);
		// The unchanged pointer 0 reports state 0, while the new pointer 1 reports 1 << 16 | 1.
		assertEquals(0, second.states[0]);
		assertEquals(1 << 16 | 1, second.states[1]);
		surface.dispatchTouchEvent(Event(t, t + 20, MotionEvent.ACTION_MOVE, 60, 200, 340, 200));
		// One two-finger move yields two records: first type 2, then type 3.
		Touch pinch = engine.touches.get(engine.touches.size() - 2);
		assertEquals(2, pinch.eventType);
		// The x value 200 matches the midpoint of the fingers, (60 + 340) / 2. The test expects
		// all bits set in states[0].
		assertEquals(200 | 200 << 16, pinch.coordinates[0]);
		assertEquals(0xFFFFFFFF, pinch.states[0]);
		assertEquals(60 | 200 << 16, pinch.coordinates[1]);
		assertEquals(3 << 16 | 1, pinch.states[2]);
		assertEquals(3, Last(engine.touches).eventType);
		surface.dispatchTouchEvent(Event(t, t + 30, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 340, 200));
		// Lifting pointer 1 also yields two records. The earlier one has type 4 and the last one
		// has pointer 1 in state 2 << 16 | 1.
		assertEquals(4, engine.touches.get(engine.touches.size() - 2).eventType);
		assertEquals(2 << 16 | 1, Last(engine.touches).states[1]);
	}

	@Test
	public void modeFlagsMapToTheFourViewsAndASavedModeWinsOverTheTab()
	{
		ActivityController<TunerPagerActivity> controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		StartApp.CreateSurfaces(controller.get());
		TunerFragment tuner = Tuner(controller.get(), 0);
		ShadowTunerFragment engine = Engine(tuner);
		View eqButtons = tuner.getView().findViewById(R.id.container_eq_buttons);
		// Each pair is the two flags passed to SwitchVisualizationMode. The second flag selects
		// the sonogram and its option table. The first flag shows the EQ buttons and turns the VU
		// meters off when it is true.
		boolean[][] flags = { { true, false }, { true, true }, { false, true }, { false, false } };
		for (boolean[] f : flags)
		{
			tuner.SwitchVisualizationMode(f[0], f[1]);
			assertEquals(f[1], engine.sonogram);
			assertSame(f[1] ? tuner.sonogramOptions : tuner.spectrumOptions, tuner.optionsComposer.getChildAt(1));
			assertEquals(!f[0], engine.vuMeters);
			assertEquals(f[0] ? View.VISIBLE : View.GONE, eqButtons.getVisibility());
			// The get-pro panel stays hidden in every mode, and the monitor button after all four.
			assertEquals(View.GONE, tuner.getView().findViewById(R.id.getpro_panel).getVisibility());
		}
		assertEquals(View.GONE, tuner.getView().findViewById(R.id.button_monitor_mode).getVisibility());

		ShowTab(controller.get(), R.id.button_show_sonogram);
		// The mode button switches the sonogram tab to spectrum. After recreation that saved mode
		// must beat the tab's own sonogram argument.
		Tuner(controller.get(), 1).getView().findViewById(R.id.button_spectrum_sonogram).performClick();
		controller.recreate();
		StartApp.CreateSurfaces(controller.get());
		assertFalse(Engine(Tuner(controller.get(), 1)).sonogram);
	}

	@Test
	public void spinnerPositionsTurnIntoTheirOptionCodesAndRows()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		TunerFragment tuner = Tuner(activity, 0);
		ShadowTunerFragment engine = Engine(tuner);
		// Starting the fragment already sends PEAK_DECAY_BASE + 4 and IDC_FREQRANGE24, but no
		// curved-lines code.
		assertEquals(TunerOpts.PEAK_DECAY_BASE + 4, (int) Last(engine.spectrumOptions));
		assertEquals(FreqRespOpts.IDC_FREQRANGE24, (int) Last(engine.freqResponseOptions));
		assertFalse(engine.spectrumOptions.contains(TunerOpts.EQ_CURVED_LINES));
		ToggleOptions(activity);

		Choose(tuner.tunerOptions, R.id.spin_detection_technique, 1);
		// Detection technique position 1 hides the denoised spectrum row. The tuner preset and
		// peak reset rows stay hidden after the panel is reopened.
		assertEquals(View.GONE, tuner.spectrumOptions.findViewById(R.id.denoised_spectrum_line).getVisibility());
		ToggleOptions(activity);
		ToggleOptions(activity);
		assertEquals(View.GONE, tuner.tunerOptions.findViewById(R.id.tuner_preset_line).getVisibility());
		assertEquals(View.GONE, tuner.spectrumOptions.findViewById(R.id.peak_reset_line).getVisibility());

		// Position 0 is chosen first, so the later choice of 3 is a change of selection. Position
		// 3 maps to DISPLAY_MODE_BASE + 4.
		Choose(tuner.spectrumOptions, R.id.spin_plot_mode, 0);
		Choose(tuner.spectrumOptions, R.id.spin_plot_mode, 3);
		assertEquals(TunerOpts.DISPLAY_MODE_BASE + 4, (int) Last(engine.spectrumOptions));
		Choose(tuner.spectrumOptions, R.id.spin_ampl_range, 4);
		assertEquals(FreqRespOpts.IDC_RANGE90, (int) Last(engine.freqResponseOptions));
		Choose(tuner.spectrumOptions, R.id.spin_display_type, 1);
		assertTrue(engine.spectrumOptions.contains(TunerOpts.PEAK_BASE + 1));
		// Display type position 1 sends PEAK_BASE + 1 and shows the peak reset row. Its button
		// sends PEAK_DECAY_RESET.
		assertEquals(View.VISIBLE, tuner.spectrumOptions.findViewById(R.id.peak_reset_line).getVisibility());
		tuner.spectrumOptions.findViewById(R.id.button_peak_reset).performClick();
		assertEquals(TunerOpts.PEAK_DECAY_RESET, (int) Last(engine.spectrumOptions));
		Choose(tuner.tunerOptions, R.id.spin_note_naming, 1);
		// The note naming choice is also stored on the app object as the naming convention.
		assertEquals(1, ((DiapasonApp) activity.getApplication()).noteNamingConvention);

		tuner.spectrumOptions.findViewById(R.id.check_rounded_corners).performClick();
		tuner.spectrumOptions.findViewById(R.id.check_rounded_corners).performClick();
		// Turning rounded corners on and then off sends the same code twice. Only the
		// roundedCorners flag tells the two states apart.
		assertEquals(2, Collections.frequency(engine.spectrumOptions, TunerOpts.EQ_CURVED_LINES));
		assertFalse(engine.roundedCorners);

		ShowTab(activity, R.id.button_show_sonogram);
		tuner = Tuner(activity, 1);
		ToggleOptions(activity);
		Choose(tuner.sonogramOptions, R.id.spin_sonogram_freq_scale, 0);
		// On the sonogram tab, frequency scale position 0 sends IDC_SCALE_LIN to the sonogram
		// options list.
		assertEquals(FreqRespOpts.IDC_SCALE_LIN, (int) Last(Engine(tuner).sonogramOptions));
	}

	@Test
	public void monitorButtonTogglesTheTrackLiveModeBetweenOnAndOff()
	{
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		TunerFragment tuner = Tuner(activity, 0);
		ShadowTunerFragment engine = Engine(tuner);
		ImageButton monitor = (ImageButton) tuner.getView().findViewById(R.id.button_monitor_mode);
		// The monitor starts in LIVE_NO_ECHO with no icon. Each click then moves it to LIVE_OFF
		// and next to LIVE_ON, setting the matching drawable.
		assertEquals(TunerFragment.LIVE_NO_ECHO, engine.trackLiveMode);
		assertEquals(null, monitor.getDrawable());

		monitor.performClick();
		assertEquals(TunerFragment.LIVE_OFF, engine.trackLiveMode);
		assertEquals(R.drawable.live_monitor_off, shadowOf(monitor.getDrawable()).getCreatedFromResId());
		monitor.performClick();
		assertEquals(TunerFragment.LIVE_ON, engine.trackLiveMode);
		assertEquals(R.drawable.live_monitor_on, shadowOf(monitor.getDrawable()).getCreatedFromResId());

		// UpdateView(3) shows the button and keeps an existing LIVE_ON. RefreshVisualization
		// resets the mode to LIVE_NO_ECHO. From there, UpdateView(3) moves it to LIVE_OFF.
		tuner.UpdateView(3);
		assertEquals(View.VISIBLE, monitor.getVisibility());
		assertEquals(TunerFragment.LIVE_ON, engine.trackLiveMode);
		tuner.RefreshVisualization();
		assertEquals(TunerFragment.LIVE_NO_ECHO, engine.trackLiveMode);
		tuner.UpdateView(3);
		assertEquals(TunerFragment.LIVE_OFF, engine.trackLiveMode);
	}
}
