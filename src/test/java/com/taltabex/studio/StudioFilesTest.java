/*
 * Tests the studio's song file operations end to end under Robolectric: opening, closing, saving,
 * importing, exporting, sharing and the file browser. Each test reaches an operation through the
 * actions popup menu or a StudioActivity call, then works its dialog fragments, found by tag, and
 * checks the files written to app storage and the track list in ShadowSong. Fixture audio is built
 * as small 16-bit mono WAV files with javax.sound, and MIDI fixtures with javax.sound.midi. Saving
 * and importing finish off the main thread, so WaitFor polls while idling the main looper until
 * the expected state appears.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import engine.ShadowSong;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StudioFilesTest
{
	private static File Storage(StudioActivity studio)
	{
		// Every fixture file is created in, and every save is expected in, the app's storage root.
		return new File(((DiapasonApp) studio.getApplication()).GetStoragePath());
	}

	/** Chooses the actions menu's item of that text. */
	private static void Menu(StudioActivity studio, int item)
	{
		// The adapter items are string resource ids, so the loop compares boxed ints with the
		// requested id. An id not in the menu runs past the end and throws.
		studio.getWindow().getDecorView().findViewWithTag("actions").performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int pos = 0;
		while (!list.getAdapter().getItem(pos).equals(item))
			pos++;
		// getView builds a fresh row just to pass to performItemClick; the listener receives the
		// position.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		StartApp.CreateSurfaces(studio);
	}

	private static DialogFragment Dialog(StudioActivity studio, String tag)
	{
		return (DialogFragment) studio.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static ListView FileList(DialogFragment browser)
	{
		return (ListView) browser.getView().findViewById(R.id.listview_files);
	}

	private static List<String> Names(DialogFragment browser)
	{
		// Items are File objects, and the names come back in display order, so tests can assert
		// the sort and the filtering.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < FileList(browser).getCount(); i++)
			names.add(((File) FileList(browser).getItemAtPosition(i)).getName());
		return names;
	}

	private static void Click(DialogFragment dialog, int id)
	{
		dialog.getView().findViewById(id).performClick();
		// Idles after the click so fragments and dialogs it opens or removes are in place before
		// the next lookup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the file in the browser and confirms. */
	private static void Choose(StudioActivity studio, String tag, String name)
	{
		ListView list = FileList(Dialog(studio, tag));
		// A name not in the list gives -1, and the item click then fails.
		int pos = Names(Dialog(studio, tag)).indexOf(name);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Click(Dialog(studio, tag), R.id.button_confirm);
	}

	private static void Pick(StudioActivity studio, int fileType, File file)
	{
		studio.OpenFilebrowser(fileType);
		shadowOf(Looper.getMainLooper()).idle();
		Choose(studio, "the_filebrowser", file.getName());
	}

	private static void WaitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 500 times at 20 ms, about 10 seconds. Each pass idles the looper so
		// callbacks posted from worker threads can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check makes a timeout fail the test instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	/** Confirms the save dialog, named so, and waits for the save to end. */
	private static void Save(StudioActivity studio, String name) throws InterruptedException
	{
		DialogFragment dialog = Dialog(studio, "the_save_dialog");
		((EditText) dialog.getView().findViewById(R.id.name_edit_text)).setText(name);
		Click(dialog, R.id.confirm_button);
		// The save dialog is removed only once the save has ended, so its absence is the
		// completion signal.
		WaitFor(() -> Dialog(studio, "the_save_dialog") == null);
	}

	private static void Press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String AlertMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static File Wav(File file, int... samples) throws Exception
	{
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++)
		{
			// Each sample is written little-endian, low byte first. For example, -200 (0xFF38)
			// becomes 0x38 then 0xFF.
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		// 44100 Hz, 16-bit, one channel, signed, and false for big-endian, which matches the byte
		// order above.
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples.length), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	private static File SavedSong(File storage, String name, int tracks)
	{
		for (int i = 0; i < tracks; i++)
			Song.AddTrack();
		// Song.Save adds the .sng extension itself, which is why the returned file appends it to
		// the name.
		Song.Save(new File(storage, name).getPath(), Song.Format.SONG.ordinal(), false, true);
		// Closing leaves an empty song, so the test starts from an unmodified state.
		Song.Close();
		return new File(storage, name + ".sng");
	}

	@Test
	public void openSongListsSongsAndFoldersAndAsksToSaveAModifiedSongFirst() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		File storage = Storage(studio);
		new File(storage, "folder").mkdir();
		Wav(new File(storage, "not_a_song.wav"), 1);
		SavedSong(storage, "first", 1);

		Menu(studio, R.string.open_song);
		// The browser shows folders and .sng files only; the .wav fixture is filtered out, and the
		// folder sorts before the song.
		assertEquals(Arrays.asList("folder", "first.sng"), Names(Dialog(studio, "the_filebrowser")));
		assertEquals(studio.getString(R.string.open_song), shadowOf(Dialog(studio, "the_filebrowser").getDialog()).getTitle());
		Choose(studio, "the_filebrowser", "first.sng");
		assertNull(Dialog(studio, "the_filebrowser"));
		assertEquals("first", Song.GetName());
		assertEquals(1, ShadowSong.Tracks().size());

		// The added track makes the song modified, so opening asks to save first.
		Song.AddTrack();
		Menu(studio, R.string.open_song);
		Choose(studio, "the_filebrowser", "first.sng");
		assertEquals(studio.getString(R.string.ask_save_dialog_message), AlertMessage());
		// Neutral cancels the open and keeps the two-track song.
		Press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, ShadowSong.Tracks().size());

		Menu(studio, R.string.open_song);
		Choose(studio, "the_filebrowser", "first.sng");
		// Negative discards the changes and opens first.sng, which has one track.
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, ShadowSong.Tracks().size());

		Song.AddTrack();
		Menu(studio, R.string.open_song);
		Choose(studio, "the_filebrowser", "first.sng");
		// Positive saves the current song as "second" first and then opens first.sng. second.sng
		// keeps the two tracks.
		Press(DialogInterface.BUTTON_POSITIVE);
		Save(studio, "second");
		assertEquals("first", Song.GetName());
		assertEquals(1, ShadowSong.Tracks().size());
		assertTrue(Song.Open(new File(storage, "second.sng").getPath()));
		assertEquals(2, ShadowSong.Tracks().size());
	}

	@Test
	public void closeSongAsksToSaveAModifiedSongFirst() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Song.AddTrack();
		Menu(studio, R.string.close_song);
		// Neutral cancels the close; negative closes without saving.
		Press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, ShadowSong.Tracks().size());
		Menu(studio, R.string.close_song);
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, ShadowSong.Tracks().size());

		Song.AddTrack();
		Menu(studio, R.string.close_song);
		Press(DialogInterface.BUTTON_POSITIVE);
		// Cancelling the save dialog aborts the close with a toast, and the modified song stays
		// open.
		Click(Dialog(studio, "the_save_dialog"), R.id.cancel_button);
		assertEquals("Didn't save song. It won't be closed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowSong.Tracks().size());

		Menu(studio, R.string.close_song);
		Press(DialogInterface.BUTTON_POSITIVE);
		Save(studio, "closed");
		assertTrue(new File(Storage(studio), "closed.sng").isFile());
		assertEquals(0, ShadowSong.Tracks().size());
		// After saving and closing, the song name is empty.
		assertEquals("", Song.GetName());
	}

	@Test
	public void saveSongAsProjectAndAsPackedProjectInAChosenFolderOpensBack() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		File storage = Storage(studio);
		File folder = new File(storage, "packed");
		folder.mkdir();
		Song.ImportAudioFile(Wav(new File(storage, "take.wav"), 1, 2, 3).getPath());
		List<ShadowSong.Track> tracks = new ArrayList<ShadowSong.Track>(ShadowSong.Tracks());

		Menu(studio, R.string.save_song);
		// The default format writes project.sng and clears the modified flag.
		Save(studio, "project");
		assertFalse(Song.IsModified());
		assertEquals("project", Song.GetName());

		Menu(studio, R.string.save_song);
		DialogFragment dialog = Dialog(studio, "the_save_dialog");
		((Spinner) dialog.getView().findViewById(R.id.format_spinner)).setSelection(1);
		Click(dialog, R.id.select_location_button);
		assertEquals(studio.getString(R.string.select_folder), shadowOf(Dialog(studio, "the_folder_browser").getDialog()).getTitle());
		Choose(studio, "the_folder_browser", "packed");
		// The chosen folder is shown with a trailing slash.
		assertEquals(folder.getPath() + "/", ((TextView) dialog.getView().findViewById(R.id.location_textview)).getText().toString());
		Save(studio, "project");

		assertTrue(new File(folder, "project.sgw").length() > 0);
		Song.Close();
		// The plain project saved in the storage root reopens with the same tracks as before.
		assertTrue(Song.Open(new File(storage, "project.sng").getPath()));
		assertEquals(tracks, ShadowSong.Tracks());
	}

	@Test
	public void importAudioTakesWaveFilesAndDecodedMp3sAndRefusesOthers() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		File storage = Storage(studio);
		// 4410 zero samples last 0.1 s at 44100 Hz.
		File tone = Wav(new File(storage, "tone.wav"), new int[4410]);
		Song.ImportAudioFile(tone.getPath());
		Song.Save(new File(storage, "tone").getPath(), Song.Format.MP3.ordinal(), false, true);
		Song.Close();
		// Deleting the wav lets the check below show that importing the mp3 recreates tone.wav.
		tone.delete();

		Menu(studio, R.string.import_audio_file);
		Choose(studio, "the_filebrowser", "tone.mp3");
		// The mp3 import runs in the background behind a progress dialog and yields a track that
		// points at the decoded tone.wav.
		WaitFor(() -> ShadowSong.Tracks().size() == 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(tone.getPath(), ShadowSong.Tracks().get(0).file);
		assertTrue(tone.isFile());

		// A wave file is imported as it stands, as track 1.
		Pick(studio, FilebrowserFragment.FILETYPE_AUDIO, Wav(new File(storage, "take.wav"), 1));
		assertEquals(new File(storage, "take.wav").getPath(), ShadowSong.Tracks().get(1).file);

		Files.write(new File(storage, "broken.mp3").toPath(), "not an mp3".getBytes());
		Pick(studio, FilebrowserFragment.FILETYPE_AUDIO, new File(storage, "broken.mp3"));
		// An undecodable .mp3 produces a failure alert once the background import ends.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && AlertMessage().equals("Audio file import failed!"));

		Files.write(new File(storage, "notes.txt").toPath(), "text".getBytes());
		Pick(studio, FilebrowserFragment.FILETYPE_ALL, new File(storage, "notes.txt"));
		// A file with an unknown extension is refused with a toast, and the track count stays at
		// 2.
		assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowSong.Tracks().size());
	}

	@Test
	public void exportMixdownWritesAWaveAndAnMp3OfTheChosenQuality() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		File storage = Storage(studio);
		Song.ImportAudioFile(Wav(new File(storage, "a.wav"), 100, -200, 30000).getPath());
		Song.ImportAudioFile(Wav(new File(storage, "b.wav"), 10, 20, 30000, 40).getPath());

		Menu(studio, R.string.export_mixdown);
		DialogFragment dialog = Dialog(studio, "the_save_dialog");
		// The quality bar is hidden for the default wave format.
		assertFalse(dialog.getView().findViewById(R.id.seekbar_quality).isShown());
		Save(studio, "mix");
		assertTrue(new File(storage, "mix.wav").length() > 0);
		// Exporting a mixdown does not count as saving the song.
		assertTrue(Song.IsModified());

		Menu(studio, R.string.export_mixdown);
		dialog = Dialog(studio, "the_save_dialog");
		((Spinner) dialog.getView().findViewById(R.id.format_spinner)).setSelection(1);
		// The spinner reports its selection through a posted callback, which shows the quality
		// controls for mp3.
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) dialog.getView().findViewById(R.id.seekbar_quality)).setProgress(0);
		assertEquals(studio.getString(R.string.lowest), ((TextView) dialog.getView().findViewById(R.id.textview_quality_value)).getText().toString());
		Save(studio, "mix");
		// Progress 0 is labelled "lowest" and is passed to the engine as mp3 quality 0.
		assertEquals(0, ShadowSong.mp3Quality);
		assertTrue(new File(storage, "mix.mp3").length() > 0);
	}

	@Test
	public void exportMidiNeedsItsPurchase() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Menu(studio, R.string.export_midi);
		assertTrue(AlertMessage().startsWith(studio.getString(R.string.unable_to_purchase)));
		// Without the purchase, the unable-to-purchase alert is shown instead of the save dialog.
		assertNull(Dialog(studio, "the_save_dialog"));
	}

	@Test
	public void withTheMidiExtraBoughtExportMidiWritesTheMidiTracks() throws Exception
	{
		// Marks the MIDI extra as owned before the activity starts.
		IabHelper.SetOwnedForTest(PurchaseManagerStudio.MIDI, 0);
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Sequence notes = new Sequence(Sequence.PPQ, 96);
		// A single note-on for MIDI key 60 at velocity 100, placed at tick 96, one beat in at 96
		// ticks per quarter note. The file is written as type 0.
		notes.createTrack().add(new javax.sound.midi.MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 96));
		File mid = new File(Storage(studio), "notes.mid");
		MidiSystem.write(notes, 0, mid);
		Pick(studio, FilebrowserFragment.FILETYPE_MIDI, mid);
		assertEquals(mid.getPath(), ShadowSong.Tracks().get(0).file);

		Menu(studio, R.string.export_midi);
		Save(studio, "export");
		assertTrue(new File(Storage(studio), "export.mid").length() > 0);
	}

	@Test
	public void shareSendsAnMp3MixdownOrAPackedProjectToTheChooser() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		Song.ImportAudioFile(Wav(new File(Storage(studio), "a.wav"), new int[2000]).getPath());
		// Both share routes use the same dialog. The started activity is a chooser, and its
		// EXTRA_INTENT holds the share intent with the file in EXTRA_STREAM.
		for (int button : new int[] { R.id.button_share_audio, R.id.button_share_project })
		{
			Menu(studio, R.string.share_song);
			Click(Dialog(studio, "the_share_dialog"), button);
			Intent share = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertEquals(button == R.id.button_share_audio ? "audio/*" : "application/octet-stream", share.getType());
			assertTrue(shared.getName().endsWith(button == R.id.button_share_audio ? ".mp3" : ".sgw"));
			assertTrue(shared.length() > 0);
		}
		// Sharing writes files but does not save the song.
		assertTrue(Song.IsModified());
	}

	@Test
	public void fileBrowserDeletesCheckedFilesAndGoesBackToTheRoot() throws Exception
	{
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		File storage = Storage(studio);
		for (String name : new String[] { "a.wav", "b.wav", "c.wav", "d.sf2" })
			Wav(new File(storage, name), 1);
		studio.OpenFilebrowser(FilebrowserFragment.FILETYPE_AUDIO);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment browser = Dialog(studio, "the_filebrowser");
		View delete = browser.getView().findViewById(R.id.button_delete_checked);
		// The delete button stays hidden until at least one row is checked.
		assertFalse(delete.isShown());
		for (int i = 0; i < 2; i++)
			((CheckBox) ((LinearLayout) FileList(browser).getAdapter().getView(i, null, FileList(browser))).getChildAt(0)).setChecked(true);
		assertTrue(delete.isShown());
		Click(browser, R.id.button_delete_checked);
		assertEquals(Arrays.asList("c.wav"), Names(browser));
		assertFalse(new File(storage, "a.wav").exists());

		TextView location = (TextView) browser.getView().findViewById(R.id.textview_location);
		// Thirty presses are more than the depth of the storage path, and back stops at the root
		// "/".
		for (int i = 0; i < 30; i++)
			Click(browser, R.id.button_back);
		assertEquals("/", location.getText().toString());
	}
}
