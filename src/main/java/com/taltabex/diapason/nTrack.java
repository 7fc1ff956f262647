/*
 * Test screen built in code. One button copies every file in the assets "test" folder into the app
 * cache directory; the other runs the native test entry point and shows the returned text. The
 * layout stacks the horizontal row of buttons above a scroll view that holds that text.
 */
package com.taltabex.diapason;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class nTrack extends Activity 
{
	//
	// LOG TAG
	// 
	private static final String TAG = "nTrack Test";
	TextView tv;
	
	
	private void CopyAssetsToCache()
	{
		AssetManager lAssMgr = getAssets();

		// If listing fails, files stays null and the loop below throws.
		String[] files = null;
		try {
		    files = lAssMgr.list("test");
		} catch (IOException e) {
		    Log.e("errore", e.getMessage());
		}
		
		for (String s : files) {
			Log.i("asset", "Copying "+ s + " to " + this.getCacheDir());
			
			File outFile = new File(this.getCacheDir(), s);
			// Files already in the cache are left as they are, so repeated taps copy only what is
			// missing.
			if(!outFile.exists())
			{
				Log.i("asset", s + " doesn't exist!");
				
				InputStream in = null;
				OutputStream out = null;
				// Each file is copied in its own try block, so a failing asset is logged and the
				// loop moves on to the next one.
				try {
				    in = lAssMgr.open("test/"+ s);
				    out = new FileOutputStream(outFile);
				    copyFile(in, out);
				    in.close();
				    in = null;
				    out.flush();
				    out.close();
				    out = null;
				    
				    Log.i("FILE", "File appena creato!" );
				} catch(Exception e) {
				    Log.e("errore", e.getMessage());
				}
			}
		}

	}
	
	/**
	 * Native method; the string it returns is logged and shown as is.
	 */
	public static native String GetTestString();
	
   /**
    * Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the bytes
    * actually read on each pass; the caller closes both streams.
    */
   private void copyFile(InputStream in, OutputStream out) throws IOException {
       byte[] buffer = new byte[1024];
       int read;
       while ((read = in.read(buffer)) != -1) {
         out.write(buffer, 0, read);
       }
     }
	
   //---called when the activity is first created---
	@Override    
	public void onCreate(Bundle savedInstanceState) 
	{        
		super.onCreate(savedInstanceState);  

		LinearLayout buttonLayout = new LinearLayout(this);
		 
		tv = new TextView(this);
		// Multi-line, so the full test report can wrap and scroll.
		tv.setSingleLine(false);
		
		Button copyAssetsButton = new Button(this);
		copyAssetsButton.setText("Copy assets to cache");
		
		copyAssetsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CopyAssetsToCache();	
            }
        });
		
		buttonLayout.addView(copyAssetsButton);
		
		
		Button launchTestButton = new Button(this);
		launchTestButton.setText("Launch Tests");
		
		launchTestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Runs on the UI thread, so the screen does not respond until the native tests
            	// return.
            	String err = GetTestString();
            	
            	Log.i("Test",err );
            	tv.setText(err);
            }
        });
		
		buttonLayout.addView(launchTestButton);
		

		LinearLayout mainLayout = new LinearLayout(this);
		
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		mainLayout.addView( buttonLayout);
		mainLayout.addView(sv);


		mainLayout.setBackgroundColor(0x0f00);
		
		
		setContentView(mainLayout);
	}
}
