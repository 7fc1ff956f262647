/*
 * Shows the effect chain of one channel as a list, with the selected effect's parameter sliders,
 * preset spinner and bypass button below it. CreateView creates a native object from the channel
 * ID and onDestroyView releases it. The native refresh calls rebuild the lists, whose rows carry
 * native pointers and are appended through AddElementToFxAdapter and AddElementToControlsAdapter.
 * Selecting a row sets currentEffect, and its native instance pointer is then passed to every
 * preset and bypass call. A boolean flag stops spinner selection changes made by code from
 * applying a preset.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.RenderingUtils;
import com.taltabex.tuner.pro.R;

public class EffectBox extends nTrackFragment
implements AdapterView.OnItemClickListener,
		   View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * One row of the effect list: the native instance pointer, which becomes the working pointer
	 * once the row is selected, plus the name and the bypass flag that sets the row's text colour.
	 */
	private class EffectInfo {
		EffectInfo( String theName, long theInstance, boolean isBypassed ) {
			nativeInstance = theInstance;
			name = theName;
			bypassed = isBypassed;
		}
		
		public long nativeInstance;
		public String name;
		public boolean bypassed;
	}
	
	/**
	 * One parameter row: the owning effect's native pointer and the control index together key
	 * every get, set and format call that the row's slider makes.
	 */
	public class ControlInfo {
		ControlInfo( long thePluginInstancePtr, int theIndex, String theName ) {
			this.pluginInstancePtr = thePluginInstancePtr;
			index = theIndex;
			name = theName;
		}
		public long pluginInstancePtr;
		public int index;
		public String name;
	}
	
	private class FxAdapter extends ArrayAdapter<EffectInfo> {
		/**
		 * Index of the highlighted row, -1 for none.
		 */
		private int selected = -1;
		
		FxAdapter( Context ctx, int layoutResID ) {
			super( ctx, layoutResID );
		}
		
		public int GetSelected() {return selected;}
		/**
		 * notifyDataSetChanged makes getView redraw, so the old and new highlighted rows get their
		 * colours updated.
		 */
		public void SetSelected( int sel ) {selected = sel; this.notifyDataSetChanged();}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			
			EffectInfo efxInfo = getItem( position );
			String efxText = efxInfo.name;
			boolean bypassed = efxInfo.bypassed;
			
			TextView v = new TextView( this.getContext() );
			v.setText( efxText );
			
			// Each call builds a new TextView and tags it with its row position.
			v.setTag( position );

			v.setTextSize( 22 );
			//TODO remove magic numbers
			v.setPadding(7, 7, 7, 7);
			Resources r = parent.getContext().getResources();
			// Only the selected row gets the darkened background; colour 0 leaves the other rows
			// transparent.
			int bgColor = (position == selected) ? r.getColor( R.color.bottom_panel_darken_bg ) : 0;
			// Bypassed effects use the bypass text colour, so their state shows without selecting
			// them.
			int fgColor = bypassed ? r.getColor( R.color.bottom_panel_fxtext_bypass ) : r.getColor(R.color.bottom_panel_fxtext);
			v.setTextColor( fgColor );
			v.setBackgroundColor( bgColor );
			return v;
		}
	};
	
	private class ControlsAdapter extends ArrayAdapter<ControlInfo> 
		implements SeekBar.OnSeekBarChangeListener {

		private Context ctx;
		
		ControlsAdapter( Context ctx, int layoutResID ) {
			super( ctx, layoutResID );
			this.ctx = ctx;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View controlView = convertView;
			if (controlView == null) {
				LayoutInflater li = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				controlView = li.inflate( R.layout.effect_control, null );
			}
			
			SeekBar sb = (SeekBar)controlView.findViewById(R.id.seekbar_value );
			TextView tv = (TextView)controlView.findViewById( R.id.textview_name );
			TextView vv = (TextView)controlView.findViewById( R.id.textview_value );
			// The adapter listens to every bar, and the ControlInfo tag set next tells
			// onProgressChanged which effect and control a bar belongs to; this matters because
			// row views are reused.
			sb.setOnSeekBarChangeListener(this);			
			ControlInfo cInfo = getItem(position);
			sb.setTag( cInfo );
			
			int range = sb.getMax();
			float poz = NativeGetControlValue(cInfo.pluginInstancePtr, cInfo.index);

			// The native value is scaled by the bar's max: with max 100 and value 0.37, the
			// progress is 37.
			int progress = (int)( range * poz );
			// This can fire onProgressChanged with fromUser false; the tag is already set, so that
			// callback reads the right ControlInfo and only updates the label.
			sb.setProgress( progress );
			tv.setText(cInfo.name);
			vv.setText( NativeGetFormattedControlValue(cInfo.pluginInstancePtr, cInfo.index) );
			
			return controlView;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			ControlInfo cInfo = (ControlInfo)seekBar.getTag();
			// Only user drags write to the effect. Progress 25 of max 100 sends 0.25.
			if( fromUser ) {
				int range = seekBar.getMax();
				float poz = (float)progress / (float)range;
				NativeSetControlValue( cInfo.pluginInstancePtr, cInfo.index, poz );
			}
			
			// The value label is found through the bar's parent, so in effect_control the label
			// must share the bar's ViewGroup. It is refreshed from native formatting on every
			// change, whether or not the user made it.
			View parent = (View)seekBar.getParent();
			TextView valueTextView = (TextView)parent.findViewById(R.id.textview_value);
			valueTextView.setText( 
					NativeGetFormattedControlValue(
							cInfo.pluginInstancePtr, cInfo.index) );
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			//intentionally empty
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//intentionally empty
		}
	}
	
	private static final String TAG = "Effect Box";
	/**
	 * Handle from InitNativeObject, passed to the native refresh calls and freed in onDestroyView;
	 * it is 0 until CreateView runs.
	 */
	private long nativePtr = 0;
	

	private native long InitNativeObject( int channelID );
	private native void ReleaseNativeObject( long nativePtr );
	private native void NativeRefreshFxAdapter( long nativeObjPtr );
	private native void NativeRefreshControlsAdapter( long nativeObjPtr );
	private native float NativeGetControlValue( long effectPtr, int index );
	private native String NativeGetFormattedControlValue( long effectPtr, int index );
	private native void NativeSetControlValue( long effectPtr, int index, float val );
	private native String[] NativeGetPresetsList( long effectPtr );
	private native int NativeGetPresetsNumber( long effectPtr );
	private native int NativeGetCurrentPreset( long effectPtr );
	private native void NativeSetPreset( long effectPtr, int presetID );
	private native boolean NativeDeletePreset( long effectPtr, int presetID );
	private native boolean NativeSavePreset( long effectPtr, String presetName );
	private native boolean NativeGetBypass( long effectPtr );
	private native void NativeSetBypass( long effectPtr, boolean bypass );
	
	
	/**
	 * The pointer and index given here are the ones the row's slider later reads and writes.
	 */
	private void AddElementToControlsAdapter( long nativeCallbackObject, int controlIndex, String controlName ) {
		controlsAdapter.add( new ControlInfo( nativeCallbackObject, controlIndex, controlName) );
	}
	
	private void AddElementToFxAdapter( String effectName, long nativeCallbackObject, boolean isBypassed ) {
		fxAdapter.add( new EffectInfo( effectName, nativeCallbackObject, isBypassed ) );
	}
	
	
	private long GetCurrentEffectPtr() {
		return currentEffect == null ? 0 : currentEffect.nativeInstance;
	}
		
	/**
	 * The channel is set on the field directly, not in arguments; CreateView reads it back from
	 * the "channel" key only when restoring saved state.
	 */
	public static EffectBox NewInstanceWithID( int channelID ) {
		EffectBox fragment = new EffectBox();
		fragment.theChannelID = channelID;
		return fragment;
	}
	
	private View theFragmentView;
	
	private int theChannelID = 0;

	private FxAdapter fxAdapter = null;
	private ListView fxListView = null;
	private ControlsAdapter controlsAdapter = null;
	private ListView controlsListView = null;
	private View controlsSection;
	private Spinner presetsSpinner;
	private ArrayAdapter<String> presetsAdapter;
	private ImageButton bypassButton;
	private EditText savePresetEditText;
	
    @Override
    public View CreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    	// When the fragment is re-created, the field starts at 0, so the saved channel replaces
    	// it.
    	if( savedInstanceState != null ) {
    		theChannelID = savedInstanceState.getInt( "channel" );
    	}

    	// The native object must exist before any refresh, because every refresh call passes
    	// nativePtr.
    	nativePtr = InitNativeObject( theChannelID );
    	
    	fxAdapter = new FxAdapter( this.getActivity(), android.R.layout.simple_list_item_checked );
    	controlsAdapter = new ControlsAdapter( this.getActivity(), android.R.layout.simple_list_item_1 );
    	presetsAdapter = new ArrayAdapter<String>( this.getActivity(), android.R.layout.simple_list_item_1 );

    	theFragmentView = inflater.inflate( R.layout.effect_box, container, false );
    	
    	controlsSection = findView( R.id.section_controls );
    	
    	fxListView = (ListView)findView( R.id.listview_effects );
    	fxListView.setAdapter(fxAdapter);
    	fxListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
    	fxListView.setOnItemClickListener(this);

    	controlsListView = (ListView)findView( R.id.listview_effect_parameters );
    	controlsListView.setAdapter(controlsAdapter);

    	findView( R.id.button_add ).setOnClickListener(this);
    	findView( R.id.button_nofx ).setOnClickListener(this);
    	findView( R.id.button_remove ).setOnClickListener(this);
    	
    	findView( R.id.button_close ).setOnClickListener(this);
    	
    	presetsSpinner = (Spinner)findView( R.id.spinner_presets );
    	presetsSpinner.setAdapter( presetsAdapter );
    	thisIsTheFirstFuckingDummyOnItemSelectedCall = true;
    	presetsSpinner.setOnItemSelectedListener(this);
    	
    	bypassButton = (ImageButton)findView( R.id.button_bypass );
    	bypassButton.setOnClickListener(this);
    	
    	findView( R.id.button_save_preset ).setOnClickListener(this);
    	findView( R.id.button_delete_preset ).setOnClickListener(this);
    	
    	// When restoring, the list is filled first, because SetCurrentEffect returns at once on an
    	// empty adapter. A saved -1 then hides the controls.
    	if( savedInstanceState != null ) {
    		RefreshFxAdapter();
    		SetCurrentEffect( savedInstanceState.getInt( "selected_effect" ) );
    	} else {
    		// A new box goes through SetChannelID, which refreshes the list, and then selects the
    		// last effect.
    		SelectLastEffect( theChannelID );
    	}

    	// This final refresh reruns ShowEmptyEffectListView now that currentEffect is known, so
    	// the controls section's visibility matches the selection.
    	RefreshFxAdapter();
    	
    	return theFragmentView;
    }
    
    private View findView( int controlID ) {
    	return theFragmentView.findViewById(controlID);
    }
    
    @Override
    public void onClick( View v ) {
    	switch( v.getId() ) {
    		case R.id.button_add:
    		// The add button and the empty-list button both open the effect chooser for this
    		// channel.
    		case R.id.button_nofx:
    			((StudioActivity)getActivity()).ShowEffectSelectionDialog(theChannelID);
    		break;
    		case R.id.button_remove:
    			if( currentEffect != null ) {
    				// The pointer is taken before SetCurrentEffect(-1) clears currentEffect, so
    				// the activity still gets the effect to remove after the controls are hidden.
    				long currentEffectPtr = currentEffect.nativeInstance;
    				SetCurrentEffect(-1);
    				((StudioActivity)getActivity()).RemoveEffect(theChannelID, currentEffectPtr);
    			}
    		break;
    		case R.id.button_close:
    			((StudioActivity)getActivity()).ShowEffectBox(theChannelID);
    		break;
    		case R.id.button_bypass:
    			OnBypassClicked();
    		break;
    		case R.id.button_save_preset:
    			ShowSavePresetDialog();
    		break;
    		case R.id.button_delete_preset:
    			DeleteCurrentPreset();    			
    		break;
    		default:
    			Log.e( "Effectbox", "button not handled" );
    		break;
    	}
    }
 
    @Override
    public void onDestroyView() {
    	// The native object is freed with the view; CreateView makes a new one if the view is
    	// built again.
    	ReleaseNativeObject( nativePtr );
    	super.onDestroyView();
    }
    
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
    	SetCurrentEffect( position );
    }
    
    void ResizeParentContainerView() {
    	Activity a = getActivity();
    	View vf  = a.getWindow().findViewById(R.id.container_bottom_panel);
    	ViewGroup.LayoutParams viewParams = vf.getLayoutParams();
    	// The height is 300 scaled by RenderingUtils.GetDip(): a factor of 2 gives 600 pixels.
    	viewParams.height = (int) (300 * RenderingUtils.GetDip());
    	vf.setLayoutParams( viewParams );
    	vf.requestLayout();
    }
    
    @Override
    protected void DummyTest() {
    }

    @Override
    protected long OnSurfaceChanged( Surface surface, int width, int height, int pixelFormat, long nativeObj ) {
    	return 0;
    }

    @Override
    protected long OnSurfaceCreated( Surface surface, int width, int height, int pixelFormat, nTrackFragment fragment ) {
    	return 0;
    }

    @Override
    protected void OnSurfaceDestroyed( long nativeObj ) {
    }

    void DeleteCurrentPreset() {
    	// The spinner row position serves as the preset ID, so the rows must keep the order
    	// NativeGetPresetsList returned.
    	int currentID = presetsSpinner.getSelectedItemPosition();
    	if(currentEffect != null) {
	    	// A false result is reported as a refusal to delete a default preset; on success the
	    	// spinner is refilled so the deleted row disappears.
	    	if( !NativeDeletePreset( currentEffect.nativeInstance, currentID ) ) {
	    		Toast.makeText(getActivity(), "Can't delete default presets!", Toast.LENGTH_LONG).show();
	    	} else {
	    		RefreshPresetsAdapter();
	    	}
    	}
    }
    
    /**
     * Set true before the spinner listener is attached, and when SetCurrentEffect changes the row;
     * the next onItemSelected call is skipped so neither applies a preset to the effect.
     */
    boolean thisIsTheFirstFuckingDummyOnItemSelectedCall = true;
    
    @Override
	public void onItemSelected(AdapterView<?> parent, View v,
									int position, long id) {
		// The call the flag marks is skipped. Other calls apply the preset and rebuild the
		// controls list.
		if(thisIsTheFirstFuckingDummyOnItemSelectedCall ) {
			// The flag is cleared here, so each time it is set, only one call is skipped.
			thisIsTheFirstFuckingDummyOnItemSelectedCall = false;
		} else {
			if( currentEffect != null ) {
				// Applying a preset changes the effect's parameters, which is why the controls and
				// presets lists are rebuilt afterwards.
				NativeSetPreset( currentEffect.nativeInstance, position );
			}
			RefreshControlsAdapter();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
    
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		outState.putInt( "channel", theChannelID );
		// The stored value is -1 when no row is highlighted; CreateView passes it back to
		// SetCurrentEffect.
		outState.putInt(  "selected_effect", fxAdapter.GetSelected() );
	}
	
	void SetBypassChecked( Boolean bypass ) {
		ImageButton v = (ImageButton)findView( R.id.button_bypass );
		// The Boolean tag records the shown state alongside the drawable.
		v.setTag( bypass );
		int resID = bypass ? R.drawable.panel_btn_bypass_on 
							: R.drawable.panel_btn_bypass_off;
		v.setImageResource( resID );
	}
	
	void SetCurrentEffect( int position ) {
		// With an empty list nothing changes, even for -1, so currentEffect and the controls
		// section keep their state.
		if( fxAdapter.getCount() == 0 ) {
			return;
		}
		// The highlight is set even for -1 and -2; for -2, SelectLastEffect then replaces it with
		// a real row.
		fxAdapter.SetSelected( position );
		if(position >= 0 ) {
			currentEffect = fxAdapter.getItem( position );
			NativeGetPresetsList( currentEffect.nativeInstance );
			// Rebuilding the controls also refills the presets spinner, which must happen before
			// the stored preset index is selected below.
			RefreshControlsAdapter();
			int currentPresetID = NativeGetCurrentPreset( currentEffect.nativeInstance );
			// The spinner is filled by RefreshControlsAdapter before the selection is set, so the
			// stored preset index has a matching row. A changed row is reported as a selection,
			// which is skipped so the effect's values are not reset to the preset.
			if( presetsSpinner.getSelectedItemPosition() != currentPresetID ) {
				thisIsTheFirstFuckingDummyOnItemSelectedCall = true;
			}
			presetsSpinner.setSelection(currentPresetID);
			// The bypass button is synced to the native state of the newly selected effect.
			boolean bypass = NativeGetBypass( currentEffect.nativeInstance );
			SetBypassChecked( bypass );
			controlsSection.setVisibility( View.VISIBLE );
		} else if( position == -1 ) { // no fx
			currentEffect = null;
			controlsSection.setVisibility( View.GONE );
		} else if( position == -2 ) { // go to last FX in list
			// -2 means the last row: with three effects, position 2 is selected.
			SelectLastEffect();
		} else {
			// Other negative values only log an error and leave currentEffect unchanged.
			Log.e( "EffectBox", "Invalid position index for SetCurrentEffect" );
		}
	}
	
    /**
     * Data of the selected row, null when no effect is chosen; every preset, bypass and save
     * action goes through its nativeInstance.
     */
    private EffectInfo currentEffect;

    public void RefreshChannelLabel() {
    	TextView tv = (TextView)findView( R.id.text_channel_name );
    	tv.setText(Channel.GetName( theChannelID ));
    }
    
    private void ClearControlsAdapter() {
    	controlsAdapter.clear();    	
    }

    private void ClearFxAdapter() {
    	fxAdapter.clear();
    }

    public void SelectLastEffect() {
    	// On an empty list nothing is selected and the current state stays as it is.
    	if( fxAdapter.getCount() > 0 ) {    		
    		SetCurrentEffect( fxAdapter.getCount()-1 );
    	}
    }

    public void SelectLastEffect( int channelID ) {
    	// SetChannelID refreshes the list for the new channel first, so the count checked next
    	// belongs to that channel.
    	SetChannelID( channelID );
    	SelectLastEffect();
    }

    public void UpdateBypassVisuals() {
    	if( currentEffect != null ) {
	    	boolean bypass = NativeGetBypass( currentEffect.nativeInstance );
	    	SetBypassChecked( bypass );
	    	// The list is refreshed so the effect's row text takes the bypass colour.
	    	RefreshFxAdapter();
    	}
    }
    
    private void ShowEmptyEffectListView( boolean yesno ) {
    	// Does nothing until CreateView has looked up the controls section.
    	if( controlsSection != null ) {
	    	if( yesno ) {
	    		controlsSection.setVisibility( View.GONE );
	    		// An empty chain hides the list and the controls and shows only the add-effect
	    		// button; otherwise the controls appear only if an effect is selected.
	    		fxListView.setVisibility( View.GONE );
	    		findView( R.id.button_nofx).setVisibility(View.VISIBLE);
	    	} else {
	    		int visible = currentEffect != null ? View.VISIBLE : View.GONE;
	    		controlsSection.setVisibility( visible );
	    		fxListView.setVisibility( View.VISIBLE );
	    		findView( R.id.button_nofx).setVisibility(View.GONE);
	    	}
    	}
    }
    
    private void RefreshFxAdapter() {
    	// The channel title is updated, the native side rebuilds the effect rows, and the row
    	// count then chooses between the empty layout and the list layout.
    	RefreshChannelLabel();
    	NativeRefreshFxAdapter( nativePtr );
    	ShowEmptyEffectListView( fxAdapter.getCount() == 0 );
    }
    
    private void RefreshControlsAdapter() {
    	NativeRefreshControlsAdapter( nativePtr );
    	RefreshPresetsAdapter();
    }
    
    private void RefreshPresetsAdapter() {
    	// The spinner is cleared and refilled from currentEffect, so an effect must be selected
    	// first.
    	presetsAdapter.clear();
    	String[] presets = NativeGetPresetsList( currentEffect.nativeInstance );
    	for(String s : presets ) {
    		presetsAdapter.add(s);
    	}
    }
    

    
	public void SetChannelID( int channelID ) {
		theChannelID = channelID;
		RefreshFxAdapter();
	}
	
	private void OnBypassClicked() {
		if( currentEffect != null ) {
			// The toggle starts from the native state, not the button's tag, and then both the
			// button and the list are redrawn.
			boolean currentBypassState = NativeGetBypass( currentEffect.nativeInstance );
			NativeSetBypass( currentEffect.nativeInstance, !currentBypassState );
			UpdateBypassVisuals();
		}
	}
	
	private void ShowSavePresetDialog() {

	    // 1. Instantiate an AlertDialog.Builder with its constructor
	    AlertDialog.Builder builder = new AlertDialog.Builder( this.getActivity() );

	    // 2. Chain together various setter methods to set the dialog characteristics
	    builder.setTitle("Choose name for preset to save");
	    // The text field is kept in a field so the Save callback can read it.
	    savePresetEditText = new EditText( this.getActivity());
	    builder.setView(savePresetEditText);
	    builder.setPositiveButton( "Save", new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				String presetName = savePresetEditText.getText().toString();
				// On success the spinner is refilled and its last row selected. If that changes
				// the row while the skip flag is clear, onItemSelected applies that preset.
				// Failure is reported as an attempt to overwrite a default preset.
				if(NativeSavePreset( currentEffect.nativeInstance, presetName )) {
					RefreshPresetsAdapter();
					presetsSpinner.setSelection(presetsAdapter.getCount()-1);
				} else {
		    		Toast.makeText(getActivity(), "Can't override a default preset!", Toast.LENGTH_LONG).show();					
				}
			}
		});	    
	    builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

	    					@Override
							public void onClick(DialogInterface dialog, int which) {
	    						dialog.cancel();
	    					}
	    				});

	    // 3. Get the AlertDialog from create()
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
}
