/*
 * Binds one Spinner, looked up by id under a parent view on each call, to an int preference keyed
 * by name that stores the selected position. Setters return this so calls chain, for example
 * LoadValue().SetListener(l).FireListener().
 */
package com.taltabex.common;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerData {
	public final int id;
	public final String name;
	public final int defaultValue;
	private int previousValue;
	private SharedPreferences prefs;
	private View parent;

	public SpinnerData(int aId, String aName, View aParent, int def,
			SharedPreferences theSharedPreferences) {
		id = aId;
		name = aName;
		defaultValue = def;
		// -1 means no earlier selection is recorded; SetListener resets it, and callers set it
		// through SetPreviousValue.
		previousValue = -1;
		prefs = theSharedPreferences;
		parent = aParent;
	}

	public SpinnerData FireListener() {
		Spinner spinner = (Spinner) parent.findViewById(id);

		if (spinner.getOnItemSelectedListener() != null)
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null,
					spinner.getSelectedItemPosition(), 0);

		return this;
	}

	public int GetPreviousValue() {
		return previousValue;
	}

	public int GetSelection() {
		return ((Spinner) parent.findViewById(id)).getSelectedItemPosition();
	}

	public Spinner GetSpinner() {
		return (Spinner) parent.findViewById(id);
	}

	public SpinnerData LoadValue() {
		if (parent != null)
			((Spinner) parent.findViewById(id)).setSelection(prefs.getInt(name,
					defaultValue));

		return this;
	}

	public boolean SaveValue() {
		SharedPreferences.Editor editor = prefs.edit();

		// commit writes synchronously and returns whether the store succeeded.
		editor.putInt(name, ((Spinner) parent.findViewById(id))
				.getSelectedItemPosition());

		return editor.commit();
	}

	public SpinnerData SetListener(AdapterView.OnItemSelectedListener l) {
		if (parent != null) {
			((Spinner) parent.findViewById(id)).setOnItemSelectedListener(l);
			previousValue = -1;
		}

		return this;
	}

	public SpinnerData SetParent(View aParent) {
		parent = aParent;

		return this;
	}

	public void SetPreviousValue(int aPreviousValue) {
		previousValue = aPreviousValue;
	}
}
