/*
 * Shows dialogs and toasts on one statically held activity and does nothing while none is set;
 * SetContext registers the activity and ClearContext releases it. Error dialogs can offer a report
 * button that sends the part, message and state through BetaUtils.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.pro.R;

public class QuickAlert {

	private static Activity activity = null;
	/**
	 * Static, so one audio setup error per process is shown without a report button; later ones
	 * get it.
	 */
	private static int threshold = 1;

	/**
	 * Clears only when the given activity is the registered one, so a late call from an old
	 * activity does not unset a newer one.
	 */
	public static void ClearContext(Activity a) {
		if (a == activity)
			activity = null;
	}

	public static void Error(final String part, final String message,
			final String state) {
		if (activity != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setTitle(part + " error");
			alert.setMessage(message);
			alert.setNegativeButton(R.string.close, null);

			// Audio setup errors get no report button until the threshold is used up
			if (part.equals("Audio setup") && threshold > 0) {
				threshold--;
				alert.create().show();
			} else {
				alert.setNeutralButton(R.string.report_issue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Gives, for example, the title "[Audio setup] Error Report", with
								// the message, a blank line and the state as the body.
								String title = "[" + part + "] Error Report";
								String body = message + "\n\n" + state;

								BetaUtils.ReportIssue(activity, title, body);
								dialog.dismiss();
							}
						});

				alert.create().show();
			}
		}
	}

	public static Activity GetQuickAlertContext() {
		return activity;
	}

	public static void SetContext(Activity a) {
		activity = a;
	}

	public static void ShortToast(String message) {
		if (activity != null)
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public static void Simple(String message) {
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setMessage(message);
			builder.setNeutralButton("OK", null);

			AlertDialog dialog = builder.create();

			dialog.show();
		}
	}

	public static void Toast(String message) {
		if (activity != null)
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

}
