/*
 * The three public Show entry points pass a title, a text and a format list to the private Show,
 * which stores them in the fragment arguments. onCreateView rebuilds the Format array from those
 * arguments, and the spinner's positions index into it. Save reads the folder, name, checkbox and
 * quality, locks the confirm button, runs Song.Save on a worker thread and posts the result back
 * through a Handler. The listener is kept only in a field, so a dialog recreated from its
 * arguments has no listener and reports nothing.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

import java.io.File;

/**
 * Saves the song as a project, or exports it as an audio mixdown or a MIDI file, then tells its
 * listener which format was saved or that the save was cancelled. The folder can be chosen with the
 * file browser in folder mode; the save runs on a worker thread while the progress bar shows.
 */
public class SaveDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		SeekBar.OnSeekBarChangeListener, FilebrowserHandler
{
	/**
	 * OnSaveCompleted runs only when Song.Save returns true, and a failed save calls neither
	 * method. OnSaveCancelled comes only from the cancel button; closing the dialog any other way
	 * calls nothing.
	 */
	public interface SaveDialogListener
	{
		void OnSaveCompleted(Song.Format format);
		void OnSaveCancelled();
	}

	/** The spinner's names of the formats, by ordinal. */
	private static final int[] FORMAT_NAMES = { R.string.save_option_sng, R.string.save_option_sgw,
			R.string.save_option_wave, R.string.save_option_mp3, R.string.export_midi };
	/** The quality seekbar's names, lowest to highest. */
	private static final int[] QUALITY_NAMES = { R.string.lowest, R.string.low, R.string.high, R.string.highest };

	private SaveDialogListener listener = null;
	private Song.Format[] formats;
	private View theView = null;
	private FilebrowserFragment folderBrowser = null;

	/** The title, text and formats are kept in the arguments, so a recreated dialog has them. */
	private static void Show(Context context, SaveDialogListener listener, int titleId, int textId, Song.Format... formats)
	{
		SaveDialog dialog = new SaveDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putInt("title", titleId);
		args.putInt("text", textId);
		// Formats are stored by ordinal, and FORMAT_NAMES is indexed by that same ordinal, so the
		// enum order and the label array must match. For example, MP3 is ordinal 3 and gets
		// save_option_mp3.
		int[] ordinals = new int[formats.length];
		for (int i = 0; i < formats.length; i++)
			ordinals[i] = formats[i].ordinal();
		args.putIntArray("formats", ordinals);
		dialog.setArguments(args);
		// The context must be a FragmentActivity for this cast to succeed.
		dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "the_save_dialog");
	}

	public static void ShowSaveProjectDialog(Context context, SaveDialogListener listener)
	{
		// The first format decides whether the move-files checkbox shows. SONG comes first only
		// here, so only the project dialog offers it.
		Show(context, listener, R.string.save_dialog_title_project, R.string.save_dialog_song_text, Song.Format.SONG, Song.Format.PACKED_SONG);
	}

	public static void ShowAudioExportDialog(Context context, SaveDialogListener listener)
	{
		Show(context, listener, R.string.save_dialog_title_export, R.string.save_dialog_audio_text, Song.Format.WAVE, Song.Format.MP3);
	}

	public static void ShowMIDIExportDialog(Context context, SaveDialogListener listener)
	{
		Show(context, listener, R.string.save_dialog_title_midi, R.string.save_dialog_midi_text, Song.Format.MIDI);
	}

	/**
	 * Mixes the song down to an mp3 copy in the storage folder and offers it to the share chooser.
	 */
	public static void SaveForSharing(StudioActivity activity)
	{
		// The path has no extension because Song.Save adds one, which is why the share chooser
		// gets path + ".mp3". asCopy is true, so the song keeps its own name and folder. This runs
		// on the caller's thread.
		String path = ((DiapasonApp) activity.getApplication()).GetStoragePath() + "/" + SongName();
		if (Song.Save(path, Song.Format.MP3.ordinal(), false, true))
			activity.ShowShareChooser(path + ".mp3", true);
	}

	private static String SongName()
	{
		String name = Song.GetName();
		// A null or empty name becomes "MySong".
		return name == null || name.isEmpty() ? "MySong" : name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int[] ordinals = getArguments().getIntArray("formats");
		formats = new Song.Format[ordinals.length];
		for (int i = 0; i < ordinals.length; i++)
			formats[i] = Song.Format.values()[ordinals[i]];
		getDialog().setTitle(getArguments().getInt("title"));
		theView = inflater.inflate(R.layout.save_dialog, container, false);
		((TextView) theView.findViewById(R.id.textview_label)).setText(getArguments().getInt("text"));

		String[] labels = new String[formats.length];
		for (int i = 0; i < formats.length; i++)
			labels[i] = getString(FORMAT_NAMES[formats[i].ordinal()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) theView.findViewById(R.id.format_spinner);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// With a single format the spinner is hidden, but it still reports position 0, and Save
		// reads that position.
		spinner.setVisibility(formats.length > 1 ? View.VISIBLE : View.GONE);
		// Only a project save has files to move into its folder.
		theView.findViewById(R.id.move_files_checkbox).setVisibility(formats[0] == Song.Format.SONG ? View.VISIBLE : View.GONE);

		SeekBar quality = (SeekBar) theView.findViewById(R.id.seekbar_quality);
		quality.setOnSeekBarChangeListener(this);
		// Calls the listener once by hand so the quality label is filled before the user moves the
		// bar.
		onProgressChanged(quality, quality.getProgress(), false);

		((EditText) theView.findViewById(R.id.name_edit_text)).setText(SongName());
		// GetAbsPath ends with a separator, and the fallback appends "/" too, so Save can join
		// folder and name directly.
		String folder = Song.GetAbsPath();
		if (folder == null || folder.isEmpty())
			folder = ((DiapasonApp) getActivity().getApplication()).GetStoragePath() + "/";
		((TextView) theView.findViewById(R.id.location_textview)).setText(folder);

		theView.findViewById(R.id.select_location_button).setOnClickListener(this);
		theView.findViewById(R.id.confirm_button).setOnClickListener(this);
		theView.findViewById(R.id.cancel_button).setOnClickListener(this);
		return theView;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.select_location_button)
			OpenFilebrowser(FilebrowserFragment.FILETYPE_ALL);
		else if (v.getId() == R.id.confirm_button)
			Save();
		else
		{
			dismiss();
			if (listener != null)
				listener.OnSaveCancelled();
		}
	}

	private void Save()
	{
		// The spinner position indexes formats, which is in the same order as the labels.
		final Song.Format format = formats[((Spinner) theView.findViewById(R.id.format_spinner)).getSelectedItemPosition()];
		// The folder text and the name are joined with no extension, for example ".../Songs/" +
		// "MySong". Song.Save adds the extension.
		final String path = ((TextView) theView.findViewById(R.id.location_textview)).getText().toString()
				+ ((EditText) theView.findViewById(R.id.name_edit_text)).getText().toString();
		final boolean moveFiles = ((CheckBox) theView.findViewById(R.id.move_files_checkbox)).isChecked();
		// The quality is set for every format, but only MP3 saves use it.
		Song.SetMp3Quality(((SeekBar) theView.findViewById(R.id.seekbar_quality)).getProgress());
		// Disabling confirm stops a second save thread from starting. It is never re-enabled
		// because the dialog closes when the save finishes.
		theView.findViewById(R.id.confirm_button).setEnabled(false);
		theView.findViewById(R.id.mixdown_progress).setVisibility(View.VISIBLE);

		// The Handler is created on the calling UI thread, so the posted result runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean saved = Song.Save(path, format.ordinal(), moveFiles, false);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Closing the dialog's window dismisses the fragment even after its state
						// was saved, as when the user left during the save.
						if (getDialog() != null)
							getDialog().dismiss();
						// A failed save only closes the dialog.
						if (saved && listener != null)
							listener.OnSaveCompleted(format);
					}
				});
			}
		}).start();
	}

	/** The quality shows only for an mp3 mixdown. */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		int visibility = formats[position] == Song.Format.MP3 ? View.VISIBLE : View.GONE;
		theView.findViewById(R.id.textview_quality_label).setVisibility(visibility);
		theView.findViewById(R.id.textview_quality_value).setVisibility(visibility);
		theView.findViewById(R.id.seekbar_quality).setVisibility(visibility);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * progress indexes QUALITY_NAMES, so the bar must stay within 0 to 3; a larger maximum would
	 * run past the array.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		((TextView) theView.findViewById(R.id.textview_quality_value)).setText(QUALITY_NAMES[progress]);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	// ---------------------------------------------------------------------------------
	// The folder browser
	// ---------------------------------------------------------------------------------

	@Override
	public void OpenFilebrowser(int fileType)
	{
		// A new browser in folder mode is created each time, starting at the folder currently
		// shown.
		folderBrowser = new FilebrowserFragment();
		folderBrowser.SetDirectorySelectionMode(true);
		folderBrowser.SetExtensionsFilter(fileType);
		folderBrowser.SetCurrentDir(((TextView) theView.findViewById(R.id.location_textview)).getText().toString());
		folderBrowser.SetFilebrowserHandler(this);
		folderBrowser.show(getFragmentManager(), "the_folder_browser");
	}

	/**
	 * The separator is appended so that Save's join makes the name a child of the chosen folder.
	 */
	@Override
	public void OnFilebrowserConfirm(FilebrowserFragment callerFragment, File selectedFolder)
	{
		((TextView) theView.findViewById(R.id.location_textview)).setText(selectedFolder.getPath() + File.separator);
		CloseFileBrowser();
	}

	@Override
	public void OnFilebrowserCancel(FilebrowserFragment callerFragment)
	{
		CloseFileBrowser();
	}

	@Override
	public void CloseFileBrowser()
	{
		// folderBrowser is set only by OpenFilebrowser, so this assumes a browser was opened
		// first.
		folderBrowser.dismiss();
	}
}
