/*
 * Shows a dialog that asks for a repeat count and a snap-to-grid choice. When Paste is pressed it
 * passes both to a native multiple-paste on the pianoroll pointer it was given. The dialog holds
 * this object as its click listener, so the object lives as long as the dialog.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltabex.common.RenderingUtils;

public class MultiplePasteDialog implements DialogInterface.OnClickListener {
	private AlertDialog dialog = null;
	private EditText edit;
	private CheckBox check;
	private long nativePianorollPtr = 0;
	
	/**
	 * A null activity is logged and nothing is shown. Otherwise the constructor builds and shows
	 * the dialog itself.
	 */
	public static void CreateAndShow(Activity activity, long nativePianorollPtr) {
		if (activity == null) { 
			Log.e("MultiplePaste", "Activity null"); 
			return; 
		}		
		new MultiplePasteDialog(activity, nativePianorollPtr);	
	}
	/**
	 * The pointer is stored unchanged and used only when Paste is pressed.
	 */
	public MultiplePasteDialog(Activity activity, long theNativePianorollPtr) {
		nativePianorollPtr = theNativePianorollPtr;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select number of repetitions");
		builder.setPositiveButton("Paste", this);

		edit = new EditText(activity);
		// The number-only input type together with the length filter below limits the text to
		// digits.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setMaxEms(4);
		
		// At most 4 digits and number-only input keep the count in 0..9999, so Integer.parseInt
		// cannot overflow.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		
		check = new CheckBox(activity);
		check.setText("Snap to grid the beginning of each repetition");
		
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The same 10 dp padding on all four sides, converted to pixels.
		int lmargin = RenderingUtils.DipToPix(10);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llp);		
		ll.setPadding(lmargin, lmargin, lmargin, lmargin);
		ll.addView(edit);
		ll.addView(check);
		
		builder.setView(ll);
		
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the positive button is registered, so which is not checked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int numberOfReps;
		try {
			// An empty field throws NumberFormatException, and the handler below returns without
			// pasting. "0" parses and is passed through as zero repetitions.
			numberOfReps = Integer.parseInt(edit.getText().toString());
		} catch (NumberFormatException e) {
			// empty or unparsable input: nothing to paste
			return;
		}
		// The checkbox state becomes the native useGrid flag.
		PerformMultiplePaste(nativePianorollPtr, numberOfReps, check.isChecked());			
	}
	
	private static native void PerformMultiplePaste(long nativePianorollPtr, int numberOfReps, boolean useGrid);

	public final FragmentActivity getActivity() {
		return null;
	}
	
}
