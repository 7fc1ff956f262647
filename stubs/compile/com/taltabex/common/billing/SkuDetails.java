// Stand-in for the Play in-app billing helper and its store (com.taltabex.common.billing): a plain
// replacement with no store behind it. Setup and the inventory query succeed, nothing is owned and
// every purchase flow ends unpaid; only a test's own call changes what the store answers.
package com.taltabex.common.billing;

public class SkuDetails
{
	private String price = "";

	public String getPrice()
	{
		return price;
	}
}
