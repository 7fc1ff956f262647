/*
 * About screen with four clickable views, each opening an external page. The image and the site
 * link text go through BrowseURL. The social button and its link text go through openFacebook,
 * which prefers the installed app and falls back to the browser.
 */
package com.taltabex.diapason;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltabex.tuner.pro.R;

public class InfoActivity extends Activity
{
	public void BrowseURL(String link)
	{
		if (link.startsWith("http://") == false && link.startsWith("https://") == false)
			link = "http://" + link;
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(myIntent);
	}
	
	@Override    
	public void onCreate(Bundle savedInstanceState) 
	{        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        
        ImageView click_me_image = (ImageView) findViewById(R.id.nTrackPreview);
        
        click_me_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              
            	BrowseURL("http://www.company.example");
            }
        });
        TextView url = (TextView) findViewById(R.id.textViewURL);
        
        url.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              
            	BrowseURL("http://www.company.example");
            }
        });
        
        ImageButton facebookButton = (ImageButton) findViewById( R.id.buttonFacebook );
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	openFacebook();
            }
        });
        
        TextView facebookLink = (TextView) findViewById( R.id.textViewFacebook );
        facebookLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	openFacebook();
            }
        });
        
	}
	
	/**
	 * getPackageInfo throws when the app package is not installed. The broad catch also covers a
	 * failure to start the profile intent, so both cases end in the browser.
	 */
	public void openFacebook() {
		//first of all we are trying to open as if app is installed
	    try {
	        getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);

	        // the Facebook app is installed: open the profile in it
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000")));

		} catch (Exception e) {
			BrowseURL("https://www.facebook.com/exampleprofile");
		}
	}
	
}
