// Stand-in for the AdMob ads SDK (com.google.ads): a plain replacement that shows no ads and uses
// no network. Only the members the app calls.
package com.google.ads;

public interface AdListener
{
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
