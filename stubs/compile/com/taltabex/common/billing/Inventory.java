// Stand-in for the Play in-app billing helper and its store (com.taltabex.common.billing): a plain
// replacement with no store behind it. Setup and the inventory query succeed, nothing is owned and
// every purchase flow ends unpaid; only a test's own call changes what the store answers.
package com.taltabex.common.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase p)
	{
		purchaseMap.put(p.getSku(), p);
	}

	/** This store lists no item details. */
	public SkuDetails getSkuDetails(String sku)
	{
		return null;
	}

	public boolean hasPurchase(String sku)
	{
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}
}
