package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

/**
 * Saves the song as a project, or exports it as an audio mixdown or a MIDI file, then tells its
 * listener which format was saved or that the save was cancelled.
 */
public class SaveDialog extends DialogFragment implements View.OnClickListener
{
	public interface SaveDialogListener
	{
		void OnSaveCompleted(Song.Format format);
		void OnSaveCancelled();
	}

	private SaveDialogListener listener = null;
	private int titleId;
	private Song.Format[] formats;
	private View theView = null;

	private static void Show(Context context, SaveDialogListener listener, int titleId, Song.Format... formats)
	{
		SaveDialog dialog = new SaveDialog();
		dialog.listener = listener;
		dialog.titleId = titleId;
		dialog.formats = formats;
		dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "the_save_dialog");
	}

	public static void ShowSaveProjectDialog(Context context, SaveDialogListener listener)
	{
		Show(context, listener, R.string.save_dialog_title_project, Song.Format.SONG, Song.Format.PACKED_SONG);
	}

	public static void ShowAudioExportDialog(Context context, SaveDialogListener listener)
	{
		Show(context, listener, R.string.save_dialog_title_export, Song.Format.WAVE, Song.Format.MP3);
	}

	public static void ShowMIDIExportDialog(Context context, SaveDialogListener listener)
	{
		Show(context, listener, R.string.save_dialog_title_midi, Song.Format.MIDI);
	}

	/**
	 * Mixes the song down to an mp3 copy in the storage folder and offers it to the share chooser.
	 */
	public static void SaveForSharing(StudioActivity activity)
	{
		String path = ((DiapasonApp) activity.getApplication()).GetStoragePath() + "/" + SongName();
		if (Song.Save(path, Song.Format.MP3.ordinal(), false, true))
			activity.ShowShareChooser(path + ".mp3", true);
	}

	private static String SongName()
	{
		String name = Song.GetName();
		return name == null || name.isEmpty() ? "MySong" : name;
	}

	private static String Extension(Song.Format format)
	{
		switch (format)
		{
			case SONG: return ".sng";
			case PACKED_SONG: return ".sgw";
			case WAVE: return ".wav";
			case MP3: return ".mp3";
			default: return ".mid";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(titleId);
		theView = inflater.inflate(R.layout.save_dialog, container, false);

		String[] labels = new String[formats.length];
		for (int i = 0; i < formats.length; i++)
			labels[i] = Extension(formats[i]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) theView.findViewById(R.id.format_spinner)).setAdapter(adapter);

		((EditText) theView.findViewById(R.id.name_edit_text)).setText(SongName());
		String folder = Song.GetAbsPath();
		if (folder == null || folder.isEmpty())
			folder = ((DiapasonApp) getActivity().getApplication()).GetStoragePath() + "/";
		((TextView) theView.findViewById(R.id.location_textview)).setText(folder);

		theView.findViewById(R.id.confirm_button).setOnClickListener(this);
		theView.findViewById(R.id.cancel_button).setOnClickListener(this);
		return theView;
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
		if (v.getId() == R.id.confirm_button)
		{
			Song.Format format = formats[((Spinner) theView.findViewById(R.id.format_spinner)).getSelectedItemPosition()];
			String path = ((TextView) theView.findViewById(R.id.location_textview)).getText().toString()
					+ ((EditText) theView.findViewById(R.id.name_edit_text)).getText().toString();
			boolean moveFiles = ((CheckBox) theView.findViewById(R.id.move_files_checkbox)).isChecked();
			if (Song.Save(path, format.ordinal(), moveFiles, false) && listener != null)
				listener.OnSaveCompleted(format);
		}
		else if (listener != null)
			listener.OnSaveCancelled();
	}
}
