/*
 * Shows a settings dialog for audio devices, buffers, sample rate, recording preset, MIDI and
 * back-button behaviour, staging every change in AudioDevice's pending ("selected for activation")
 * settings until OK applies them. Each spinner is built from an ordered label-to-value map kept in
 * spinners, and onItemSelected turns the chosen label back into a value and routes it to a setter
 * or a handler. Programmatic selections set view tags so that their callbacks are skipped and do
 * not feed back. onCreate resets the pending settings before onCreateView builds the views and
 * RefreshViews redraws the device-dependent spinners after each change. onDismiss unregisters the
 * device listener and saves the configuration.
 */
package com.taltabex.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.taltabex.studio.StudioActivity;
import com.taltabex.tuner.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public
class 	AudioSettingsDialog

extends DialogFragment
implements View.OnClickListener,
AdapterView.OnItemSelectedListener,
CompoundButton.OnCheckedChangeListener,
AudioDevice.AudioDeviceListener
{
	/**
	 * Kept only to attach a USB device dump to the error alert; null gives an empty dump.
	 */
	private UsbHandler 	usbHandler = null;
	private View 	    theView = null;

	/**
	 * Maps a spinner's resource id to its label-to-value map; each SetupSpinner call replaces the
	 * entry, so lookups always match the adapter currently shown.
	 */
	private Map<Integer, Map<String, Integer>> spinners = new HashMap<>();

	// view tag keys used to mark spinner selection events that must be skipped
	private static final int 	IGNORE_FAKE_SELECTION 	= R.id.button_cancel;
	/**
	 * View.setTag(int, Object) needs an application resource id as key, so two existing button ids
	 * serve as distinct tag keys.
	 */
	private static final int 	IGNORE_NEXT_SELECTION	= R.id.button_close;

	/**
	 * Runs on the UI thread because it touches views; it resets the pending settings and redraws
	 * the spinners from the active device.
	 */
	@Override
	public
	void OnDeviceChanged(int currentMode)
	{
		getDialog().getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioDevice.InitializeNextSettings();
				RefreshViews(true);
			}
		});
	}

	private
	void Dismiss()
	{
		dismiss();
	}

	private
	View FindView(final int resId)
	{
		// Returns null until onCreateView has inflated the layout.
		return theView != null ? theView.findViewById(resId) : null;
	}

	private
	void OnCancelClicked()
	{
		Dismiss();
	}

	private
	void OnOkButtonClicked()
	{
		// A pending USB device requires the named purchase; without it the purchase invite is
		// shown and nothing is applied.
		if (AudioDevice.IsUsbDeviceSelectedForActivation() && !((StudioActivity) getActivity()).IsItemPurchased("ntrack_studio_extra_advanced_features"))
		{
			((StudioActivity) getActivity()).ShowItemPurchaseInvite("ntrack_studio_extra_advanced_features");
			Dismiss();
		}
		else {
			int err = AudioDevice.ApplyAudioSettingsChanges();

			// On success the settings are saved and the dialog closes; on any error it stays open
			// so the user can pick other values.
			if (err == AudioDevice.AUDIOSETTINGS_OK) {
				AudioDevice.SaveAudioSettings();
				Dismiss();
			}
			else
			if (err != AudioDevice.AUDIOSETTINGS_ERROR_AUDIOFOCUS)
			{
				String errorDescription = "Audio setup error.";
				switch (err)
				{
					case AudioDevice.AUDIOSETTINGS_ERROR_DEVICES: errorDescription = "Invalid input or output interface"; break;
					case AudioDevice.AUDIOSETTINGS_ERROR_SR: errorDescription = "Invalid sampling frequency value"; break;
					case AudioDevice.AUDIOSETTINGS_ERROR_FPB: errorDescription = "Invalid buffer size"; break;
					case AudioDevice.AUDIOSETTINGS_ERROR_CHANNELS: errorDescription = "Invalid number of channels value"; break;
				}

				String devDump = usbHandler != null ? usbHandler.DumpDevicesInfo() : "";

				QuickAlert.Error("Audio settings", errorDescription + ": try with different settings, if the issue persists please contact us.", devDump);
			}
		}
	}

	/**
	 * Finds the first adapter entry whose mapped value equals val and selects it. When that entry
	 * is already selected no selection event follows, so the ignore tag is cleared to keep it from
	 * swallowing a later real choice. Otherwise ignore decides whether onItemSelected skips the
	 * event this change produces. If no entry matches, only an error is logged and the selection
	 * is left as it was.
	 */
	private
	void SetSpinnerSelectionFromValue(int spinnerId, int val, boolean ignore)
	{
		boolean found = false;
		Spinner spinner = (Spinner) FindView(spinnerId);

		for (int i=0; i< spinner.getAdapter().getCount(); ++i)
		{
			Map<String, Integer> values = spinners.get(spinnerId);
			String k = (String) spinner.getAdapter().getItem(i);

			// Compares by unboxing the mapped Integer to int.
			if (values.get(k) == val)
			{
				found = true;
				if (((String) spinner.getSelectedItem()).equals(k))
					spinner.setTag(IGNORE_NEXT_SELECTION, false);
				else {
					spinner.setTag(IGNORE_NEXT_SELECTION, ignore);
					spinner.setSelection(i);
				}
				break;
			}
		}

		if (!found)
		{
			Dbg.e("AudioSettings", "No matching value \"" + val + "\" on the spinner to be set");
		}
	}

	private
	void SetupBackButtonBehaviourSpinner()
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
		keyVal.put("Exit immediately", StudioActivity.BACK_BUTTON_EXIT);
		keyVal.put("Ask for confirmation", StudioActivity.BACK_BUTTON_ASK);
		keyVal.put("Undo", StudioActivity.BACK_BUTTON_UNDO);
		keyVal.put("Do nothing", StudioActivity.BACK_BUTTON_NOTHING);

		// Shows the stored preference, falling back to exiting immediately when none is saved.
		SetupSpinner(R.id.spinner_back_button_behaviour, keyVal, PrefManager.LoadInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_EXIT));
	}

	private
	void SetupCompositeDeviceModeSpinner()
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
		keyVal.put("Audio + MIDI", AudioDevice.COMPOSITE_DEVICE_AUDIO_AND_MIDI);
		keyVal.put("MIDI Only", AudioDevice.COMPOSITE_DEVICE_MIDI_ONLY);
		keyVal.put("Audio Only", AudioDevice.COMPOSITE_DEVICE_AUDIO_ONLY);

		SetupSpinner(R.id.spinner_composite_device_mode, keyVal, AudioDevice.GetCompositeDeviceMode());
	}

	private
	void SetupFramesPerBufferSpinner(boolean activeDevice)
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
        int framesPerBufferArray[] 	= AudioDevice.GetAllowedBufferSizes(activeDevice);
		for (int i=0; i<framesPerBufferArray.length; ++i)
		{
			// Labels are the plain numbers, e.g. 256 becomes "256".
			keyVal.put(String.valueOf(framesPerBufferArray[i]), framesPerBufferArray[i]);
		}

		boolean usbDev = activeDevice ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

		// automatically include value of native system audio buffer (it will be set when low latency option is enabled)
		if (AudioDevice.IsFastPathAvailable() && !usbDev)
		{
			int nativeFramesPerBuffer = AudioDevice.GetOptimalFramesPerBuffer();

			if (!keyVal.containsKey(nativeFramesPerBuffer))
				keyVal.put(String.valueOf(nativeFramesPerBuffer), nativeFramesPerBuffer);
		}
		SetupSpinner(R.id.spinner_framesperbuffer, keyVal, AudioDevice.GetFramesPerBuffer(activeDevice));
	}

	private
	void SetupInInterfacesSpinner(boolean activeDevice)
	{
		String list[] = AudioDevice.ListAvailableInputDevices();
        int len = list.length;
        Map<String, Integer> keyVal = new LinkedHashMap<>();
		for (int i=0; i<len; ++i)
		{
			// Values are list positions; a repeated device name collapses into one entry holding
			// the last index.
			keyVal.put(list[i], i);
		}

		String curDevName = activeDevice ? AudioDevice.GetActiveAudioDevice(false) : AudioDevice.GetAudioDeviceSelectedForActivation(false);
		// The current device is chosen by its name's position in the list.
		SetupSpinner(R.id.spinner_in_interface, keyVal , keyVal.get(curDevName));
	}

	private
	void SetupMaxDriftSpinner(boolean activeDevice)
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
		// Yields 2, 4, 6, 8 and 10 buffers.
		for (int i=1; i < 6; ++i)
			keyVal.put(String.valueOf(i*2) + " buffers", (i*2));

		SetupSpinner(R.id.spinner_max_drift, keyVal, AudioDevice.GetMaxDriftInBuffers(activeDevice));
	}

	private
	void SetupMaxInputSpinner(boolean activeDevice)
	{
		int max = AudioDevice.GetNumAvailableInputs(activeDevice);
        Map<String, Integer> keyVal = new LinkedHashMap<>();

		// Disabled unless more than one input is available; the list is "1" plus even counts, e.g.
		// max 5 gives 1, 2 and 4.
		FindView(R.id.spinner_usb_max_in).setEnabled(max > 1);
		keyVal.put("1", 1);
		for (int v = 2; v <= max; v+=2)
			keyVal.put(String.valueOf(v), v);

		SetupSpinner(R.id.spinner_usb_max_in, keyVal, AudioDevice.GetMaxNumInputs(activeDevice));
	}

    private
    void SetupMaxOutputSpinner(boolean activeDevice)
    {
		Log.i("audio settings","MAXCHAN - setup max out spinner. active: " + activeDevice);

		int max = AudioDevice.GetNumAvailableOutputs(activeDevice);

		// Disabled at two outputs or fewer; only even counts are offered, e.g. max 6 gives 2, 4
		// and 6.
		if (max <= 2)
			FindView(R.id.spinner_usb_max_out).setEnabled(false);
		 else
			 FindView(R.id.spinner_usb_max_out).setEnabled(true);

		Map<String, Integer> keyVal = new LinkedHashMap<>();
		for (int v = 2; v <= max; v+=2)
			keyVal.put(String.valueOf(v), v);

		SetupSpinner(R.id.spinner_usb_max_out, keyVal, AudioDevice.GetMaxNumOutputs(activeDevice));
    }

	private
	void SetupMidiPolyphonySpinner()
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();

		// Offers powers of two: 1, 2, 4, 8, 16 and 32 voices.
		for (int v = 1; v <= 32; v*=2)
			keyVal.put(String.valueOf(v), v);

		SetupSpinner(R.id.spinner_midi_polyphony, keyVal, Configuration.GetMidiPolyphonyVoices());
	}

	private
	void SetupNumberOfBuffersSpinner(boolean activeDevice)
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
		// Offers 2, 3 and 4, then 10, 20 and 30 buffers.
		for (int i=2; i<5; ++i)
			keyVal.put(String.valueOf(i), i);
		for (int i=1; i<4; ++i)
			keyVal.put(String.valueOf((i*10)), (i*10));

		SetupSpinner(R.id.spinner_numbuffers, keyVal, AudioDevice.GetNumberOfBuffers(activeDevice));
	}

	private
	void SetupOutInterfacesSpinner(boolean activeDevice)
	{
		String list[] = AudioDevice.ListAvailableOutputDevices();
		int len = list.length;
        Map<String, Integer> keyVal = new LinkedHashMap<>();
		for (int i=0; i<len; ++i)
		{
			keyVal.put(list[i], i);
		}
		String curDevName = activeDevice ? AudioDevice.GetActiveAudioDevice(true) : AudioDevice.GetAudioDeviceSelectedForActivation(true);
		SetupSpinner(R.id.spinner_out_interface, keyVal , keyVal.get(curDevName));
	}

	private
	void SetupRecordingPresetSpinner()
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
		keyVal.put("Default", AudioDevice.REC_PRESET_GENERIC);
		keyVal.put("Camcorder", AudioDevice.REC_PRESET_CAMCORDER);
		// Labels differ from the preset constants they map to; the value passed on is the
		// constant.
		keyVal.put("No processing", AudioDevice.REC_PRESET_VOICE_RECOGNITION);
		keyVal.put("Voice enhancement", AudioDevice.REC_PRESET_VOICE_COMMUNICATION);

		SetupSpinner(R.id.spinner_rec_preset, keyVal , AudioDevice.GetRecordingPreset());

	}

	private
	void SetupSampleRateSpinner(boolean activeDevice)
	{
		Map<String, Integer> keyVal = new LinkedHashMap<>();
        long sampleRateArray[] 	= AudioDevice.GetAllowedSampleRates(activeDevice);
		for (int i=0; i<sampleRateArray.length; ++i)
		{
			// Labels append " Hz", e.g. 44100 becomes "44100 Hz"; the value is narrowed from long
			// to int.
			keyVal.put((String.valueOf(sampleRateArray[i]) + " Hz"), (int) sampleRateArray[i]);
		}

		boolean usbDev = activeDevice ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

		// automatically include value of native system audio sample rate (it will be set when low latency option is enabled)
		// but only if no usb device is selected!
		if (AudioDevice.IsFastPathAvailable() && !usbDev)
		{
			int nativeSampleRate = AudioDevice.GetOptimalSampleRate();
			if (!keyVal.containsKey(nativeSampleRate ))
			{
				keyVal.put((String.valueOf(nativeSampleRate ) + " Hz"), nativeSampleRate );
			}
		}

		SetupSpinner(R.id.spinner_samplerate, keyVal, AudioDevice.GetSampleRate(activeDevice));
	}

	/**
	 * The fake-selection tag is set before the adapter is attached, so the first selection
	 * callback after this rebuild is dropped by onItemSelected. The initial value is then selected
	 * without the ignore flag.
	 */
	private
	void SetupSpinner(int spinnerResId, Map<String, Integer> keyVal, int val)
	{
		Spinner 				spinner = (Spinner) FindView(spinnerResId);

		spinners.put(spinnerResId, keyVal);

		List<String> list = new ArrayList<> (keyVal.keySet());

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setTag(IGNORE_FAKE_SELECTION, true);
		spinner.setAdapter(dataAdapter);

		SetSpinnerSelectionFromValue(spinnerResId, val, false);

		spinner.setOnItemSelectedListener(this);
	}

	private
	void SetupSpinners()
	{
		// Builds the spinners that do not depend on the device; the device-dependent ones are
		// rebuilt by RefreshViews.
		SetupRecordingPresetSpinner();
		SetupNumberOfBuffersSpinner(true);
		SetupMaxDriftSpinner(true);
		SetupMidiPolyphonySpinner();
		SetupCompositeDeviceModeSpinner();
		SetupBackButtonBehaviourSpinner();
		SetupInInterfacesSpinner(true);
		SetupOutInterfacesSpinner(true);
	}

	private
	void SetupViews()
	{
		FindView(R.id.btn_close).setOnClickListener(this);
		FindView(R.id.btn_ok).setOnClickListener(this);

		if (!UsbHandler.IsUsbSupported())
			FindView(R.id.text_usb_not_supported).setVisibility(View.VISIBLE);

		// Spinners must exist before RefreshViews runs, since it reads and rebuilds them.
		SetupSpinners();

		((CheckBox) FindView(R.id.checkbox_earpiece_out)).setChecked(AudioDevice.GetOutputRoute() == AudioDevice.OUTPUT_ROUTE_EARPIECE);
		((CheckBox) FindView(R.id.checkbox_earpiece_out)).setOnCheckedChangeListener(this);

		((Button) FindView(R.id.button_latencycompensation)).setText(String.valueOf(-LatencyCompensation.Get()) + " samples");
		// The label shows the negated compensation value, e.g. -128 is shown as "128 samples".
		FindView(R.id.button_latencycompensation).setOnClickListener(this);
		// setup latency fast path tick boxes
		if (AudioDevice.IsFastPathAvailable())
		{
			FindView(R.id.line_lowlatency).setVisibility(View.VISIBLE);
			((CheckBox) FindView(R.id.checkbox_lowlatency)).setChecked(AudioDevice.IsFastPathEnabled());
			((CheckBox) FindView(R.id.checkbox_lowlatency)).setOnCheckedChangeListener(this);
		}
		else
			FindView(R.id.line_lowlatency).setVisibility(View.GONE);
	}

	/**
	 * Creates the dialog with the handler used for error dumps.
	 */
	public static
	AudioSettingsDialog newInstance(UsbHandler usbHandler)
	{
		AudioSettingsDialog f = new AudioSettingsDialog();
		f.usbHandler = usbHandler;
		return f;
	}

	/**
	 * Called after a pending device change. It keeps the active sample rate if the pending in/out
	 * pair allows it, else uses the first allowed rate. For example, active 48000 with allowed
	 * {44100, 22050} gives 44100. The rate is passed with fromInterfaceSelection true so that
	 * buffer sizes are revalidated even if the setter reports no change. The pending channel
	 * limits are then written back through their setters before the views redraw.
	 */
	void AdjustSettingsAfterDeviceSelection()
	{
		long supportedSampleRates[] = AudioDevice.GetAllowedSampleRates(false);

		if (supportedSampleRates.length != 0)
		{
			/* get currently selected sample rate value -- required is the values both on input and output device */
			int sampleRateToUse = AudioDevice.GetSampleRate(true);

			boolean found = false;
			for (int i=0; i<supportedSampleRates.length; ++i)
				if (supportedSampleRates[i] == sampleRateToUse) { found = true; break; }

			if (!found) sampleRateToUse = (int) supportedSampleRates[0];

			OnSampleRateSelected(sampleRateToUse, true);

			AudioDevice.SetMaxNumInputs(AudioDevice.GetMaxNumInputs(false));
			AudioDevice.SetMaxNumOutputs(AudioDevice.GetMaxNumOutputs(false));


			RefreshViews(false);
		}
		else
		{
			QuickAlert.Toast("Input and output have no sample rate value in common!");
			// With no common rate the pending devices stay as chosen and the views simply redraw
			// from them.
			RefreshViews(false);
		}
	}

	void OnFramesPerBufferSelected(int framesPerBuffer)
	{
		AudioDevice.SetFramesPerBuffer(framesPerBuffer);
	}

	void OnInputInterfaceSelected(String inputInterfaceName)
	{
		Log.d("Aset", "Input interface selected! " + inputInterfaceName);
		// A false result means the input cannot pair with the current output, so a compatible
		// output is looked up and selected with it.
		if (!AudioDevice.SelectDeviceForActivation(false, inputInterfaceName))
		{
			// so we must find a compatible deviceName for output
			String compatibleOutput = AudioDevice.FindCompatibleOutDevice(inputInterfaceName);
			if (compatibleOutput.isEmpty())
			{
				QuickAlert.Toast("Cannot find compatible OUT device for selected input!");
				// Redrawing from the pending settings puts the spinners back on the devices still
				// selected.
				RefreshViews(false);
				return;
			}
			else
			{
				AudioDevice.SelectDeviceForActivation(true, compatibleOutput);
				Log.d("Aset", "Found compatible out device: " + compatibleOutput);
			}
		}

		AdjustSettingsAfterDeviceSelection();
	}

	void OnLowLatencyChecked(boolean checked)
	{
		if (!AudioDevice.IsFastPathAvailable())
		{
			Dbg.Toast("Audio Fast Path not available on this device");
			return;
		}

		// Checking the box moves the rate and buffer spinners to the device's optimal values with
		// ignore set, so those programmatic selections do not call the setters again.
		if (checked)
		{
			AudioDevice.EnableFastPath();
			SetSpinnerSelectionFromValue(R.id.spinner_samplerate, AudioDevice.GetOptimalSampleRate(), true);
			SetSpinnerSelectionFromValue(R.id.spinner_framesperbuffer, AudioDevice.GetOptimalFramesPerBuffer(), true);
			SetSpinnerSelectionFromValue(R.id.spinner_numbuffers, AudioDevice.GetNumberOfBuffers(true), true);

		}

		// The refresh also disables the rate and buffer spinners while the box is checked on a
		// non-USB device.
		RefreshViews(false);

	}

	void OnNumBuffersSelected(int value)
	{
		AudioDevice.SetNumberOfBuffers(value);
	}

	void OnOutputInterfaceSelected(String outputInterfaceName)
	{
		// Mirrors OnInputInterfaceSelected with input and output swapped.
		if (!AudioDevice.SelectDeviceForActivation(true, outputInterfaceName))
		{
			// so we must find a compatible deviceName for input
			String compatibleInput = AudioDevice.FindCompatibleInDevice(outputInterfaceName);
			if (compatibleInput.isEmpty())
			{
				QuickAlert.Toast("Cannot find a compatible IN device for selected output");
				RefreshViews(false);
				return;
			}
			else
			{
				AudioDevice.SelectDeviceForActivation(false, compatibleInput);
			}
		}

		AdjustSettingsAfterDeviceSelection();
	}

    void OnRecPresetSelected(int presetId)
	{
		AudioDevice.SetRecordingPreset(presetId);
	}

	/**
	 * When the setter rejects the rate, a spinner choice stops here, but a call from device
	 * selection still revalidates the buffer size. The current frames per buffer are kept if still
	 * allowed, else the last allowed size is used: frames 256 with allowed {128, 240} gives 240.
	 */
	void OnSampleRateSelected(int sampleRate, boolean fromInterfaceSelection)
	{
		boolean valueApplied = AudioDevice.SetSampleRate(sampleRate);

		Log.d("Aset", "OnSampleRate selected. val: " + sampleRate + "fromInterfSelection: "+fromInterfaceSelection);

		if (!valueApplied && !fromInterfaceSelection)
			return;

		// set (if possible) same frames per buffer value as before
		int frames 	 		= AudioDevice.GetFramesPerBuffer(false);
		int[] bufferSizes 	= AudioDevice.GetAllowedBufferSizes(false);

		if (bufferSizes.length == 0)
		{
			QuickAlert.Toast("No valid buffer size for selected in/out combination!");
			RefreshViews(false);
			return;
		}

		boolean found  = false;

		// try to find allowed framesPerBuffer value
		for (int i=0; i<bufferSizes.length; ++i)
            if (bufferSizes[i] == frames) {
                found = true;
                break;
            }

		// we have a valid sampling frequency value!
		AudioDevice.SetFramesPerBuffer(found ? frames : bufferSizes[bufferSizes.length-1]);

		Log.d("Aset", "Selected frames per buffer value: " + (found ? frames : bufferSizes[bufferSizes.length-1]));
		RefreshViews(false);
	}

	/**
	 * True reads the active device, false the pending one. The opensl section is hidden for USB
	 * devices, and the six device-dependent spinners are rebuilt from the chosen source. The rate
	 * and buffer spinners stay editable unless low latency is checked on a non-USB device. The
	 * latency compensation button turns red while its value is marked dirty.
	 */
	public
	void RefreshViews(boolean activeDevice)
	{
		// if usb device is selected for activation, don't show the opensl stuff (rates, frames, etc)
		boolean willActivateUsbDevice = activeDevice ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();

		FindView(R.id.section_opensl_options).setVisibility(willActivateUsbDevice ? View.GONE : View.VISIBLE);

		// hide or show low latency option
		FindView(R.id.line_lowlatency).setVisibility(AudioDevice.IsFastPathAvailable() ? View.VISIBLE : View.GONE);

		// refresh in/out devices and related infos
		SetupInInterfacesSpinner(activeDevice);
		SetupOutInterfacesSpinner(activeDevice);
		SetupMaxInputSpinner(activeDevice);
		SetupMaxOutputSpinner(activeDevice);
		SetupSampleRateSpinner(activeDevice);
		SetupFramesPerBufferSpinner(activeDevice);

		boolean lowLatencyOff = !((CheckBox) FindView(R.id.checkbox_lowlatency)).isChecked();

		FindView(R.id.spinner_samplerate).setEnabled(lowLatencyOff || willActivateUsbDevice);
		FindView(R.id.spinner_framesperbuffer).setEnabled(lowLatencyOff || willActivateUsbDevice);

		// show latency compensation button in red if it was changed
		boolean dirty = LatencyCompensation.IsDirty();
		((Button) FindView(R.id.button_latencycompensation)).setTextColor(dirty ? 0xFFFF3333 : Color.WHITE);

		Log.i("Audio Settings","   LAGZ - refreshview OVER");
	}

	@Override
	public
	void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
			case R.id.checkbox_lowlatency: OnLowLatencyChecked(isChecked); break;
			case R.id.checkbox_earpiece_out: AudioDevice.ForceAudioToEarpiece(isChecked); break;
		}
	}

	@Override
	public
	void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_close: OnCancelClicked(); break;
			case R.id.btn_ok: OnOkButtonClicked(); break;
			case R.id.button_latencycompensation:
				((StudioActivity) getActivity()).ShowLatencyEstimationDialog(false);
				Dismiss();
				break;
		}
	}

	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
		// Pending settings are reset from the active ones before any view reads them.
		AudioDevice.InitializeNextSettings();
	}

	@Override
	public
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle("Settings");

		theView = inflater.inflate(R.layout.audio_settings, container, false);

		// The listener is registered before the views so device changes during setup also reach
		// the dialog.
		AudioDevice.AddListener(this);
		SetupViews();
		RefreshViews(true);

		return theView;
	}

	@Override
	public
	void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		AudioDevice.RemoveListener(this);
		Configuration.Save();
	}

	@Override
	public
	void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Both ignore tags are read and reset to false on each call. If the fake-selection tag was
		// set, the method returns before the next-selection tag is read, so that tag still applies
		// to the following event.
		Log.i("Audio Settings", "LAGZ - onItemSelected");

		{
			Boolean ignore 			= (Boolean) parent.getTag(IGNORE_FAKE_SELECTION);
			parent.setTag(IGNORE_FAKE_SELECTION, false );

			if (ignore != null && ignore)
				return;
		}

		{
			Boolean ignore			= (Boolean) parent.getTag(IGNORE_NEXT_SELECTION);
			parent.setTag(IGNORE_NEXT_SELECTION, false);

			if (ignore != null && ignore)
				return;
		}

		int spinnerId = parent.getId();
		String key = (String) parent.getAdapter().getItem(position);
		// The selected label is mapped back to its value; the device spinners use the label
		// itself, which is the device name.
		int val = spinners.get(spinnerId).get(key);

		switch(parent.getId())
		{
			case R.id.spinner_usb_max_in: AudioDevice.SetMaxNumInputs(val); break;
			case R.id.spinner_usb_max_out: AudioDevice.SetMaxNumOutputs(val); break;
			case R.id.spinner_in_interface: OnInputInterfaceSelected(key); break;
			case R.id.spinner_out_interface: OnOutputInterfaceSelected(key); break;
			case R.id.spinner_numbuffers: OnNumBuffersSelected(val); break;
			case R.id.spinner_max_drift: AudioDevice.SetMaxDriftInBuffers(val); break;
            case R.id.spinner_rec_preset: OnRecPresetSelected(val); break;
			case R.id.spinner_samplerate: OnSampleRateSelected(val, false); break;
            case R.id.spinner_framesperbuffer: OnFramesPerBufferSelected(val); break;
			case R.id.spinner_midi_polyphony: Configuration.SetMidiPolyphonyVoices(val); break;
            case R.id.spinner_composite_device_mode: AudioDevice.SetCompositeDeviceMode(val); break;
			case R.id.spinner_back_button_behaviour: PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, val); break;
			default: Log.e("Audio Settings", "Invalid spinner selection"); break;
		}

		Log.i("Audio Settings", "   LAGZ - onItemSelected OVER");
	}

	@Override
	public
	void onNothingSelected(AdapterView<?> parent)
	{}

	@Override
	public
	void onStart()
	{
		super.onStart();

		// to limit dialog width on large screen non tablets
		if (getDialog() != null)
		{
			// Width is 600 dip, capped at the screen width minus 20 pixels; e.g. with a dip scale
			// of 2 the width is 1200, and on a 1080-pixel screen it becomes 1060.
			final float wideScale = 600 * RenderingUtils.GetDip();
			final float margin    = 20;
			float 		width     = wideScale;


			// if screen is smaller then keep a 20 margin from right
			if (RenderingUtils.GetScreenWidth() < (int) width + margin)
				width = RenderingUtils.GetScreenWidth() - margin;

			getDialog().getWindow().setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
			getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

}
