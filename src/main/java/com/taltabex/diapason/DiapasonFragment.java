/*
 * Screen of a tuning-fork tool: it plays a reference tone through native methods and lets the user
 * set its pitch in several ways. Pitch can come from seven key radio buttons, combined with an
 * octave and a natural/flat/sharp mode, or from a log-scaled seek bar. On API 12 and later it can
 * also come from five digit pickers, and on older APIs from a number dialog. A strong shake of the
 * device, read from the accelerometer, starts the tone for SOUND_LENGTH ms. The fields frequency,
 * volume, octave and alteration are shared by all these handlers, which keep the slider, text,
 * pickers and radio buttons in step after each change. onCreate must run before onCreateView,
 * which builds every view. onResume restores saved state into the native engine and the views, and
 * onPause saves it again.
 */
package com.taltabex.diapason;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taltabex.common.PrefManager;
import com.taltabex.common.SpinnerData;
import com.taltabex.tuner.TunerProManager;
import com.taltabex.tuner.pro.R;

import java.util.Arrays;
import java.util.List;

/**
 * The fragment is itself the listener for the real spinner selections, most button clicks and
 * accelerometer events.
 */
public class DiapasonFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, SensorEventListener {

	public static native void SetupnTrackAndroid();

	/**
	 * Naming modes used as spinner positions by SetNoteLabels; ENGLISH (0) and any unknown value
	 * fall into its default branch.
	 */
	public static final int ENGLISH = 0;
	public static final int LATIN = 1;
	public static final int GERMAN = 2;

	/**
	 * SharedPreferences file for this screen's own state, written in onPause and read in onResume.
	 */
	public static final String diapasonPrefsName = "diapasonPreferencesString";

	private static String[] octaveLabels;
	private static String[][] keyLabels;
	private static int[] alterationIcons;
	/**
	 * Rows are indexed by alteration (0 natural, 1 flat, 2 sharp) and columns by key button
	 * position A..G; each value is passed as the key index to NativeSetFrequencyWithKey, e.g.
	 * sharp D gives keyIntervals[2][3] = 6.
	 */
	private static final int[][] keyIntervals = {
			{ 0, 2, 3, 5, 7, 8, 10 }, // natural
			{ -1, 1, 3, 4, 6, 8, 9 }, // flat
			{ 1, 2, 4, 6, 7, 9, 11 } // sharp
	};

	/**
	 * Alteration indexes the rows of keyIntervals and keyLabels and the entries of
	 * alterationIcons, so it must stay in 0..2.
	 */
	private int alteration = 0;
	/**
	 * Kept within OCTAVE_MIN..OCTAVE_MAX by OctaveChange; it indexes octaveLabels and is sent to
	 * native code as an offset from BASE_OCTAVE.
	 */
	private int octave = 4;
	private static final int BASE_OCTAVE = 4;
	private static final int OCTAVE_MIN = 0;
	private static final int OCTAVE_MAX = 9;

	/**
	 * Ends of the logarithmic frequency slider scale.
	 */
	private static final double MIN_FREQUENCY = 20;
	private static final double MAX_FREQUENCY = 20000;

	/**
	 * The frequency seek bar's positions span 0..1000 between log10(20) and log10(20000).
	 */
	private static final int FREQ_BAR_STEPS = 1000;

	private static final int VOL_BAR_STEPS = 100;
	/**
	 * Default volume; on the 0..100 volume bar it shows as (int)70.7 = 70.
	 */
	private static final float INITIAL_VOLUME = 0.707f;

	/**
	 * Starting value of frequency until onResume loads the saved one.
	 */
	private static double BASEFREQ = 440.0; // (Hz)

	private double frequency = BASEFREQ;
	private float volume = INITIAL_VOLUME;

	private RadioGroup radioGroupKeys;
	private TextView[] textViewKeyLabels;
	private TextView textViewFrequency;

	private SeekBar seekBarFrequency;
	private SeekBar seekBarVolume;

	private LinearLayout inflated;
	private LinearLayout optionsView;

	private NumberPicker[] freqPickers;

	private ImageButton buttonAlteration;
	private ToggleButton toggleSound;

	private View theView = null;

	/**
	 * Application object shared with other screens: it holds the base frequency, the isPlaying
	 * flag and the toggle reference used by shakeHandler.
	 */
	private DiapasonApp app;

	private boolean engineInitialized;

	private boolean firstRunSinceInstalled;

	/**
	 * Built by InitSpinnersList, temperament first and note naming second; onPause and onResume
	 * save and load every entry.
	 */
	private List<SpinnerData> spinsList;

	private EditText freqEditText;
	private AlertDialog frequencyAlert;
	private AlertDialog.Builder frequencyAlertBuilder;

	/**
	 * Gate used instead of the real spinner listener when the feature is not purchased. The first
	 * event for a spinner whose previous value is -1 only records the position. A later choice
	 * away from the default shows proAlert and reverts the spinner. Clearing the previous value to
	 * -1 before setSelection makes the revert's own event just re-record the position instead of
	 * showing the alert again.
	 */
	private AdapterView.OnItemSelectedListener dummySpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> spinner, View view, int id,
				long arg3) {		
			SpinnerData matchedSpin = null;

			for (SpinnerData spin : spinsList) {
				if (spin.id == spinner.getId()) {
					if (spin.GetPreviousValue() == -1) {
						spin.SetPreviousValue(id);
						return;
					} else {
						matchedSpin = spin;
						break;
					}
				}
			}

			// Choosing the default position, or a spinner not found in spinsList, passes silently
			// without updating the previous value or calling native code. Trace: previous 0, user
			// picks 2, so the alert shows, previous becomes -1 and setSelection(0) fires an event
			// that stores 0.
			if (matchedSpin != null
					&& spinner.getSelectedItemPosition() != matchedSpin.defaultValue) {
				proAlert.show();
				id = matchedSpin.GetPreviousValue();
				matchedSpin.SetPreviousValue(-1);
				spinner.setSelection(id);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Built in SetupProAlertBox after the spinners are wired; dummySpinnerListener shows it on a
	 * gated selection.
	 */
	private AlertDialog proAlert;
	private AlertDialog.Builder proAlertBuilder;

	/**
	 * Set by UncheckRadioGroup so the checked-change callback produced by clearing the group does
	 * not recompute a key frequency.
	 */
	boolean justClearedRadioGroup = false;

	// ////////////////////////////////////
	// SENSOR VARIABLES
	private SensorManager sensorManager;
	private Sensor accelerometer;

	/**
	 * Previous accelerometer reading, compared with the next one to detect a shake.
	 */
	private float lastX, lastY, lastZ;
	private float x, y, z;

	private boolean accelerometerInitialized = false;

	/**
	 * Compared with the squared length of the change between two readings. For example, deltas of
	 * (10, 5, 5) give 150, which triggers, so the change must exceed about 11.8 in length.
	 */
	private static final float THRESHOLD = 140.0f;
	private float deltaX, deltaY, deltaZ;
	private float squareModule;
	/**
	 * Delay in ms before shakeHandler stops a tone started by a shake.
	 */
	private long SOUND_LENGTH = 4000;

	// ////////////////////////////////////

	private class HandlePickerValueChange implements
			NumberPicker.OnValueChangeListener {
		/**
		 * Rebuilds the frequency from the digit pickers after any one of them scrolls.
		 */
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			Log.d("Diapason", "Scroll: " + picker.getId() + " Value: "
					+ picker.getValue() + " OLD: " + oldVal + " NEW: " + newVal);

			double newFreq = 0.0;
			// Picker i holds the 10^i digit, so values 0,4,4,0,0 for i = 0..4 give 440 Hz; with
			// picker 4 limited to 0..1 the result is at most 19999.
			for (int i = 0; i < 5; i++) {
				newFreq += freqPickers[i].getValue() * Math.pow(10, i);
			}
			Log.d("Diapason", "New Freq from pickers: " + newFreq);
			frequency = newFreq;
			SetFrequency(frequency);
			UpdateFrequencySeekBar();
			// A typed frequency no longer matches a key, so the key selection is cleared.
			UncheckRadioGroup();
		}

	}

	/**
	 * Maps a frequency to a slider position on a log10 scale. For 440 Hz: (2.6435 - 1.3010) /
	 * 0.003 = 447.5, truncated to 447. Frequencies outside 20..20000 give positions below 0 or
	 * above 1000. A frequency of 0, which the dialog allows, gives log10 = -Infinity and casts to
	 * Integer.MIN_VALUE.
	 */
	private int FrequencyToSlider(double freq) {
		double freqmin = Math.log10(MIN_FREQUENCY);
		double freqmax = Math.log10(MAX_FREQUENCY);
		double freqStep = (freqmax - freqmin) / FREQ_BAR_STEPS;

		double logFreq = Math.log10(freq);

		double position = logFreq - freqmin;

		logFreq = position / freqStep;
		return (int) logFreq;
	}

	// //////////////////////////////////

	private native double NativeSetFrequencyWithKey(int keyIndex,
			int octaveOffset);

	private native void SetVolume(float vol);

	private native void SetFrequency(double freq); 

	private native void StartSound();

	private native void StopSound();

	/**
	 * Makes the current frequency the app's base frequency. With feedback it also resets the
	 * octave and mode, checks key A and shows a toast with the new base. Checking A goes through
	 * the radio group listener, which recomputes the frequency from key A unless
	 * justClearedRadioGroup is set.
	 */
	private void CalibrateBaseFrequency(boolean showFeedback) {
		app.CalibrateBaseFreq((float) frequency);
		if (showFeedback) {
			octave = BASE_OCTAVE;
			alteration = 0;
			UpdateKeyLabels();
			buttonAlteration.setImageResource(alterationIcons[alteration]);
			radioGroupKeys.check(R.id.radioA);
			Toast.makeText(
					getActivity().getApplicationContext(),
					getString(R.string.calibrated_at) + " " + app.GetBaseFreq()
							+ " Hz", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On the first call radioGroupKeys is still null, so SetNoteLabels fills keyLabels but
	 * UpdateKeyLabels skips the buttons until a later call, such as the one in onResume.
	 */
	private void InitLabelsAndIcons() {
		Log.i("Diapason", "Java Activity Data Initialization.");

		octaveLabels = new String[] { "0", "1", "2", "3", "", "5", "6", "7",
				"8", "9" };

		// Icones
		alterationIcons = new int[] { R.drawable.note, R.drawable.notebemolle,
				R.drawable.notediesis };

		SetNoteLabels(app.noteNamingConvention);
	}

	/**
	 * Needs optionsView, so it must run after onCreateView has found it; the note-naming default
	 * comes from the app's current convention.
	 */
	private void InitSpinnersList() {
		spinsList = Arrays.asList(new SpinnerData[] { new SpinnerData(
				R.id.spin_temperament, "temperament", optionsView, 0 /*
																	 * Default
																	 * Value
																	 */,
				PrefManager.GetCommonPreferences()), new SpinnerData(
				R.id.spin_note_naming, "note_naming", optionsView,
				app.noteNamingConvention, PrefManager.GetCommonPreferences()) });
	}

	/**
	 * Finds and wires every view of the inflated layout; it relies on theView and app being set.
	 */
	private void InstantiateActivityViews() {

		findViewById(R.id.button_options_done).setOnClickListener(this);
		findViewById(R.id.button_calibrate_base_freq).setOnClickListener(this);
		findViewById(R.id.remove_ads).setOnClickListener(this);

		// The remove-ads button and its separator are hidden when ads removal is bought or the app
		// is pro.
		if (((TunerProManager)getActivity()).IsAdsRemovalPurchased() || app.IsPro()) {
			((Button) findViewById(R.id.remove_ads)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.ads_separator_line)).setVisibility(View.GONE);
		}

		findViewById(R.id.buttonSettings).setOnClickListener(this);

		findViewById(R.id.buttonPlus).setOnClickListener(this);
		findViewById(R.id.buttonMinus).setOnClickListener(this);

		toggleSound = (ToggleButton) findViewById(R.id.toggleSound);
		toggleSound.setOnClickListener(this);
		// Stored on the app so shakeHandler can uncheck the toggle when a timed tone ends.
		app.globalToggleSound = toggleSound;

		buttonAlteration = (ImageButton) findViewById(R.id.buttonAlteration);
		buttonAlteration.setOnClickListener(this);

		radioGroupKeys = (RadioGroup) findViewById(R.id.radioGroupKeys);
		radioGroupKeys
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Swallows exactly one callback, the one caused by UncheckRadioGroup, then
						// resets the flag.
						if (justClearedRadioGroup) {
							justClearedRadioGroup = false;
						} else {
							// An id of -1 means the group was cleared, so there is no key to
							// apply.
							if (checkedId != -1)
								SetFrequencyWithKey(checkedId);
						}
					}
				});

		seekBarFrequency = (SeekBar) findViewById(R.id.seekBarFrequency);
		if (android.os.Build.VERSION.SDK_INT < 12) {
			// Seekbar must be customized 
			seekBarFrequency.setProgressDrawable(getResources().getDrawable(
					R.drawable.custom_progress));
		}
		seekBarFrequency
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seek, int value,
							boolean fromUser) {
						// Only user drags change the frequency; setProgress from
						// UpdateFrequencySeekBar reports fromUser false, so it does not loop back
						// here. Example: position 500 gives 10^(1.3010 + 1.5) ≈ 632.5 Hz.
						if (fromUser) {
							frequency = SliderToFrequency(value);
							SetFrequency(frequency);
							UpdateTextViewFrequency();

							// The pickers are refreshed only while their panel is shown; opening
							// the panel refreshes them anyway.
							if (inflated.getVisibility() == View.VISIBLE) {
								UpdateFrequencyPickers();
							}
						} else {
							Log.w("Diapason",
									"Frequency seekbar: value set, not by user");
						}
					}

					// Dragging moves the frequency away from the checked key, so the key selection
					// is cleared as soon as touch starts.
					public void onStartTrackingTouch(SeekBar seekBar) {
						UncheckRadioGroup();
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

		inflated = (LinearLayout) findViewById(R.id.spinners_panel_sub_layout);
		// API 12 and later get an inline panel of digit pickers; older APIs use a dialog with a
		// number field instead.
		if (Build.VERSION.SDK_INT >= 12) {
			// Adds content of pickers layout to the diapason view

			final LinearLayout pickers = (LinearLayout) findViewById(R.id.pickersLayout);
			freqPickers = new NumberPicker[5];

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			params.setMargins(0, 0, 0, 0);
			// Zero width with a weight gives each picker an equal share of the row.
			params.width = 0;
			params.weight = 17.0f;


			//We add the number pickers to the graphic interface
			for (int i = 4; i >= 0; i--) {
				// Adding from i = 4 down to 0 puts the most significant digit on the left; each
				// picker's id equals its digit exponent.
				freqPickers[i] = new NumberPicker(getActivity());
				freqPickers[i].setEnabled(true);
				freqPickers[i].setId(i);
				freqPickers[i].setMinValue(0);
				// The ten-thousands digit is limited to 0..1, so the pickers span 0..19999 Hz.
				if (4 == i)
					freqPickers[i].setMaxValue(1);
				else {
					freqPickers[i].setMaxValue(9);
				}
				freqPickers[i].setValue(0);
				freqPickers[i].setScaleX(0.8f);
				freqPickers[i].setScaleY(0.8f);

				freqPickers[i].setOnValueChangedListener(new HandlePickerValueChange());
				pickers.addView(freqPickers[i], params);
			}

			TextView hz = new TextView(getActivity());
			hz.setText("Hz");
			hz.setTextSize(18);

			pickers.addView(hz);
			
			Button b = (Button) inflated.findViewById(R.id.buttonDone);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					inflated.setVisibility(View.GONE);
				}
			});

			// Calibrate makes the frequency currently set by the pickers the new base.
			b = (Button) inflated.findViewById(R.id.buttonCalibrate);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CalibrateBaseFrequency(true);
				}
			});
		} else {
			frequencyAlertBuilder = new AlertDialog.Builder(getActivity());
			frequencyAlertBuilder.setTitle("Insert a frequency value");
			freqEditText = new EditText(getActivity());
			//Number input type
			freqEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			
			frequencyAlertBuilder.setView(freqEditText);

			frequencyAlertBuilder.setPositiveButton("Set",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The typed value is clamped to 0..20000. An empty or non-numeric
							// entry leaves the frequency as it was.
							try {
								frequency = Math.max(
										0.0,
										Math.min(
												MAX_FREQUENCY,
												Double.valueOf(freqEditText
														.getText().toString())));
							} catch (NumberFormatException e) {
								return;
							}

							Log.e("Diapason", "freq alert. SET " + frequency);
							// The tone is updated first, then the key selection is cleared and the
							// slider and text are moved to the typed value.
							SetFrequency(frequency);
							UncheckRadioGroup();
							UpdateFrequencySeekBar();
						}
					});

			frequencyAlertBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// Parses the field the same way as Set; bad input returns before calibrating, and good
			// input calibrates without moving the slider first.
			frequencyAlertBuilder.setNeutralButton("Calibrate",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								frequency = Math.max(
										0.0,
										Math.min(
												MAX_FREQUENCY,
												Double.valueOf(freqEditText
														.getText().toString())));
							} catch (NumberFormatException e) {
								return;
							}
							CalibrateBaseFrequency(true);
						}
					});

			frequencyAlert = frequencyAlertBuilder.create();
		}

		textViewFrequency = (TextView) findViewById(R.id.textViewFrequency);
		textViewFrequency.setOnClickListener(this);

		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		if (android.os.Build.VERSION.SDK_INT < 12) {
			// Customize seek bar
			seekBarVolume.setProgressDrawable(getResources().getDrawable(
					R.drawable.custom_progress));
		}
		seekBarVolume
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seek, int value,
							boolean fromUser) {
						if (fromUser) {
							// Progress 0..100 becomes a volume of 0.0..1.0, e.g. 70 gives 0.7.
							float f = value / (float) VOL_BAR_STEPS;
							Log.d("Diapason", "normalized volume:" + f);
							volume = f;
							SetVolume(volume);
						} else {
							Log.w("Diapason",
									"Volume seekbar: value changed, not by user");
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

		/** Spinners **/
		// If ads removal is not purchased, changing a spinner shows the pro alert
		InitSpinnersList();
		// Only the ads-removal purchase is checked here when choosing between the real spinner
		// listener and the gate.
		final boolean isProVersion = ((TunerProManager)getActivity()).IsAdsRemovalPurchased();

		for (SpinnerData spin : spinsList) {
			if (isProVersion) {
				spin.SetListener(this);
			} else {
				spin.SetListener(dummySpinnerListener);
			}
		}
	}

	/**
	 * The dialog shown by dummySpinnerListener; its positive button starts the ads-removal
	 * purchase flow.
	 */
	private void SetupProAlertBox() {
		proAlertBuilder = new AlertDialog.Builder(getActivity());
		proAlertBuilder.setMessage(getString(R.string.get_pro_to_enable_feature));

		proAlertBuilder.setPositiveButton(getString(R.string.get_pro),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
					}
				});

		proAlertBuilder.setNegativeButton(getString(R.string.not_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		proAlert = proAlertBuilder.create();
	}

	private void OctaveChange(int offset) {
		// Clamps to 0..9, so pressing plus at octave 9 keeps 9. The checked key is then replayed
		// at the new octave; with no key checked the frequency stays as it was while the labels
		// change.
		octave = Math.max(Math.min(octave + offset, OCTAVE_MAX), OCTAVE_MIN);
		Log.d("Diapason", "Octave: " + octave);
		SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
		UpdateKeyLabels();
	}

	/**
	 * Takes a radio button id and assumes the seven key ids are consecutive from radioA in A..G
	 * order. Example: octave 5, sharp mode, key C (index 2) sends interval 4 with octave offset
	 * +1. The frequency returned by native code becomes the field value.
	 */
	private void SetFrequencyWithKey(int key) {
		if (key != -1) {
			frequency = NativeSetFrequencyWithKey(
					keyIntervals[alteration][(key - R.id.radioA)],
					octave - BASE_OCTAVE);
			UpdateFrequencySeekBar();
			if (inflated.getVisibility() == View.VISIBLE) {
				UpdateFrequencyPickers();
			}
		}

		

	}

	private native void NativeSetTemperament(int temperament);

	private native void NativeSetNoteNaming(int naming);

	/**
	 * Replaces the whole label table for the naming mode, then relabels the buttons.
	 */
	private void SetNoteLabels(int mode) {
		switch (mode) {
		default:
			keyLabels = new String[][] { { "A", "B", "C", "D", "E", "F", "G" },
					{ "Ab", "Bb", "C", "Db", "Eb", "F", "Gb" },
					{ "A#", "B", "C#", "D#", "E", "F#", "G#" } };
			break;
		case LATIN:
			keyLabels = new String[][] {
					{ "La", "Si", "Do", "Re", "Mi", "Fa", "Sol" },
					{ "Lab", "Sib", "Do", "Reb", "Mib", "Fa", "Solb" },
					{ "La#", "Si", "Do#", "Re#", "Mi", "Fa#", "Sol#" } };
			break;
		case GERMAN:
			keyLabels = new String[][] { { "A", "H", "C", "D", "E", "F", "G" },
					{ "Ab", "B", "C", "Db", "Eb", "F", "Gb" },
					{ "A#", "H", "C#", "D#", "E", "F#", "G#" } };
			break;
		}

		UpdateKeyLabels();
	}

	private void SwitchBetweenAlterationModes() {
		// Cycles natural → flat → sharp → natural, replays the checked key with the new interval
		// row and updates labels and icon.
		alteration = (alteration + 1) % 3;
		Log.d("Diapason", "Alteration mode: " + alteration);
		SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
		UpdateKeyLabels();
		buttonAlteration.setImageResource(alterationIcons[alteration]);
	}

	private void SetupSpinnerAndLoadCommonPreference(int spin_id, String key,
			int defaultval) {
		Spinner spin = (Spinner) findViewById(spin_id);

		spin.setOnItemSelectedListener(this);

		int selectedIndex = PrefManager.GetCommonPreferences().getInt(key,
				defaultval);
		spin.setSelection(selectedIndex);
		onItemSelected(spin, null, selectedIndex, 0);
	}

	private void UncheckRadioGroup() {
		// It triggers the radio group's OnCheckedChangeListener
		justClearedRadioGroup = true;
		// The flag must be set before check(-1) so the callback it triggers sees it.
		radioGroupKeys.check(-1);
	}

	private void UpdateFrequencyPickers() {
		// Splits the frequency into decimal digits from the top down, capped at 19999 to fit the
		// top picker. For 440.7: i=4 and i=3 give 0, i=2 gives 4 leaving 40.7, i=1 gives 4 leaving
		// 0.7, i=0 gives 0. The fractional part is dropped.
		double newfreq = Math.min(frequency, MAX_FREQUENCY - 1);
		double currentMaxVal = 0;
		int value = 0;

		for (int i = 4; i >= 0; i--) {
			currentMaxVal = Math.pow(10, i);
			value = (int) (newfreq / currentMaxVal);
			freqPickers[i].setValue(value);
			newfreq -= (value * currentMaxVal);
		}
	}

	private void UpdateKeyLabels() {
		// Skipped until the radio group exists; it assumes the group's first seven children are
		// the key buttons. Example: flat mode, octave 5 labels the second button "Bb5".
		if (radioGroupKeys != null) {
			for (int i = 0; i < 7; i++) {
				RadioButton b = (RadioButton) radioGroupKeys.getChildAt(i);
				b.setText(keyLabels[alteration][i] + octaveLabels[octave]);

			}
		}

	}

	private void UpdateFrequencySeekBar() {
		int newValue = FrequencyToSlider(frequency);
		Log.d("Diapason", "Updating frequency slider. new slider value: "
				+ newValue);
		seekBarFrequency.setProgress(newValue);
		UpdateTextViewFrequency();
	}

	private void UpdateTextViewFrequency() {
		// Truncates rather than rounds: 440.57 becomes 4405 and shows as 440.5.
		int roundedTo1Decimal = (int) (frequency * 10);
		textViewFrequency.setText(Double.toString(roundedTo1Decimal / 10.0));
	}

	// ////////////////////////////////////

	private double SliderToFrequency(int sliderVal) {
		// Inverse of FrequencyToSlider: position 0 gives 20 Hz and 1000 gives 20000 Hz, up to
		// floating-point error.
		double freqmin = Math.log10(MIN_FREQUENCY);
		double freqmax = Math.log10(MAX_FREQUENCY);
		double freqStep = (freqmax - freqmin) / FREQ_BAR_STEPS;
		double logFreq;

		logFreq = (sliderVal * freqStep) + freqmin;

		double newfreq = Math.pow(10.0, logFreq);
		return newfreq;
	}

	// /////////////
	private View findViewById(int id) {
		// Looks views up inside the inflated layout, so it only works after onCreateView has set
		// theView.
		return theView.findViewById(id);
	}

	// Handle the remove ads button
	public void SetupProVersionDiapasonItems() {
		// Re-applies purchase state: real spinner listeners and a hidden remove-ads row when ads
		// removal is bought or the app is pro, otherwise the gate listener and a visible row.
		if (((TunerProManager)getActivity()).IsAdsRemovalPurchased() || app.IsPro()) {
			for (SpinnerData spin : spinsList) {
				spin.SetListener(this);
			}
			((Button) findViewById(R.id.remove_ads)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.ads_separator_line)).setVisibility(View.GONE);
		} else {
			for (SpinnerData spin : spinsList) {
				spin.SetListener(dummySpinnerListener);
			}
			((Button) findViewById(R.id.remove_ads)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ads_separator_line)).setVisibility(View.VISIBLE);
		}
	}

	
	// ///////////////////////////////////////////////
	// ACTIVITY INTERFACES
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onClick(View v) {
		if (v.getId() == R.id.buttonSettings) {
			((Button) findViewById(R.id.button_calibrate_base_freq))
					.setText(getString(R.string.calibrate_base_freq_diapason)
							+ " (" + app.GetBaseFreq() + " Hz)");
			// Toggles the options panel and always closes the picker panel; the calibrate button
			// text is refreshed with the current base frequency first.
			optionsView.setVisibility(optionsView.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			inflated.setVisibility(View.GONE);
		} else if (v.getId() == R.id.button_options_done) {
			optionsView.setVisibility(View.GONE);
		} else if (v.getId() == R.id.buttonPlus) {
			OctaveChange(+1);
		} else if (v.getId() == R.id.buttonMinus) {
			OctaveChange(-1);
		} else if (v.getId() == R.id.buttonAlteration) {
			SwitchBetweenAlterationModes();
		} else if (v.getId() == R.id.toggleSound) {
			// A turn by hand cancels the stop that a shake scheduled.
			shakeHandler.removeCallbacksAndMessages(null);

			// By the time the click listener runs the toggle already shows its new state, so
			// checked means start.
			if (((ToggleButton) v).isChecked()) {
				app.isPlaying = true;
				StartSound();
			} else {
				app.isPlaying = false;
				StopSound();
			}
		} else if (v.getId() == R.id.button_calibrate_base_freq
				|| v.getId() == R.id.textViewFrequency) {
			optionsView.setVisibility(View.GONE);

			// On API 12 and later this toggles the picker panel, filling it when opened; older
			// APIs open the dialog instead.
			if (Build.VERSION.SDK_INT >= 12) {
				if (inflated.getVisibility() == View.VISIBLE) {
					inflated.setVisibility(View.GONE);
				} else {
					inflated.setVisibility(View.VISIBLE);
					UpdateFrequencyPickers();
				}
			} else {
				frequencyAlert.show();
				// Prefills the dialog with the frequency truncated to three decimals, e.g.
				// 440.12345 shows as 440.123.
				freqEditText.setText(Double.toString((int) (frequency * 1000) / 1000.0));
			}
			
			

		} else if (v.getId() == R.id.remove_ads) {
			((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
		}
		else {
			Log.w("Diapason", "Clicked a button which is not handled...");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Diapason", "Diapason ON CREATE");
		 
		 // app must be set here, because onCreateView and its helpers read it.
		 app = (DiapasonApp) getActivity().getApplication();

		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: optionsView is needed by InitSpinnersList, and the views must exist
		// before the pro dialog is built and before onResume uses them.
		theView = inflater.inflate(R.layout.diapason, container, false);
		optionsView = (LinearLayout) findViewById(R.id.diap_options_sub_layout);
		InitLabelsAndIcons();
		InstantiateActivityViews();
		SetupProAlertBox();
		return theView;
	}

	@Override
	public void onItemSelected(AdapterView<?> spin, View view, int position,
			long id) {
		// A new temperament replays the checked key so its retuned pitch is heard; a naming change
		// updates native naming and the button labels.
		if (spin.getId() == R.id.spin_temperament) {
			NativeSetTemperament(position);
			SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
		} else if (spin.getId() == R.id.spin_note_naming) {
			NativeSetNoteNaming(position);
			SetNoteLabels(position);
		} else {
			Log.w("Diapason", "Selected item on a spinner which is not handled...");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Stops shake detection, then saves the screen state, the base frequency and every spinner
	 * value.
	 */
	public void onPause() {
		super.onPause();

		Log.d("Diapason Lifecyle", "Diapason ON PAUSE callback");

		//Stop using the accelerometer
		sensorManager.unregisterListener(this);


		//Save variables
		SharedPreferences settings = getActivity()
				.getSharedPreferences(diapasonPrefsName,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putFloat("volume", volume);
		editor.putFloat("frequency", (float) frequency);
		editor.putInt("alteration", alteration);
		editor.putInt("octave", octave);

		
		// The checked key is stored as an index from radioA, or -1 when none is checked.
		if(-1 == radioGroupKeys.getCheckedRadioButtonId()){
			editor.putInt("lastCheckedRadioButton", -1);
		}
		else{
			editor.putInt("lastCheckedRadioButton",
					radioGroupKeys.getCheckedRadioButtonId() - R.id.radioA);					
		}
		editor.commit();

		// the natively handled values should be saved here
		editor = PrefManager.GetCommonPreferences().edit();
		// The base frequency goes to the common preferences, not this screen's file.
		editor.putFloat("baseFrequency", app.GetBaseFreq());
		editor.commit();

		//Spinners
		for ( SpinnerData spin : spinsList) {
			spin.SaveValue();
		}
	}

	public void onResume() {
		super.onResume();

		Log.d("Diapason Lifecyle", "Diapason ON RESUME");

		((TunerProManager)getActivity()).ShowAds(! (((TunerProManager)getActivity()).IsAdsRemovalPurchased() || app.IsPro()) );
				
		// Re-registers the accelerometer; clearing accelerometerInitialized makes the first new
		// reading only set the baseline, not compare against stale values.
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
		accelerometerInitialized = false;

		// the natively handled values should be restored here
		SharedPreferences settings = PrefManager.GetCommonPreferences();
		// The base frequency is restored before any key frequency is computed below, so keys use
		// the calibrated base.
		app.CalibrateBaseFreq(settings.getFloat("baseFrequency",
				app.GetBaseFreq()));

		//Load saved spinner values
		for (SpinnerData spin : spinsList) {
			spin.LoadValue();
		}

		
		settings = getActivity().getSharedPreferences(diapasonPrefsName,
				Context.MODE_PRIVATE);
		volume = settings.getFloat("volume", INITIAL_VOLUME);
		frequency = settings.getFloat("frequency", (float) app.GetBaseFreq());
		alteration = settings.getInt("alteration", 0);
		octave = settings.getInt("octave", BASE_OCTAVE);
		// Defaults to 0, so key A is checked when nothing has been saved yet.
		int lastCheckedRadioButton = settings.getInt("lastCheckedRadioButton",
				0);
		
		
		// Checking a key sets the frequency from the key, overriding the stored frequency; with no
		// key, the stored frequency is sent and shown on the slider.
		if (lastCheckedRadioButton != -1) {
			radioGroupKeys.check(R.id.radioA + lastCheckedRadioButton);
			SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
		} else {
			radioGroupKeys.check(-1);
			SetFrequency(frequency);
			UpdateFrequencySeekBar();
		}
				
		SetVolume(volume);
		// Volume 0.707 shows as progress 70.
		seekBarVolume.setProgress((int) (volume * VOL_BAR_STEPS));

		UpdateKeyLabels();

		buttonAlteration.setImageResource(alterationIcons[alteration]);
		// setChecked does not call the click listener, so this only restores the toggle's look to
		// match app.isPlaying.
		toggleSound.setChecked(app.isPlaying);

	}

	/**
	 * Detects a shake from the change between two accelerometer readings and starts a timed tone.
	 */
	public void onSensorChanged(SensorEvent event) {
		// get the change of the x,y,z values of the accelerometer
		x = event.values[0];
		y = event.values[1];
		z = event.values[2];

		if (!accelerometerInitialized) {
			// if this is the first time, just remember the current values
			accelerometerInitialized = true;

		} else {
			// calculate the change
			deltaX = lastX - x;
			deltaY = lastY - y;
			deltaZ = lastZ - z;

			// square the values so we don't need to worry about negatives
			squareModule = (deltaX * deltaX) + (deltaY * deltaY)
					+ (deltaZ * deltaZ);

			// A shake starts sound only when none is playing, so repeated shakes do not queue
			// extra stops.
			if (squareModule > THRESHOLD && !app.isPlaying) {
				Log.d("Diapason", "Triggered accelerometer");
				toggleSound.setChecked(true);
				StartSound();
				app.isPlaying = true;
				// The queued message ends the tone after SOUND_LENGTH ms unless a manual toggle
				// removes it first.
				shakeHandler.sendMessageDelayed(shakeHandler.obtainMessage(), SOUND_LENGTH);
			}
		}

		// remember the old values
		lastX = x;
		lastY = y;
		lastZ = z;
	}

	private Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the user already stopped the tone, the delayed message does nothing; otherwise it
			// stops the sound and unchecks the shared toggle.
			if (app.isPlaying) {
				DiapasonFragment.this.StopSound();
				app.isPlaying = false;
				app.globalToggleSound.setChecked(false);

				Log.d("Diapason", "turning off diapason after " + SOUND_LENGTH
						+ " ms. Toggle: " + toggleSound + " Id: "
						+ R.id.toggleSound);
			}
		}
	};

}
