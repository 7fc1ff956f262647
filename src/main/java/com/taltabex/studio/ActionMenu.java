/*
 * Builds a drop-down popup that lists song actions by string resource id. It shows the list under
 * an anchor view and sends each tapped entry to the hosting activity, to Song statics or to native
 * editing calls. The entries are fixed at construction; undo, redo and settings are added only on
 * screens not reported as large. Closing a modified song runs a chain: AskSaveDialog reports back
 * here, OnSaveSongRequested opens SaveDialog with this object as listener, and the song closes
 * only when OnSaveCompleted reports a song format. The transport's activity must be a
 * StudioActivity that also implements FilebrowserHandler, because several actions cast to both.
 */
package com.taltabex.studio;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.RenderingUtils;
import com.taltabex.tuner.pro.R;

import java.util.ArrayList;

public class ActionMenu implements AdapterView.OnItemClickListener, SaveDialog.SaveDialogListener, AskSaveDialog.AskSaveListener
{
	String TAG="Actions menu";
	private Context              context=null;
	private PopupWindow          popup=null;
	private View                 anchorView=null;
	private TransportFragment    theTransport=null;
	/**
	 * String resource ids of the entries, in display order; each id is both the row text and,
	 * through the row view's tag, the key that onItemClick switches on.
	 */
	private ArrayList<Integer>   actionsId=new ArrayList<Integer>();

	public ActionMenu(TransportFragment transport,View anchor)
	{
		anchorView     = anchor;
		theTransport   = transport;
		// Every cast of context in this class relies on this being the hosting StudioActivity.
		context        = theTransport.getActivity();

		// add small screen actions
		PopulateActionsIdArray( !RenderingUtils.IsScreenLarge(context) );

		popup = new PopupWindow(context);
		popup.setFocusable(true);
		float   dip           = RenderingUtils.GetDip();
		// Width is fixed in density-independent units; with a density factor of 2.0 this gives 400
		// pixels.
		int     popupWidth    = (int)(200*dip);
		popup.setWidth(popupWidth);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView listView = new ListView(context);
		listView.setAdapter(CookActionsAdapter(context));
		listView.setOnItemClickListener(this);
		popup.setContentView(listView);
	}

	private ArrayAdapter<Integer> CookActionsAdapter(Context context)
	{
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_list_item_1,actionsId)
		{
			// Builds a new TextView for every row, ignoring convertView, and stores the string id
			// in its tag so onItemClick can recover the action from the clicked view.
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Integer id      = getItem(position);         // item text id
				TextView tv     = new TextView(getContext());
				tv.setText(getContext().getString(id));
				tv.setTag(id);
				tv.setTextSize(18);
				tv.setPadding(7, 7, 7, 7);
				return tv;
			}
		};
		return adapter;
	}

	/**
	 * Appends in display order; when the flag is set, undo, redo and settings go between the share
	 * entry and the help entries.
	 */
	private void PopulateActionsIdArray(boolean addSmallScreenIds)
	{
		actionsId.add(R.string.open_song);
		actionsId.add(R.string.close_song);
		actionsId.add(R.string.save_song);
		actionsId.add(R.string.import_audio_file);
		actionsId.add(R.string.import_midi_file);
		actionsId.add(R.string.export_mixdown);
		actionsId.add(R.string.export_midi);
		actionsId.add(R.string.share_song);

		if (addSmallScreenIds)
		{
			actionsId.add(R.string.undo);
			actionsId.add(R.string.redo);
			actionsId.add(R.string.settings);
		}

		actionsId.add(R.string.user_guide);
		actionsId.add(R.string.report_issue);

	}

	public void Show()
	{
		popup.showAsDropDown(anchorView);
	}

	public void Dismiss()
	{
		popup.dismiss();
	}

	public void Toggle()
	{
		if (popup.isShowing() == false)
			Show();
		else
			Dismiss();
	}

	private StudioActivity GetStudioActivity()
	{
		return (StudioActivity) context;
	}

	/**
	 * Asks only when the song has unsaved changes; the answer comes back through
	 * OnDiscardSongRequested or OnSaveSongRequested.
	 */
	private void OnCloseSongClicked()
	{
		if (Song.IsModified() == true)
			AskSaveDialog.CreateAndShow(context, this);
		else
			CloseSong();
	}

	private void OnExportMixdownClicked()
	{
		// Demo builds get a purchase invite instead of the export dialog; the null listener means
		// no follow-up runs here after exporting.
		if (GetStudioActivity().CheckIfDemoAndShowPurchaseInvite() == false)
		{
			SaveDialog.ShowAudioExportDialog(context, null);
		}
	}

	/**
	 * Unlike the save started from the close flow, this passes no listener, so a completed save
	 * never closes the song.
	 */
	private void OnSaveSongClicked()
	{
		if (GetStudioActivity().CheckIfDemoAndShowPurchaseInvite() == false)
			SaveDialog.ShowSaveProjectDialog(context, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The key comes from the tag set in getView, not from the position, so the switch stays
		// correct whichever optional entries were added; ids without a case are only logged.
		switch ((Integer) view.getTag())
		{
			case R.string.open_song:
				((FilebrowserHandler)context).OpenFilebrowser(FilebrowserFragment.FILETYPE_SONG);
				break;

			case R.string.import_audio_file:
				((FilebrowserHandler)context).OpenFilebrowser(FilebrowserFragment.FILETYPE_AUDIO);
				break;

			case R.string.import_midi_file:
				((FilebrowserHandler)context).OpenFilebrowser(FilebrowserFragment.FILETYPE_MIDI);
				break;

			case R.string.save_song:
				OnSaveSongClicked();
				break;

			case R.string.export_mixdown:
				OnExportMixdownClicked();
				break;

			case R.string.export_midi:
				((StudioActivity)context).AskToExportMIDIFile();
				break;

			case R.string.share_song:
				((StudioActivity)context).ShareSong();
				break;

			case R.string.close_song:
				OnCloseSongClicked();
				break;

			case R.string.copy:
				NativeCopy();
				break;

			case R.string.cut:
				NativeCut(false);
				break;

			case R.string.cut_slide_left:
				NativeCut(true);
				break;

			case R.string.paste:
				NativePaste();
				break;

			case R.string.splice:
				NativeSplice();
				break;

			case R.string.delete_track:
				NativeDeleteTracks();
				break;

			case R.string.delete_part:
				NativeDeleteParts();
				break;

			case R.string.undo:
				Song.Undo();
				break;

			case R.string.redo:
				Song.Redo();
				break;

			case R.string.report_issue:
				// With a USB audio device attached, the report goes through the activity's USB
				// info path; otherwise a generic feedback mail is composed with an empty body
				// text.
				if (AudioDevice.IsUsbDevicePresent()==true)
					((StudioActivity)context).SendUsbDeviceInfo();
				else
					BetaUtils.ReportIssue((StudioActivity)context, "User feedback", "");
			break;

			case R.string.estimate_latency:
				ShowEstimateLatencyDialog();
				break;

			case R.string.settings:
				((StudioActivity)context).ShowAudioSettingsDialog();
				break;

			case R.string.user_guide:
				((StudioActivity)context).OpenHelpPage();
				break;

			default:
				Log.e(TAG,"Action not handled!");
				break;
		}

		// Every click, handled or not, closes the popup.
		Dismiss();
	}

	private void ShowEstimateLatencyDialog()
	{
		((StudioActivity)context).ShowLatencyEstimationDialog(false);
	}

	/**
	 * Editing actions run in native code; the cut flag is true only for the slide-left entry.
	 */
	public native void NativeCopy();
	public native void NativeCut(boolean leftSlide);
	public native void NativeCutSlide();
	public native void NativePaste();
	public native void NativeSplice();
	public native void NativeDeleteParts();
	public native void NativeDeleteTracks();
	public void CloseSong()
	{
		Song.Close();
	}

	@Override
	public void OnSaveCompleted(Song.Format format)
	{
		if (format==Song.Format.SONG || format==Song.Format.PACKED_SONG)
			CloseSong();
		else
			Toast.makeText(context,"Only saved audio mixdown. Song won't be closed.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnSaveCancelled()
	{
		Toast.makeText(context,"Didn't save song. It won't be closed.", Toast.LENGTH_LONG).show();
	}
	// ---------------------------------------------------------------------------------
	// AskSave
	// ---------------------------------------------------------------------------------

	@Override
	public void OnDiscardSongRequested()
	{
		CloseSong();
	}

	/**
	 * Passes this object as listener so OnSaveCompleted or OnSaveCancelled finishes the close
	 * flow; in demo builds only the purchase invite appears and the song stays open.
	 */
	@Override
	public void OnSaveSongRequested()
	{
		if (GetStudioActivity().CheckIfDemoAndShowPurchaseInvite()==false)
			SaveDialog.ShowSaveProjectDialog(context,this);
	}

}
