// Stand-in for the AdMob ads SDK (com.google.ads): a plain replacement that shows no ads and uses
// no network. Only the members the app calls.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * An empty banner view: loading a request shows nothing.
 */
public class AdView extends View implements Ad
{
	public AdView(Activity activity, AdSize size, String publisherId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
	}

	public void destroy()
	{
	}
}
