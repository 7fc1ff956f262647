/*
 * Shows an alert that required native libraries failed to load. Both buttons finish the activity.
 * The neutral one first sends an issue report through BetaUtils, with a message that also names
 * the unsupported Android version below SDK 9.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.pro.R;

public class LibraryErrorAlert implements DialogInterface.OnClickListener {

    private Activity activity = null;

    public LibraryErrorAlert(Activity activity_) {
        activity = activity_;
    }

    public static void Show(Activity activity) {
        // One instance serves as listener for both buttons, and onClick tells them apart by the
        // button constant.
        LibraryErrorAlert alert = new LibraryErrorAlert(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.error_message)
                .setNegativeButton(R.string.close, alert)
                .setNeutralButton("support@company.example", alert);

        AlertDialog box = builder.create();
        box.show();


    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        /* Close just finishes the activity; the other button reports the
         * error before finishing. */
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialog.dismiss();
            activity.finish();
            // Drops the activity reference once it is finished, so the dialog listener does not
            // keep it alive.
            activity = null;
        } else {
            String text = "";
            // Below SDK 9 the report adds that the Android version is unsupported.
            if (Build.VERSION.SDK_INT < 9) {
                text += "Couldn't load needed libraries.\n";
                text += "Android version not supported.\n";
            } else {
                text += "Couldn't load needed libraries.\n";
            }
            BetaUtils.ReportIssue(activity, "[Library] Libraries loading error", text);
            dialog.dismiss();
            activity.finish();
            activity = null;
        }
    }
}
