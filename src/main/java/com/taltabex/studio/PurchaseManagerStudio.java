/*
 * Tracks the purchase state of three in-app items and reports changes to one listener. StartSetup
 * loads cached states from preferences, creates the billing helper and starts its setup. Success
 * then leads to an inventory query that rewrites, saves and reports every item's state.
 * StartItemPurchase launches a purchase; its activity result goes through HandleActivityResult to
 * the helper, which calls onIabPurchaseFinished. Two flags gate purchases: setup-completed becomes
 * true when setup ends either way, and broken is cleared only by a successful inventory query.
 * helperLock guards the helper reference shared by these calls and Dispose.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.taltabex.common.PrefManager;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.IabResult;
import com.taltabex.common.billing.Inventory;
import com.taltabex.common.billing.Purchase;
import com.taltabex.tuner.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseManagerStudio implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	protected static final String TAG = "Studio Purchase Manager";
	private IabHelper purchaseHelper = null;
	
	private final Object helperLock = new Object();
	
	final static public int NOT_PURCHASED = 0;
	final static public int PURCHASED = 1;
	final static public int UNKNOWN = 2;

	/**
	 * Preference key is item name plus suffix, for example
	 * "ntrack_studio_extra_midi_purchase_state".
	 */
	final static public String PREF_SUFFIX = "_purchase_state";
	
	public final static String EFFECTS = "ntrack_studio_extra_effects";
	public final static String MIDI = "ntrack_studio_extra_midi";
	public final static String ADVANCED = "ntrack_studio_extra_advanced_features";
	
	/**
	 * The keys are both the SKU list sent in the inventory query and the only names
	 * IsItemPurchased can report as purchased.
	 */
	private Map<String, Integer> availableItemsMap;
		
	
	private String myKey2 = "YOUR_LICENSE_KEY_PART_2";
	private String myKey1 = "YOUR_LICENSE_KEY_PART_1";
	
	boolean inAppBillingSetupCompleted = false;
	/**
	 * Starts true and only a successful inventory query sets it false, so purchases are refused
	 * until then.
	 */
	boolean inAppBillingBroken = true;
	
	
	private PurchaseListener thePurchaseListener = null;
	
	/**
	 * Static, so the latest setup, inventory or purchase error is what StartItemPurchase reports
	 * while billing is broken.
	 */
	public static String purchaseFailureMessage = "No additional information.";	
	
	public void Dispose() {
		LOGI("Dispose helper!");
		// Resetting the flags makes StartItemPurchase refuse purchases until StartSetup runs
		// again.
		inAppBillingSetupCompleted = false;
		thePurchaseListener = null;
		inAppBillingBroken = true;
		synchronized (helperLock)
		{
			purchaseHelper.dispose();
			purchaseHelper = null;
		}
		LOGI("Dispose completed");
	}
	
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
		synchronized (helperLock)
		{
			LOGD("handle activity result (if helper ok: " + purchaseHelper + ")");		
			// Returns false once the helper is disposed, which leaves the result to the caller.
			return (purchaseHelper != null && purchaseHelper.handleActivityResult(requestCode, resultCode, data));
		}
	}
	
	protected void InitAvailableItemsMap() {
		availableItemsMap = new HashMap<String, Integer>();
		
		availableItemsMap.put(EFFECTS, NOT_PURCHASED);
		availableItemsMap.put(MIDI, NOT_PURCHASED);
		availableItemsMap.put(ADVANCED, NOT_PURCHASED);
		
	}
	
	public boolean IsItemPurchased(String itemName) {
		Integer state = availableItemsMap.get(itemName);
		// Names that are not in the map return false.
		return (state != null && state == PURCHASED);		
	}
	
	private void LOGE(String message) {
		android.util.Log.e(TAG, message);
	}
	
	private void LOGD(String message) {
		android.util.Log.d(TAG, message);
	}
	
	protected void LOGI(String message) {
		android.util.Log.i(TAG, message);
	}
	
	public void StartItemPurchase(Activity onActivity, String itemToPurchase)
	{	
		// Three outcomes: a toast while setup is still running, a listener failure with the stored
		// message if billing is broken, otherwise the purchase flow.
		if (!inAppBillingSetupCompleted) {
			LOGE("Billing not ready, can't purchase " + itemToPurchase);
			Toast.makeText(onActivity, onActivity.getString(R.string.billing_not_ready), Toast.LENGTH_LONG).show();
			return;
		}
		if (inAppBillingBroken) {
			ItemPurchaseFailed(itemToPurchase, purchaseFailureMessage);
			return;
		}
		synchronized (helperLock)
		{
			if (purchaseHelper != null) {
				LOGI("Launch purchase of " + itemToPurchase);
				int requestCode = 11111;
			
				// The result comes back through HandleActivityResult and ends in
				// onIabPurchaseFinished with this object as listener.
				purchaseHelper.launchPurchaseFlow(onActivity, itemToPurchase, requestCode, this);
			}
		}
	}
	
	public interface PurchaseListener {
		public void OnPurchaseFailed(String itemName, String reason);		
		public void OnItemPurchaseStateChange(String itemName, int newState);
	}		
	
	private void ItemPurchaseFailed(String itemName, String reason) {
		if (thePurchaseListener != null)
			thePurchaseListener.OnPurchaseFailed(itemName, reason);
	}
	
	private void ItemPurchaseStateChanged(String itemName, int theState) {
		LOGD("Item: " + itemName + ", purchase state changed. Now it's: " + theState);		
		
		// The state is saved to preferences before the listener is told.
		PrefManager.SaveInt(itemName + PREF_SUFFIX, theState);

		if (thePurchaseListener != null)
			thePurchaseListener.OnItemPurchaseStateChange(itemName, theState);
	}
	
	public void StartSetup(Context context, PurchaseListener l) {

		LOGI("Start setup");
		// The order matters: the map must exist before the preference load and the SKU query below
		// use its keys.
		InitAvailableItemsMap();
		thePurchaseListener = l;  // keep who will listen for purchase events		
		
	
		
		String dummy = "sdf89342un0fw09smdsvc2sfs0fu-----TH15_K3Y_1S_D_U_M_M_Y-----svpjpxcvj0234213dkw0scdcsjf";			
		StringBuilder dummy1 = new StringBuilder(dummy);			
		dummy1.append("evenmoredummy!");
		// The key passed to the helper is the concatenation of part 1, part 2 and part 3, in that
		// order.
		StringBuilder keyInGoogleFormat = new StringBuilder(myKey1);
		keyInGoogleFormat.append(myKey2);
		
		
		keyInGoogleFormat.append("YOUR_LICENSE_KEY_PART_3");
		
		synchronized (helperLock)
		{
			LOGI("calling helper constructor");
			purchaseHelper = new IabHelper(context, keyInGoogleFormat.toString());		
		}

		purchaseHelper.enableDebugLogging(false);
		
 		LOGI("loading states from preferences");
		// Cached states let IsItemPurchased answer before the inventory query finishes. Items with
		// no saved value default to NOT_PURCHASED.
		for (Map.Entry<String, Integer> item : availableItemsMap.entrySet())
			item.setValue(PrefManager.LoadInt(item.getKey() + PREF_SUFFIX, NOT_PURCHASED));		

			
		// Cleared again here so purchase requests get the not-ready toast while setup runs.
		inAppBillingSetupCompleted = false;
		synchronized (helperLock)
		{
			LOGI("start helper SETUP");
			purchaseHelper.startSetup(this);
		}

		LOGI("start setup over.");
	}
	
	
    @Override
	public void onIabSetupFinished(IabResult result) {
		// Failure marks setup as completed but broken, so a purchase attempt reports "Setup error
		// - ..." to the listener.
		if (!result.isSuccess()) 
		{
			purchaseFailureMessage = "Setup error - " + result.getMessage();

			LOGE("In-app billing setup failed: " + purchaseFailureMessage);
			inAppBillingBroken = true;
			inAppBillingSetupCompleted = true;
		}
		else {
			synchronized (helperLock)
			{
				LOGD("query for the inventory of the items (if helper ok: " + purchaseHelper + ")");
				if (purchaseHelper != null) {									
					// The SKUs to query are the map's keys.
					List<String> skuList = new ArrayList<String>(availableItemsMap.keySet());
					purchaseHelper.queryInventoryAsync(true, skuList, this);	
				}
			}
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		LOGD("query inventory finished");
		if (result.isFailure()) {
			// handle error
			purchaseFailureMessage = "Inventory error - " + result.getMessage();
			LOGE("Inventory query failed: " + purchaseFailureMessage);
			inAppBillingBroken = true;
			inAppBillingSetupCompleted = true;
			return;
		}

		// Every item is rewritten, saved and reported, even when its state did not change.
		for (Map.Entry<String, Integer> entry : availableItemsMap.entrySet()) {
			if (inv.hasPurchase(entry.getKey())) {
				// Purchase state 0 counts as purchased. Any other value, or no purchase record at
				// all, counts as not purchased.
				if (inv.getPurchase(entry.getKey()).getPurchaseState() == 0) {
					LOGD(entry.getKey() + " is purchased");
					entry.setValue(PURCHASED);
					ItemPurchaseStateChanged(entry.getKey(), entry.getValue());
				}
				else {
					LOGD(entry.getKey() + " is refunded or cancelled");
					entry.setValue(NOT_PURCHASED);
					ItemPurchaseStateChanged(entry.getKey(), entry.getValue());
				}
			}
			else {
				LOGD(entry.getKey() + " has never been purchased");
				entry.setValue(NOT_PURCHASED);
				ItemPurchaseStateChanged(entry.getKey(), entry.getValue());
			}
		}		
		
		inAppBillingBroken = false;
		// Success clears broken and marks setup complete at once, which opens StartItemPurchase.
		inAppBillingSetupCompleted = true;

	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		StringBuilder message = new StringBuilder();
		LOGD("Purchase procedure for finished");
		if (result.isFailure()) {
			LOGE("purchase has failed!");
			// Handle error
			if (result.getResponse() == -1005)
				return; // user has cancelled purchase
			message.append("Purchase error - ");
			// For example, "Purchase error - " followed by the helper's message. It is reported
			// under the fixed name "failed_item", not a SKU.
			purchaseFailureMessage = message + result.getMessage();
			ItemPurchaseFailed("failed_item", purchaseFailureMessage);
		}
		else {
			String purchaseStatus;
			

			String sku = info.getSku(); 

			// SKUs that are not in the map are ignored, and nothing is saved or reported for them.
			if (availableItemsMap.containsKey(sku)) {			
				message.append(sku);
				message.append(" purchased correctly! :) ");
				purchaseStatus = message.toString();
				LOGD(purchaseStatus);

				availableItemsMap.put(sku, PURCHASED);
				ItemPurchaseStateChanged(sku, PURCHASED);
			}
		}		
	
	}
}
