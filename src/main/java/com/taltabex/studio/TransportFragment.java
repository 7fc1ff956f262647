/*
 * All clicks go through one onClick switch. After each click, RestartRefresh cancels any pending
 * refresh and runs one at once. A refresh redraws the play, record and loop icons and the time
 * text from native state, and reschedules itself every 100 ms only while playing. The polling loop
 * therefore starts whenever an action begins playback and stops on its own afterwards. The current
 * tool is kept in the fragment and sent to Transport and the delegate on each change.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltabex.tuner.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Transport bar: play, record, rewind, loop and the song tools. The buttons and the time text are
 * read back from the transport after each action and, while it runs, every REFRESH_MS.
 */
public class TransportFragment extends Fragment implements View.OnClickListener, MetronomeFragment.MetronomeListener
{
	private static final int REFRESH_MS = 100;

	/**
	 * Each id here gets this fragment as its click listener and has a case in onClick.
	 */
	private static final int[] buttonIds = { R.id.play_button, R.id.rec_button, R.id.rewind_button, R.id.loop_button,
			R.id.mode_button, R.id.add_track_button, R.id.undo_button, R.id.redo_button, R.id.metronome_button,
			R.id.midikeyboard_button, R.id.mixer_button, R.id.audio_settings_button };

	/** Indexed by ToolChangedDelegate.Mode ordinal. */
	private static final int[] toolIcons = { R.drawable.move, R.drawable.draw, R.drawable.envelope };

	private ToolChangedDelegate toolChangedDelegate = null;
	/**
	 * Starts at MOVE in the fragment, not from the engine, so the icon shows MOVE until the first
	 * tool change.
	 */
	private ToolChangedDelegate.Mode tool = ToolChangedDelegate.Mode.MOVE;
	private View theView = null;
	private ActionMenu actionMenu = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keeps itself alive only while IsPlaying is true; the transport also plays while recording.
	 */
	private final Runnable refresher = new Runnable()
	{
		@Override
		public void run()
		{
			Refresh();
			if (Transport.IsPlaying())
				handler.postDelayed(this, REFRESH_MS);
		}
	};

	public void SetToolChangedDelegate(ToolChangedDelegate delegate)
	{
		toolChangedDelegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		theView = inflater.inflate(R.layout.transport, container, false);
		for (int id : buttonIds)
			theView.findViewById(id).setOnClickListener(this);
		// The actions button has no id; it is found by its tag.
		theView.findViewWithTag("actions").setOnClickListener(this);

		((ImageButton) theView.findViewById(R.id.mode_button)).setImageResource(toolIcons[tool.ordinal()]);
		MetronomeFragment.AddMetronomeListener(this);
		// Sets the metronome icon to the current state right away rather than waiting for a
		// change.
		OnMetronomeStateChanged(MetronomeFragment.IsEnabled());
		RestartRefresh();
		return theView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The pending refresh is removed before theView is cleared; Refresh's null check covers
		// anything already running.
		handler.removeCallbacks(refresher);
		MetronomeFragment.RemoveMetronomeListener(this);
		theView = null;
	}

	@Override
	public void onClick(View v)
	{
		StudioActivity studio = (StudioActivity) getActivity();
		switch (v.getId())
		{
			case R.id.play_button:
				if (Transport.IsPlaying())
					Transport.Stop();
				else
					Transport.Play();
				break;
			case R.id.rec_button:
				if (Transport.IsRecording())
					Transport.Stop();
				else
					StartRecord();
				break;
			case R.id.rewind_button:
				Transport.Rewind();
				break;
			case R.id.loop_button:
				Transport.SetLoop(!Transport.IsLoopEnabled());
				break;
			case R.id.mode_button:
				ChangeTool();
				break;
			case R.id.add_track_button:
				ShowAddChannelMenu(v);
				break;
			case R.id.undo_button:
				Song.Undo();
				break;
			case R.id.redo_button:
				Song.Redo();
				break;
			case R.id.metronome_button:
				studio.ShowMetronomeDialog();
				break;
			case R.id.midikeyboard_button:
				studio.OnMIDIKeyboardButtonClicked();
				break;
			case R.id.mixer_button:
				studio.OnMainMixerButtonClicked();
				break;
			case R.id.audio_settings_button:
				studio.ShowAudioSettingsDialog();
				break;
			// Any view without a listed id, which here is the actions button, creates the menu
			// once and reuses it.
			default: // the actions button
				if (actionMenu == null)
					actionMenu = new ActionMenu(this, v);
				actionMenu.Toggle();
				break;
		}
		// Refreshing after every click lets a Play or Record start the polling loop.
		RestartRefresh();
	}

	@Override
	public void OnMetronomeStateChanged(boolean newState)
	{
		if (theView != null)
			((ImageButton) theView.findViewById(R.id.metronome_button)).setImageResource(newState ? R.drawable.metronome_on : R.drawable.metronome);
	}

	/** The next tool in Mode order, told to the engine and to the delegate. */
	private void ChangeTool()
	{
		ToolChangedDelegate.Mode[] modes = ToolChangedDelegate.Mode.values();
		// Cycles through the modes in order. For example, ENVELOPE (2) gives (2+1)%3 = 0, which is
		// MOVE.
		tool = modes[(tool.ordinal() + 1) % modes.length];
		Transport.SetTool(tool.ordinal());
		((ImageButton) theView.findViewById(R.id.mode_button)).setImageResource(toolIcons[tool.ordinal()]);
		if (toolChangedDelegate != null)
			toolChangedDelegate.OnToolChanged(tool);
	}

	/** Item i of the menu is ListPopupMenuAddChannel's index i: audio track, MIDI track, instrument. */
	private void ShowAddChannelMenu(View anchor)
	{
		ListPopupMenuAddChannel menu = new ListPopupMenuAddChannel(anchor);
		menu.parent = this;
		// Three parallel lists: labels, a second list of zeros, and the item index that
		// ListPopupMenuAddChannel acts on.
		menu.SetItems(new ArrayList<String>(Arrays.asList("Audio track", "MIDI track", "Instrument")),
				new ArrayList<Integer>(Arrays.asList(0, 0, 0)), new ArrayList<Integer>(Arrays.asList(0, 1, 2)));
		menu.Show();
	}

	private void RestartRefresh()
	{
		handler.removeCallbacks(refresher);
		refresher.run();
	}

	private void Refresh()
	{
		// A refresh can still be posted after the view is gone, so it stops here when theView is
		// null.
		if (theView == null)
			return;
		((ImageButton) theView.findViewById(R.id.play_button)).setImageResource(Transport.IsPlaying() ? R.drawable.play_on : R.drawable.play_off);
		((ImageButton) theView.findViewById(R.id.rec_button)).setImageResource(Transport.IsRecording() ? R.drawable.rec_on : R.drawable.rec_off);
		((ImageButton) theView.findViewById(R.id.loop_button)).setImageResource(Transport.IsLoopEnabled() ? R.drawable.loop_on : R.drawable.loop_off);
		((TextView) theView.findViewById(R.id.text_time)).setText(Transport.GetTimeText());
	}

	public void StartRecord()
	{
		Transport.Record();
		// Restarting the refresh starts the polling loop for the recording.
		RestartRefresh();
	}

	public void AskToAddMIDITrack()
	{
		((StudioActivity) getActivity()).AskToAddMIDITrack();
	}

	public void AskToAddInstrument()
	{
		((StudioActivity) getActivity()).AskToAddInstrument();
	}
}
