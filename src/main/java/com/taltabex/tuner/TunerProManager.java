package com.taltabex.tuner;

/**
 * Purchase and ad-banner operations offered by the hosting activity, implemented by
 * TunerPagerActivity.
 */
public interface TunerProManager {
	void StartPurchaseForAdsRemoval();
	boolean IsAdsRemovalPurchased();
    void ShowAds(boolean bShow);
}
