// Stand-in for the AdMob ads SDK (com.google.ads): a plain replacement that shows no ads and uses
// no network. Only the members the app calls.
package com.google.ads;

public class AdRequest
{
	/**
	 * No constants, unlike the SDK's ErrorCode.
	 */
	public static enum ErrorCode
	{
	}

	public AdRequest addTestDevice(String device)
	{
		return this;
	}
}
