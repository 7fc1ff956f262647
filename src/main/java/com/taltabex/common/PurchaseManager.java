/*
 * Tracks in-app purchase state for a fixed list of item names and drives Google Play billing
 * through IabHelper. The public StartSetup loads each item's last saved state from preferences and
 * starts helper setup. The setup callback then queries the inventory, and that callback fills in
 * prices and states and marks billing ready. StartItemPurchase does one of three things: it
 * launches the purchase flow, reports a failure, or re-queries the inventory and launches once the
 * query succeeds. Every state change is saved to preferences and passed to the registered
 * PurchaseListener. The item list and last failure message are static, so all instances share
 * them.
 */
package com.taltabex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.IabResult;
import com.taltabex.common.billing.Inventory;
import com.taltabex.common.billing.Purchase;
import com.taltabex.common.billing.SkuDetails;
import com.taltabex.tuner.pro.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	/**
	 * Receives each loaded or refreshed item state (NOT_PURCHASED or PURCHASED) and purchase
	 * failures with a user-facing message; a failure of the purchase flow itself passes "no item"
	 * as the name.
	 */
	public static interface PurchaseListener {
		public void OnItemPurchaseStateChange(String itemName, int purchaseState);

		public void OnPurchaseFailed(String name, String info);
	}

	/**
	 * One entry per item name given to StartSetup; state starts from preferences and price stays
	 * "unavailable" until an inventory query returns SKU details for that name.
	 */
	public static class InAppItem {
		public String name = "";
		public int state = 0;
		public String price = "unavailable";
	}

	public static final int NOT_PURCHASED = 0;
	public static final int PURCHASED = 1;
	public static final int UNKNOWN = 2;

	/**
	 * Last setup, inventory or purchase error text; StartItemPurchase reports it when billing is
	 * marked broken although an inventory was received before.
	 */
	public static String purchaseFailureMessage = "No additional information.";

	// Tag for logging
	protected static final String TAG = "Purchase Manager";
	protected static final String PREF_SUFFIX = "_purchase_state";

	protected static List<InAppItem> availableItemsList = new ArrayList<InAppItem>();

	private IabHelper purchaseHelper = null;
	/**
	 * Held while purchaseHelper is created, used or cleared, so Dispose cannot null it between a
	 * null check and the call that follows.
	 */
	private final Object helperLock = new Object();

	// other useful state
	boolean inAppBillingSetupCompleted = false;
	/**
	 * Broken and setup-failed both start true; only a successful inventory query clears
	 * inAppBillingBroken, and only a successful setup clears iabSetupFailed.
	 */
	boolean inAppBillingBroken = true;
	boolean inventoryAvailable = false;
	/**
	 * Set by QueryInventory: true when a purchase request started the query, so its callback
	 * reports the failure or launches the stored purchase.
	 */
	boolean inventoryIsUserTriggered = false;
	private boolean purchaseInProgress = false;
	boolean iabSetupFailed = true;
	/**
	 * Together with activityForPurchaseFlow, holds a purchase request deferred until a
	 * user-triggered inventory query finishes.
	 */
	private String currentItemToPurchase = null;

	private Activity activityForPurchaseFlow = null;
	private PurchaseListener thePurchaseListener = null;

	/**
	 * Returns the state of the first entry with this name; names not in the list count as not
	 * purchased.
	 */
	public static boolean IsItemPurchased(String itemName) {
		for (InAppItem item : availableItemsList)
			if (item.name.equals(itemName))
				if (item.state == PURCHASED)
					return true;
				else
					return false;

		return false;
	}

	private void ItemPurchaseFailed(String itemName, String info) {
		if (thePurchaseListener != null)
			thePurchaseListener.OnPurchaseFailed(itemName, info);
	}

	/**
	 * Persists before notifying, so the saved state matches what the listener was told; StartSetup
	 * also calls this for every loaded item, rewriting the same value.
	 */
	private void ItemPurchaseStateChanged(String itemName, int purchaseState) {
		LOGD("Item: " + itemName + ", purchase state changed. Now it's: "
				+ purchaseState);

		PrefManager.SaveInt(itemName + PREF_SUFFIX, purchaseState);

		if (thePurchaseListener != null)
			thePurchaseListener.OnItemPurchaseStateChange(itemName,
					purchaseState);
	}

	private void LaunchPurchaseFlow(Activity activity, String itemToPurchase) {
		if (activity == null || itemToPurchase == null
				|| itemToPurchase.isEmpty())
			return;

		synchronized (helperLock) {
			LOGI("launch purchase (if helper ok: " + purchaseHelper + ")");

			// A second request while a flow is open is dropped without notice;
			// onIabPurchaseFinished clears the flag again.
			if (purchaseHelper != null && !purchaseInProgress) {
				purchaseInProgress = true;

				purchaseHelper.launchPurchaseFlow(activity, itemToPurchase,
						11111, this);

				// The deferred request is consumed only when a flow actually starts; if a flow was
				// already open, both fields keep their values.
				currentItemToPurchase = null;
				activityForPurchaseFlow = null;
			}
		}
	}

	private void ParseInventory(Inventory inventory) {
		for (InAppItem item : availableItemsList) {
			SkuDetails skuDetails = inventory.getSkuDetails(item.name);
			if (skuDetails != null) {
				item.price = skuDetails.getPrice();
			}
		}

		for (InAppItem item : availableItemsList) {
			if (inventory.hasPurchase(item.name)) {
				Purchase recordedPurchase = inventory.getPurchase(item.name);
				int recordedState = recordedPurchase.getPurchaseState();

				// Play purchase state 0 means purchased; any other recorded state, like no record
				// at all, resets the item to NOT_PURCHASED, so a refund revokes a saved purchase.
				if (recordedState == 0) {
					LOGD(item.name + " is purchased");
					item.state = PURCHASED;
					ItemPurchaseStateChanged(item.name, item.state);
				} else {
					LOGD(item.name + " refunded or cancelled");
					item.state = NOT_PURCHASED;
					ItemPurchaseStateChanged(item.name, item.state);
				}
			} else {
				LOGD(item.name + " is NOT purchased");
				item.state = NOT_PURCHASED;
				ItemPurchaseStateChanged(item.name, item.state);
			}
		}
	}

	private void QueryInventory(boolean callLaunchPurchase) {
		synchronized (helperLock) {
			LOGD("query for the inventory of the items (if helper ok: "
					+ purchaseHelper + ")");

			if (purchaseHelper != null) {
				inventoryIsUserTriggered = callLaunchPurchase;
				// Clearing the ready flag makes StartItemPurchase show the not-ready toast until
				// the query callback sets it again, on success or failure.
				inAppBillingSetupCompleted = false;

				List<String> allItemNames = new ArrayList<String>();

				for (InAppItem item : availableItemsList) {
					allItemNames.add(item.name);
				}

				purchaseHelper.queryInventoryAsync(true, // return item details
															// (like prices)
						allItemNames, this);
			}
		}
	}

	private void StartSetup() {
		inAppBillingSetupCompleted = false;

		synchronized (helperLock) {
			LOGI("start helper SETUP");

			purchaseHelper.startSetup(this);

		}
	}

	public void Dispose() {
		LOGI("Dispose helper!");
		inAppBillingSetupCompleted = false;
		thePurchaseListener = null;
		inAppBillingBroken = true;

		synchronized (helperLock) {
			purchaseHelper.dispose();
			purchaseHelper = null;
		}

		LOGI("Dispose completed");
	}

	public boolean HandleActivityResult(int request, int result, Intent data) {
		boolean ret = false;

		synchronized (helperLock) {
			LOGD("handle activity result (if helper ok: " + purchaseHelper
					+ ")");

			// Returns false when the helper is gone, leaving the result to the caller.
			if (purchaseHelper != null)
				ret = purchaseHelper.handleActivityResult(request, result, data);
		}

		return ret;
	}

	protected void LOGD(String msg) {
		Log.d(TAG, msg);
	}

	protected void LOGE(String msg) {
		Log.e(TAG, msg);
	}

	protected void LOGI(String msg) {
		Log.i(TAG, msg);
	}

	public void StartItemPurchase(Activity activity, String itemToPurchase) {
		// Checks run in order. Before setup ends, a toast is shown. If billing is broken after a
		// failed setup, the Play update hint is reported. If it is broken with an inventory
		// already received, the stored failure message is reported. If it is broken without one,
		// the request is stored and the inventory re-queried, with the launch to follow. Otherwise
		// the flow launches at once.
		if (!inAppBillingSetupCompleted) {
			LOGE("Billing not ready, can't purchase " + itemToPurchase);
			Toast.makeText(activity, activity.getString(R.string.billing_not_ready),
					Toast.LENGTH_LONG).show();

		} else if (inAppBillingBroken) {
			if (iabSetupFailed)
				ItemPurchaseFailed(
						itemToPurchase,
						"In-app billing not available. Try updating Google Play to the latest version.");
			else if (inventoryAvailable)
				ItemPurchaseFailed(itemToPurchase, purchaseFailureMessage);
			else {
				currentItemToPurchase = itemToPurchase;
				activityForPurchaseFlow = activity;
				QueryInventory(true);
			}
		} else
			LaunchPurchaseFlow(activity, itemToPurchase);
	}

	public void StartSetup(Context mainContext,
			PurchaseListener thePurchaseListener, List<String> itemsToPurchase,
			String base64EncodedPublicKey) {
		this.thePurchaseListener = thePurchaseListener;

		synchronized (helperLock) {
			LOGI("calling helper constructor");

			purchaseHelper = new IabHelper(mainContext, base64EncodedPublicKey);
		}

		purchaseHelper.enableDebugLogging(false);

		LOGI("loading states from preferences");
		availableItemsList.clear();

		for (String itemName : itemsToPurchase) {
			InAppItem item = new InAppItem();

			item.name = itemName;
			item.state = PrefManager.LoadInt(item.name + PREF_SUFFIX,
					NOT_PURCHASED);

			availableItemsList.add(item);
			Dbg.i("Purchase Manager", "From preferences: Item " + item.name
					+ ", state" + item.state);
			ItemPurchaseStateChanged(item.name, item.state);
		}

		// Setup runs asynchronously; until the setup or inventory callback sets
		// inAppBillingSetupCompleted, StartItemPurchase only shows the not-ready toast.
		StartSetup();
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		LOGD("purchase procedure finished");

		// Cleared first on every outcome, so the next request can launch even after an error.
		purchaseInProgress = false;

		if (!result.isFailure()) {
			String id = purchase.getSku();

			InAppItem purchasedItem = null;
			for (InAppItem item : availableItemsList)
				if (item.name.equals(id)) {
					purchasedItem = item;
					break;
				}

			if (purchasedItem == null) {
				Log.e(TAG,
						"Purchase error. Item null or not in the availabile items list");
				return;
			}

			LOGD(purchasedItem.name + " purchased correctly! :) ");
			purchasedItem.state = PURCHASED;
			ItemPurchaseStateChanged(purchasedItem.name, purchasedItem.state);
		} else {
			LOGE("Purchased failed! :/ ");
			// Cancellations by the user are detected by message text and stay silent; other
			// failures replace purchaseFailureMessage and reach the listener.
			if (!result.getMessage().contains("User canceled")) {
				purchaseFailureMessage = "Purchase error - "
						+ result.getMessage();
				ItemPurchaseFailed("no item", purchaseFailureMessage);
			}
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			purchaseFailureMessage = "Setup error - " + result.getMessage();
			LOGE("In-app billing setup failed: " + purchaseFailureMessage);

			inAppBillingBroken = true;
			iabSetupFailed = true;
			// Marked completed although it failed, so later requests get the setup error instead
			// of the not-ready toast.
			inAppBillingSetupCompleted = true;
		} else {
			iabSetupFailed = false;
			QueryInventory(false);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		LOGD("query inventory finished");

		if (result.isFailure()) {
			purchaseFailureMessage = "Inventory error - " + result.getMessage();
			LOGE("Inventory query failed: " + purchaseFailureMessage);

			inventoryAvailable = false;
			inAppBillingBroken = true;
			inAppBillingSetupCompleted = true;

			// Only a query started by a purchase request tells the listener, naming the deferred
			// item.
			if (inventoryIsUserTriggered) {
				purchaseFailureMessage = "Please activate Internet connection and try again: purchase information not found.";
				ItemPurchaseFailed(
						currentItemToPurchase,
						"Please activate Internet connection and try again: purchase information not found.");
			}
		} else {

			inventoryAvailable = true;

			ParseInventory(inventory);

			inAppBillingBroken = false; // now ready for real; purchases are
			inAppBillingSetupCompleted = true; // broken ONLY if query inventory
												// broke (setup ended
												// fine)!!!

			if (inventoryIsUserTriggered)
				LaunchPurchaseFlow(activityForPurchaseFlow,
						currentItemToPurchase);

			LOGD("IN APP BILLING SETUP COMPLETED!");
		}
	}

}
