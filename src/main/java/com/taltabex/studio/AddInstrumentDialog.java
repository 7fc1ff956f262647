/*
 * Shows a list dialog for adding an instrument to the song. The list holds a built-in sampler,
 * previously picked soundfont files, and an entry that opens a soundfont file browser. The choices
 * list is persisted through PrefManager with the sampler label first, the add label last and full
 * soundfont paths in between. Only those middle paths are checked for existence, shortened for
 * display, and extended when a new file is picked. Every selection ends in Song.AddInstrument,
 * where an empty path means the sampler. In demo mode the add entry shows a purchase invite
 * instead of the browser.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.PrefManager;
import com.taltabex.studio.demo.DemoPurchaseInviteDialog;

import java.io.File;
import java.util.ArrayList;

public class AddInstrumentDialog implements DialogInterface.OnClickListener,FilebrowserHandler
{
	private 			 AlertDialog 			dialog=null;
	private		 ArrayList<String>				choices=null;
	private	  FragmentActivity       activity;
	private             boolean                isDemo=false;

	/**
	 * Key under which the whole choices list is saved, the two labels included.
	 */
	public static final String PREF_CUSTOM_SOUNDFONTS = "ntrack_studio_preferences_custom_soundfonts";

	//-----------------------------------------------------------------------------------------------
	private AddInstrumentDialog(FragmentActivity actv,boolean iDemo)
	{
		isDemo = iDemo;
		activity=actv;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select instrument");

		// let's load custom soundfonts
		choices = (ArrayList<String>) PrefManager.LoadObject(PREF_CUSTOM_SOUNDFONTS);
		// A stored list is reused as loaded, so its first and last labels are the ones present
		// when it was saved.
		if (choices != null)
			RemoveMissingFilesPaths(choices);
		else
		{
			// no preferences found
			choices = new ArrayList<String>();
			choices.add("n-Track Sampler");
			if (isDemo==false)
				choices.add("Add custom soundfont...");
			else
				choices.add("Add custom soundfont (Full Version)");
		}

		// create string array for the dialog
		CharSequence[] littleChoices=new CharSequence[choices.size()];

		// first is always n-Track Sampler
		littleChoices[0] = choices.get(0);

		// last is always "Add Soundfont..." or "Add Soundfont (Full version)"
		littleChoices[littleChoices.length-1] = choices.get(choices.size()-1);

		// now let's get filename without extension and folder
		for(int i=1;i<littleChoices.length-1;++i)
			littleChoices[i] = FileUtils.GetFileNameWithoutExtension(choices.get(i));

		// Display names line up one-to-one with choices, so the index onClick receives can index
		// choices directly; for example, a path ending in piano.sf2 is listed as piano.
		builder.setItems(littleChoices, this);
		dialog=builder.create();
		dialog.show();
	}

	//-----------------------------------------------------------------------------------------------
	public static AddInstrumentDialog CreateAndShow(FragmentActivity activity,boolean isDemo)
	{
		return new AddInstrumentDialog(activity,isDemo);
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which is the index into choices. An empty path selects the built-in sampler.
		if (which==0)        // n-Track sampler
			Song.AddInstrument("");
		else if (which == choices.size()-1)   // add soundfont...
		{
			// The last index is the add entry whatever its label says.
			if (isDemo==false)
				OpenFilebr();
			else
				DemoPurchaseInviteDialog.Create(activity).Show();
		}
		else  // custom soundfont
		{
			// Middle entries hold full file paths, passed to the song unchanged.
			Song.AddInstrument(choices.get(which));
		}
	}

	//-----------------------------------------------------------------------------------------------
	private void RemoveMissingFilesPaths(ArrayList<String> source)
	{
		// Only indices between the first and last entries are checked, so the two labels are never
		// tested as files. Paths are collected first and removed afterwards, because removing
		// inside the loop would shift indices still to be visited; removeAll drops every copy of
		// each missing path.
		ArrayList<String> toRemove=new ArrayList<String>();
		// remove unavailable files
		for(int i=1;i<source.size()-1;++i)
			if (new File(source.get(i)).exists()==false)
				toRemove.add(source.get(i));

		source.removeAll(toRemove);
	}

	//-----------------------------------------------------------------------------------------------
	private void OpenFilebr()
	{
		// A fragment already registered under this tag is reused rather than adding a second one;
		// either way it is pointed at this handler and the soundfont filter before it is shown.
		final String FILEBROWSER_TAG = "the_soundfontbrowser";

		FilebrowserFragment  fragm=null;

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		android.support.v4.app.Fragment frag = fragmentManager.findFragmentByTag(FILEBROWSER_TAG);

		if (frag != null)
			fragm = (FilebrowserFragment) frag;
		else
			fragm= new FilebrowserFragment();

		fragm.SetFilebrowserHandler(this);
		fragm.SetExtensionsFilter(FilebrowserFragment.FILETYPE_SOUNDFONT);
		fragm.show(fragmentManager.beginTransaction(),FILEBROWSER_TAG);
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void OnFilebrowserCancel(FilebrowserFragment  fragm)
	{
		// Cancelling only closes the browser; no instrument is added.
		fragm.dismiss();
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void OnFilebrowserConfirm(FilebrowserFragment  fragm,File sfontFile)
	{
		String soundfontPath = sfontFile.getAbsolutePath();
		Song.AddInstrument(soundfontPath);
		// A new path goes in at index 1, right after the sampler, so the latest soundfont is
		// listed first next time; for example [sampler, a, add] becomes [sampler, new, a, add],
		// and the whole list is saved.
		if (choices.contains(soundfontPath)==false)
		{
			choices.add(1, soundfontPath);
			PrefManager.SaveObject(choices,PREF_CUSTOM_SOUNDFONTS);
		}
		fragm.dismiss();
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void CloseFileBrowser()
	{
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void OpenFilebrowser(int fileType)
	{
	}

}
