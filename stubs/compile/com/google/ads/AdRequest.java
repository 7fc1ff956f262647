// Stand-in for the AdMob ads SDK (com.google.ads): a plain replacement that shows no ads and uses
// no network. Only the members the app calls.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public static enum ErrorCode
	{
		INVALID_REQUEST,
		NO_FILL,
		NETWORK_ERROR,
		INTERNAL_ERROR
	}

	private final Set<String> testDevices = new HashSet<String>();

	public AdRequest addTestDevice(String device)
	{
		testDevices.add(device);
		return this;
	}
}
