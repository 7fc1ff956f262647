/*
 * Hosts the tuner screens as three tabs that share one fragment container: two tuner
 * visualizations and the diapason. Clicks on the tab buttons go through ShowTab, which stores the
 * choice on the shared application object; the saved-state bundle also keeps it across recreation.
 * onCreate sets up a purchase manager for the ads-removal item. Its state-change callback
 * refreshes the shown fragments and hides ads once the item is bought, and activity results are
 * offered to it before the framework sees them. AudioDevice is started in onStart and stopped in
 * onStop, and onDestroy releases the purchase manager, the banner and the alert context.
 */
package com.taltabex.tuner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.l.l.LinkDialog;
import com.taltabex.common.AdsBanner;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.PurchaseManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.diapason.DiapasonFragment;
import com.taltabex.diapason.ErrorActivity;
import com.taltabex.diapason.InfoActivity;
import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.pro.R;

import java.util.Arrays;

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
    private static final String TAB_KEY = "current_tab";
    /**
     * Tuner fragments are tagged with this prefix plus their tab index, so tab 0 is "tuner0" and
     * tab 1 is "tuner1".
     */
    private static final String TUNER_TAG = "tuner";
    private static final String DIAPASON_TAG = "diapason";

    private AdView adView = null;
    private DiapasonApp app;
    
    // In app
    private IabHelper purchaseHelper = null;        
    /**
     * SKU of the ads-removal item, also matched in OnItemPurchaseStateChange.
     */
    public static final String REMOVE_ADS = "removeads";
    /**
     * SetupPurchaseManager joins the parts as myKey1 + myKey2, so part 1 must stay first.
     */
    private String myKey2 = "YOUR_LICENSE_KEY_PART_2";
    private String myKey1 = "YOUR_LICENSE_KEY_PART_1";
    
    /**
     * Made on the first ShowAds(true); until then it stays null, which is why onDestroy checks it.
     */
    private AdsBanner ads = null;
    private FragmentManager fragManager = null;

    private Context nTrackMainContext;

    /**
     * Stays null until SetupPurchaseManager assigns it in onCreate.
     */
    private PurchaseManager purchaser = null;

            
    /*
     *  Initialisation
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (DiapasonApp) getApplication();
        nTrackMainContext = this;
        // On a library load error the error screen replaces this one and setup stops here, leaving
        // purchaser and ads null for onDestroy's checks.
        if (DiapasonApp.libraryLoadingError)
        {
            startActivity(new Intent(this, ErrorActivity.class));
            finish();
            return;
        }
        fragManager = getSupportFragmentManager();
        // The layout must be set before SetupTabBar looks up the tab buttons by id.
        setContentView(R.layout.tuner_pager);
        // Cleared again in onDestroy with the same activity.
        QuickAlert.SetContext(this);
        SetupTabBar(savedInstanceState);
        SetupPurchaseManager();
        LinkDialog.ShowOnce(this);
    }
                           
    private void SetupPurchaseManager()
    {
        purchaser = new PurchaseManager();
        // Only the ads-removal SKU is registered, and this activity receives the callbacks as the
        // listener.
        purchaser.StartSetup(this, this, Arrays.asList(REMOVE_ADS), myKey1 + myKey2);
    }
    
    private void SetupTabBar(Bundle savedInstanceState)
    {
        ViewGroup tabs = (ViewGroup) findViewById(R.id.LinearLayoutTunerTabs);
        // Every child of the tab bar routes its clicks to onClick, including children that are not
        // tab buttons.
        for (int i = 0; i < tabs.getChildCount(); i++)
            tabs.getChildAt(i).setOnClickListener(this);
        // A saved bundle's tab wins. On a fresh start, the tab stored on the application object is
        // used, so the last choice carries over to a new activity instance.
        ShowTab(savedInstanceState != null ? savedInstanceState.getInt(TAB_KEY) : GetSelectedTab());
    }
	
	
   
    /* 
     * Interface
     */    	
    
    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        // Written in addition to the application field, so a recreated activity reopens the same
        // tab.
        outstate.putInt(TAB_KEY, GetSelectedTab());
    }

	/**
	 * The tab buttons show their tab; of the two buttons without an id, the options button
	 * toggles the shown tuner's options panel and the other opens the info screen.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_show_tuner:
				ShowTab(0);
				break;
			case R.id.button_show_sonogram:
				ShowTab(1);
				break;
			case R.id.button_show_diapason:
				ShowTab(2);
				break;
			default:
				// Calling equals on the literal lets a null tag fall through to the info screen.
				if ("options".equals(v.getTag()))
				{
					// Only tabs 0 and 1 ever get a tuner fragment, so on the diapason tab the
					// lookup misses and nothing toggles.
					Fragment tuner = FindFragment(TUNER_TAG + GetSelectedTab());
					if (tuner != null)
						((TunerFragment) tuner).ToggleOptionsMenu();
				}
				else
					startActivity(new Intent(this, InfoActivity.class));
		}
	}
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    
    
    
    /* 
     * Life cycle
     */
	   
	@Override                        
	protected void onDestroy()
	{
		super.onDestroy();
		// Either field can be null after an early return in onCreate; ads is also null if the
		// banner was never shown.
		if (purchaser != null)
			purchaser.Dispose();
		if (ads != null)
			ads.Destroy();
		QuickAlert.ClearContext(this);
	}
	
	
	
	
	
	/* 
	 * Purchases
	 */
	                
	@Override    
	public void StartPurchaseForAdsRemoval()
	{
		// Relies on purchaser, which SetupPurchaseManager assigns during onCreate.
		purchaser.StartItemPurchase(this, REMOVE_ADS);
	}

	@Override
	public void OnPurchaseFailed(String sku, String error)
	{
		// The store's error text follows a blank line after the message. Report sends the failure
		// message held by PurchaseManager.
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.unable_to_purchase_tuner_pro) + "\n\n" + error)
				.setPositiveButton(R.string.report, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ReportPurchaseIssue();
					}
				})
				.setNegativeButton(R.string.close, null)
				.create().show();
	}
		
	@Override
	public boolean IsAdsRemovalPurchased()
	{
		// A pro app counts as purchased without consulting the purchase record.
		return app.IsPro() || PurchaseManager.IsItemPurchased(REMOVE_ADS);
	}

	/**
	 * The banner is created the first time it is to be shown.
	 */
	@Override
	public void ShowAds(boolean show)
	{
		// For example, ShowAds(false) before any banner exists does nothing, while a first
		// ShowAds(true) builds the banner inside ads_container.
		if (show && ads == null)
		{
			ads = new AdsBanner();
			ads.Create(this, (ViewGroup) findViewById(R.id.ads_container), app.GetCachePath());
		}
		if (ads != null)
			ads.Show(show);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When purchaser is absent, or it does not claim a result, the framework handles that
		// result.
		if (purchaser == null || !purchaser.HandleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The purchase failure dialog's Report button.
     */
    public void ReportPurchaseIssue()
    {
        BetaUtils.ReportIssue(this, "[In-App Billing] Purchase error", "Purchase error. Details: " + PurchaseManager.purchaseFailureMessage);
    }
	
	
	@Override
	public void OnItemPurchaseStateChange(String sku, int stateDet)
	{
		// Any state other than PURCHASED calls ActivatePro(false). That only refreshes the tuners'
		// visualization; it neither swaps listeners nor hides ads.
		if (REMOVE_ADS.equals(sku))
			ActivatePro(stateDet == PurchaseManager.PURCHASED);
	}

	private int GetSelectedTab()
	{
		return app.currentTab;
	}

	private void SetSelectedTab(int tab)
	{
		app.currentTab = tab;
	}

	/**
	 * Refreshes the shown fragments for the new purchase state; a bought removal hides the ads.
	 */
	private void ActivatePro(boolean visible)
	{
		// Only a purchase swaps the pro spinners' listeners (diapason and tuner): a lock set again
		// would let the next choice through as its first event.
		Fragment f = FindFragment(DIAPASON_TAG);
		// Only fragments whose view already exists are touched, because the setup calls work on
		// their views.
		if (visible && f != null && f.getView() != null)
			((DiapasonFragment) f).SetupProVersionDiapasonItems();
		// Tags are built from the mode number, matching ShowTunerFragment, where the mode is the
		// tab index.
		for (int mode = TunerFragment.TUNER_SPECTRUM_VIEW; mode <= TunerFragment.TUNER_SONOGRAM_VIEW; mode++)
		{
			f = FindFragment(TUNER_TAG + mode);
			if (f != null && f.getView() != null)
			{
				if (visible)
					((TunerFragment) f).SetupListeners();
				((TunerFragment) f).RefreshVisualization();
			}
		}
		if (visible)
			ShowAds(false);
	}

	/**
	 * Tabs 0 and 1 are the tuner in spectrum and sonogram mode, tab 2 the diapason.
	 */
	private void ShowTab(int tab)
	{
		// Stored first, so GetSelectedTab already returns the new tab while the fragment is being
		// swapped.
		SetSelectedTab(tab);
		if (tab == 2)
			ShowDiapasonFragment();
		else
			ShowTunerFragment(tab);
		// Exactly one tab button is marked selected, the one matching the tab.
		findViewById(R.id.button_show_tuner).setSelected(tab == 0);
		findViewById(R.id.button_show_sonogram).setSelected(tab == 1);
		findViewById(R.id.button_show_diapason).setSelected(tab == 2);
	}

	Fragment FindFragment(String tag)
	{
		return fragManager.findFragmentByTag(tag);
	}

	/**
	 * A fragment found by its tag is the one shown (a tab's fragment is removed when another tab
	 * is shown), so only a missing one is made.
	 */
	void ShowDiapasonFragment()
	{
		// Replace removes whichever tab fragment was in the container.
		if (FindFragment(DIAPASON_TAG) == null)
			fragManager.beginTransaction().replace(R.id.fragment_container, new DiapasonFragment(), DIAPASON_TAG).commit();
	}

	void ShowTunerFragment(int position)
	{
		if (FindFragment(TUNER_TAG + position) == null)
		{
			Bundle args = new Bundle();
			// The tab index becomes the fragment's visualization mode argument.
			args.putInt("visualization_mode", position);
			TunerFragment f = new TunerFragment();
			f.setArguments(args);
			fragManager.beginTransaction().replace(R.id.fragment_container, f, TUNER_TAG + position).commit();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Audio runs only while the activity is started, and onStop stops it again.
		AudioDevice.Start();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		AudioDevice.Stop();
	}


}
