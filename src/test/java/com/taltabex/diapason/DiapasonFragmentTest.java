/*
 * Exercises the tuner's diapason tab through its views while ShadowDiapasonFragment records what
 * reaches the engine: frequency, playing state, volume, temperament and note naming. Open builds
 * the activity, and StartApp.CreateSurfaces runs after each click. Helpers read the key labels,
 * the five digit pickers and the slider. The expected values multiply by 2^(1/12) per semitone and
 * by 2 per octave from A at 440 Hz or the calibrated base. Frequency labels are cut, not rounded,
 * to one decimal. Restart destroys the activity and resets the shadow, so the persistence test
 * sees only what the app sends again.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.tuner.TunerPagerActivity;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import engine.ShadowDiapasonFragment;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DiapasonFragmentTest
{
	/**
	 * Replaced by Restart, so the helpers always read from the current activity.
	 */
	private ActivityController<TunerPagerActivity> controller;

	/** Starts the app and shows the diapason tab. */
	private void Open()
	{
		controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		StartApp.CreateSurfaces(controller.get());
		Click(R.id.button_show_diapason);
	}

	private View V(int id)
	{
		return controller.get().findViewById(id);
	}

	private String Text(int id)
	{
		return ((TextView) V(id)).getText().toString();
	}

	private void Click(int... ids)
	{
		for (int id : ids)
		{
			// Each click is followed by CreateSurfaces, and the ids run in the order given.
			V(id).performClick();
			StartApp.CreateSurfaces(controller.get());
		}
	}

	private boolean Checked(int id)
	{
		return ((CompoundButton) V(id)).isChecked();
	}

	private int Icon()
	{
		return shadowOf(((ImageButton) V(R.id.buttonAlteration)).getDrawable()).getCreatedFromResId();
	}

	private String Keys()
	{
		StringBuilder s = new StringBuilder();
		// Relies on the seven key ids from radioA to radioG being consecutive. Labels are joined
		// by single spaces.
		for (int id = R.id.radioA; id <= R.id.radioG; id++)
			s.append(id == R.id.radioA ? "" : " ").append(Text(id));
		return s.toString();
	}

	private void Select(int spinner, int position)
	{
		((Spinner) V(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int Selected(int spinner)
	{
		return ((Spinner) V(spinner)).getSelectedItemPosition();
	}

	private int Touch(int id, float fraction)
	{
		return StartApp.Touch((SeekBar) V(id), fraction);
	}

	/** Picker i holds the digit for 10^i; the layout shows them from 10^4 down. */
	private NumberPicker Picker(int i)
	{
		// Child 0 holds the 10^4 digit, so digit i sits at child 4 - i; for 1234, Picker(3) holds
		// 1.
		return (NumberPicker) ((ViewGroup) V(R.id.pickersLayout)).getChildAt(4 - i);
	}

	private String Digits()
	{
		String s = "";
		for (int i = 4; i >= 0; i--)
			s += Picker(i).getValue();
		return s;
	}

	/** Turns the pickers to the digits, from 10^4 down; the last turn reports the change. */
	private void Dial(int... digits)
	{
		// Only the last picker fires its listener, after all five values are set, so the fragment
		// reads one whole number: 0,1,2,3,4 gives 1234.
		for (int i = 0; i < 5; i++)
		{
			NumberPicker p = Picker(4 - i);
			int old = p.getValue();
			p.setValue(digits[i]);
			if (i == 4)
				shadowOf(p).getOnValueChangeListener().onValueChange(p, old, digits[i]);
		}
	}

	private static double SliderFrequency(int progress)
	{
		// Maps progress 0 to 1000 onto 20 Hz to 20000 Hz on a log scale. For example, progress 500
		// gives 20 times the square root of 1000, about 632 Hz.
		return 20 * Math.pow(1000, progress / 1000.0);
	}

	@Test
	public void keysOctaveAndAlterationSetTheFrequencyAndRelabelTheKeys()
	{
		Open();
		assertEquals("440.0", Text(R.id.textViewFrequency));
		assertTrue(Checked(R.id.radioA));

		Click(R.id.radioB);
		// B is two semitones above A: 440 * 2^(2/12) is about 493.88, shown as 493.8. Progress 464
		// matches 1000 * log base 1000 of 493.88/20, about 464.2.
		assertEquals("493.8", Text(R.id.textViewFrequency));
		assertEquals(464, ((SeekBar) V(R.id.seekBarFrequency)).getProgress());
		Click(R.id.buttonPlus);
		assertEquals("A5 B5 C5 D5 E5 F5 G5", Keys());
		// One octave up doubles the frequency to 987.77, shown as 987.7. Labels gain an octave
		// number everywhere except at the starting octave.
		assertEquals("987.7", Text(R.id.textViewFrequency));
		Click(R.id.buttonMinus);
		assertEquals("A B C D E F G", Keys());

		// The alteration button cycles natural, flat, sharp, natural. Flat B is 466.1; C and F
		// stay plain in the flat row, and B and E stay plain in the sharp row.
		Click(R.id.buttonAlteration);
		assertEquals(R.drawable.notebemolle, Icon());
		assertEquals("Ab Bb C Db Eb F Gb", Keys());
		assertEquals("466.1", Text(R.id.textViewFrequency));
		Click(R.id.buttonAlteration);
		assertEquals(R.drawable.notediesis, Icon());
		assertEquals("A# B C# D# E F# G#", Keys());
		assertEquals("493.8", Text(R.id.textViewFrequency));
		Click(R.id.buttonAlteration);
		assertEquals(R.drawable.note, Icon());
		// Back to natural, the engine holds B unrounded, about 493.88.
		assertEquals(ShadowDiapasonFragment.frequency, 493.88, 0.01);
	}

	@Test
	public void theFrequencyFollowsTheDigitPickersAndTheSlider()
	{
		Open();
		Click(R.id.textViewFrequency);
		assertEquals(View.VISIBLE, V(R.id.spinners_panel_sub_layout).getVisibility());
		assertEquals("00440", Digits());

		Dial(0, 1, 2, 3, 4);
		// The dialed number goes to the engine whole, and no key stays checked.
		assertEquals(1234.0, ShadowDiapasonFragment.frequency, 0);
		assertEquals("1234.0", Text(R.id.textViewFrequency));
		// 1000 * log base 1000 of 1234/20 is about 596.8, and the slider shows 596.
		assertEquals(596, ((SeekBar) V(R.id.seekBarFrequency)).getProgress());
		assertEquals(-1, ((RadioGroup) V(R.id.radioGroupKeys)).getCheckedRadioButtonId());

		// The touched progress is turned back into a frequency with the same curve. The label cuts
		// it to one decimal, and the pickers show its whole hertz as five digits.
		double f = SliderFrequency(Touch(R.id.seekBarFrequency, 0.25f));
		assertEquals(f, ShadowDiapasonFragment.frequency, 1e-9);
		assertEquals(Double.toString((int) (f * 10) / 10.0), Text(R.id.textViewFrequency));
		assertEquals(String.format("%05d", (int) f), Digits());
	}

	@Test
	public void theToggleStartsAndStopsTheToneAndTheSliderSetsItsVolume()
	{
		Open();
		Click(R.id.toggleSound);
		assertTrue(ShadowDiapasonFragment.playing);
		Click(R.id.toggleSound);
		assertFalse(ShadowDiapasonFragment.playing);

		int progress = Touch(R.id.seekBarVolume, 0.3f);
		// Volume progress from 0 to 100 reaches the engine as a fraction from 0 to 1.
		assertEquals(progress / 100f, ShadowDiapasonFragment.volume, 0);
	}

	@Test
	public void calibrateMakesTheFrequencyTheBaseAndChecksA()
	{
		Open();
		// Starts from an altered note one octave up. Dialing 442 and calibrating replaces the
		// base, then resets to natural A at the starting octave.
		Click(R.id.buttonPlus, R.id.buttonAlteration, R.id.buttonSettings, R.id.button_calibrate_base_freq);
		Dial(0, 0, 4, 4, 2);
		Click(R.id.buttonCalibrate);

		DiapasonApp app = (DiapasonApp) RuntimeEnvironment.getApplication();
		assertEquals(442f, app.GetBaseFreq(), 0);
		assertEquals("Calibrated at 442.0 Hz", ShadowToast.getTextOfLatestToast());
		assertTrue(Checked(R.id.radioA));
		assertEquals("A B C D E F G", Keys());
		assertEquals(R.drawable.note, Icon());
		Click(R.id.buttonPlus);
		// With base 442, A one octave up is 884.0.
		assertEquals("884.0", Text(R.id.textViewFrequency));
		Click(R.id.buttonSettings);
		assertEquals("Calibrate base frequency (442.0 Hz)", Text(R.id.button_calibrate_base_freq));
	}

	@Test
	public void aShakeStartsTheToneForFourSeconds()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Open();
		// The first two readings leave the tone off. It starts only after the third, and the
		// toggle follows.
		float[][] readings = { { 0, 0, 9 }, { 1, 1, 10 }, { 10, 10, 10 } };
		for (float[] values : readings)
		{
			assertFalse(ShadowDiapasonFragment.playing);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		}
		assertTrue(ShadowDiapasonFragment.playing);
		assertTrue(Checked(R.id.toggleSound));

		// The tone stops between 3.9 s and 4.1 s after the shake, and the toggle is unchecked with
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertTrue(ShadowDiapasonFragment.playing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(ShadowDiapasonFragment.playing);
		assertFalse(Checked(R.id.toggleSound));
	}

	@Test
	@Config(qualifiers = "it")
	public void theNoteNamingFollowsTheLanguageUntilTheOptionsChangeIt()
	{
		Open();
		// Under the Italian locale the keys use Latin names, and the naming spinner starts on
		// LATIN.
		assertEquals("La Si Do Re Mi Fa Sol", Keys());
		assertEquals(DiapasonFragment.LATIN, Selected(R.id.spin_note_naming));

		Click(R.id.buttonSettings);
		// Picking German naming relabels B as H.
		Select(R.id.spin_note_naming, DiapasonFragment.GERMAN);
		assertEquals("A H C D E F G", Keys());
		assertEquals(DiapasonFragment.GERMAN, ShadowDiapasonFragment.noteNaming);
		Select(R.id.spin_temperament, 2);
		assertEquals(2, ShadowDiapasonFragment.temperament);
		assertEquals(2, Selected(R.id.spin_temperament));
	}

	/**
	 * State expected after the persistence steps: base 442 and B flat in octave 5, which is 442 *
	 * 2^(13/12), about 936.55, shown as 936.5, with Latin labels carrying octave numbers.
	 */
	private void AssertKept(int volume)
	{
		assertEquals(442f, ((DiapasonApp) controller.get().getApplication()).GetBaseFreq(), 0);
		assertEquals("936.5", Text(R.id.textViewFrequency));
		assertTrue(Checked(R.id.radioB));
		assertEquals("Lab5 Sib5 Do5 Reb5 Mib5 Fa5 Solb5", Keys());
		assertEquals(R.drawable.notebemolle, Icon());
		assertEquals(volume, ((SeekBar) V(R.id.seekBarVolume)).getProgress());
		assertEquals(3, Selected(R.id.spin_temperament));
		assertEquals(DiapasonFragment.LATIN, Selected(R.id.spin_note_naming));
	}

	@Test
	public void everythingIsKeptAcrossPauseAndRestart()
	{
		Open();
		Click(R.id.textViewFrequency);
		Dial(0, 0, 4, 4, 2);
		// Calibrates first, so B flat in octave 5 is computed from 442.
		Click(R.id.buttonCalibrate, R.id.radioB, R.id.buttonPlus, R.id.buttonAlteration);
		int volume = Touch(R.id.seekBarVolume, 0.3f);
		Click(R.id.buttonSettings);
		Select(R.id.spin_temperament, 3);
		Select(R.id.spin_note_naming, DiapasonFragment.LATIN);

		// A pause and resume keeps the state; CreateSurfaces runs again after the resume.
		controller.pause().resume();
		StartApp.CreateSurfaces(controller.get());
		AssertKept(volume);

		Restart();
		AssertKept(volume);
		// The engine shadow was reset, so these values were sent again from the stored settings.
		assertEquals(volume / 100f, ShadowDiapasonFragment.volume, 0);
		assertEquals(3, ShadowDiapasonFragment.temperament);
		assertEquals(DiapasonFragment.LATIN, ShadowDiapasonFragment.noteNaming);

		Click(R.id.textViewFrequency);
		Dial(0, 1, 2, 3, 4);
		// A dialed frequency that was never calibrated also comes back after a restart.
		Restart();
		assertEquals(1234, ShadowDiapasonFragment.frequency, 0);
	}

	/** Starts the app again, in a new process: the engine starts with its own values. */
	private void Restart()
	{
		controller.pause().stop().destroy();
		ShadowDiapasonFragment.reset();
		controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		StartApp.CreateSurfaces(controller.get());
	}

	@Test
	public void theOctaveStaysWithin0And9()
	{
		Open();
		// Six steps up from octave 4 would reach 10, but the octave stops at 9: A9 is 440 * 32 =
		// 14080. Ten steps down stop at 0: A0 is 440 / 16 = 27.5.
		for (int i = 0; i < 6; i++)
			Click(R.id.buttonPlus);
		assertEquals("A9 B9 C9 D9 E9 F9 G9", Keys());
		assertEquals("14080.0", Text(R.id.textViewFrequency));
		for (int i = 0; i < 10; i++)
			Click(R.id.buttonMinus);
		assertEquals("A0 B0 C0 D0 E0 F0 G0", Keys());
		assertEquals("27.5", Text(R.id.textViewFrequency));
	}

	@Test
	public void thePickersShowWholeHertzCappedAt19999()
	{
		Open();
		Click(R.id.radioB, R.id.textViewFrequency);
		// 493.88 shows as 00493, because the pickers hold whole hertz.
		assertEquals("00493", Digits());
		for (int i = 0; i < 5; i++)
			Click(R.id.buttonPlus);
		// G9 is about 25087.7 Hz; the engine keeps that value, but the pickers cap at 19999.
		Click(R.id.radioG);
		assertEquals(25087.7, ShadowDiapasonFragment.frequency, 0.1);
		assertEquals("19999", Digits());
	}

	@Test
	public void theLanguageChoosesTheNoteNaming()
	{
		DiapasonApp app = (DiapasonApp) RuntimeEnvironment.getApplication();
		// The arrays pair by index: English naming for English, Latin for Italian and Romanian,
		// and German for German.
		Locale[] locales = { Locale.ENGLISH, Locale.ITALIAN, new Locale("ro"), Locale.GERMAN };
		int[] namings = { DiapasonFragment.ENGLISH, DiapasonFragment.LATIN, DiapasonFragment.LATIN, DiapasonFragment.GERMAN };
		for (int i = 0; i < locales.length; i++)
		{
			Locale.setDefault(locales[i]);
			app.SetLanguage();
			assertEquals(namings[i], app.noteNamingConvention);
		}
	}
}
