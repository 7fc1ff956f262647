/*
 * Dialog for editing metronome settings held in native code. onCreateView inflates the layout,
 * then fills the sound spinner, wires listeners and refreshes views; FindView returns null until
 * the layout is inflated, so that order matters. Each button calls a native setter and then reads
 * the value back for display. Static Toggle flips the native state and notifies a listener set
 * shared by all instances.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.tuner.pro.R;

import java.util.HashSet;
import java.util.Set;

public class  MetronomeFragment extends DialogFragment implements View.OnClickListener, 
	AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {

	public static interface MetronomeListener {
		void OnMetronomeStateChanged(boolean newState);
	}

	/**
	 * Array order gives the native sound index: spinner position i is passed to SetSound.
	 */
	private static final int soundIDs[] = {
			R.string.click, 
			R.string.claves, 
			R.string.cowbell, 
			R.string.rimshot, 
			R.string.classic, 
			R.string.digital};

	public static native int GetBeats();

	public static native int GetBpm();

	public static native int GetDivision();

	public static native int GetSound();

	public static native float GetVolume();

	public static native boolean IsEnabled();

	public native static boolean NativeToggle();

	/**
	 * Iterates a HashSet, so listeners are called in no set order.
	 */
	public static void NotifyStateToListeners(boolean metronomeStatus) {
		for (MetronomeListener m : metronomeListeners)
			m.OnMetronomeStateChanged(metronomeStatus);
	}

	/**
	 * Static, so registrations outlive fragment instances until removed or cleared.
	 */
	private static Set<MetronomeListener> metronomeListeners = new HashSet<MetronomeListener>();

	public static boolean AddMetronomeListener(MetronomeListener metronomeListener) {
		return metronomeListeners.add(metronomeListener);
	}

	public static void ClearMetronomeListeners() {
		metronomeListeners.clear();
	}

	public static native void SetBeats(int beats);

	public static native void SetBpm(int bpm);

	public static native void SetDivision(int division);

	public static native void SetSound(int sound);

	public static native void SetVolume(float volume);

	public static boolean RemoveMetronomeListener(MetronomeListener metronomeListener) {
		return metronomeListeners.remove(metronomeListener);
	}

	/**
	 * The new state comes from NativeToggle's return value, which is also what listeners receive.
	 */
	public static boolean Toggle() {
		boolean metronomeStatus = NativeToggle();
		NotifyStateToListeners(metronomeStatus);
		return metronomeStatus;
	}

	private View theView = null;

	/**
	 * Returns null before onCreateView; callers cast and dereference the result directly.
	 */
	private View FindView(int id) {
		if (theView != null)
			return theView.findViewById(id);
		else
			return null;
	}

	static MetronomeFragment newInstance() {
		return new MetronomeFragment();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.btn_bpm_minus:
				OnSetBpmClicked(-1);

				break;
			case R.id.btn_bpm_plus:
				OnSetBpmClicked(1);

				break;
			case R.id.display_bpm:
				OnDisplayBpmClicked();

				break;
			case R.id.btn_close:
				OnCloseClicked();

				break;
			case R.id.btn_beats_minus:
				OnSetBeatsClicked(-1);

				break;
			case R.id.btn_beats_plus:
				OnSetBeatsClicked(1);

				break;
			case R.id.btn_division_minus:
				OnSetDivisionClicked(-1);

				break;
			case R.id.btn_division_plus:
				OnSetDivisionClicked(1);

				break;
			case R.id.btn_activate:
				OnToggleClicked();

				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle("Metronome");

		theView = inflater.inflate(R.layout.metronome_dialog, container, false);

		SetupSoundsSpinner();

		SetupViewsListeners();

		RefreshViews();

		return theView;
	}

	/**
	 * Reselects whatever the native side reports after the write, so the spinner shows the sound
	 * actually in effect.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		Log.i("Metronome", "ItemSelected: " + position);

		MetronomeFragment.SetSound(position);

		((Spinner) adapterView).setSelection(MetronomeFragment.GetSound());
	}

	/**
	 * Long press steps bpm by 10; returning true consumes the event, so the short-click handler
	 * does not also fire. Other ids return false.
	 */
	public boolean onLongClick(View view) {
		boolean res = true;
		switch (view.getId()) {
			default:
				res = false;
				break;
			case R.id.btn_bpm_plus:
				OnSetBpmClicked(10);
				break;
			case R.id.btn_bpm_minus:
				OnSetBpmClicked(-10);
		}
		return res;
	}

	public void onNothingSelected(AdapterView<?> adapterview) {
	}

	/**
	 * Normalises progress to 0..1, e.g. 50 of max 100 gives 0.5. Only user changes are written, so
	 * setProgress in RefreshViews does not write back.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser)
			MetronomeFragment.SetVolume((float) progress / seekbar.getMax());
	}

	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	private void OnCloseClicked() {
		getDialog().dismiss();
	}

	private void OnDisplayBpmClicked() {
	}

	private void OnSetBeatsClicked(int num) {
		MetronomeFragment.SetBeats(GetBeats() + num);
		((TextView) FindView(R.id.display_beats)).setText(String.valueOf(GetBeats()));
	}

	/**
	 * Refused when the new bpm would reach 120 while division is 32 or more, e.g. 119 + 1 at
	 * division 32 shows the toast.
	 */
	private void OnSetBpmClicked(int num) {
		if (GetBpm() + num >= 120 && GetDivision() >= 32) {
			Toast.makeText(getActivity(), "Bpm too high, "
					+ " try lowering Division", Toast.LENGTH_LONG).show();
		} else {
			MetronomeFragment.SetBpm(GetBpm() + num);
			((TextView) FindView(R.id.display_bpm)).setText(String.valueOf(GetBpm()));
		}
	}

	/**
	 * n is a power-of-two exponent: division is multiplied or divided by 2^|n|, e.g. 8 with +1
	 * gives 16 and with -1 gives 4. Integer division truncates, so 1 with -1 sends 0. Increases
	 * are blocked at 120+ bpm once division is 16 or more.
	 */
	private void OnSetDivisionClicked(int n) {
		int factor = 1;
		boolean increase;
		if (GetBpm() >= 120 && GetDivision() >= 16 && n > 0) {
			Toast.makeText(getActivity(), "Division too high, "
					+ "try lowering Bpm", Toast.LENGTH_LONG).show();
		} else {
			if (n >= 0)
				increase = true;
			else
				increase = false;

			for (int i = 0; i < Math.abs(n); i++)
				factor *= 2;

			if (increase)
				MetronomeFragment.SetDivision(MetronomeFragment.GetDivision() * factor);
			else
				MetronomeFragment.SetDivision(MetronomeFragment.GetDivision() / factor);

			((TextView) FindView(R.id.display_division)).setText(String.valueOf(GetDivision()));
		}

	}

	private void OnToggleClicked() {
		boolean enabled = MetronomeFragment.Toggle();
		Button button = ((Button) FindView(R.id.btn_activate));
		if (enabled)
			button.setText("Disable");
		else
			button.setText("Enable");
	}

	/**
	 * Reads every value back from native state; the seek bar position is volume × max.
	 */
	private void RefreshViews() {
		((TextView) FindView(R.id.display_bpm)).setText(String.valueOf(MetronomeFragment.GetBpm()));
		((TextView) FindView(R.id.display_beats)).setText(String.valueOf(GetBeats()));
		((TextView) FindView(R.id.display_division)).setText(String.valueOf(GetDivision()));
		((Button) FindView(R.id.btn_activate)).setText((MetronomeFragment.IsEnabled()
				? R.string.disable : R.string.enable));
		SeekBar volume = (SeekBar) FindView(R.id.seekbar_volume);
		volume.setProgress((int) (GetVolume() * volume.getMax()));
	}

	/**
	 * Labels come from soundIDs in index order, so spinner positions match native sound indices.
	 */
	private void SetupSoundsSpinner() {
		Spinner soundsSpin = (Spinner) FindView(R.id.spinner_sound);
		CharSequence sounds[] = new CharSequence[soundIDs.length];
		for (int i = 0; i < soundIDs.length; i++)
			sounds[i] = getActivity().getString(soundIDs[i]);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), 
				android.R.layout.simple_spinner_item, sounds);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		soundsSpin.setAdapter(adapter);
		soundsSpin.setSelection(MetronomeFragment.GetSound());
	}

	/**
	 * Only the bpm buttons get long-click handling.
	 */
	private void SetupViewsListeners() {
		FindView(R.id.btn_bpm_minus).setOnClickListener(this);
		FindView(R.id.btn_bpm_minus).setOnLongClickListener(this);
		FindView(R.id.btn_bpm_plus).setOnClickListener(this);
		FindView(R.id.btn_bpm_plus).setOnLongClickListener(this);
		FindView(R.id.btn_beats_minus).setOnClickListener(this);
		FindView(R.id.btn_beats_plus).setOnClickListener(this);
		FindView(R.id.btn_division_minus).setOnClickListener(this);
		FindView(R.id.btn_division_plus).setOnClickListener(this);
		FindView(R.id.display_bpm).setOnClickListener(this);
		FindView(R.id.btn_activate).setOnClickListener(this);
		FindView(R.id.btn_close).setOnClickListener(this);
		((Spinner) FindView(R.id.spinner_sound)).setOnItemSelectedListener(this);
		((SeekBar) FindView(R.id.seekbar_volume)).setOnSeekBarChangeListener(this);
	}
}
