/*
 * Offers save, don't save and cancel before a song is closed, and reports the first two choices to
 * an AskSaveListener. One object handles the clicks of all three buttons.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.taltabex.tuner.pro.R;

public class AskSaveDialog implements DialogInterface.OnClickListener
{
	public interface AskSaveListener
	{
		public void OnDiscardSongRequested();
		public void OnSaveSongRequested();
	}

	/**
	 * Cleared once any button is handled, so at most one callback reaches the listener.
	 */
	AskSaveListener listener=null;

	public AskSaveDialog(AskSaveListener l)
	{
		listener = l;
	}

	public static AskSaveDialog CreateAndShow(Context context,AskSaveListener listener)
	{
		AskSaveDialog dlg = new AskSaveDialog(listener);

		AlertDialog.Builder builder=new AlertDialog.Builder(context);

		builder.setTitle(R.string.ask_save_dialog_title);
		builder.setMessage(R.string.ask_save_dialog_message);
		builder.setPositiveButton(context.getString(R.string.save),dlg);
		builder.setNegativeButton(context.getString(R.string.dont_save),dlg);
		builder.setNeutralButton(context.getString(R.string.cancel),dlg);

		// The message view exists only after the dialog has been shown, so the lookup below must
		// come after show().
		AlertDialog alert=builder.show();

		// We don't want a single line message
		// Get the alert message text view and change its setting.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setSingleLine(false);

		return dlg;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (listener!=null)
			switch(which)
			{
			case DialogInterface.BUTTON_POSITIVE:	// save
				listener.OnSaveSongRequested();
				listener = null;
				break;

			case DialogInterface.BUTTON_NEGATIVE:	// don't save
				listener.OnDiscardSongRequested();
				listener = null;
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				// Cancel tells the listener nothing, and the song stays as it is.
				dialog.dismiss();
				listener = null;
				break;
			}
	}

}
