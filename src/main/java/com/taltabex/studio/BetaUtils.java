/*
 * Groups static helpers for a time-limited test build and for user issue reports. IsBetaExpired
 * compares the current time with a fixed expiry moment. IsBetaExpiredWithDialog adds a message
 * whose button finishes the given activity. ReportIssue builds a mail intent whose body carries
 * the user's text plus app, OS, CPU and device details, and ReportUsbIssue marks the subject
 * before delegating to it.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.taltabex.common.AudioDevice;
import com.taltabex.tuner.pro.R;

public class BetaUtils
{
	public static boolean IsBetaExpired()
	{
        Time  expireDate = new Time();

        // Arguments follow the platform Time field order: second, minute, hour, day, month, year.
        expireDate.set(0,0,0,20,4,2014);

        Time  today = new Time();
        today.setToNow();
        // True only once the current time is strictly later than the expiry moment.
        return today.after(expireDate);
	}

	public static boolean       IsBetaExpiredWithDialog(Activity activity)
	{
		// The result tells the caller whether the expiry message was shown.
		boolean res=false;

        if (IsBetaExpired()==true)
        {
        	res=true;
			AlertDialog.Builder   builder;

			builder = new AlertDialog.Builder(activity);

			builder.setMessage(R.string.beta_expired_message);

			// The neutral button's listener closes the dialog and then finishes the activity.
			builder.setNeutralButton(R.string.close, new ExpiredDialogListener(activity));

			AlertDialog   dlg=builder.create();

			dlg.show();
        }

        return res;
	}

	/**
	 * Keeps the activity only until the first click, then drops the reference.
	 */
	public static class ExpiredDialogListener implements DialogInterface.OnClickListener
	{
		public Activity   theActivity=null;

		public ExpiredDialogListener(Activity activity)
		{
			theActivity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					Intent   tmp = new Intent(Intent.ACTION_VIEW);
					tmp.setData(Uri.parse("http://www.vendor.example/studio-beta.php"));
					theActivity.startActivity(tmp);
				break;
			}

			// Every click dismisses the dialog and finishes the activity, so leaving the message
			// also leaves that activity.
			dialog.dismiss();
			theActivity.finish();
			theActivity = null;
		}

	}

	/**
	 * Opens a mail chooser with device and app details. topic is appended right after the subject
	 * with no separator, e.g. "Report: [pkg]User feedback".
	 */
	public static void ReportIssue(Activity activity,String topic,String text)
	{
		int   sdkVersion           = Build.VERSION.SDK_INT;
	    String releaseVersion 	   = Build.VERSION.RELEASE;
	    String subject             = "Report: [" + activity.getApplication().getPackageName() +"]";

	    Uri uri = Uri.fromParts("mailto", "support@vendor.example", null);
	    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject + topic);

	    String appVersion = "Unknown";
	    int    appVersionCode=0;

	    // Both values come from this package's own info; if the lookup fails, they keep the
	    // placeholders.
	    try
	    {
	    	appVersion      = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
	    	appVersionCode  = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	appVersion      = "Unknown";
	    	appVersionCode  = 0;
	    }

	    StringBuffer    buff = new StringBuffer();

	    buff.append("Please add details about the issue here: \n\n\n");
	    buff.append(text).append("\n\n");
	    buff.append("nTrack App: " + activity.getPackageName()).append("\n");
	    buff.append("App version: " + appVersion);
	    buff.append(" - " + appVersionCode).append("\n");
	    buff.append("Android version: ").append(releaseVersion).append(" (API: ").append(sdkVersion).append(")\n");
	    buff.append("Cpu Abi: ").append(android.os.Build.CPU_ABI).append("\n");
	    buff.append("Additional abi: ").append(android.os.Build.CPU_ABI2).append("\n");
	    buff.append("Brand: ").append(android.os.Build.BRAND).append("\n");
	    buff.append("Device: ").append(android.os.Build.DEVICE).append("\n");
	    buff.append("Hardware: ").append(android.os.Build.HARDWARE).append("\n");
	    buff.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
	    buff.append("Model: ").append(android.os.Build.MODEL).append("\n");
	    buff.append("Product: ").append(android.os.Build.PRODUCT).append("\n\n");

	    // With a USB audio device attached, its dump is appended after the build details.
	    if (AudioDevice.IsUsbDevicePresent()==true)
	    	buff.append(AudioDevice.DumpUsbDeviceInfo()).append("\n\n\n");

	    intent.putExtra(Intent.EXTRA_TEXT, buff.toString());

	    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
	    activity.startActivity(Intent.createChooser(intent, "Send mail..."));
	}

	public static void ReportUsbIssue(Activity activity,String topic,String text)
	{
		String suffix = "[USB]";
		// The subject becomes "Report: [pkg][USB]" followed by topic.
		ReportIssue(activity,suffix + topic,text);
	}

}
