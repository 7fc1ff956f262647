/*
 * Robolectric tests of the pager activity: its first tab, switching between the tuner, sonogram
 * and tuning-fork tabs, opening the info screen, keeping the chosen tab when the activity is
 * recreated, and sending the user to the error screen when the native library failed to load.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.diapason.DiapasonFragment;
import com.taltabex.diapason.ErrorActivity;
import com.taltabex.diapason.InfoActivity;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class TunerPagerActivityTest
{
	@Test
	public void startsOnTheTunerTabSwitchesTabsAndKeepsTheTabAcrossRecreation()
	{
		// setup() takes the activity through create, start and resume. The surfaces still have to
		// be created after that, and again after every tab switch, before a fragment counts as
		// shown.
		ActivityController<TunerPagerActivity> controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		TunerPagerActivity activity = controller.get();
		StartApp.CreateSurfaces(activity);
		assertTrue(activity.FindFragment("tuner0").isVisible());

		activity.findViewById(R.id.button_show_sonogram).performClick();
		StartApp.CreateSurfaces(activity);
		TunerFragment sonogram = (TunerFragment) activity.FindFragment("tuner1");
		assertTrue(sonogram.isVisible());
		// The sonogram tab gets its view from the fragment's arguments. It reuses the
		// TunerFragment class under the tag "tuner1".
		assertEquals(TunerFragment.TUNER_SONOGRAM_VIEW, sonogram.getArguments().getInt("visualization_mode"));

		activity.findViewById(R.id.button_show_diapason).performClick();
		StartApp.CreateSurfaces(activity);
		assertTrue(activity.FindFragment("diapason") instanceof DiapasonFragment);
		assertTrue(activity.findViewById(R.id.button_show_diapason).isSelected());

		activity.getWindow().getDecorView().findViewWithTag("info").performClick();
		// The info view is found by its tag in the decor view. Its click only records the next
		// activity to start, so the test checks the class name of the recorded intent.
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// After recreation, the visible fragment must be the tuning-fork one selected before, not
		// the tuner tab that is the default at start.
		controller.recreate();
		StartApp.CreateSurfaces(controller.get());
		assertTrue(controller.get().FindFragment("diapason").isVisible());
	}

	@Test
	public void aLibraryLoadingErrorStartsTheErrorScreen()
	{
		// The flag is static, so it is set before create() because the activity reads it while it
		// is being created.
		DiapasonApp.libraryLoadingError = true;
		TunerPagerActivity activity = Robolectric.buildActivity(TunerPagerActivity.class).create().get();
		assertEquals(ErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The activity must hand off to the error screen and finish itself during create().
		assertTrue(activity.isFinishing());
	}
}
