package com.taltabex.tuner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.ads.AdView;
import com.taltabex.common.AdsBanner;
import com.taltabex.common.PurchaseManager;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;

/**
 * Main activity class for Tuner Pro
 *
 */
public class TunerPagerActivity extends FragmentActivity implements TunerProManager, View.OnClickListener, PurchaseManager.PurchaseListener
{    	
	/*
	 *  Debugging
	 */    	    	

    private static final String TAG = "nTrack Main Activity";
		            
    /*
     * Members
     */
    
    private static final double MIN_HEIGHT = 4.0;

    private AdView adView = null;
    private DiapasonApp app;
    
    // In app
    private IabHelper purchaseHelper = null;        
    /**
     * Public product ID for ad removal; other classes can read it without an instance.
     */
    public static final String REMOVE_ADS = "removeads";
    private String myKey2 = "YOUR_LICENSE_KEY_PART_2";
    private String myKey1 = "YOUR_LICENSE_KEY_PART_1";
    
    private AdsBanner ads = null;
    private FragmentManager fragManager = null;

    private Context nTrackMainContext;

    /**
     * Stays null until the native setup assigns it, so the other native methods depend on that
     * order.
     */
    private PurchaseManager purchaser = null;

            
    /*
     *  Initialisation
     */
    
    @Override
    public native void onCreate(Bundle savedInstanceState);
                           
    private native void SetupPurchaseManager();
    
    private native void SetupTabBar(Bundle savedInstanceState);
	
	
   
    /* 
     * Interface
     */    	
    
    @Override
    public native void onSaveInstanceState(Bundle outstate);

	@Override
	public native void onClick(View v); 
    
    
    @Override
    public native void onWindowFocusChanged(boolean hasFocus);
    
    
    
    
    /* 
     * Life cycle
     */
	   
	@Override                        
	protected native void onDestroy();	
	
	
	
	
	
	/* 
	 * Purchases
	 */
	                
	@Override    
	public native void StartPurchaseForAdsRemoval();

	@Override
	public native void OnPurchaseFailed(String sku, String error);
		
	@Override
	public native boolean IsAdsRemovalPurchased();

	@Override
	public native void ShowAds(boolean show);
	
	@Override 
	protected native void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Public so that the dialog listener class can call it.
     */
    public native void ReportPurchaseIssue();
	
	
	/**
	 * Callback from PurchaseManager.PurchaseListener when an item's purchase state changes.
	 */
	@Override
	public native void OnItemPurchaseStateChange(String sku, int stateDet);

	private native int GetSelectedTab();

	private native void SetSelectedTab(int tab);

	private native void ActivatePro(boolean visible);

	private native void ShowTab(int tab);

	/**
	 * Package-private so that other classes in this package can reach the fragment helpers.
	 */
	native Fragment FindFragment(String tag);

	native void ShowDiapasonFragment();

	native void ShowTunerFragment(int position);

	@Override
	protected native void onStart();


	@Override
	protected native void onStop();


}
