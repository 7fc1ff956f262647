package com.taltabex.studio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.tuner.pro.R;

/**
 * Transport bar: play, record, rewind, loop and the song tools.
 */
public class TransportFragment extends Fragment
{
	private ToolChangedDelegate toolChangedDelegate = null;

	public void SetToolChangedDelegate(ToolChangedDelegate delegate)
	{
		toolChangedDelegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.transport, container, false);
	}

	public void StartRecord()
	{
		Transport.Record();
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
