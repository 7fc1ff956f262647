/*
 * Shows two buttons. A click dismisses the dialog and then passes the choice to the hosting
 * StudioActivity: ShareMp3 for audio, ShareSgw for the project.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.tuner.pro.R;

/**
 * Lets the user share the song as audio or as a packed project.
 */
public class ShareDialog extends DialogFragment implements View.OnClickListener
{
	public static void Show(StudioActivity activity)
	{
		new ShareDialog().show(activity.getSupportFragmentManager(), "the_share_dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.share_song);
		View v = inflater.inflate(R.layout.share_dialog, container, false);
		v.findViewById(R.id.button_share_audio).setOnClickListener(this);
		v.findViewById(R.id.button_share_project).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		StudioActivity activity = (StudioActivity) getActivity();
		dismiss();
		// Any click other than the audio button is treated as the project share.
		if (v.getId() == R.id.button_share_audio)
			activity.ShareMp3();
		else
			activity.ShareSgw();
	}
}
