/*
 * Drives the studio activity under Robolectric and checks its bottom panels. These cover the
 * effect box with its effects, parameters, presets and bypass; the mixer, keyboard and piano roll
 * windows; the equalizer; the instrument chooser; the engine popup menu; and the paste and
 * wavefile dialogs, along with channel id packing. Each test starts the activity, which also
 * dismisses the latency dialog, then adds tracks or effects through Song and the engine shadows
 * before opening a panel. Every helper reads the shared studio field, so it must be set first, and
 * Idle follows each action so that the lookups after it see the result.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import engine.ShadowEffectBox;
import engine.ShadowListPopupMenu;
import engine.ShadowMultiplePasteDialog;
import engine.ShadowSong;
import engine.ShadowStudioActivity;
import engine.ShadowTunerFragment;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StudioPanelsTest
{
	/**
	 * Raw ids of the first and second track. In tests that add an audio track and then a MIDI
	 * track, TRACK_1 is the audio one and TRACK_2 the MIDI one.
	 */
	private static final int TRACK_1 = Channel.ToRawId(Channel.Mode.Track, 0);
	private static final int TRACK_2 = Channel.ToRawId(Channel.Mode.Track, 1);

	/**
	 * Set by Start, or directly by a test that builds its own controller; a recreated activity
	 * must be stored here again before the helpers are used.
	 */
	private StudioActivity studio;

	/** The studio, past the latency dialog it shows at start. */
	private StudioActivity Start()
	{
		studio = StartApp.Start(StudioActivity.class);
		studio.DismissLatencyEstimationDialog();
		return studio;
	}

	private void Idle()
	{
		// Run after each click or engine call so that panels, fragments and list rows created by
		// that action exist before the next lookup or assertion.
		StartApp.CreateSurfaces(studio);
	}

	private Fragment Find(String tag)
	{
		return studio.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private View Panel(int id)
	{
		// Searches only inside the bottom panel container, so an id also used elsewhere in the
		// layout resolves to the panel's view.
		return studio.findViewById(R.id.container_bottom_panel).findViewById(id);
	}

	private void Click(int id)
	{
		Panel(id).performClick();
		Idle();
	}

	private static String Text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	private static int Icon(View v)
	{
		// Reads, through the Robolectric shadow, the resource id the image's drawable was built
		// from, so tests can compare it with R.drawable ids.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private void ClickRow(ListView list, int position)
	{
		// Builds a fresh row view and passes the position as both position and id, which fires the
		// list's item click listener as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Idle();
	}

	private void Press(AlertDialog dialog, int button)
	{
		// button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; the dialog must already be
		// shown for getButton to find it.
		dialog.getButton(button).performClick();
		Idle();
	}

	/** The rows the effect box's list shows. */
	private String[] Rows(int listId)
	{
		ListView list = (ListView) Panel(listId);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			// Effect rows are plain TextViews, while parameter rows are layouts whose name sits in
			// textview_name, so both shapes are read here.
			rows[i] = row instanceof TextView ? Text(row) : Text(row.findViewById(R.id.textview_name));
		}
		return rows;
	}

	private ListView SelectionList()
	{
		// The effect list is the first child of the selection dialog fragment's root view.
		return (ListView) ((ViewGroup) Find("the_effect_selection_dialog").getView()).getChildAt(0);
	}

	private ListView ShowMenu(TimelineFragment timeline)
	{
		// Shows three entries with commands 101, 102 and 103 and flags 0, 8 and 1, then returns
		// the list inside the latest popup window, which is this menu.
		timeline.nTrackShowMenu(10, 20, new String[] { "Cut", "Copy", "Paste" }, new int[] { 101, 102, 103 }, new int[] { 0, 8, 1 });
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private String[] Presets()
	{
		// Entries come from the spinner's adapter, in the order shown.
		Spinner presets = (Spinner) Panel(R.id.spinner_presets);
		String[] names = new String[presets.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = (String) presets.getItemAtPosition(i);
		return names;
	}

	private ViewGroup Control(int row)
	{
		// getChildAt counts on-screen children, so row matches the adapter position only while the
		// list is scrolled to its top.
		return (ViewGroup) ((ListView) Panel(R.id.listview_effect_parameters)).getChildAt(row);
	}

	private void ChoosePreset(int position)
	{
		((Spinner) Panel(R.id.spinner_presets)).setSelection(position);
		Idle();
	}

	private void SavePreset(String name)
	{
		// Opens the name dialog, types the name into its EditText and confirms; the assertions
		// after each call show whether the name was accepted.
		Click(R.id.button_save_preset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		Press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void effectBoxShowsEffectsControlsPresetsAndBypassAndCloses()
	{
		Start();
		Song.AddTrack();
		// Effect types 0 and 1 show in the list as Reverb and Delay.
		ShadowEffectBox.Add(TRACK_1, 0);
		ShadowEffectBox.Add(TRACK_1, 1);
		studio.ShowEffectBox(TRACK_1);
		Idle();
		assertEquals("Track 1", Text(Panel(R.id.text_channel_name)));
		assertEquals(Arrays.asList("Reverb", "Delay"), Arrays.asList(Rows(R.id.listview_effects)));
		// Before any row is chosen, the parameters are those of Delay, the last effect added.
		assertEquals(Arrays.asList("Time", "Feedback", "Mix"), Arrays.asList(Rows(R.id.listview_effect_parameters)));
		// The mixer toggle is hidden while a bottom panel is open.
		assertFalse(studio.findViewById(R.id.button_togglemixer).isShown());

		ClickRow((ListView) Panel(R.id.listview_effects), 0);
		assertEquals(Arrays.asList("Room size", "Damping", "Mix"), Arrays.asList(Rows(R.id.listview_effect_parameters)));
		assertEquals(Arrays.asList("Default", "Small room", "Large hall"), Arrays.asList(Presets()));
		ViewGroup roomSize = Control(0);
		SeekBar seekBar = roomSize.findViewById(R.id.seekbar_value);
		assertEquals(50, seekBar.getProgress());
		// One DPAD_RIGHT step moves the seek bar from 50 to 51, and the value label follows as
		// 51.0 %.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(51, seekBar.getProgress());
		assertEquals("51.0 %", Text(roomSize.findViewById(R.id.textview_value)));

		// A new name is appended after the three defaults and becomes the selection.
		SavePreset("Mine");
		assertEquals(Arrays.asList("Default", "Small room", "Large hall", "Mine"), Arrays.asList(Presets()));
		assertEquals("Mine", ((Spinner) Panel(R.id.spinner_presets)).getSelectedItem());
		// Reusing a default preset's name is refused with a toast.
		SavePreset("Large hall");
		assertEquals("Can't override a default preset!", ShadowToast.getTextOfLatestToast());
		ChoosePreset(0);
		Click(R.id.button_delete_preset);
		assertEquals("Can't delete default presets!", ShadowToast.getTextOfLatestToast());
		// Position 3 is Mine, the only saved preset, so deleting it leaves the three defaults.
		ChoosePreset(3);
		Click(R.id.button_delete_preset);
		assertEquals(3, Presets().length);

		int normal = studio.getResources().getColor(R.color.bottom_panel_fxtext);
		int bypassed = studio.getResources().getColor(R.color.bottom_panel_fxtext_bypass);
		ListView effects = (ListView) Panel(R.id.listview_effects);
		assertEquals(R.drawable.panel_btn_bypass_off, Icon(Panel(R.id.button_bypass)));
		// Bypass acts on the selected effect: row 0 turns to the bypass text colour while row 1
		// keeps the normal one, and a second click restores both.
		Click(R.id.button_bypass);
		assertEquals(R.drawable.panel_btn_bypass_on, Icon(Panel(R.id.button_bypass)));
		assertEquals(bypassed, ((TextView) effects.getChildAt(0)).getCurrentTextColor());
		assertEquals(normal, ((TextView) effects.getChildAt(1)).getCurrentTextColor());
		Click(R.id.button_bypass);
		assertEquals(R.drawable.panel_btn_bypass_off, Icon(Panel(R.id.button_bypass)));
		assertEquals(normal, ((TextView) effects.getChildAt(0)).getCurrentTextColor());

		// Closing removes the fragment, hides the container and shows the mixer toggle again.
		Click(R.id.button_close);
		assertNull(Find("the_effect_box"));
		assertFalse(studio.findViewById(R.id.container_bottom_panel).isShown());
		assertTrue(studio.findViewById(R.id.button_togglemixer).isShown());
	}

	@Test
	public void addingAnEffectNeedsTheEffectsItemAndAnAudioChannelAndRemovingTakesItOff()
	{
		Start();
		Song.AddTrack();
		Song.AddMIDITrack();
		studio.ShowEffectBox(TRACK_1);
		Idle();
		// With no effects, the box shows the nofx button instead of the controls section.
		assertTrue(Panel(R.id.button_nofx).isShown());
		assertFalse(Panel(R.id.section_controls).isShown());
		Click(R.id.button_nofx);
		DialogFragment selection = (DialogFragment) Find("the_effect_selection_dialog");
		assertEquals("Add effect to Track 1", shadowOf(selection.getDialog()).getTitle().toString());
		ListView list = SelectionList();
		// Three effect types are offered. Picking one without the effects item shows the
		// unable-to-purchase alert and adds nothing.
		assertEquals(3, list.getAdapter().getCount());
		ClickRow(list, 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(studio.getString(R.string.unable_to_purchase)));
		assertTrue(ShadowEffectBox.Effects(TRACK_1).isEmpty());

		// TRACK_2 is the MIDI track, so a toast refuses the selection dialog and the fragment is
		// never created.
		studio.ShowEffectSelectionDialog(TRACK_2);
		assertEquals("Cannot add effects to non-audio channel", ShadowToast.getTextOfLatestToast());
		assertNull(Find("the_effect_selection_dialog"));

		// Marks the effects item as owned, then starts again; from here the same choice, type 1,
		// is added as Delay.
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.EFFECTS, 0);
		Start();
		studio.ShowEffectBox(TRACK_1);
		Idle();
		Click(R.id.button_add);
		ClickRow(SelectionList(), 1);
		assertNull(Find("the_effect_selection_dialog"));
		assertEquals(Arrays.asList("Delay"), ShadowEffectBox.Effects(TRACK_1));
		assertEquals(Arrays.asList("Delay"), Arrays.asList(Rows(R.id.listview_effects)));
		assertTrue(Panel(R.id.section_controls).isShown());
		assertEquals(Arrays.asList("Time", "Feedback", "Mix"), Arrays.asList(Rows(R.id.listview_effect_parameters)));

		// Removing the only effect brings back the nofx button and hides the effect list.
		Click(R.id.button_remove);
		assertTrue(ShadowEffectBox.Effects(TRACK_1).isEmpty());
		assertTrue(Panel(R.id.button_nofx).isShown());
		assertFalse(Panel(R.id.listview_effects).isShown());
	}

	@Test
	@Config(qualifiers = "land")
	public void bottomPanelsOpenReplaceEachOtherAndToggleOffAndTheEqualizerHasItsButtons()
	{
		// The keyboard and piano roll need the MIDI item, so it is owned first.
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.MIDI, 0);
		Start();
		Song.AddTrack();
		studio.findViewById(R.id.mixer_button).performClick();
		Idle();
		// The mixer, keyboard and piano roll share the one fragment tagged the_midikeyboard, and
		// opening another window changes its whichWindow.
		assertEquals(BottomPanelFragment.WhichWindowMainMixer, ((BottomPanelFragment) Find("the_midikeyboard")).whichWindow);
		studio.findViewById(R.id.midikeyboard_button).performClick();
		Idle();
		assertEquals(BottomPanelFragment.WhichWindowMIDIKeyboard, ((BottomPanelFragment) Find("the_midikeyboard")).whichWindow);
		studio.CreateAndroidHostWindow(BottomPanelFragment.WhichWindowPianoroll);
		Idle();
		assertEquals(BottomPanelFragment.WhichWindowPianoroll, ((BottomPanelFragment) Find("the_midikeyboard")).whichWindow);
		assertTrue(studio.findViewById(R.id.container_bottom_panel).isShown());
		assertFalse(studio.findViewById(R.id.button_togglemixer).isShown());
		assertFalse(studio.findViewById(R.id.button_togglenamebar).isShown());
		// Asking again for the window already open closes the panel and shows both toggle buttons
		// again.
		studio.CreateAndroidHostWindow(BottomPanelFragment.WhichWindowPianoroll);
		Idle();
		assertNull(Find("the_midikeyboard"));
		assertFalse(studio.findViewById(R.id.container_bottom_panel).isShown());
		assertTrue(studio.findViewById(R.id.button_togglemixer).isShown());
		assertTrue(studio.findViewById(R.id.button_togglenamebar).isShown());

		ShadowTunerFragment.ToggleEqualizer(TRACK_1);
		Idle();
		// The shadow records what the equalizer sent toward the engine, such as the live mode and
		// tuner visibility.
		ShadowTunerFragment engine = Shadow.extract(Find("the_equalizer"));
		assertTrue(Panel(R.id.container_eq_buttons).isShown());
		// In landscape the tuner and spectrum buttons must both be visible and must not overlap.
		Rect tuner = new Rect(), spectrum = new Rect();
		assertTrue(Panel(R.id.button_toggle_tuner).getGlobalVisibleRect(tuner));
		assertTrue(Panel(R.id.button_spectrum_sonogram).getGlobalVisibleRect(spectrum));
		assertFalse(Rect.intersects(tuner, spectrum));
		assertEquals(R.drawable.live_monitor_off, Icon(Panel(R.id.button_monitor_mode)));
		Click(R.id.button_monitor_mode);
		assertEquals(R.drawable.live_monitor_on, Icon(Panel(R.id.button_monitor_mode)));
		assertEquals(TunerFragment.LIVE_ON, engine.trackLiveMode);
		Click(R.id.button_toggle_tuner);
		assertFalse(engine.tunerVisible);
		// The effect box button replaces the equalizer with the effect box for the same channel.
		Click(R.id.button_show_effect_box);
		assertNull(Find("the_equalizer"));
		assertEquals("Track 1", Text(Panel(R.id.text_channel_name)));
		// CloseAdditionalPanels closes the effect box just as its own close button does.
		studio.CloseAdditionalPanels();
		Idle();
		assertNull(Find("the_effect_box"));
		assertTrue(studio.findViewById(R.id.button_togglemixer).isShown());
		ShadowTunerFragment.ToggleEqualizer(TRACK_1);
		Idle();
		Click(R.id.button_close_fragment);
		assertNull(Find("the_equalizer"));
		assertTrue(studio.findViewById(R.id.button_togglemixer).isShown());
	}

	@Test
	public void theKeyboardPanelHasAFixedHeightThatTheEngineTogglesToTheWholeScreen()
	{
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.MIDI, 0);
		Start();
		View container = studio.findViewById(R.id.container_bottom_panel);
		studio.OnMIDIKeyboardButtonClicked();
		Idle();
		BottomPanelFragment keyboard = (BottomPanelFragment) Find("the_midikeyboard");
		// 200 dp converted to pixels with GetDip and truncated to int.
		assertEquals((int) (200 * RenderingUtils.GetDip()), container.getLayoutParams().height);
		// The last argument toggles the height. The first call with 1 switches to MATCH_PARENT,
		// the call with 0 leaves it there, and the next call with 1 brings back 200 dp.
		keyboard.nTrackSetRootWindowPos(0, 0, 0, 0, 0, 1);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
		keyboard.nTrackSetRootWindowPos(0, 0, 0, 0, 0, 0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
		keyboard.nTrackSetRootWindowPos(0, 0, 0, 0, 0, 1);
		assertEquals((int) (200 * RenderingUtils.GetDip()), container.getLayoutParams().height);

		// The main mixer takes the full height.
		studio.OnMainMixerButtonClicked();
		Idle();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
	}

	@Test
	public void anInstrumentIsTheSamplerOrAChosenSoundfontWhichIsRememberedWhileItExists() throws Exception
	{
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.MIDI, 0);
		Start();
		// Writes Piano.sf2 into the app storage path so that the soundfont browser can offer it.
		File soundfont = new File(((DiapasonApp) studio.getApplication()).GetStoragePath(), "Piano.sf2");
		Files.write(soundfont.toPath(), new byte[] { 1 });
		studio.AskToAddInstrument();
		// The sampler's label is read from the dialog instead of being hard-coded; until a
		// soundfont is used, only the custom entry follows it.
		CharSequence sampler = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0];
		assertEquals(Arrays.asList(sampler, "Add custom soundfont..."), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing the sampler adds an instrument track with an empty path.
		assertEquals(new ShadowSong.Track(ShadowSong.INSTRUMENT, ""), ShadowSong.Tracks().get(0));

		studio.AskToAddInstrument();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Idle();
		View browser = Find("the_soundfontbrowser").getView();
		ListView files = browser.findViewById(R.id.listview_files);
		// Finds the adapter position whose item is the soundfont File.
		int position = 0;
		while (!files.getItemAtPosition(position).equals(soundfont))
			position++;
		ClickRow(files, position);
		browser.findViewById(R.id.button_confirm).performClick();
		Idle();
		assertNull(Find("the_soundfontbrowser"));
		assertEquals(new ShadowSong.Track(ShadowSong.INSTRUMENT, soundfont.getAbsolutePath()), ShadowSong.Tracks().get(1));

		studio.AskToAddInstrument();
		// Once used, the soundfont is offered by name without its extension, between the sampler
		// and the custom entry.
		assertEquals(Arrays.asList(sampler, "Piano", "Add custom soundfont..."), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Choosing the remembered soundfont adds a track equal to the one added from the browser.
		assertEquals(ShadowSong.Tracks().get(1), ShadowSong.Tracks().get(2));
		// After the file is deleted it is no longer offered, which leaves two items.
		assertTrue(soundfont.delete());
		studio.AskToAddInstrument();
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void theEngineMenuSendsItsCommandsAndThePasteAndWavefileDialogsAnswerTheEngine() throws Exception
	{
		Start();
		TimelineFragment timeline = (TimelineFragment) Find("the_timeline");
		ListView menu = ShowMenu(timeline);
		// The entry with flag 8 is shown with a check mark before its text.
		assertEquals("\u2713Copy", Text(menu.getAdapter().getView(1, null, menu)));
		ClickRow(menu, 2);
		ClickRow(ShowMenu(timeline), 1);
		// The two clicks record the sequence 0, 102, 0: Copy's command 102 appears once and
		// Paste's 103 never appears.
		assertEquals(Arrays.asList(0, 102, 0), ShadowListPopupMenu.Commands());

		// Confirming with the fields untouched records no paste.
		MultiplePasteDialog.CreateAndShow(studio, 7);
		AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
		Press(paste, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowMultiplePasteDialog.Pastes().isEmpty());
		MultiplePasteDialog.CreateAndShow(studio, 7);
		paste = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(paste).getView();
		((EditText) fields.getChildAt(0)).setText("3");
		fields.getChildAt(1).performClick();
		Press(paste, DialogInterface.BUTTON_POSITIVE);
		ShadowMultiplePasteDialog.Paste done = ShadowMultiplePasteDialog.Pastes().get(0);
		assertEquals(7, done.pianoroll);
		assertEquals(3, done.repetitions);
		assertTrue(done.snapToGrid);

		// The message lists each path followed by a newline. The positive button keeps the file
		// and the negative button deletes it.
		File kept = File.createTempFile("take1", ".wav");
		File deleted = File.createTempFile("take2", ".wav");
		ShadowStudioActivity.AskToDeleteWavefiles(kept.getPath());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(kept.getPath() + "\n"));
		Press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(kept.exists());
		ShadowStudioActivity.AskToDeleteWavefiles(deleted.getPath());
		Press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(deleted.exists());
	}

	@Test
	public void channelIdsPackTheModeAndOrderAndChannelsAreNamedByTheirTrack()
	{
		// The mode sits in the high 16 bits and the order in the low 16, so Master with order 4
		// packs as 0x0001 above 0x0004.
		assertEquals(0x00010004, Channel.ToRawId(Channel.Mode.Master, 4));
		assertEquals(0xFFFF0007, Channel.ToRawId(Channel.Mode.Invalid, 7));
		// Invalid with order -1 packs to all ones, and both halves read back as -1.
		int invalid = Channel.ToRawId(Channel.Mode.Invalid, -1);
		assertEquals(-1, Channel.GetMode(invalid));
		assertEquals(-1, Channel.GetOrder(invalid));
		// The order is read back as a signed 16-bit value: -999 survives, while 40000 wraps to
		// 40000 - 65536 = -25536.
		assertEquals(Channel.Mode.Group, Channel.GetMode(Channel.ToRawId(Channel.Mode.Group, -999)));
		assertEquals(-999, Channel.GetOrder(Channel.ToRawId(Channel.Mode.Group, -999)));
		assertEquals(-25536, Channel.GetOrder(Channel.ToRawId(Channel.Mode.Track, 40000)));

		Song.AddTrack();
		Song.AddMIDITrack();
		// Names combine the track's kind with its 1-based number, and the unknown mode 7 is named
		// Invalid.
		Song.AddInstrument("");
		int instrument = Channel.ToRawId(Channel.Mode.Track, 2);
		assertEquals("Track 1", Channel.GetName(TRACK_1));
		assertEquals("MIDI Track 2", Channel.GetName(TRACK_2));
		assertEquals("Instrument 3", Channel.GetName(instrument));
		assertEquals("Master 1", Channel.GetName(Channel.ToRawId(Channel.Mode.Master, 0)));
		assertEquals("Invalid 1", Channel.GetName(Channel.ToRawId(7, 0)));
		assertTrue(Channel.IsAudio(TRACK_1));
		assertFalse(Channel.IsAudio(TRACK_2));
	}

	@Test
	public void aTweakedEffectKeepsItsValuesWhenSelectedAgainAndItsSelectionAcrossARotation()
	{
		// Built through a controller instead of Start so that the test can recreate the activity
		// later.
		ActivityController<StudioActivity> controller = Robolectric.buildActivity(StudioActivity.class).setup();
		studio = controller.get();
		studio.DismissLatencyEstimationDialog();
		Song.AddTrack();
		ShadowEffectBox.Add(TRACK_1, 0);
		ShadowEffectBox.Add(TRACK_1, 2);
		studio.ShowEffectBox(TRACK_1);
		Idle();
		ClickRow((ListView) Panel(R.id.listview_effects), 0);
		// Large hall plus one step to the right reads 91.0 %, and that value survives switching to
		// effect 1 and back.
		ChoosePreset(2);
		SeekBar roomSize = Control(0).findViewById(R.id.seekbar_value);
		roomSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		ClickRow((ListView) Panel(R.id.listview_effects), 1);
		ClickRow((ListView) Panel(R.id.listview_effects), 0);
		assertEquals("91.0 %", Text(Control(0).findViewById(R.id.textview_value)));

		// After recreation the chosen effect, its open controls and the tweaked value are all
		// restored.
		controller.recreate();
		studio = controller.get();
		Idle();
		assertEquals("Room size", Rows(R.id.listview_effect_parameters)[0]);
		assertTrue(Panel(R.id.section_controls).isShown());
		assertEquals("91.0 %", Text(Control(0).findViewById(R.id.textview_value)));
	}

	@Test
	public void anEffectPositionSelectsItsRowMinusOneClearsAndMinusTwoGoesToTheLast()
	{
		Start();
		Song.AddTrack();
		ShadowEffectBox.Add(TRACK_1, 0);
		ShadowEffectBox.Add(TRACK_1, 2);
		studio.ShowEffectBox(TRACK_1);
		Idle();
		EffectBox box = (EffectBox) Find("the_effect_box");
		ListView effects = (ListView) Panel(R.id.listview_effects);
		// Colour used as the background of the selected effect row.
		int selected = studio.getResources().getColor(R.color.bottom_panel_darken_bg);

		// Position 0 darkens row 0 and shows Reverb's parameters; the other row's background
		// colour is 0.
		box.SetCurrentEffect(0);
		Idle();
		assertEquals("Room size", Rows(R.id.listview_effect_parameters)[0]);
		assertEquals(selected, ((ColorDrawable) effects.getChildAt(0).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) effects.getChildAt(1).getBackground()).getColor());
		// -1 clears the selection and hides the controls.
		box.SetCurrentEffect(-1);
		Idle();
		assertFalse(Panel(R.id.section_controls).isShown());
		assertEquals(0, ((ColorDrawable) effects.getChildAt(0).getBackground()).getColor());
		// -2 selects the last effect, type 2, whose first parameter is Rate.
		box.SetCurrentEffect(-2);
		Idle();
		assertTrue(Panel(R.id.section_controls).isShown());
		assertEquals("Rate", Rows(R.id.listview_effect_parameters)[0]);
		assertEquals(selected, ((ColorDrawable) effects.getChildAt(1).getBackground()).getColor());
		// After -5 the parameters are still those of the last effect.
		box.SetCurrentEffect(-5);
		Idle();
		assertEquals("Rate", Rows(R.id.listview_effect_parameters)[0]);
	}
}
