/*
 * Screen shown when the app cannot run; its one button builds a plain-text support email and hands
 * it to the system chooser. The body starts with the problems detected, missing native libraries
 * (read from DiapasonApp's static flag) or an API level below 9. Package, version and device build
 * details follow.
 */
package com.taltabex.diapason;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltabex.tuner.pro.R;

public class ErrorActivity extends Activity 
{
	public void SendErrorEmail()
	{
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		String sAndroidVersion = android.os.Build.VERSION.RELEASE;

		String mailBody = "";
		// Both checks can add a line; if neither applies, the body opens with a blank line before
		// the details.
		if(DiapasonApp.libraryLoadingError)
			mailBody += "Couldn't load needed libraries.\n";
		if(sdkVersion < 9)
			mailBody += "Android version not supported.\n";

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Issue with nTrack for Android");


		String sAppVersion;
		try 
		{
			// If the package lookup fails, the report says "Unknown" and the email is still built.
			sAppVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) 
		{
			sAppVersion = "Unknown";
		}

		StringBuffer errorFields = new StringBuffer();
		errorFields.append(mailBody).append("\n");
		errorFields.append("nTrack App: " + this.getPackageName()).append("\n");
		errorFields.append("App version: " + sAppVersion).append("\n");
		errorFields.append("Android version: ").append(sAndroidVersion).append("\n");
		errorFields.append("API level: ").append(sdkVersion).append("\n");
		errorFields.append("Additional device info:\n");
		errorFields.append("Cpu Abi: ").append(Build.CPU_ABI).append("\n");
		errorFields.append("Additional abi: ").append(Build.CPU_ABI2).append("\n");
		errorFields.append("Brand: ").append(Build.BRAND).append("\n");
		errorFields.append("Device: ").append(Build.DEVICE).append("\n");
		errorFields.append("Hardware: ").append(Build.HARDWARE).append("\n");
		errorFields.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
		errorFields.append("Model: ").append(Build.MODEL).append("\n");
		errorFields.append("Product: ").append(Build.PRODUCT).append("\n");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorFields.toString());

		// The chooser lists the apps that handle ACTION_SEND with text/plain.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	
	@Override    
	public void onCreate(Bundle savedInstanceState) 
	{        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.error);
		
        // The layout must contain buttonMail; nothing is built until the user taps it.
        Button button = (Button) findViewById(R.id.buttonMail);
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	SendErrorEmail();
            }
        });
        
	}
}
