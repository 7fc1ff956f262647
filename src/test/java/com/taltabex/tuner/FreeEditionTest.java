/*
 * Runs the tuner pager activity as the free application and checks how the remove-ads purchase
 * gates pro-only spinner entries, the banner, the remove-ads button and the get-pro panel. Tests
 * set billing answers through IabHelper's test hooks and saved preferences before StartApp.Start,
 * then open the options panel or a tab and pick spinner entries. Choose and Purchase count the
 * shown dialogs before acting, so LastAlert gives a message only when a new alert appeared. The
 * empty executor installed before each test drops every background task handed to it.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.taltabex.common.PrefManager;
import com.taltabex.common.PurchaseManager;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;
import com.taltabex.tuner.pro.TunerProApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import engine.StartApp;

/** The free edition (DiapasonApp, not Pro) behind the remove-ads purchase; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DiapasonApp.class)
public class FreeEditionTest
{
	/**
	 * The preference key under which the purchase state is saved: REMOVE_ADS followed by
	 * _purchase_state.
	 */
	private static final String PURCHASE_STATE = TunerPagerActivity.REMOVE_ADS + "_purchase_state";

	/** The banner's server lookup is kept from running; AdsBannerTest runs it. */
	@Before
	public void HoldBackgroundTasks()
	{
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
	}

	private static void Idle()
	{
		// Runs the work queued on the main looper so that clicks and selections take effect before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View Find(TunerPagerActivity activity, String tag, int id)
	{
		// Finds the fragment by tag, then the view by id inside it.
		return activity.FindFragment(tag).getView().findViewById(id);
	}

	/** Chooses a spinner entry; returns the message of the alert it showed, or null. */
	private static String Choose(View spinner, int position)
	{
		// Counts dialogs instead of taking the latest alert, because an older alert would still be
		// returned as latest.
		int shown = ShadowDialog.getShownDialogs().size();
		((Spinner) spinner).setSelection(position);
		Idle();
		return LastAlert(shown);
	}

	private static String LastAlert(int shownBefore)
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The newest shown dialog is cast to AlertDialog to read its message.
		return shown.size() == shownBefore ? null : shadowOf((AlertDialog) shown.get(shown.size() - 1)).getMessage().toString();
	}

	private static String Purchase(TunerPagerActivity activity)
	{
		int shown = ShadowDialog.getShownDialogs().size();
		activity.StartPurchaseForAdsRemoval();
		Idle();
		return LastAlert(shown);
	}

	/** Opens the options panel of the shown tuner tab and gives its tuner options. */
	private static View TunerOptions(TunerPagerActivity activity, int tab)
	{
		// The options button is found by its view tag, options.
		activity.getWindow().getDecorView().findViewWithTag("options").performClick();
		Idle();
		// Tuner fragments are tagged tuner followed by the tab index.
		return ((TunerFragment) activity.FindFragment("tuner" + tab)).tunerOptions;
	}

	private static void ShowTab(TunerPagerActivity activity, int button)
	{
		activity.findViewById(button).performClick();
		StartApp.CreateSurfaces(activity);
	}

	@Test
	public void proSpinnersShowTheGetProAlertAndGoBackButTheDefaultPasses()
	{
		// Temperament 2 is saved before the start, so the spinner opens on a non-default entry.
		PrefManager.GetCommonPreferences().edit().putInt("temperament", 2).commit();
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		View options = TunerOptions(activity, 0);
		View quantum = options.findViewById(R.id.spin_tuned_quantum);
		// Quantum entry 1 is locked: the alert shows and the spinner goes back to position 3.
		assertEquals("Get Pro to enable this feature", Choose(quantum, 1));
		assertEquals(3, ((Spinner) quantum).getSelectedItemPosition());
		// The default temperament, entry 0, passes without an alert.
		assertEquals(null, Choose(options.findViewById(R.id.spin_temperament), 0));

		ShowTab(activity, R.id.button_show_diapason);
		Find(activity, "diapason", R.id.buttonSettings).performClick();
		Idle();
		Spinner naming = (Spinner) Find(activity, "diapason", R.id.spin_note_naming);
		assertEquals("Get Pro to enable this feature", Choose(naming, 2));
		assertEquals(0, naming.getSelectedItemPosition());

		// Started again, the app opens on the diapason tab: its locks hold from the first choice.
		activity.finish();
		activity = StartApp.Start(TunerPagerActivity.class);
		Find(activity, "diapason", R.id.buttonSettings).performClick();
		Idle();
		Spinner temperament = (Spinner) Find(activity, "diapason", R.id.spin_temperament);
		assertEquals("Get Pro to enable this feature", Choose(temperament, 1));
		assertEquals(0, temperament.getSelectedItemPosition());
		naming = (Spinner) Find(activity, "diapason", R.id.spin_note_naming);
		assertEquals("Get Pro to enable this feature", Choose(naming, 2));
		assertEquals(0, naming.getSelectedItemPosition());
	}

	@Test
	public void getProEndsUnpaidWithAReportableAlertAndWaitsForTheStore()
	{
		// An activity that is only created refuses the purchase with the billing-not-ready toast.
		Robolectric.buildActivity(TunerPagerActivity.class).create().get().StartPurchaseForAdsRemoval();
		assertEquals("Billing not ready, please try again later", ShadowToast.getTextOfLatestToast());

		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals(View.VISIBLE, Find(activity, "tuner0", R.id.remove_ads).getVisibility());
		// A locked choice shows the get-pro alert, and its positive button starts the purchase,
		// which ends unpaid.
		Choose(TunerOptions(activity, 0).findViewById(R.id.spin_temperament), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to purchase Tuner Pro\n\n" + PurchaseManager.purchaseFailureMessage, shadowOf(failed).getMessage().toString());
		assertTrue(PurchaseManager.purchaseFailureMessage.startsWith("Purchase error - "));
		// The failure alert's positive button starts a chooser; the intent it wraps is a SENDTO
		// mail whose text carries the failure detail.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Details: " + PurchaseManager.purchaseFailureMessage));

		// The sonogram tab shows the get-pro panel, and its button leads to the same failure
		// alert.
		ShowTab(activity, R.id.button_show_sonogram);
		assertEquals(View.VISIBLE, Find(activity, "tuner1", R.id.getpro_panel).getVisibility());
		int shown = ShadowDialog.getShownDialogs().size();
		Find(activity, "tuner1", R.id.get_pro_button2).performClick();
		Idle();
		assertTrue(LastAlert(shown).startsWith("Unable to purchase Tuner Pro"));
	}

	@Test
	public void aBoughtRemovalIsSavedOpensTheLocksAndHidesAdsAndOffers()
	{
		// Marks remove-ads as owned before the start.
		IabHelper.SetOwnedForTest(TunerPagerActivity.REMOVE_ADS, 0);
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		// The owned answer is saved as PURCHASED.
		assertEquals(PurchaseManager.PURCHASED, PrefManager.LoadInt(PURCHASE_STATE, -1));
		View temperament = TunerOptions(activity, 0).findViewById(R.id.spin_temperament);
		// Temperament 2 is now accepted, and the remove-ads button, separator and banner are all
		// gone.
		assertEquals(null, Choose(temperament, 2));
		assertEquals(2, ((Spinner) temperament).getSelectedItemPosition());
		assertEquals(View.GONE, Find(activity, "tuner0", R.id.remove_ads).getVisibility());
		assertEquals(View.GONE, Find(activity, "tuner0", R.id.ads_separator_line).getVisibility());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ads_container)).getChildCount());
		ShowTab(activity, R.id.button_show_sonogram);
		assertEquals(View.GONE, Find(activity, "tuner1", R.id.getpro_panel).getVisibility());

		// Started on the diapason tab before the store's answer, that answer opens its locks.
		ShowTab(activity, R.id.button_show_diapason);
		activity.finish();
		// Resetting the saved state to NOT_PURCHASED makes the restart begin locked.
		PrefManager.SaveInt(PURCHASE_STATE, PurchaseManager.NOT_PURCHASED);
		activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals(null, Choose(Find(activity, "diapason", R.id.spin_temperament), 1));
		assertEquals(View.GONE, Find(activity, "diapason", R.id.remove_ads).getVisibility());
	}

	@Test
	@Config(application = TunerProApp.class)
	public void theProEditionHasNoLockAlertBannerOrRemoveAdsButton()
	{
		// As the pro application, the banner container stays empty, the get-pro panel is gone and
		// no entry is locked.
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ads_container)).getChildCount());
		ShowTab(activity, R.id.button_show_sonogram);
		assertEquals(View.GONE, Find(activity, "tuner1", R.id.getpro_panel).getVisibility());
		ShowTab(activity, R.id.button_show_diapason);
		assertEquals(null, Choose(Find(activity, "diapason", R.id.spin_temperament), 1));
		assertEquals(View.GONE, Find(activity, "diapason", R.id.remove_ads).getVisibility());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ads_container)).getChildCount());
	}

	@Test
	public void aFailedSetupOrInventoryIsReportedAndAUserCancelIsSilent()
	{
		// With billing unavailable in the first response, the purchase alert explains that in-app
		// billing is unavailable.
		IabHelper.SetResponsesForTest(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, 0, 0);
		assertEquals("Unable to purchase Tuner Pro\n\nIn-app billing not available. Try updating Google Play to the latest version.",
				Purchase(StartApp.Start(TunerPagerActivity.class)));

		// An error in the second response asks for an Internet connection.
		IabHelper.SetResponsesForTest(0, IabHelper.BILLING_RESPONSE_RESULT_ERROR, 0);
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals("Unable to purchase Tuner Pro\n\nPlease activate Internet connection and try again: purchase information not found.", Purchase(activity));

		// A user cancel in the third response shows no alert.
		IabHelper.SetResponsesForTest(0, 0, IabHelper.IABHELPER_USER_CANCELLED);
		activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals(null, Purchase(activity));
	}

	@Test
	public void aRefundedPurchaseClosesTheLocksAgain()
	{
		// Saved as purchased with temperament 2, while the store reports the item with state 1.
		PrefManager.SaveInt(PURCHASE_STATE, PurchaseManager.PURCHASED);
		PrefManager.SaveInt("temperament", 2);
		IabHelper.SetOwnedForTest(TunerPagerActivity.REMOVE_ADS, 1);
		TunerPagerActivity activity = StartApp.Start(TunerPagerActivity.class);
		assertEquals(null, LastAlert(1)); // only the dialog of every first start
		// The store's answer overrides the saved state, which is saved back as NOT_PURCHASED, and
		// the remove-ads button shows again.
		assertFalse(activity.IsAdsRemovalPurchased());
		assertEquals(PurchaseManager.NOT_PURCHASED, PrefManager.LoadInt(PURCHASE_STATE, -1));
		assertEquals(View.VISIBLE, Find(activity, "tuner0", R.id.remove_ads).getVisibility());
		// The locks close on the next tuner view.
		ShowTab(activity, R.id.button_show_sonogram);
		// Entry 3 in tab 1 and entry 1 on the diapason tab are locked again.
		assertEquals("Get Pro to enable this feature",
				Choose(TunerOptions(activity, 1).findViewById(R.id.spin_temperament), 3));
		ShowTab(activity, R.id.button_show_diapason);
		assertEquals("Get Pro to enable this feature", Choose(Find(activity, "diapason", R.id.spin_temperament), 1));
	}
}
