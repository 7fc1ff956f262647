package com.taltabex.tuner;

import android.content.DialogInterface;

/**
 * Dialog button listener that keeps the activity it was created with.
 */
class TunerPagerActivity$1 implements DialogInterface.OnClickListener
{
    final TunerPagerActivity  activity;

    TunerPagerActivity$1(TunerPagerActivity  activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int n)
    {
        activity.ReportPurchaseIssue();
    }
}
