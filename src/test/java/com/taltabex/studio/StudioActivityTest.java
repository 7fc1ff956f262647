/*
 * Drives the studio screen through its buttons, popup menus and alerts under Robolectric. It
 * checks fragments by tag, drawable ids, Transport and Song state, and the ShadowSong track list.
 * Click runs StartApp.CreateSurfaces after every click, while Choose and Press idle the main
 * looper so menu and alert handlers finish. The tests cover panel toggles on normal and
 * extra-large screens, transport buttons and the tool mode, and the namebar's grid and menus. They
 * also cover adding tracks with and without the MIDI purchase, undo and redo, each back button
 * preference, and the library error alert.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.PrefManager;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import engine.ShadowSong;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest
{
	private static void Click(StudioActivity studio, int id)
	{
		studio.findViewById(id).performClick();
		StartApp.CreateSurfaces(studio);
	}

	private static int Icon(StudioActivity studio, int id)
	{
		return shadowOf(((ImageView) studio.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static ListView LatestMenu()
	{
		// The latest popup's content view is the menu list; entries are read and clicked through
		// its adapter.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String MenuItem(int item)
	{
		ListView list = LatestMenu();
		// Renders the entry through the adapter so its text, including any check mark, can be
		// compared.
		return ((TextView) list.getAdapter().getView(item, null, list)).getText().toString();
	}

	private static void Choose(int item)
	{
		ListView list = LatestMenu();
		// performItemClick with the rendered view and its position acts as a tap on that entry.
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog LatestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void Press(int button)
	{
		// Clicks the given button of the latest alert, then idles so its handler completes.
		LatestAlert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void studioStartsWithItsPanelsAndTogglesTheMixerStripAndTheNamebar()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		FragmentManager fm = studio.getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("the_transport").isVisible());
		assertTrue(fm.findFragmentByTag("the_timeline").isVisible());
		assertTrue(fm.findFragmentByTag("the_namebar").isVisible());
		View mixerToggle = studio.findViewById(R.id.button_togglemixer);
		assertTrue(mixerToggle.isShown());
		// On a normal screen the mixer toggle sits 70 dp above the bottom. On extra-large
		// landscape the margin is 0 and the namebar toggle is hidden.
		assertEquals(RenderingUtils.DipToPix(70), ((RelativeLayout.LayoutParams) mixerToggle.getLayoutParams()).bottomMargin);
		assertTrue(studio.findViewById(R.id.button_togglenamebar).isShown());

		// The mixer strip fragment is added on the first click and removed on the second. The
		// namebar starts visible, so it is removed first and then added back.
		Click(studio, R.id.button_togglemixer);
		assertTrue(fm.findFragmentByTag("the_mixerstripe").isVisible());
		Click(studio, R.id.button_togglemixer);
		assertNull(fm.findFragmentByTag("the_mixerstripe"));

		Click(studio, R.id.button_togglenamebar);
		assertNull(fm.findFragmentByTag("the_namebar"));
		Click(studio, R.id.button_togglenamebar);
		assertTrue(fm.findFragmentByTag("the_namebar").isVisible());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onALargeScreenTheMixerToggleStaysDownAndUndoIsNotInTheActionsMenu()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		assertEquals(0, ((RelativeLayout.LayoutParams) studio.findViewById(R.id.button_togglemixer).getLayoutParams()).bottomMargin);
		assertFalse(studio.findViewById(R.id.button_togglenamebar).isShown());

		studio.getWindow().getDecorView().findViewWithTag("actions").performClick();
		ListView menu = LatestMenu();
		// Checks every entry, so undo must appear nowhere in the list.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			assertFalse(MenuItem(i).equals(studio.getString(R.string.undo)));
	}

	@Test
	public void transportPlaysStopsRecordsRewindsLoopsAndChangesTheTool()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		TextView time = studio.findViewById(R.id.text_time);
		assertEquals("00:00.000", time.getText().toString());

		Click(studio, R.id.play_button);
		assertTrue(Transport.IsPlaying());
		assertEquals(R.drawable.play_on, Icon(studio, R.id.play_button));
		// After 1.5 s of looper time the clock reads 00:01.x. After stop it stays frozen for
		// another second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(time.getText().toString().startsWith("00:01."));
		Click(studio, R.id.play_button);
		assertFalse(Transport.IsPlaying());
		assertEquals(R.drawable.play_off, Icon(studio, R.id.play_button));
		String stoppedAt = time.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(stoppedAt, time.getText().toString());
		Click(studio, R.id.rewind_button);
		assertEquals("00:00.000", time.getText().toString());

		Click(studio, R.id.rec_button);
		assertTrue(Transport.IsRecording());
		assertEquals(R.drawable.rec_on, Icon(studio, R.id.rec_button));
		Click(studio, R.id.rec_button);
		assertFalse(Transport.IsRecording());
		assertEquals(R.drawable.rec_off, Icon(studio, R.id.rec_button));

		Click(studio, R.id.loop_button);
		assertTrue(Transport.IsLoopEnabled());
		assertEquals(R.drawable.loop_on, Icon(studio, R.id.loop_button));

		// The envelope selector is shown only in envelope mode, and the tool cycles draw,
		// envelope, move from its starting mode.
		View envelopes = studio.findViewById(R.id.button_envelopes_select);
		assertFalse(envelopes.isShown());
		Click(studio, R.id.mode_button);
		assertEquals(R.drawable.draw, Icon(studio, R.id.mode_button));
		assertFalse(envelopes.isShown());
		Click(studio, R.id.mode_button);
		assertEquals(R.drawable.envelope, Icon(studio, R.id.mode_button));
		assertTrue(envelopes.isShown());
		Click(studio, R.id.mode_button);
		assertEquals(R.drawable.move, Icon(studio, R.id.mode_button));
		assertFalse(envelopes.isShown());
	}

	@Test
	public void namebarShowsAndHidesTheGridAndItsMenusSetIntervalStripeAndEnvelopes()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		TextView interval = studio.findViewById(R.id.button_gridinterval);
		assertEquals(R.drawable.grid_on, Icon(studio, R.id.button_showgrid));
		assertEquals("1/4", interval.getText().toString());

		Click(studio, R.id.button_showgrid);
		assertEquals(R.drawable.grid_off, Icon(studio, R.id.button_showgrid));
		assertFalse(interval.isShown());
		Click(studio, R.id.button_showgrid);
		assertEquals(R.drawable.grid_on, Icon(studio, R.id.button_showgrid));
		assertTrue(interval.isShown());

		Click(studio, R.id.button_gridinterval);
		// All menu entries are laid out as children of the list.
		assertEquals(LatestMenu().getAdapter().getCount(), LatestMenu().getChildCount());
		// Entry 3 sets the interval to 1/8, and reopening shows that entry prefixed with a check
		// mark (U+2713).
		Choose(3);
		assertEquals("1/8", interval.getText().toString());
		Click(studio, R.id.button_gridinterval);
		assertEquals("\u27131/8", MenuItem(3));

		// Stripe entry 1 is Pan and envelope entry 0 is Volume envelope; each chosen entry is
		// marked the same way.
		Click(studio, R.id.button_stripe_select);
		Choose(1);
		Click(studio, R.id.button_stripe_select);
		assertEquals("\u2713Pan", MenuItem(1));

		Click(studio, R.id.button_envelopes_select);
		Choose(0);
		Click(studio, R.id.button_envelopes_select);
		assertEquals("\u2713Volume envelope", MenuItem(0));
	}

	@Test
	public void addTrackAddsAnAudioTrackWhileMidiTrackAndInstrumentEndInThePurchaseFailure()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Click(studio, R.id.add_track_button);
		// Entry 0 adds an audio track and marks the song modified.
		Choose(0);
		assertEquals(1, ShadowSong.Tracks().size());
		assertEquals(ShadowSong.AUDIO, ShadowSong.Tracks().get(0).kind);
		assertTrue(Song.IsModified());

		Click(studio, R.id.add_track_button);
		// Entries 1 and 2 need a purchase. Each raises a new failure alert, and the track count
		// stays at 1.
		Choose(1);
		AlertDialog midiFailure = LatestAlert();
		assertTrue(shadowOf(midiFailure).getMessage().toString().startsWith(studio.getString(R.string.unable_to_purchase)));

		Click(studio, R.id.add_track_button);
		Choose(2);
		assertNotSame(midiFailure, LatestAlert());
		assertTrue(shadowOf(LatestAlert()).getMessage().toString().startsWith(studio.getString(R.string.unable_to_purchase)));
		assertEquals(1, ShadowSong.Tracks().size());
	}

	@Test
	public void withTheMidiExtraBoughtAMidiTrackIsAdded()
	{
		// Marks the MIDI extra as owned before the studio starts, so entry 1 now adds a MIDI
		// track.
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.MIDI, 0);
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Click(studio, R.id.add_track_button);
		Choose(1);
		assertEquals(ShadowSong.MIDI, ShadowSong.Tracks().get(0).kind);
	}

	@Test
	public void transportOpensTheMainMixerAndTheMidiKeyboardNeedsItsPurchase()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Click(studio, R.id.mixer_button);
		// The mixer button opens the bottom panel, found under the "the_midikeyboard" tag, in main
		// mixer mode, and hides the mixer toggle.
		BottomPanelFragment panel = (BottomPanelFragment) studio.getSupportFragmentManager().findFragmentByTag("the_midikeyboard");
		assertEquals(BottomPanelFragment.WhichWindowMainMixer, panel.whichWindow);
		assertTrue(studio.findViewById(R.id.container_bottom_panel).isShown());
		assertFalse(studio.findViewById(R.id.button_togglemixer).isShown());

		// Keeps the previous alert to prove that the keyboard button raised a new purchase failure
		// alert.
		AlertDialog before = LatestAlert();
		Click(studio, R.id.midikeyboard_button);
		assertNotSame(before, LatestAlert());
		assertTrue(shadowOf(LatestAlert()).getMessage().toString().startsWith(studio.getString(R.string.unable_to_purchase)));
	}

	@Test
	public void undoRedoAndTheBackButtonBehaviours()
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		// Adds two tracks straight through Song, so undo and redo have steps to walk.
		Song.AddTrack();
		Song.AddTrack();
		Click(studio, R.id.undo_button);
		assertEquals(1, ShadowSong.Tracks().size());
		Click(studio, R.id.redo_button);
		assertEquals(2, ShadowSong.Tracks().size());

		studio.getWindow().getDecorView().findViewWithTag("actions").performClick();
		// The index counts on undo being listed, which is true only on screens that are not large.
		Choose(8); // undo, on a screen that is not large
		assertEquals(1, ShadowSong.Tracks().size());

		// Each preference is saved before onBackPressed reads it. Undo removes the last track and
		// nothing keeps the activity; ask shows an alert, where negative stays and positive
		// finishes.
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_UNDO);
		studio.onBackPressed();
		assertEquals(0, ShadowSong.Tracks().size());
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_NOTHING);
		studio.onBackPressed();
		assertFalse(studio.isFinishing());

		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_ASK);
		studio.onBackPressed();
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(studio.isFinishing());
		studio.onBackPressed();
		Press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(studio.isFinishing());

		// A new studio is needed because the previous one is finishing. With exit, a back press
		// finishes at once.
		StudioActivity another = StartApp.Start(StudioActivity.class);
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_EXIT);
		another.onBackPressed();
		assertTrue(another.isFinishing());
	}

	@Test
	public void aLibraryErrorShowsTheAlertWhoseButtonsFinishOrReportAndFinish()
	{
		DiapasonApp.libraryLoadingError = true;
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		// With the error set, the studio has no transport container and shows only the error
		// alert.
		assertNull(studio.findViewById(R.id.container_transport));
		assertEquals(studio.getString(R.string.error_message), shadowOf(LatestAlert()).getMessage().toString());
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(studio.isFinishing());

		StudioActivity reporting = StartApp.Start(StudioActivity.class);
		// The neutral button sends a mailto report through a chooser and also finishes the studio.
		Press(DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(reporting).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(reporting.isFinishing());
	}
}
