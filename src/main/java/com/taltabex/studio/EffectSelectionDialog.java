/*
 * Lets the user pick an effect to add to one channel from a list of names given at creation.
 * NewInstance stores the names and the channel in the fragment arguments, onCreate reads them
 * back, and onCreateView builds a plain list titled with the channel name. Each tap checks the
 * extra-effects purchase. If it is owned, the row position goes to the native add call as the
 * effect ID and the activity is asked to show the last effect's controls; otherwise the purchase
 * invite appears.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.common.QuickAlert;
import com.taltabex.tuner.pro.R;

public class EffectSelectionDialog extends DialogFragment
	implements AdapterView.OnItemClickListener {
	
	private String[] effectList = null;
	private int channelID = 0;
	
	native private boolean NativeAddEffectToChannel( int channelID, int effectID );
	
	/**
	 * The values go into the arguments bundle so they survive re-creation of the fragment;
	 * onCreate unpacks them before onCreateView uses them.
	 */
	static EffectSelectionDialog NewInstance( String[] list, int channelID ) {
		EffectSelectionDialog fragment = new EffectSelectionDialog();
		Bundle args = new Bundle();
		args.putStringArray( "effect_list", list );
		args.putInt( "channel_id", channelID );
		fragment.setArguments( args );
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		effectList = getArguments().getStringArray("effect_list");
		channelID = getArguments().getInt( "channel_id" );
	}
	
	private ArrayAdapter<String> CookEffectsAdapter( Context ctx ) {
		return new ArrayAdapter<String>( ctx, android.R.layout.simple_list_item_1, effectList ) {
			
			@Override
			public View getView( int position, View convertView, ViewGroup parent ) {
				
				String efxArchiveName = getItem( position );
				String efxDisplayName = efxArchiveName;

				TextView v = new TextView( this.getContext() );
				v.setText( efxDisplayName );
				
				// onItemClick reads this position tag as the effect ID, so an ID equals the name's
				// index in effectList.
				v.setTag( position );

				v.setTextSize( 22 );
				//TODO remove magic numbers
				v.setPadding(7, 7, 7, 7);
				
				return v;
			}
		};
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		ListView list = new ListView( getActivity() );
		list.setAdapter( CookEffectsAdapter( getActivity() ) );
		list.setOnItemClickListener(this);
		String channelName  = Channel.GetName(channelID);
		getDialog().setTitle( getString(R.string.effect_selection_dialog_title) + " " + channelName );
		return list;
	}
	
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
    	//TODO pass string instead of id
    	if(((StudioActivity)getActivity()).IsItemPurchased("ntrack_studio_extra_effects")) {
	    	int effectID = (Integer)view.getTag();
	    	// A failed add shows an error, but the controls of the channel's last effect are still
	    	// requested.
	    	if(!NativeAddEffectToChannel( channelID, effectID ) ) {
	    		QuickAlert.Error("Effects", "Adding effect to " + Channel.GetName(channelID) + " failed.", "" );
	    	}
	    	((StudioActivity)getActivity()).ShowLastEffectControls(channelID);
    	} else {
    		((StudioActivity)getActivity()).ShowItemPurchaseInvite("ntrack_studio_extra_effects");
    	}
    	// The dialog closes after every tap: when the effect was added, when the add failed, and
    	// when the invite was shown.
    	this.dismiss();
    }
}
