// Stand-in for the Play in-app billing helper and its store (com.taltabex.common.billing): a plain
// replacement with no store behind it. Setup and the inventory query succeed, nothing is owned and
// every purchase flow ends unpaid; only a test's own call changes what the store answers.
package com.taltabex.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers on the main thread, after the call returns, as the real helper does.
 */
public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// What the store holds and how it answers; only tests change these.
	private static final Map<String, Integer> owned = new HashMap<String, Integer>();
	private static int setupResponse = BILLING_RESPONSE_RESULT_OK;
	private static int inventoryResponse = BILLING_RESPONSE_RESULT_OK;
	private static int purchaseResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

	/** Test only: the store reports sku as bought, with the given purchase state (0 bought, 1 refunded). */
	public static void SetOwnedForTest(String sku, int purchaseState)
	{
		owned.put(sku, purchaseState);
	}

	/** Test only: the response codes the store answers setup, inventory and purchase with. */
	public static void SetResponsesForTest(int setup, int inventory, int purchase)
	{
		setupResponse = setup;
		inventoryResponse = inventory;
		purchaseResponse = purchase;
	}

	public static void ResetForTest()
	{
		owned.clear();
		SetResponsesForTest(BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	/**
	 * Ignores both arguments; the real helper keeps the key to check purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	private void Answer(final Runnable r)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if (!disposed)
					r.run();
			}
		});
	}

	/**
	 * No check that setup finished or that no call is pending; the real helper throws
	 * IllegalStateException for both.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		final int response = setupResponse;
		Answer(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing service unavailable on device."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final int response = inventoryResponse;
		final Inventory inv = new Inventory();
		for (Map.Entry<String, Integer> e : owned.entrySet())
			inv.addPurchase(new Purchase(e.getKey(), e.getValue()));
		Answer(new Runnable()
		{
			public void run()
			{
				if (response == BILLING_RESPONSE_RESULT_OK)
					listener.onQueryInventoryFinished(new IabResult(response, "Inventory refresh successful."), inv);
				else
					listener.onQueryInventoryFinished(new IabResult(response, "Error refreshing inventory (querying owned items)."), null);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		final int response = purchaseResponse;
		Answer(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(new IabResult(response,
						response == IABHELPER_USER_CANCELLED ? "User canceled." : "Unable to buy item: the store took no payment."), null);
			}
		});
	}

	/** No purchase activity is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		disposed = true;
	}
}
