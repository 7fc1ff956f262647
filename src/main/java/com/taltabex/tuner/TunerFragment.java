/*
 * Hosts a tuner and equalizer view that native code draws on a SurfaceView, with an options panel
 * of spinners and checkboxes whose choices become integer option codes for native setters. Choices
 * are loaded from SharedPreferences on resume, replayed into native code when the surface is
 * created, and written back on pause. There are four modes: tuner or equalizer form, each shown as
 * spectrum or sonogram. Switching mode rebuilds the options panel and shows or hides the VU
 * meters, the equalizer buttons bar, ads and upgrade panels. Some spinners are locked behind a
 * purchase and snap back with an upgrade prompt when changed without it.
 */
package com.taltabex.tuner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SpinnerData;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.demo.DemoPurchaseInviteDialog;
import com.taltabex.studio.nTrackFragment;
import com.taltabex.tuner.pro.R;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for spinner selections, checkbox changes and button clicks, and each
 * handler dispatches on the view id. The host activity is cast to TunerProManager in several paths
 * and to StudioActivity for the close and effect-box buttons, so it must be of those types for
 * those paths to run without a ClassCastException.
 */
public class TunerFragment extends nTrackFragment 
									implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Name of the preferences file that holds most options; temperament, note naming and the base
	 * frequency are kept in PrefManager's common preferences instead.
	 */
	public static final String tunerPrefs = "nTrackTunerPreferences";
	public static final String TAG = "Tuner Activity";
		
	/**
	 * Integer command codes for SetSpectrumOptions, all offset from WM_USER. Many act as bases
	 * that onItemSelected adds a spinner position to, so position 2 of the peak-decay spinner
	 * sends 1024 + 272 + 2 = 1298.
	 */
	public static class TunerOpts
	{		
		public static final int TUNER_TOTAL_TEMPERAMENTS = 10;
		
		public static final int TUNER_PRESETS = 6;
		public static final int TUNER_QUANTUM_PRESETS = 6;		
		
		//almost everything goes through WM_USER. We offset everything by it.
		public static final int FFT_DIM_BASE = FreqRespOpts.WM_USER + 176;
		public static final int WINDOW_DIM_BASE = FreqRespOpts.WM_USER + 196;

		public static final int WINDOW_TYPE_BASE = FreqRespOpts.WM_USER + 216;
		public static final int XSCALE_TYPE_BASE = FreqRespOpts.WM_USER + 226;
		public static final int YSCALE_TYPE_BASE = FreqRespOpts.WM_USER + 230;
		public static final int ONOFF_BASE = FreqRespOpts.WM_USER + 234;
		public static final int EVERY_FFT_BASE = FreqRespOpts.WM_USER + 238;
		public static final int TUNER_BASE = FreqRespOpts.WM_USER + 259;
		public static final int ACTIVEUPDATE_BASE = FreqRespOpts.WM_USER + 258;
		public static final int DISPLAY_MODE_BASE = FreqRespOpts.WM_USER + 260;
		public static final int PEAK_BASE = FreqRespOpts.WM_USER + 267;
		public static final int PEAK_DECAY_BASE = FreqRespOpts.WM_USER + 272;
		public static final int PEAK_DECAY_RESET = FreqRespOpts.WM_USER + 271;
		public static final int PLOT_DIM = FreqRespOpts.WM_USER + 283;
		public static final int SHOWN_DETUNING_UNIT = FreqRespOpts.WM_USER + 291;
	    public static final int EQ_CURVED_LINES = FreqRespOpts.WM_USER + 288;
	    public static final int SPECTRUM_SMOOTH_INTERPOLATION = FreqRespOpts.WM_USER + 290;
	    public static final int SHOW_DENOISED_SPECTRUM = FreqRespOpts.WM_USER + 298;
	    public static final int TUNER_TEMPERAMENT = FreqRespOpts.WM_USER + 300;
		public static final int PITCH_DETECTION_TECHNIQUE = FreqRespOpts.WM_USER + 293;
		public static final int TUNER_QUANTUM_PRESET = FreqRespOpts.WM_USER + 313;
		public static final int TUNER_NOTE_NAMING = FreqRespOpts.WM_USER + 310;
		
		public static final int ANTIALIAS = FreqRespOpts.WM_USER + 282;
		
		public static final int TUNER_PRESET = FreqRespOpts.WM_USER + 319;
	}
	
    private native int GetHorizontalShadeIndex();
    private native int GetVerticalShadeIndex();
    private native int GetAnalysisHopSize();
    private native int GetAnalysisWindowSize();
    private native boolean GetIfRoundedCorners();
    private native float IsTunerTrackingFrequency();
    //non-visualization instance properties    
    private native void ShowTuner(boolean b);
    private native boolean IsTunerVisible();
    private native void ResetBaseFrequency();
      
    private native void SetHopSizeUsingOverlap(float value);
    
    /**
     * Live-monitor modes read and written through the native track calls; the equalizer view
     * cycles only between ON and OFF, while the tuner forms force NO_ECHO.
     */
    public static final int LIVE_UNKNOWN = -1;
    public static final int LIVE_NO_ECHO = 0;
    public static final int LIVE_ON = 1;
    public static final int LIVE_OFF = 2;
    
    private SharedPreferences tunerPreferences;
    private native void SetFreqResponseOptions(int what, boolean value);
    private native void NativeShowVuMeters(boolean b);
    private native int NativeGetTrackLiveMode();
    private native int NativeSetTrackLiveMode(int newMode);
    private native void NativeToggleSonogram(boolean b);       
    private native int NativeGetChannel();
    
    //lifecycle
    public native long InitializeTunerNativeWindow(
            Surface surface, int format, int w, int h, boolean showVu);
    private native long  ResizeTunerNativeWindow(
            Surface surface, int format, int w, int h, long nativeWindow);
    public native void NativeSurfaceDestroyed(long nativeWindow);

    //interface with preferences
    private native void SetSmoothRendering(boolean b);
    private native void SetSpectrumOptions(int what);
    private native void SetSonogramOptions(int what);    
        
    /**
     * Mode numbers stored in currentMode and saved state; IsEqualizerMode matches 2 and 3,
     * IsSonogramMode matches 1 and 3.
     */
    public static final int TUNER_SPECTRUM_VIEW = 0;
    public static final int TUNER_SONOGRAM_VIEW = 1;
    public static final int EQ_SPECTRUM_VIEW = 2;
    public static final int EQ_SONOGRAM_VIEW = 3;
         	    
    private DiapasonApp app;
    
    private boolean preferencesHaveBeenSet = false;
    
    /**
     * Set by LoadPreferences, so SetPreferencesOnNativeObjects loads values itself only when
     * onResume has not already done so.
     */
    boolean preferencesHaveBeenLoaded = false;
    
    /**
     * Options overlay toggled by ToggleOptionsMenu; optionsComposer is the single child of its
     * scroll area and is refilled on every mode switch.
     */
    private LinearLayout optionsPanel;    
    LinearLayout optionsComposer;
    
    private Button buttonCalibrateBaseFreq;
    /**
     * Read from native code when the options panel opens, where a negative value means no
     * frequency is being tracked. The calibrate button uses this captured value, not a fresh
     * reading, to choose between calibrating and resetting.
     */
    private float trackedFreq;
    /**
     * spinsList holds spinners anyone may change; proSpinsList holds spinners that, without a
     * purchase, get proSpinnerListener instead of this fragment.
     */
    private List<SpinnerData> spinsList;
    private List<SpinnerData> proSpinsList;
	/**
	 * Gate for the paid spinners. While a spinner's recorded previous value is -1, a callback only
	 * records the position, which absorbs the selection event Android fires when a spinner is laid
	 * out. A later change to anything other than the spinner's default opens a purchase prompt and
	 * sets the spinner back. This listener never forwards to onItemSelected, so gated changes do
	 * not reach native code.
	 */
	private AdapterView.OnItemSelectedListener proSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
		{
			SpinnerData tentativeSpinner = null;
			for (SpinnerData s : proSpinsList)
			{
				if (s.id != spinner.getId()) continue;
				Log.i(TAG, "Dummy listener, spinner " + s.name + " Prev value: " + s.GetPreviousValue() +
						" selected value: " + position + " pointer: " + spinner);
				if (s.GetPreviousValue() == -1)
				{
					s.SetPreviousValue(position);
					Log.i(TAG, "   Now its previous value is" + s.GetPreviousValue());
					return;
				}
				tentativeSpinner = s;
				break;
			}			
			if (tentativeSpinner != null)
			{
				// Choosing the default position is allowed and leaves the recorded previous value
				// as it was.
				if (spinner.getSelectedItemPosition() != tentativeSpinner.defaultValue)
				{
					// Studio demo builds get the demo purchase invite; other builds get the dialog
					// built by SetupProAlertBox.
					if (app.IsStudioDemo())
					{
			    		DemoPurchaseInviteDialog.Create(getActivity()).Show();
					}
					else
					{
						proAlert.show();
					}
					// Clearing the recorded value before setSelection makes the callback caused by
					// the revert take the -1 branch and record prevIndex instead of prompting
					// again. Example: default 0, recorded 0, user picks 3: prompt shown, recorded
					// value -1, setSelection(0), then the callback records 0.
					int prevIndex = tentativeSpinner.GetPreviousValue();
					tentativeSpinner.SetPreviousValue(-1);
					spinner.setSelection(prevIndex);
				}
			}				
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{}
	};    
		
    TableLayout spectrumOptions;
    TableLayout sonogramOptions;

	private int currentMode;

	private AlertDialog.Builder proAlertBuilder;

	private AlertDialog proAlert;
	
	private View theView = null;
	
	/**
	 * Mode comes from the fragment arguments, then from saved state if the fragment is being
	 * restored, so a mode chosen before a configuration change wins over the one it was opened
	 * with. Bundle.getInt yields 0, which is TUNER_SPECTRUM_VIEW, when a key is absent. Equalizer
	 * modes start without VU meters, stored options are pushed after the native window is created,
	 * and the mode is applied last.
	 */
	@Override
	protected long OnSurfaceCreated(Surface surface, int format, int w, int h, nTrackFragment parentFragment)
	{
        Log.v(TAG, ">>> surfaceCreated");		 		        
        int viewMode =  TUNER_SPECTRUM_VIEW;
        
        Bundle args = getArguments();
        if (args != null)
        {
        	viewMode = args.getInt("visualization_mode");
        }
        
        // savedState is assigned in CreateView, so it is the bundle from the latest view creation.
        if (savedState != null)
        {
        	viewMode = savedState.getInt("current_view_mode");
        }
                        
        boolean showVu = true;
        if (IsEqualizerMode(viewMode)) showVu = false;
        Log.d(TAG, "Tuner Mode: " + viewMode + " SavedState: " + savedState + " ShowVu: " + showVu);
        long nativeWindow = InitializeTunerNativeWindow(surface, format, w, h, showVu);
        SetPreferencesOnNativeObjects();
        SwitchVisualizationMode(viewMode);
        return nativeWindow;
	}
			
	@Override
	protected void OnSurfaceDestroyed(long nativeWindow)
	{
        Log.v(TAG, ">>> surfaceDestroyed");
        NativeSurfaceDestroyed(nativeWindow);
	}
			
	@Override
	protected long OnSurfaceChanged(Surface surface, int format, int w, int h, long nativeWindow)
	{
        Log.v(TAG, ">>> surface changed");
		return ResizeTunerNativeWindow(surface, format, w, h, nativeWindow);
	}
	
	/**
	 * Flips between spectrum and sonogram while keeping the tuner or equalizer form. In the studio
	 * demo only leaving sonogram is allowed: entering it shows a toast and the purchase invite and
	 * keeps the current mode.
	 */
	private void SwitchBetweenSpectrumAndSonogram()
	{		
		if (app.IsStudioDemo())
		{
			if (!IsSonogramMode(currentMode))
			{
				QuickAlert.Toast("Sonogram mode is only available in the full version or in n-Track Tuner Pro");
		    	DemoPurchaseInviteDialog.Create(getActivity()).Show();
				return;
			}
			else
			{
				//Im coming from sonogram
				SwitchVisualizationMode(IsEqualizerMode(currentMode), false);
				return;
			}
		}
		
		SwitchVisualizationMode(IsEqualizerMode(currentMode), !IsSonogramMode(currentMode));		
	}
			
	/**
	 * Sets up the calibrate button each time the options panel opens. Not tracking with the
	 * standard base frequency hides it; not tracking with a non-standard one offers a reset
	 * showing the current value; tracking offers calibration at the tracked frequency.
	 */
	void SetupBaseFrequencyCalibrationButton()
	{
		trackedFreq = IsTunerTrackingFrequency();
		// Truncates, not rounds, to three decimals: 440.12345 becomes 440123.45, then int 440123,
		// then 440.123.
		float value = (float)((int)(app.GetBaseFreq() * 1000.0F) / 1000.0); 
		if (trackedFreq < 0)
		{
			if (!app.IsBaseFreqNonStandard())
			{
				buttonCalibrateBaseFreq.setVisibility(View.GONE);
			}
			else
			{
				buttonCalibrateBaseFreq.setVisibility(View.VISIBLE);
				buttonCalibrateBaseFreq.setText(getString(R.string.reset_base_freq) + " (" + value + " Hz)");			
			}
		}
		else
		{
			buttonCalibrateBaseFreq.setVisibility(View.VISIBLE);
			buttonCalibrateBaseFreq.setText(getString(R.string.calibrate_base_freq) + " " + trackedFreq + "Hz");
		}
	}
	
	/**
	 * Preferences are reloaded on every resume, but listeners are attached only once per view,
	 * because listenersAreSet is cleared only in onDestroyView.
	 */
	@Override
	public void onResume()
	{
		super.onResume();		
		Log.i(TAG, "Resuming tuner...");
		LoadPreferences();
		if (!listenersAreSet) SetupListeners();
	}
		
	@Override
	public void onDestroy()
	{
		Log.i(TAG, ">>> Tuner FRAGMENT DESTROY.");
	    super.onDestroy();
	}
		
	private boolean IsEqualizerMode(int mode)
	{
		return mode == EQ_SPECTRUM_VIEW 
				||
			   mode == EQ_SONOGRAM_VIEW;
	}
		
	private void ShowButtonsBar(boolean b)
	{
		Log.i(TAG, "Show buttons bar: " + b);
		findViewById(R.id.container_eq_buttons).setVisibility(b ? View.VISIBLE : View.GONE);		
	}
		
	private boolean IsSonogramMode(int mode)
	{
		return mode == TUNER_SONOGRAM_VIEW 
				|| mode == EQ_SONOGRAM_VIEW;
	}
		
	/**
	 * Maps the two flags to a mode: neither gives TUNER_SPECTRUM_VIEW (0), sonogram only gives 1,
	 * equalizer only gives 2, both give 3.
	 */
	public void SwitchVisualizationMode(boolean eqForm, boolean sonogramForm)
	{
		int viewMode = TUNER_SPECTRUM_VIEW;
		if (eqForm && !sonogramForm) viewMode = EQ_SPECTRUM_VIEW;
		else if (eqForm && sonogramForm) viewMode = EQ_SONOGRAM_VIEW;
		else if (!eqForm && sonogramForm) viewMode = TUNER_SONOGRAM_VIEW;
		SwitchVisualizationMode(viewMode);
	}
	
	/**
	 * Applies a mode to both native code and the UI, and records it in currentMode for toggling,
	 * refreshing and saved state. The options panel is closed because its contents are rebuilt
	 * here.
	 */
	public void SwitchVisualizationMode(int mode)
	{				
		Log.i(TAG, "Switch to visualizationmode: " + mode);
		currentMode = mode;
		optionsPanel.setVisibility(View.GONE);
		// A view can have only one parent, so the tables must be detached before being added again
		// below; adding a table that already has a parent throws IllegalStateException.
		optionsComposer.removeAllViews();
		Log.i(TAG, "Toggle sonogram:" + IsSonogramMode(mode));
		NativeToggleSonogram(IsSonogramMode(mode));		
		
		if (IsEqualizerMode(mode))
		{
			NativeShowVuMeters(false);
			// In equalizer modes the monitor button depends on the track channel, which UpdateView
			// reads from native code.
			ShowButtonsBar(true);
			UpdateView(NativeGetChannel());
		}
		else
		{
			// Tuner forms always reset live monitoring to NO_ECHO before showing the VU meters.
			SetTrackLiveMode(LIVE_NO_ECHO);
			NativeShowVuMeters(true /*is tuner view so show vu meters*/);
			ShowButtonsBar(false);			
		}
		
		ImageButton spectrumOrSonogram = (ImageButton)findViewById(R.id.button_spectrum_sonogram);		
		spectrumOrSonogram.setImageResource(
				IsSonogramMode(currentMode)
				? R.drawable.panel_btn_sonogram
				: R.drawable.panel_btn_spectrum);
		// The tuner table always comes first, followed by the sonogram or spectrum table for the
		// new mode.
		optionsComposer.addView(tunerOptions);					
	    if (IsSonogramMode(mode))
	    {
	    	optionsComposer.addView(sonogramOptions);
	    }
	    else
	    {
			optionsComposer.addView(spectrumOptions);
	    }
	    
		// The get-pro panel appears only in tuner sonogram view and ads only in tuner spectrum
		// view, each only while ads removal is not purchased; both stay hidden in equalizer modes.
		boolean adsRemovalPurchased = ((TunerProManager)getActivity()).IsAdsRemovalPurchased();
		if (mode == TUNER_SONOGRAM_VIEW)
		{
			ShowGetProPanel(!adsRemovalPurchased);			
			
		}
		else
		{
			ShowGetProPanel(false);
		}
		
		if (mode == TUNER_SPECTRUM_VIEW)
		{
			ShowAds(!adsRemovalPurchased);
		}
		else
		{
			ShowAds(false);
		}
		
		// The remove-ads button and its separator are hidden in pro or studio builds or after the
		// purchase, whatever the mode.
		boolean noAds = app.IsPro() || app.IsStudio() || adsRemovalPurchased;
		findViewById(R.id.remove_ads).setVisibility(noAds ? View.GONE : View.VISIBLE);
		findViewById(R.id.ads_separator_line).setVisibility(noAds ? View.GONE : View.VISIBLE);
		
	}			
	
	private boolean IsTunerProPurchased()
	{
		TunerProManager activity = (TunerProManager)getActivity();
		if (activity == null) return false;
		return activity.IsAdsRemovalPurchased();
	}
		
	private void ShowAds(boolean b)
	{
		Log.i(TAG, "Show ads (tuner fragment): " + b);
		((TunerProManager)getActivity()).ShowAds(b);
	}
			
	private void ShowGetProPanel(boolean b)
	{
		Log.i(TAG, "Show get pro panel: " + b);
		// The second get-pro button's label is rebuilt with the current price each time the panel
		// is shown.
		findViewById(R.id.getpro_panel).setVisibility(b ? View.VISIBLE : View.GONE);
		if (b)
		{
			((Button)findViewById(R.id.get_pro_button2)).setText(getString(R.string.get_pro) + app.GetPriceInBraces());
		}
	}
	
	TableLayout tunerOptions;
	
	/**
	 * Order matters: SetupOptionsPanel inflates the option tables that InitSpinnersList hands to
	 * each SpinnerData, and the private findViewById needs theView set first. InitSpinnersList
	 * also reads tunerPreferences and app, which onCreate sets.
	 */
	@Override
	public View CreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		theView = inflater.inflate(R.layout.tuner, container, false);
		SetupOptionsPanel();
		InitSpinnersList();
		Bundle args = getArguments();
		int visualizationMode = TUNER_SPECTRUM_VIEW;
		if (args != null)
		{
			visualizationMode = args.getInt("visualization_mode");
		}
		// The buttons bar is set from the arguments alone; saved state is applied later, when the
		// surface is created.
		ShowButtonsBar(IsEqualizerMode(visualizationMode));
	    SetupNativeWindowView((SurfaceView)findViewById(R.id.tunerSurfaceView), true);
	    savedState = savedInstanceState;
	    SetupProAlertBox();
	    findViewById(R.id.button_spectrum_sonogram).setOnClickListener(this);
	    findViewById(R.id.button_close_fragment).setOnClickListener(this);
	    findViewById(R.id.button_show_effect_box).setOnClickListener(this);
	    findViewById(R.id.button_monitor_mode).setOnClickListener(this);
	    findViewById(R.id.button_toggle_tuner).setOnClickListener(this);
		return theView;
	}
			
	private Bundle savedState = null;
	/**
	 * Caches the application and the tuner preferences file used by the spinner lists and by the
	 * load and save paths.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, ">>> Creating Tuner FRAGMENT...");
		app = (DiapasonApp)getActivity().getApplication();
		tunerPreferences = getActivity().getSharedPreferences(tunerPrefs, Context.MODE_PRIVATE);
	}
			
	/**
	 * Clearing the flag makes the next onResume attach listeners to the views of the new layout.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.i(TAG, "Tuner OnDestroyView");		
		listenersAreSet = false;
	}
	
	/**
	 * Searches only the inflated layout, so it works only after CreateView has set theView.
	 */
	private View findViewById(int id)
	{
		return theView.findViewById(id);
	}
	
	/**
	 * Inflates the three option tables without a parent so they can be moved in and out of
	 * optionsComposer. A ScrollView holds one direct child, so the tables are stacked in a
	 * vertical LinearLayout placed inside it.
	 */
	private void SetupOptionsPanel()
	{
		optionsPanel = (LinearLayout)findViewById(R.id.options_panel);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		ScrollView optionsArea = (ScrollView)optionsPanel.findViewById(R.id.options_area);
		sonogramOptions = (TableLayout)inflater.inflate(R.layout.sonogramoptions, null);
		tunerOptions = (TableLayout)inflater.inflate(R.layout.tuneroptions, null);
		spectrumOptions = (TableLayout)inflater.inflate(R.layout.spectrumoptions, null);
		optionsComposer = new LinearLayout(getActivity());
		optionsComposer.setOrientation(LinearLayout.VERTICAL);
		optionsArea.addView(optionsComposer);
		optionsComposer.addView(tunerOptions);
		optionsComposer.addView(spectrumOptions);
		((Button)findViewById(R.id.button_options_done)).setOnClickListener(this);
	}
	
	@Override
	protected void DummyTest()
	{}
	
	public void RefreshVisualization()
	{
		SwitchVisualizationMode(currentMode);
	}
	
	/**
	 * A channel of -1 hides the monitor button. Otherwise NO_ECHO and UNKNOWN are turned into OFF,
	 * since the equalizer cycles only ON and OFF: a live mode of 0 becomes 2, while 1 or 2 is
	 * re-sent unchanged, which also refreshes the icon.
	 */
	public void UpdateView(int channel)
	{		
		if (channel == -1)
		{
			findViewById(R.id.button_monitor_mode).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.button_monitor_mode).setVisibility(View.VISIBLE);
			int liveMode = GetTrackLiveMode();			
			SetTrackLiveMode(liveMode == LIVE_NO_ECHO || liveMode == LIVE_UNKNOWN ? LIVE_OFF : liveMode);
		}
	}
	
	/**
	 * Builds the upgrade dialog once per view; the paid-spinner gate shows it, the positive button
	 * starts the ads-removal purchase, and the negative button cancels.
	 */
	private void SetupProAlertBox()
	{
		proAlertBuilder = new AlertDialog.Builder(getActivity());
	    proAlertBuilder.setMessage(getString(R.string.get_pro_to_enable_feature));
	    proAlertBuilder.setPositiveButton(getString(R.string.get_pro), 
	    		new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
			}
	    });
	    proAlertBuilder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
	    });
	    proAlert = proAlertBuilder.create();
	}

	private void StartTunerProPurchase()
	{
		TunerProManager activity = (TunerProManager)getActivity();
		if (activity != null) activity.StartPurchaseForAdsRemoval();
	}

	/**
	 * Every purchase button leads to the same ads-removal purchase flow.
	 */
	@Override
	public void onClick(View v)
	{		
		switch (v.getId())
		{
			case R.id.get_pro_button2:
			case R.id.get_pro_button:
			case R.id.remove_ads:
                ((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
				break;
			case R.id.button_options_done:
				optionsPanel.setVisibility(View.GONE);
				break;
			case R.id.button_close_fragment:
				((StudioActivity)getActivity()).ToggleEqualizer();
				break;
			case R.id.button_spectrum_sonogram:
				SwitchBetweenSpectrumAndSonogram();
				break;
			case R.id.button_show_effect_box:
				((StudioActivity)getActivity()).ShowEffectBox(NativeGetChannel());
				break;
			case R.id.button_toggle_tuner:
				ShowTuner(!IsTunerVisible());
				break;
			case R.id.button_monitor_mode: 
				OnMonitorModeClick();
				break;
			case R.id.button_calibrate_base_freq:
				// Uses trackedFreq captured when the options panel opened: non-negative calibrates
				// to it, negative resets to the default. Both paths close the panel.
				if (trackedFreq >= 0)
				{
					app.CalibrateBaseFreq(trackedFreq);
					Toast.makeText(		getActivity().getApplicationContext(), 
										getString(R.string.calibrated_at) + " " + app.GetBaseFreq() + " Hz", 
										Toast.LENGTH_LONG).show();
				}
				else
				{
					app.ResetBaseFreq();
					Toast.makeText( 	getActivity().getApplicationContext(), 
										getString(R.string.base_frequency_back_to_default), 
										Toast.LENGTH_LONG).show();
				}
				optionsPanel.setVisibility(View.GONE);
				break;
			case R.id.button_peak_reset:
				SetSpectrumOptions(TunerOpts.PEAK_DECAY_RESET);
				break;				
			default:
				Log.i(TAG, "default. ID: " + v.getId());
		}
	}
	
	/**
	 * Each entry is given a spinner id, a preference key, the table holding the spinner, a default
	 * position and the preferences it is stored in. Plot thickness defaults to position 2 above
	 * 320 dpi and to 0 otherwise.
	 */
	private void InitSpinnersList()
	{
		spinsList = Arrays.asList(
			new SpinnerData(
				R.id.spin_mistuning_unit, 
				"mistuning_unit", 
				tunerOptions, 1, tunerPreferences),
			new SpinnerData(
				R.id.spin_denoised_spectrum, 
				"show_denoised_spectrum", 
				spectrumOptions, 
				0, tunerPreferences),
			new SpinnerData(
				R.id.spin_window_size, 
				"window_size", 
				spectrumOptions, 
				0, tunerPreferences),
			new SpinnerData(
				R.id.spin_scale, 
				"scale", 
				spectrumOptions, 1, tunerPreferences),
			new SpinnerData(
				R.id.spin_plot_thickness, 
				"plot_thickness", 
				spectrumOptions, 
				RenderingUtils.GetDpi() > 320 ? 2 : 0, tunerPreferences),
			new SpinnerData(
				R.id.spin_plot_mode, 
				"plot_mode", 
				spectrumOptions, 
				0, tunerPreferences),
			new SpinnerData(
				R.id.spin_display_type, 
				"display_type", 
				spectrumOptions, 
				0, tunerPreferences),
			new SpinnerData(
				R.id.spin_peak_decay, 
				"peak_decay", 
				spectrumOptions, 
				2, tunerPreferences),
			new SpinnerData(
				R.id.spin_ampl_range, 
				"ampl_range", 
				spectrumOptions, 
				2, tunerPreferences),			
			new SpinnerData(
				R.id.spin_sonogram_colors, 
				"sonogram_colors", 
				sonogramOptions, 
				2, tunerPreferences),
			new SpinnerData(
				R.id.spin_sonogram_vertical_gradient, 
				"sonogram_vertical_gradient", 
				sonogramOptions, 
				1, tunerPreferences),
			new SpinnerData(
				R.id.spin_sonogram_horizontal_gradient, 
				"sonogram_horizontal_gradient", 
				sonogramOptions, 
				1, tunerPreferences),
				new SpinnerData(
					R.id.spin_sonogram_freq_scale, 
					"sonogram_freq_scale", 				    
					sonogramOptions, 
					3, tunerPreferences)
				
		);
		
		// Temperament and note naming are stored in the common preferences. The note-naming
		// default is the app's current convention, which onItemSelected writes back, so the two
		// stay in step.
		proSpinsList = Arrays.asList(
			new SpinnerData(	
				R.id.spin_detection_technique, 
				"detection_technique", 
				tunerOptions, 
				0, tunerPreferences),
			new SpinnerData(	
				R.id.spin_tuned_quantum, 
				"tuned_quantum", 
				tunerOptions, 
				3, tunerPreferences),
			new SpinnerData(	
				R.id.spin_tuner_preset, 
				"tuner_preset", 
				tunerOptions, 
				0, tunerPreferences),
			new SpinnerData(
				R.id.spin_temperament, 
				"temperament", 
				tunerOptions, 
				0, PrefManager.GetCommonPreferences()),
			new SpinnerData(
				R.id.spin_note_naming, 
				"note_naming", 
				tunerOptions, 
				app.noteNamingConvention, PrefManager.GetCommonPreferences()),
				new SpinnerData(
				R.id.spin_scale, 
				"scale", 
				spectrumOptions, 1, tunerPreferences)				
		);
		
	}
	
	/**
	 * Loads every spinner and both checkboxes. Smooth rendering defaults to on only when SDK_INT
	 * is above 10.
	 */
	private void LoadPreferences()
	{
		for (SpinnerData s : spinsList)
		{			
			s.LoadValue();
		}
		for (SpinnerData s : proSpinsList)
		{			
			s.LoadValue();
		}
		((CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners)).setChecked(
				tunerPreferences.getBoolean("rounded_corners", false));
		((CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering)).setChecked(
				tunerPreferences.getBoolean("smooth_rendering", Build.VERSION.SDK_INT > 10));
		
		// The saved base frequency falls back to the app's current one and is applied with
		// CalibrateBaseFreq.
		float value = PrefManager.GetCommonPreferences().getFloat("baseFrequency", app.GetBaseFreq());
		app.CalibrateBaseFreq(value);
		preferencesHaveBeenLoaded = true;
	}
	
    boolean listenersAreSet = false;
    private int calibrateMode = 0;
	/**
	 * Must run after LoadPreferences and CreateView, since it looks up buttons in the option
	 * tables and the layout.
	 */
	void SetupListeners()
	{
		buttonCalibrateBaseFreq = (Button)tunerOptions.findViewById(R.id.button_calibrate_base_freq);
		buttonCalibrateBaseFreq.setOnClickListener(this);
		Button button = (Button)spectrumOptions.findViewById(R.id.button_peak_reset);
		button.setOnClickListener(this);
				
		((Button)findViewById(R.id.remove_ads)).setOnClickListener(this);
		((Button)findViewById(R.id.get_pro_button)).setOnClickListener(this);
		((Button)findViewById(R.id.get_pro_button2)).setOnClickListener(this);
		
		for (SpinnerData s : spinsList)
		{			
			s.SetListener(this);		
		}
		CheckBox checkRoundedCorners = (CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners);
		checkRoundedCorners.setOnCheckedChangeListener(this);
		CheckBox checkSmoothRendering = (CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering);
		checkSmoothRendering.setOnCheckedChangeListener(this);
		
		// The purchase state is read once here, so a purchase made later switches the paid
		// spinners to this fragment only when listeners are set up again for a new view.
		boolean tunerPurchased = ((TunerProManager)getActivity()).IsAdsRemovalPurchased();
	    if (app.IsStudioDemo())
	    {
			for (SpinnerData s : proSpinsList)
			{			
				s.SetListener(proSpinnerListener);		
			}	    	
	    }
	    else
	    {
	    	if (!app.IsStudio() && !app.IsPro() && !tunerPurchased)
	    	{
				for (SpinnerData s : proSpinsList)
				{			
					s.SetListener(proSpinnerListener);		
				}
	    	}
	    	else
	    	{
				for (SpinnerData s : proSpinsList)
				{			
					s.SetListener(this);		
				}
	    	}
	    }	    				
		
		listenersAreSet = true;		
	}			
	
	/**
	 * Pushes every stored choice into native code by replaying the spinner positions through
	 * onItemSelected and the checkbox states through onCheckedChanged; the unused view argument
	 * may be null. Fixed settings follow the replay: overlap 0, window type base + 2, peak decay
	 * base + 4, and the 24 frequency range.
	 */
	private void SetPreferencesOnNativeObjects()
	{
		if (!preferencesHaveBeenLoaded) LoadPreferences();
		
		for (SpinnerData s : spinsList)
		{			
			onItemSelected(s.GetSpinner(), null, s.GetSelection(), 0);
		}
		for (SpinnerData s : proSpinsList)
		{			
	   		onItemSelected(s.GetSpinner(), null, s.GetSelection(), 0);
		}
		
		CheckBox checkRoundedCorners = (CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners);
		CheckBox checkSmoothRendering = (CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering);
		
		onCheckedChanged(checkRoundedCorners, checkRoundedCorners.isChecked());
		onCheckedChanged(checkSmoothRendering, checkSmoothRendering.isChecked());
		
		SetHopSizeUsingOverlap(0);
		SetSpectrumOptions(TunerOpts.WINDOW_TYPE_BASE + 2);
		SetSpectrumOptions(TunerOpts.PEAK_DECAY_BASE + 4);
		SetFreqResponseOptions(FreqRespOpts.IDC_FREQRANGE24, false);
	}
	
	/**
	 * Frequency-response codes shared by SetFreqResponseOptions and SetSonogramOptions, offset
	 * from WM_USER, which is 1024.
	 */
	public static class FreqRespOpts
	{
		public static final int WM_USER = 1024;    
	    public static final int IDC_SHOWFULLSCREEN = WM_USER + 25;
	    public static final int IDC_SHOWFULLSCREENOFF = WM_USER + 26;
	    public static final int IDC_SHOWSPECTRUM = WM_USER + 100;
	    public static final int IDC_SWITCHLOG = WM_USER + 19;
	    public static final int IDC_SHOWEQRESPONSE = WM_USER + 22;
	    public static final int IDC_SHOWEQHANDLES = WM_USER + 23;
	    public static final int IDC_RANGE15 = WM_USER + 21;
	    public static final int IDC_RANGE30 = WM_USER + 20;
	    public static final int IDC_RANGE45 = WM_USER + 52;
	    public static final int IDC_RANGE10 = WM_USER + 53;
	    public static final int IDC_SHOWTUNER = WM_USER + 54;
	    public static final int IDC_SHOWAXISX = WM_USER + 50;
	    public static final int IDC_SHOWAXISY = WM_USER + 51;
	    public static final int IDC_FREQRANGE24 = WM_USER + 57;
	    public static final int IDC_FREQRANGE48 = WM_USER + 58;
	    public static final int IDC_FREQRANGE96 = WM_USER + 59;
	    public static final int IDC_FULLSCREEN_LEAVEONKILLFOCUS = WM_USER + 55;
	    public static final int IDC_RANGE90 = WM_USER + 56;
	    public static final int IDC_SCALE_LIN = WM_USER + 60;
	    public static final int IDC_SCALE_LOG = WM_USER + 61;
	    public static final int IDC_SCALE_MEL = WM_USER + 62;
	    public static final int IDC_SCALE_BARK = WM_USER + 63;
	    	
	}
	
	/**
	 * Sonogram command codes for SetSonogramOptions; the gradient and colour codes are bases to
	 * which a spinner position is added.
	 */
	public static class SonogramOpts
	{
		public static final int SHOW_SONOGRAM = FreqRespOpts.WM_USER + 325;
		
	    public static final int SONOGRAM_HORIZ_GRADIENT = FreqRespOpts.WM_USER + 326;	    
		public static final int SONOGRAM_VERTICAL_GRADIENT = FreqRespOpts.WM_USER + 332;
		public static final int SONOGRAM_SENSIBILITY = FreqRespOpts.WM_USER + 348;
		public static final int SONOGRAM_COLORS = FreqRespOpts.WM_USER + 338;
		public static final int SONOGRAM_SCROLLING = FreqRespOpts.WM_USER + 359;
		public static final int SONOGRAM_GRID = FreqRespOpts.WM_USER + 358;
		public static final int SONOGRAM_DISABLE = FreqRespOpts.WM_USER + 360;
		public static final int SONOGRAM_SPLIT = FreqRespOpts.WM_USER + 361;
		public static final int SONOGRAM_ACTIVE_UPDATE = FreqRespOpts.WM_USER + 362;		
		public static final int SONOGRAM_SCALE_TYPE = FreqRespOpts.WM_USER + 363;
	}
	
	/**
	 * Opening the panel first refreshes the calibrate button, the peak and processing lines, and
	 * the two gradient spinners from native state, so the panel shows current values.
	 */
	public void ToggleOptionsMenu()
	{
		if (optionsPanel.getVisibility() == View.VISIBLE)
		{
			optionsPanel.setVisibility(View.GONE);
		}
		else 
		{
			SetupBaseFrequencyCalibrationButton();
			
		    final Spinner displayTypeSpin = (Spinner)spectrumOptions.findViewById(R.id.spin_display_type);
		    ShowPeakRelatedOptions(displayTypeSpin.getSelectedItemPosition() != 0);
		    
			ShowTunerProcessingRelatedOptions(((Spinner)tunerOptions.findViewById(R.id.spin_detection_technique)).getSelectedItemPosition());
			
			Spinner s = (Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_horizontal_gradient);
			s.setSelection(GetHorizontalShadeIndex());
			
			s = (Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_vertical_gradient);
			s.setSelection(GetVerticalShadeIndex());
			
			optionsPanel.setVisibility(View.VISIBLE);
		}
	}	
		
	/**
	 * Detection technique positions 0 and 2 show the denoised-spectrum and tuner-preset lines; any
	 * other position hides them.
	 */
	private void ShowTunerProcessingRelatedOptions(int pos)
	{
		boolean show = 
				pos == 0
				|| 2 == pos;		
		
		spectrumOptions.findViewById(R.id.denoised_spectrum_line).setVisibility(
				show ? View.VISIBLE : View.GONE);
		
		tunerOptions.findViewById(R.id.tuner_preset_line).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Peak decay and peak reset lines show for any display type other than position 0.
	 */
	private void ShowPeakRelatedOptions(boolean value)
	{
		 spectrumOptions.findViewById(R.id.peak_decay_line).setVisibility(
				 value ? View.VISIBLE : View.GONE);
		 spectrumOptions.findViewById(R.id.peak_reset_line).setVisibility(
				 value ? View.VISIBLE : View.GONE);
	}
		
	/**
	 * Sends the mode to native code, then updates the monitor icon; NO_ECHO and unknown modes pass
	 * resource id 0.
	 */
	private void SetTrackLiveMode(int mode)
	{
		NativeSetTrackLiveMode(mode);
		int resId = 0;
		switch (mode)
		{
		case LIVE_ON:			
			resId = R.drawable.live_monitor_on;
			break;
		case LIVE_NO_ECHO:
			break;
		case LIVE_OFF:
			resId = R.drawable.live_monitor_off;
			break;
		default:
			Log.e(TAG, "Non existent live mode");
			break;
		}
		
		((ImageButton)findViewById(R.id.button_monitor_mode)).setImageResource(resId);		
	}
	
	private int GetTrackLiveMode()
	{
		return NativeGetTrackLiveMode();										
	}
	
	/**
	 * Cycles ON to OFF and any other valid mode, that is OFF, to ON; NO_ECHO and UNKNOWN are
	 * logged and go to OFF.
	 */
	private void OnMonitorModeClick()
	{
		int mode = GetTrackLiveMode();
		switch (mode)
		{
		case LIVE_ON:
			mode = LIVE_OFF;
			break;			
		case LIVE_NO_ECHO:
		case LIVE_UNKNOWN:
			Log.e(TAG, "Invalid Live Mode for equalizer view: " + mode);
			mode = LIVE_OFF;
			break;			
		default:
			mode = LIVE_ON;
			break;
		}
		SetTrackLiveMode(mode);		
	}
	
	/**
	 * Turns a spinner position into a native command, mostly as base plus position. Ids not listed
	 * here are ignored.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		if (parent.getId() == R.id.spin_window_size)
		{			
			// Window size skips six codes past its base: position 3 sends 1024 + 196 + 6 + 3 =
			// 1229.
			SetSpectrumOptions(TunerOpts.WINDOW_DIM_BASE + 6 + pos);
		}
		else if (parent.getId() == R.id.spin_mistuning_unit)
		{
			SetSpectrumOptions(TunerOpts.SHOWN_DETUNING_UNIT + pos);
		}
		else if (parent.getId() == R.id.spin_plot_thickness)
		{
			SetSpectrumOptions(TunerOpts.PLOT_DIM + pos);
		}
		else if (parent.getId() == R.id.spin_scale)
		{
			// Positions 0 to 3 pick linear, log, mel or bark; any other position sends 0.
			int whatToSend = 0;
			switch (pos)
			{
			case 0:
				whatToSend = FreqRespOpts.IDC_SCALE_LIN;
				break;
			case 1:
				whatToSend = FreqRespOpts.IDC_SCALE_LOG;
				break;
			case 2:
				whatToSend = FreqRespOpts.IDC_SCALE_MEL;
				break;
			case 3:
				whatToSend = FreqRespOpts.IDC_SCALE_BARK;
				break;
			}
				
			SetFreqResponseOptions(whatToSend, false);			
		}
		else if (parent.getId() == R.id.spin_sonogram_freq_scale)
		{
			int whatToSend = 0;
			switch (pos)
			{
			case 0:
				whatToSend = FreqRespOpts.IDC_SCALE_LIN;
				break;
			case 1:
				whatToSend = FreqRespOpts.IDC_SCALE_LOG;
				break;
			case 2:
				whatToSend = FreqRespOpts.IDC_SCALE_MEL;
				break;
			case 3:
				whatToSend = FreqRespOpts.IDC_SCALE_BARK;
				break;
			}
				
			SetSonogramOptions(whatToSend);			
		}
		else if (parent.getId() == R.id.spin_plot_mode)
		{
			// Plot mode is shifted by one, so position 0 sends DISPLAY_MODE_BASE + 1.
			SetSpectrumOptions(TunerOpts.DISPLAY_MODE_BASE + pos + 1);
		}				
		else if (parent.getId() == R.id.spin_display_type)
		{
			// The display type also sets whether the peak-related option lines are visible.
			SetSpectrumOptions(TunerOpts.PEAK_BASE + pos);
			ShowPeakRelatedOptions(pos != 0);
		}
		else if (parent.getId() == R.id.spin_peak_decay)
		{
			SetSpectrumOptions(TunerOpts.PEAK_DECAY_BASE + pos);
		}
		else if (parent.getId() == R.id.spin_sonogram_horizontal_gradient)
		{			
			SetSonogramOptions(SonogramOpts.SONOGRAM_HORIZ_GRADIENT + pos);
		}
		else if (parent.getId() == R.id.spin_sonogram_vertical_gradient)
		{
			SetSonogramOptions(SonogramOpts.SONOGRAM_VERTICAL_GRADIENT + pos);
		}
		else if (parent.getId() == R.id.spin_sonogram_colors)
		{
			SetSonogramOptions(SonogramOpts.SONOGRAM_COLORS + pos);
		}		
		else if (parent.getId() == R.id.spin_ampl_range)
		{
			// Amplitude range positions 0 to 4 map to the 10, 15, 30, 45 and 90 range codes;
			// others send 0.
			int whatToSend = 0;
			switch (pos)
			{
			case 0:
				whatToSend = FreqRespOpts.IDC_RANGE10;
				break;
			case 1:
				whatToSend = FreqRespOpts.IDC_RANGE15;
				break;
			case 2:
				whatToSend = FreqRespOpts.IDC_RANGE30;
				break;
			case 3:
				whatToSend = FreqRespOpts.IDC_RANGE45;
				break;
			case 4:
				whatToSend = FreqRespOpts.IDC_RANGE90;
				break;
			}
				
			SetFreqResponseOptions(whatToSend, false);			
		}
		else if (parent.getId() == R.id.spin_detection_technique)
		{			
			SetSpectrumOptions(TunerOpts.PITCH_DETECTION_TECHNIQUE + pos);			
			ShowTunerProcessingRelatedOptions(pos);
		}
		else if (parent.getId() == R.id.spin_denoised_spectrum)
		{
			SetSpectrumOptions(TunerOpts.SHOW_DENOISED_SPECTRUM + pos);
		}
		else if (parent.getId() == R.id.spin_temperament)
		{
			SetSpectrumOptions(TunerOpts.TUNER_TEMPERAMENT + pos);			
		}
		else if (parent.getId() == R.id.spin_note_naming)
		{
			SetSpectrumOptions(TunerOpts.TUNER_NOTE_NAMING + pos);
			// Stored in the app so other code can read the convention and the spinner default
			// follows it.
			app.noteNamingConvention = pos;
		}				
		else if (parent.getId() == R.id.spin_tuned_quantum)
		{
			SetSpectrumOptions(TunerOpts.TUNER_QUANTUM_PRESET + pos);			
		}
		else if (parent.getId() == R.id.spin_tuner_preset)
		{
			SetSpectrumOptions(TunerOpts.TUNER_PRESET + pos);			
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// EQ_CURVED_LINES carries no on/off value, so it is sent only when native state differs
		// from the checkbox.
		if (buttonView.getId() == R.id.check_rounded_corners)
		{			
			boolean roundedCorners = GetIfRoundedCorners();
			if (roundedCorners != isChecked)
			{
				SetSpectrumOptions(TunerOpts.EQ_CURVED_LINES);
			}
		}
		else if (buttonView.getId() == R.id.check_smooth_rendering)
		{
			SetSmoothRendering(isChecked);
		}
	}

	/**
	 * Syncs the gradient spinners from native state before saving so their stored values match
	 * what is drawn, then writes every spinner, both checkboxes and the base frequency.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("Tuner", "Pausing tuner...");
		Spinner s = (Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_horizontal_gradient);
		s.setSelection(GetHorizontalShadeIndex());
		s = (Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_vertical_gradient);
		s.setSelection(GetVerticalShadeIndex());
		
		for (SpinnerData data : spinsList)
		{
			data.SaveValue();
		}

		for (SpinnerData data : proSpinsList)
		{
			data.SaveValue();
		}
		
		SharedPreferences.Editor editor = tunerPreferences.edit();		
		editor.putBoolean("rounded_corners", 
				((CheckBox)spectrumOptions.findViewById(
				R.id.check_rounded_corners)).isChecked());
		editor.putBoolean("smooth_rendering", 
				((CheckBox)spectrumOptions.findViewById(
						R.id.check_smooth_rendering	)).isChecked());
		// commit writes synchronously, so the values are on disk before the fragment goes further
		// in its lifecycle.
		editor.commit();
		
		editor = PrefManager.GetCommonPreferences().edit();
		editor.putFloat("baseFrequency", app.GetBaseFreq());
		editor.commit();
	}
	
	
	/**
	 * Stores the mode read back in OnSurfaceCreated, so a recreated fragment returns to the same
	 * mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putInt("current_view_mode", currentMode);
	}		

}
