/*
 * Implements the studio purchase manager for a build where every item counts as owned. Setup and
 * disposal only log, a purchase request only logs, any activity result is reported as handled, and
 * every item reads as purchased.
 */
package com.taltabex.studio.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taltabex.common.Dbg;
import com.taltabex.studio.PurchaseManagerStudio;

/**
 * Purchase manager stub
 */
public class PurchaseManagerStudioPro extends PurchaseManagerStudio
{

	@Override
	public void StartSetup(Context context, PurchaseListener purchaseListener)
	{
		Dbg.d("Studio Purchase Manager", "StartSetup: PRO app, nothing to do here.");
	}

	@Override
	public void StartItemPurchase(Activity mainActivity, String effectID)
	{
		LOGI("Pro: Start effect purchase... you shouldn't be here");
	}

	@Override
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOGI("Pro: Handle activity result... you shouldn't be here.");
		return true;
	}

	@Override
	public boolean IsItemPurchased(String effectID)
	{
		// True for any effect ID, null included, with no stored state consulted.
		return true;
	}

	@Override
	public void Dispose()
	{
		Dbg.d("Studio Purchase Manager", "Dispose purchase manager (Pro). Nothing to do.");
	}

}
