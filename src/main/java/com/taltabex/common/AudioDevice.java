/*
 * Wraps the native audio engine for Android in static methods, keeping the AudioManager, focus
 * listener and low-latency flag as shared static state that Init fills and Reset clears, so Init
 * must run before any focus, routing or fast-path call. Start and Stop wrap the native driver
 * start and stop with audio focus handling, but only in OpenSL mode; USB mode, which the native
 * layer reports fresh on every GetMode call, skips focus entirely. Settings flow from preferences
 * through LoadAudioSettings into the native setters and back out through SaveAudioSettings, while
 * ApplyAudioSettingsChanges commits them natively and then brings focus and latency compensation
 * in line with the resulting mode. A Bluetooth SCO receiver restarts the drivers whenever the
 * headset link changes state.
 */
package com.taltabex.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.BetaUtils;
import com.taltabex.tuner.pro.R;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AudioDevice
{
	private static final String TAG = "AudioDevice (Java)";

	/**
	 * Negative results are failures: ApplyAudioSettingsChanges treats any value below zero as an
	 * error, and the Java side itself only produces AUDIOSETTINGS_ERROR_AUDIOFOCUS, passing the
	 * native result through otherwise.
	 */
	public static final int AUDIOSETTINGS_ERROR_DEVICES      = -1;
	public static final int AUDIOSETTINGS_ERROR_SR           = -2;
	public static final int AUDIOSETTINGS_ERROR_FPB          = -3;
	public static final int AUDIOSETTINGS_ERROR_CHANNELS     = -4;
	public static final int AUDIOSETTINGS_ERROR_AUDIOFOCUS   = -5;
	public static final int AUDIOSETTINGS_OK                 =  0;

	/**
	 * Fallback values: the NUMBUFF..MAXDRIFT defaults feed PrefManager.LoadInt when a key is
	 * missing, and DEFAULT_SAMPRATE and DEFAULT_BUFFSIZE are also what the optimal-value getters
	 * return when no fast path exists.
	 */
	public static final int    DEFAULT_NUMBUFF               = 2;
	public static final int    DEFAULT_BUFFSIZE              = 1024;
	public static final int    DEFAULT_SAMPRATE              = 44100;
	public static final int    DEFAULT_OUTROUTE				 = 0;
	public static final int    DEFAULT_RECPRES				 = 1; // Simple audio recording preset
	public static final int    DEFAULT_MAXDRIFT				 = 2;

	public static final int    REC_PRESET_GENERIC            = 1;
	public static final int    REC_PRESET_CAMCORDER          = 2;
	public static final int    REC_PRESET_VOICE_RECOGNITION  = 3;
	public static final int    REC_PRESET_VOICE_COMMUNICATION= 4;

	/**
	 * Values exchanged by GetOutputRoute and SetOutputRoute; any value other than
	 * OUTPUT_ROUTE_EARPIECE passed to SetOutputRoute selects normal mode.
	 */
	public static final int    OUTPUT_ROUTE_SPEAKER          = 0;
	public static final int    OUTPUT_ROUTE_EARPIECE         = 1;

	public static final int    COMPOSITE_DEVICE_MODE_DEFAULT = 0;

	/**
	 * Stored under PREF_AUDIO_COMPOSITEDEVICEMODE; SetCompositeDeviceMode clamps into this 0..2
	 * range, so the default 0 allows both audio and MIDI.
	 */
	public static final int    COMPOSITE_DEVICE_AUDIO_AND_MIDI = 0;
	public static final int    COMPOSITE_DEVICE_MIDI_ONLY      = 1;
	public static final int    COMPOSITE_DEVICE_AUDIO_ONLY     = 2;

	/**
	 * Mode ids returned by GetMode and also used as the settings slot in LoadAudioSettings.
	 */
	public static final int    OPENSL                       = 0;
	public static final int    LIBUSB                       = 1;
	
	public static final String PREF_AUDIO_NUMBUFF            = "audiosettings_numbuffers";
	public static final String PREF_AUDIO_BUFFSIZE           = "audiosettings_buffersize";
	public static final String PREF_AUDIO_SAMPRATE           = "audiosettings_samplerate";
	public static final String PREF_AUDIO_RECPRES            = "audiosettings_recordingpreset";	
	public static final String PREF_AUDIO_OUTROUTE           = "audiosettings_outputroute";
	public static final String PREF_AUDIO_MAXDRIFT           = "audiosettings_maxdrift";
	public static final String PREF_AUDIO_COMPOSITEDEVICEMODE= "audiosettings_compositedevicemode";

	public static interface AudioDeviceListener
	{
		public abstract void OnDeviceChanged(int currentMode);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Private data
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private static Set<AudioDeviceListener> listeners = new HashSet<AudioDeviceListener>();

	/**
	 * Passed as the slot by the parameterless and single-flag LoadAudioSettings overloads.
	 */
	private static int                   currentMode = OPENSL;
	private static AudioManager 		 audioMan = null;
	/**
	 * Tracks whether focus is held; DoesHaveAudioFocus treats a null listener, as after Reset, as
	 * no focus.
	 */
	private static nTrackAudioFocusListener audioFocusListener;
	/**
	 * Filled by Init from the package manager; stays false until then, so IsFastPathAvailable is
	 * false before Init and after Reset.
	 */
	private static boolean				 deviceHasLowLatencyFeature = false;
	private static boolean				 audioDriverStarted = false;
	/**
	 * Changed only by DoStartAudioDrivers and DoStopAudioDrivers, and only when the native library
	 * loaded.
	 */
	private static boolean				 started = true;	// Assume we start started
	/**
	 * Set only through the force-start button of AudioFocusErrorDialog; once true, Start and Stop
	 * skip focus for the rest of the process, since Reset does not clear it.
	 */
	private static boolean				 ignoreFocus = false;
	/**
	 * Kept static so ActivateBluetoothAudio registers at most one receiver however often it is
	 * called.
	 */
	private static ScoBroadcastReceiver	 scoReceiver = null;

	/**
	 * Notifies each registered listener; HashSet gives no defined notification order.
	 */
	private static void CallListeners(int currentMode)
	{
		for (AudioDeviceListener listener : listeners)
		{
			listener.OnDeviceChanged(currentMode);
		}		
	}

	public static native void EnumerateAudioDevices();
	public static native String[] ListAvailableOutputDevices();
	public static native String[] ListAvailableInputDevices();

	public static native String GetAudioDeviceSelectedForActivation(boolean inputs);
	public static native boolean SelectDeviceForActivation(boolean inputs, String deviceName);
	public static native String GetActiveAudioDevice(boolean inputs);

	public static native int GetMaxNumInputs(boolean usbDevice);
	public static native void SetMaxNumInputs(int numInputs);

	public static native int GetMaxNumOutputs(boolean usbDevice);
	public static native void SetMaxNumOutputs(int numOutputs);

	public static native int GetNumAvailableInputs(boolean usbDevice);
	public static native int GetNumAvailableOutputs(boolean usbDevice);


	public static native int GetSampleRate(boolean usbDevice);
	public static native boolean SetSampleRate(int sampleRate);

	public static native void SetNumberOfBuffers(int numBuffers);
	public static native int GetNumberOfBuffers(boolean usbDevice);

	public static native void SetFramesPerBuffer(int numSamples);
	public static native int GetFramesPerBuffer(boolean usbDevice);

	public static native void SetMaxDriftInBuffers(int numBuffers);
	public static native int GetMaxDriftInBuffers(boolean usbDevice);

	public static native long[] GetAllowedSampleRates(boolean usbDevice);
	public static native int[] GetAllowedBufferSizes(boolean usbDevice);

	public static native boolean IsUsbDeviceSelectedForActivation();
	public static native boolean IsUsbDeviceActive();
	public static native boolean IsUsbDevicePresent();

	public static native int NativeApplyAudioSettingsChanges(); // Direct call, does not make the checks to apply usb or opensl settings properly	
	public static native void InitializeNextSettings();
	public static native String DumpUsbDeviceInfo();


	/**
	 * Private natives reached only through the public stream-mode and recording-preset wrappers
	 * below.
	 */
	private static native int GetOpenSLStreamMode();		
	private static native void SetOpenSLStreamMode(int mode);	
	private static native int GetOpenSLRecordingPreset();		
	private static native void SetOpenSLRecordingPreset(int preset);	

	public static native String FindCompatibleOutDevice(String input);
	public static native String FindCompatibleInDevice(String input);

	private static native void NativeStartAudioDrivers();
	private static native void NativeStopAudioDrivers();

	/**
	 * Restarts the audio drivers when the Bluetooth SCO link connects or drops, so the native
	 * engine reopens its streams on the new route.
	 */
	private static class ScoBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) 
			{
				// A missing extra yields -1, which matches neither branch, so the broadcast is
				// only logged.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				Log.e(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED, state: " + state + " prev state: " + intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1));

				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) 
				{
					QuickAlert.Toast("SCO AUDIO STATE CONNECTED");
					// Stop before Start so focus is released and re-requested around the driver
					// restart rather than requested twice.
					Stop();
					Start();
				}
				else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				{
					QuickAlert.Toast("SCO AUDIO STATE DISCONNECTED");
					// On disconnect the SCO session is ended on the AudioManager before the
					// restart, so playback falls back to the normal route.
					audioMan.stopBluetoothSco();
					Stop();
					Start();
				}
			}
		}
	}

	/**
	 * Requires Init first, since audioMan is dereferenced; the connection result arrives
	 * asynchronously through ScoBroadcastReceiver.
	 */
	public static void ActivateBluetoothAudio(Context context)
	{
		audioMan.setBluetoothScoOn(true);
		// Register a receiver for SCO audio state changes
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// One receiver, on the application context, serves every activation.
		if (scoReceiver == null)
		{
			scoReceiver = new ScoBroadcastReceiver();
			context.getApplicationContext().registerReceiver(scoReceiver, intentFilter);
		}
		// Start SCO connection
		audioMan.startBluetoothSco();
	}

	public static boolean ShouldIgnoreFocus()
	{
		return ignoreFocus;
	}

	public static boolean DoesHaveAudioFocus()
	{
		return audioFocusListener != null && audioFocusListener.DoesHaveAudioFocus();
	}

	/**
	 * Records the outcome in the focus listener either way, so DoesHaveAudioFocus reflects the
	 * latest request; requests permanent gain on the music stream.
	 */
	public static boolean RequestAudioFocus()
	{
		boolean focusAcquired = true;

		int result = audioMan.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			audioFocusListener.SetHasAudioFocus(true);		
		}
		else
		{
			audioFocusListener.SetHasAudioFocus(false);
			focusAcquired = false;		
		}

		return focusAcquired;
	}

	/**
	 * Clears the listener flag only when the manager grants the release; on refusal the flag keeps
	 * saying focus is held and the user is told.
	 */
	public static boolean AbandonAudioFocus()
	{
		boolean success = true;

		if (audioMan.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			audioFocusListener.SetHasAudioFocus(false);
		}
		else
		{
			Dbg.Toast("Could not release audio focus! If this causes problems, please report us.");
			success = false;
		}  

		return success;
	}

	/**
	 * Drops the context-bound state; Init must be called again before any method that uses
	 * audioMan or the focus listener.
	 */
	public static void Reset()
	{
		audioMan = null;
		audioFocusListener = null;
		deviceHasLowLatencyFeature = false;
	}

	// Lets the user force the start ignoring audio focus, or report the issue
	public static void AudioFocusErrorDialog(final boolean actuallyStart)
	{
		// Without an alert context the dialog is silently skipped, leaving the caller's failure
		// result as the only signal.
		if (QuickAlert.GetQuickAlertContext() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(QuickAlert.GetQuickAlertContext());

			builder.setTitle(R.string.audio_focus_error_title);
			builder.setMessage(R.string.audio_focus_error_message);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setNeutralButton(R.string.force_start, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Sets the sticky ignore flag before starting, so this and later Start calls
					// bypass focus requests.
					AudioDevice.SetIgnoreFocus(true);

					if (actuallyStart)
					{
						DoStartAudioDrivers();
					}

					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.report_issue, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (QuickAlert.GetQuickAlertContext() != null)
					{
						BetaUtils.ReportIssue(QuickAlert.GetQuickAlertContext(), 
								"[Audio] Audio focus error", 
								"n-Track was unable to take control of the audio device.");
					}
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Reads the stored mode each call; for example mode 1 (MIDI only) makes this false and
	 * CompositeDeviceMidiAllowed true.
	 */
	public static boolean CompositeDeviceAudioAllowed()
	{
		int mode = GetCompositeDeviceMode();
		return mode == COMPOSITE_DEVICE_AUDIO_AND_MIDI || mode == COMPOSITE_DEVICE_AUDIO_ONLY;
	}

	public static boolean CompositeDeviceMidiAllowed()
	{
		int mode = GetCompositeDeviceMode();
		return mode == COMPOSITE_DEVICE_AUDIO_AND_MIDI || mode == COMPOSITE_DEVICE_MIDI_ONLY;
	}

	/**
	 * Returns false only when OpenSL focus fails twice; in USB mode, or when focus is ignored, the
	 * drivers start without any focus request and the result is true.
	 */
	public static boolean Start()
	{
		boolean success = true;
		
		if (GetMode() == OPENSL)
		{
			if (!ShouldIgnoreFocus() && !RequestAudioFocus())
			{
				// Wait a little bit and retry once
				SystemClock.sleep(300);
				
				QuickAlert.Toast("Retrying getting audio focus");

				if (RequestAudioFocus())
				{
					DoStartAudioDrivers();
				}
				else
				{
					// Passing true lets the force-start button start the drivers itself, since
					// this call returns without starting them.
					AudioFocusErrorDialog(true);
					success = false;
				}
			}
			else
			{
				DoStartAudioDrivers();
			}
		}
		else
		{
			DoStartAudioDrivers();
		}

		return success;
	}

	/**
	 * Focus is released only in OpenSL mode and only when it was being honoured; the drivers are
	 * stopped in every case and the result is always true.
	 */
	public static boolean Stop()
	{
		if (GetMode() == OPENSL && !ShouldIgnoreFocus())
		{
			AbandonAudioFocus();
		}
		
		DoStopAudioDrivers();
		
		return true;
	}
	
	/**
	 * Skips the native call and leaves the started flag alone when the native library failed to
	 * load, avoiding calls into an unloaded library.
	 */
	public static void DoStartAudioDrivers()
	{
		if (!DiapasonApp.libraryLoadingError)
		{
			NativeStartAudioDrivers();
			started = true;
		}		
	}

	public static void DoStopAudioDrivers()
	{
		if (!DiapasonApp.libraryLoadingError)
		{
			NativeStopAudioDrivers();
			started = false;
		}
	}

	public static int GetRecordingPreset()
	{
		return GetOpenSLRecordingPreset();
	}

	public static void SetRecordingPreset(int value)
	{
		SetOpenSLRecordingPreset(value);
	}

	public static int GetCompositeDeviceMode()
	{
		return PrefManager.LoadInt(PREF_AUDIO_COMPOSITEDEVICEMODE, COMPOSITE_DEVICE_MODE_DEFAULT);
	}

	/**
	 * Clamps into the composite-mode range before saving, e.g. 5 becomes 2 (audio only) and -1
	 * becomes 0.
	 */
	public static void SetCompositeDeviceMode(int value)
	{
		if (value < 0) value = 0;
		if (value > 2) value = 2;
		PrefManager.SaveInt(PREF_AUDIO_COMPOSITEDEVICEMODE, value);
	}

	/**
	 * Derives the route from live AudioManager state: earpiece only when the manager is in call
	 * mode with speakerphone off, speaker in every other case.
	 */
	public static int GetOutputRoute()
	{
		int route = OUTPUT_ROUTE_SPEAKER;

		if (audioMan.getMode() == AudioManager.MODE_IN_CALL)
		{
			if (!audioMan.isSpeakerphoneOn())
			{
				route = OUTPUT_ROUTE_EARPIECE;	
			}
		}           

		return route;
	}

	public static int GetStreamMode()
	{
		return GetOpenSLStreamMode();
	}

	public static void SetStreamMode(int value)
	{
		SetOpenSLStreamMode(value);	
	}

	/**
	 * Routing is applied through the AudioManager mode, which GetOutputRoute reads back.
	 */
	public static void SetOutputRoute(int value)
	{	
		ForceAudioToEarpiece(value == OUTPUT_ROUTE_EARPIECE);		
	}

	/**
	 * Commits pending settings natively, then realigns Java-side state with the mode the commit
	 * produced.
	 */
	public static int ApplyAudioSettingsChanges()
	{
		int error = NativeApplyAudioSettingsChanges();

		if (error < 0)
		{
			Log.e(TAG, "Error applying audio settings");		
		}
		else
		{
			// USB mode does not use focus, so any held focus is released and automatic latency
			// compensation is turned off.
			if (GetMode() == LIBUSB)
			{
				AbandonAudioFocus();
				LatencyCompensation.Ignore(); // Do not auto compensate latency
			}
			else if (GetMode() == OPENSL)
			{
				// Restore latency value for the current buffer size/#buffer/sr combination
				LatencyCompensation.Load();
				
				// If focus cannot be taken after switching back to OpenSL, the drivers are stopped
				// and the focus error code replaces the native success value.
				if (!RequestAudioFocus())
				{					
					DoStopAudioDrivers();
					error = AUDIOSETTINGS_ERROR_AUDIOFOCUS;
				}
			}
		}
		
		return error;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Lower level / setup
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public static void LoadAudioSettings(boolean includeNativeSettings)
	{
		LoadAudioSettings(currentMode, includeNativeSettings);
	}

	public static void LoadAudioSettings()
	{
		LoadAudioSettings(currentMode, true);
	}

	/**
	 * Only the OPENSL slot has anything to load; any other slot leaves settings untouched.
	 */
	public static void LoadAudioSettings(int slot, boolean includeNativeSettings)
	{
		if (slot == OPENSL)
		{
			SetRecordingPreset(PrefManager.LoadInt(PREF_AUDIO_RECPRES, DEFAULT_RECPRES));
			// Routing goes through ForceAudioToEarpiece, so loading settings can switch the
			// AudioManager between call and normal mode.
			SetOutputRoute(PrefManager.LoadInt(PREF_AUDIO_OUTROUTE, DEFAULT_OUTROUTE));
			SetMaxDriftInBuffers(PrefManager.LoadInt(PREF_AUDIO_MAXDRIFT, DEFAULT_MAXDRIFT));

			// Native settings
			if (includeNativeSettings)
			{
				PrefManager.LoadNativePreferences();
			}
		}
	}

	/**
	 * Native preferences are saved first, then drift, preset and route, the route taken from
	 * current AudioManager state rather than a stored value.
	 */
	public static void SaveAudioSettings()
	{		
		PrefManager.SaveNativePreferences();

		PrefManager.SaveInt(PREF_AUDIO_MAXDRIFT, GetMaxDriftInBuffers(true));

		PrefManager.SaveInt(PREF_AUDIO_RECPRES, GetRecordingPreset()); // For simple opensl recording                    

		PrefManager.SaveInt(PREF_AUDIO_OUTROUTE, GetOutputRoute());
	}

	@SuppressLint("NewApi")
	public static int GetOptimalSampleRate(){
		int returnValue = DEFAULT_SAMPRATE;
		if (IsFastPathAvailable())
		{
			String out = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

			if (out != null)
			{
				returnValue = Integer.parseInt(out);

			}
		}

		return returnValue;
	}

	@SuppressLint("NewApi")
	public static int GetOptimalFramesPerBuffer(){
		int returnValue = DEFAULT_BUFFSIZE;
		if (IsFastPathAvailable())
		{
			String out = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

			if (out != null)
			{
				returnValue = Integer.parseInt(out);

			}
		}

		return returnValue;
	}

	/**
	 * Requires API level 17, where the output properties are queried, and the low-latency feature
	 * found by Init.
	 */
	public static boolean IsFastPathAvailable(){
		boolean returnValue = false;

		if (Build.VERSION.SDK_INT >= 17 && deviceHasLowLatencyFeature)
			returnValue = true;

		return returnValue;
	}

	/**
	 * True only when both native values equal the optimal ones, e.g. 48000 Hz and 192 frames when
	 * the device reports exactly those.
	 */
	public static boolean IsFastPathEnabled(){
		return (IsFastPathAvailable() && (GetSampleRate(true) == GetOptimalSampleRate()) && (GetFramesPerBuffer(true) == GetOptimalFramesPerBuffer()));
	}

	/**
	 * Sets the native buffer size and sample rate to the device-reported optimal values; without
	 * the fast path these are the defaults 1024 and 44100.
	 */
	public static void EnableFastPath(){

		SetFramesPerBuffer(GetOptimalFramesPerBuffer());
		SetSampleRate(GetOptimalSampleRate());
	}

	/**
	 * Call mode plus speakerphone off sends output to the earpiece; going back only resets the
	 * mode to normal and leaves the speakerphone setting as it is.
	 */
	static public void ForceAudioToEarpiece(boolean value)
	{
		if (value)
		{
			audioMan.setMode(AudioManager.MODE_IN_CALL);
			audioMan.setSpeakerphoneOn(false);
		}
		else
		{
			audioMan.setMode(AudioManager.MODE_NORMAL);
		}
	}

	// Uses the hidden AudioSystem.setForceUse through reflection
	static public void ForceAudioToHeadphones(boolean value)
	{
		// Any reflection failure, such as the hidden class or method being absent, is caught and
		// logged, so the call has no effect and throws nothing.
		try 
		{
			Method setForceUse = null;
			int forceData = value ? 2 /*FORCE_HEADPHONES*/ : 0 /*FORCE_NONE*/;
			Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
			setForceUse = audioSystemClass.getMethod("setForceUse",new Class[] { int.class, int.class });
			
			Object [] arg = { 1 /*FOR_MEDIA*/, forceData };
			setForceUse.invoke(null, arg);

		} 
		catch (Exception e) 
		{
			Dbg.msg("Exception setting stream routing");
			Dbg.e(TAG, "Exception setting stream routing");
		} 
	}

	/**
	 * Asks the native layer every time, so the mode follows the active device, not the currentMode
	 * field.
	 */
	public static int GetMode()
	{
		return IsUsbDeviceActive() ? LIBUSB : OPENSL;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener management
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean AddListener(AudioDeviceListener listener)
	{
		// Returns false when the listener is already registered, as the set keeps one entry per
		// listener.
		return listeners.add(listener);
	}

	public static boolean RemoveListener(AudioDeviceListener listener)
	{
		return listeners.remove(listener);
	}

	public static void ClearListeners()
	{
		listeners.clear();
	}
	
	private static void SetIgnoreFocus(boolean value)
	{
		ignoreFocus = value;
	}

	/**
	 * Must run before any method that touches audioMan or the focus listener; calling it again
	 * replaces the listener, losing its recorded focus state.
	 */
	public static void Init(Context context)
	{
		deviceHasLowLatencyFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
		audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioFocusListener = new nTrackAudioFocusListener();
	}
}
