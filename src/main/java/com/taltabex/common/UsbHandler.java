/*
 * Manages USB audio and MIDI devices for the app and reports each outcome to registered listeners
 * as an int result code. Setup must run first: it obtains the UsbManager and a permission
 * PendingIntent, and registers usbReceiver for permission results and detach events.
 * TryOpeningDevice either opens a device at once or asks for permission, and the receiver finishes
 * the open when permission is granted. OpenUsbAudioDevice passes the connection's file descriptor
 * to the native layer, stores the result in openDevices and classifies the device with native
 * queries. Detach events and Dismiss close devices and remove them from that map.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.nTrackAndroidMidiInput;
import com.taltabex.tuner.pro.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class that has the responsibility of opening audio streaming devices
 *
 */
public class UsbHandler
{
	/**
	 * Per-device state kept in openDevices: nativeHandle stays 0 until the native open succeeds.
	 * This class only reads midiInput, pausing it on close and noting it in the info dump.
	 */
	public static class UsbDeviceBundle
	{
		public UsbDevice           device = null;
		public UsbDeviceConnection connection = null;
		public long                nativeHandle = 0;
		public nTrackAndroidMidiInput midiInput = null;
	}
	
	/**
	 * The same action string is put in the permission PendingIntent and in the receiver's filter,
	 * so the permission answer comes back to usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.taltabex.USB_PERMISSION";	
	public static final String TAG = "Usb Handler";
	/**
	 * Set from outside through SetHasUsbHostFeature and combined with the API level in
	 * IsUsbSupported; it defaults to false, so USB reports as unsupported until it is set.
	 */
	private static boolean hasUsbHostFeature = false;

	/**
	 * The three label helpers serve only the logging in EnumerateDevices; a value they do not list
	 * gives "?", or "Other" for classes.
	 */
	static String EndpointDirectionToString(int dir)
	{
		switch (dir)
		{
		case UsbConstants.USB_DIR_IN:
			return "In";
		case UsbConstants.USB_DIR_OUT:
			return "Out";
		}
		return "?";
	}
	
	static String EndpointTypeToString(int type)
	{
		switch (type)
		{
		case UsbConstants.USB_ENDPOINT_XFER_BULK:
			return "Bulk";
		case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
			return "Control";
		case UsbConstants.USB_ENDPOINT_XFER_INT:
			return "Interrupt";
		case UsbConstants.USB_ENDPOINT_XFER_ISOC:
			return "Isochronous";
		}
		return "?";
	}

	static String ClassToString(int cls)
	{
		switch (cls)
		{
		case UsbConstants.USB_CLASS_PER_INTERFACE:
			return "Per-Interface";
		case UsbConstants.USB_CLASS_AUDIO:
			return "Audio";
		case UsbConstants.USB_CLASS_HID:
			return "HID";
		case UsbConstants.USB_CLASS_HUB:
			return "Hub";
		}
		return "Other";
	}

	// === NATIVE METHODS ========================================================

	/**
	 * Opens a new device in the native layer.
	 * 
	 * @return handle to the new device
	 */
	private native long NativeOpenDevice(int fid, int vendor_id, int product_id, int compositeMode);

	// -----------------------------------------------------------------------------
	private native void NativeCloseDevice(long handle);

	// -----------------------------------------------------------------------------
	private static native boolean HasMidi(long handle);

	// -----------------------------------------------------------------------------
	private static native boolean HasAudioStreaming(long handle);

	// -----------------------------------------------------------------------------
	private static native boolean IsAudioSupported(long handle);

	// -----------------------------------------------------------------------------
	public native boolean StartAllMidi();

	// -----------------------------------------------------------------------------
	public native boolean StopAllMidi();

	// -----------------------------------------------------------------------------
	private static native boolean IsSupported(long handle);
	
	// -----------------------------------------------------------------------------
	private native String DumpDeviceInfo(long handle); 
	
	// -----------------------------------------------------------------------------
	private native int GetDeviceMaxCurrent(long handle);
	
	// -----------------------------------------------------------------------------
	public static native void TestLogSampleRate();	

	// -----------------------------------------------------------------------------
	public static boolean IsCompositeDevice(long handle)
	{
		// Composite means the native layer reports both MIDI and audio streaming; a device with
		// MIDI only gives false.
		return HasMidi(handle) && HasAudioStreaming(handle);
	}

	// =======================================================================================

	/**
	 * Audio class interface subclass codes.
	 */
	public static final int ITF_SUBCLASS_AUDIOCONTROL = 1; // USB_SUBCLASS_AUDIOCONTROL
	public static final int ITF_SUBCLASS_AUDIOSTREAMING = 2; // USB_SUBCLASS_AUDIOSTREAMING
	public static final int ITF_SUBCLASS_MIDISTREAMING = 3; // USB_SUBCLASS_MIDISTREAMING

	/**
	 * Checks if the device has an interface of the audio class.
	 */
	public static boolean HasAudioCapabilities(UsbDevice device)
	{
		// Only each interface's class is checked, not its subclass, and the loop stops at the
		// first audio interface; a device with zero interfaces gives false.
		boolean hasAudio = false;
		// Search for audio interfaces
		for (int i = 0; i < device.getInterfaceCount(); i++)
		{
			UsbInterface it = device.getInterface(i);
			if (it.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
			{
				hasAudio = true;
				Log.i(TAG, "Found device with audio capabilities");
				break;
			}
		}

		return hasAudio;
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Shows a USB error and lets the user send a report about it.
	 */
	public static class ErrorAlert implements DialogInterface.OnClickListener
	{
		private String error;
		private Activity activity = null;
		
		public ErrorAlert(Activity act)
		{ 
			activity = act;
		}
	
		/**
		 * Both dialog buttons are routed to the same ErrorAlert, which holds the error text and
		 * the activity for onClick.
		 */
		public static void Show(Activity activity, String error, UsbHandler handler)
		{
			ErrorAlert alert = new ErrorAlert(activity);
			alert.error = error;		
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(R.string.usb_error_message);
			alertDialogBuilder.setMessage(alert.error + ". Please send us a report.");
			alertDialogBuilder.setNegativeButton(R.string.close, alert);
			alertDialogBuilder.setNeutralButton(R.string.report, alert).create().show();
		}
		
		@Override
		public void onClick(DialogInterface di, int choice)
		{
			// Any button other than Close, in practice Report, sends the error with a "[USB] "
			// prefix plus a line saying whether the platform has the USB host feature. The
			// activity reference is cleared on both paths.
			if (choice == Dialog.BUTTON_NEGATIVE)
			{
				di.dismiss();
				activity = null;
			} else {
				String err = "[USB] " + error;

				String deviceInfo = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST) ? "The device supports USB Host Mode\n\n" : "The device DOES NOT support USB Host Mode \n\n";
				BetaUtils.ReportIssue(activity, err, deviceInfo);
				di.dismiss();
				activity = null;
			}
				
		}
	}

	// -----------------------------------------------------------------------------	
	private UsbManager manager = null;
	/**
	 * Created in Setup; requestPermission in TryOpeningDevice needs it.
	 */
	private PendingIntent usbIntent;
	
	// Devices that have been opened, and are owned by this UsbHandler
	private Map<UsbDevice, UsbDeviceBundle> openDevices = new LinkedHashMap<UsbDevice, UsbDeviceBundle>();
		
	/**
	 * Result codes passed to OnUsbEvent: zero and above mean an open succeeded and say what kind
	 * of device it is; negative values are failures.
	 */
	public static final int DEVICE_OPEN_AUDIO_SUCCESS = 0;
	public static final int DEVICE_OPEN_MIDI_SUCCESS = 1;	
	public static final int DEVICE_OPEN_COMPOSITE_SUCCESS = 2;
	public static final int DEVICE_UNSUPPORTED = -1;
	public static final int DEVICE_DISCONNECTED = -2;
	public static final int STREAMING_ERROR = -3;
	public static final int DEVICE_OPEN_ERROR = -4;
	
	public interface UsbListener 
	{
		void OnUsbEvent(UsbDeviceBundle bundle, int result);
	}
	
	/**
	 * A HashSet, so adding the same listener twice does nothing and AddListener returns false.
	 * Notification order is not defined.
	 */
	private Set<UsbListener> listeners = new HashSet<UsbListener>();
	
	// -----------------------------------------------------------------------------	
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();

			// Only devices this handler has opened are acted on. Listeners get a null bundle with
			// DEVICE_DISCONNECTED because the bundle has already been removed by the close.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
			{
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null && openDevices.containsKey(device)) 
				{
					CloseUsbAudioDevice(device);
					CallListeners(null, DEVICE_DISCONNECTED);
				}
			} else if (ACTION_USB_PERMISSION.equals(action))
			{
				Log.i(TAG, "onReceive: ACTION_USB_PERMISSION");
				synchronized (this)
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					// A missing granted extra counts as denied.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						if (device != null)
						{
							Log.i(TAG, " Permission granted for device " + device.getVendorId());
														
							// Opening after the grant reports its outcome through the listeners,
							// as on the direct path.
							OpenUsbAudioDevice(device);
						}
					}
					else
					{
						Log.e(TAG, " Permission denied for device " + device.getVendorId());
					}
				}
			}
		}
	};
	
	
	// -----------------------------------------------------------------------------
	private void CloseUsbAudioDevice(UsbDevice device)
	{
		Log.d(TAG, "Close usb device (java part)");
		
		// Unknown devices are ignored, so a repeated close is harmless.
		if (openDevices.containsKey(device))
		{
			UsbDeviceBundle bundle = openDevices.get(device);
			
			// Stop stream
			if (0 != bundle.nativeHandle)
			{
				Log.d(TAG, "Close native audio streaming device");
				NativeCloseDevice(bundle.nativeHandle);
			}
			
			// Stop MIDI input
			if (bundle.midiInput != null)
			{
				Log.d(TAG, "Stop MIDI input streaming");
				bundle.midiInput.PauseMIDI();
			}
			
			bundle.connection.close();
			
			// Removing the device last means NumOpenedDevices and DumpDevicesInfo stop counting it
			// only after all its resources are released.
			openDevices.remove(device);
		}
	}
	
	// -----------------------------------------------------------------------------
	private void CallListeners(UsbDeviceBundle bundle, int result)
	{
		// Listeners run on the calling thread while the set is iterated directly, so a listener
		// must not add or remove listeners from inside OnUsbEvent.
		Iterator<UsbListener> itListeners = listeners.iterator();
		
		while(itListeners.hasNext())
		{
			UsbListener listener = itListeners.next();
			listener.OnUsbEvent(bundle, result);
		}
	}
	
	// -----------------------------------------------------------------------------		
	public boolean AddListener(UsbListener listener)
	{
		return listeners.add(listener);
	}
	
	// -----------------------------------------------------------------------------	
	public boolean RemoveListener(UsbListener listener)
	{
		return listeners.remove(listener);
	}
	
	// -----------------------------------------------------------------------------
	public void ClearListeners()
	{
		listeners.clear();
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Initializes member information and starts listening to usb device events.
	 * 
	 * @param act
	 *            {@code Activity} calling.
	 */
	public void Setup(Activity act)
	{
		// TryOpeningDevice, FindAudioDevice and EnumerateDevices all use manager, so they need
		// this call first.
		manager = (UsbManager) act.getSystemService(Context.USB_SERVICE);

		usbIntent = PendingIntent.getBroadcast(act, 0, new Intent( ACTION_USB_PERMISSION ), 0);
		
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// One receiver handles both the permission answers and the detach events.
		act.registerReceiver(usbReceiver, filter);
	}
	
	// -----------------------------------------------------------------------------
	public void Dismiss(Activity act)
	{
		Log.d(TAG, "Dismiss Usb handler");
		// Unregistering first keeps detach and permission broadcasts from reaching the receiver
		// while the devices are being closed.
		act.unregisterReceiver(usbReceiver);
		// Close all devices; iterate over a copy since closing removes them from the map
		for (UsbDevice device : new ArrayList<UsbDevice>(openDevices.keySet()))
		{
			CloseUsbAudioDevice(device);
		}
		
		ClearListeners(); // removes all listeners
	}

	// -----------------------------------------------------------------------------
	public int GetDeviceMaxCurrent(UsbDeviceBundle bundle)
	{
		// Gives 0 when the bundle is null or was never opened natively.
		int maxCurrent = 0;
		if ((null != bundle) && (0 != bundle.nativeHandle))
		{
			maxCurrent = GetDeviceMaxCurrent(bundle.nativeHandle);
		}
		return maxCurrent;
	}
	
	// -----------------------------------------------------------------------------
	public boolean RecognizeAndHandleUsbAttachIntent(Intent intent)
	{
		// True means the intent carried a device with an audio interface; the device may still
		// only be waiting for permission.
		boolean usbAttachIntent = false;
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (device != null && HasAudioCapabilities(device))
		{
			// try to open
			Log.d(TAG, "Received an USB attached intent");
			TryOpeningDevice(device);
			usbAttachIntent = true;
		}
		else
		{
			Log.d(TAG, "No USB device attachment info in intent");
		}
		
		return usbAttachIntent; 
	}
	
	// -----------------------------------------------------------------------------	
	/**
	 * Returns the first connected device with audio capabilities, or null if
	 * there is none.
	 */
	public UsbDevice FindAudioDevice()
	{
		// Find the device
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		// An empty list gives null. Otherwise "first" means the HashMap's iteration order, not the
		// order in which devices were connected.
		if(deviceList.isEmpty())
		{
			Log.e(TAG, "No device connected");
			return null;
		}
		
		while(deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			
			if (UsbHandler.HasAudioCapabilities(device))
			{
				return device;
			}
		}
		return null;
	}

	// -----------------------------------------------------------------------------	
	/**
	 * Tries opening a USB audio interface device. If connection is not already
	 * established, the permission is requested and will be given through
	 * receiver event.
	 */
	public boolean TryOpeningDevice(UsbDevice device)
	{
		// True only when permission was already held and an open was attempted. A failed open
		// still gives true, because OpenUsbAudioDevice reports failures through the listeners.
		if(device == null)
		{
			Log.i(TAG, "no device to open!");
			return false;
		}
		
		boolean deviceOpeningOK = false;
		if (!manager.hasPermission(device))
		{
			Log.i(TAG, "No permission to access device. Requesting it.");
			manager.requestPermission(device, usbIntent);
		} else
		{
			Log.i(TAG, "Already have permission for device ");
			OpenUsbAudioDevice(device);
			deviceOpeningOK = true;
		}
		
		return deviceOpeningOK;
	}
	

	// -----------------------------------------------------------------------------
	/**
	 * Opens a new audio streaming device.
	 */
	private void OpenUsbAudioDevice(UsbDevice dev)
	{				
		if(dev == null)
		{
			Log.e(TAG, "No audio device to open");
			return;
		}
		
		// Check if the device has been opened already
		Iterator<UsbDevice> itDevices = openDevices.keySet().iterator();
		while(itDevices.hasNext())
		{
			if(itDevices.next().getDeviceId() == dev.getDeviceId())
			{
				// Device already opened.
				Log.w(TAG, "Device already opened!");
				return;
			}
		}
		
		UsbDeviceBundle devInfo = new UsbDeviceBundle();
		
		devInfo.device = dev;
		devInfo.connection = manager.openDevice(dev);
		Log.i(TAG, "Usb connection after opendevice: " + devInfo.connection);
		
		// A failed connection returns without notifying any listener.
		if(devInfo.connection == null)
		{
			Log.e(TAG, "Couldn't open connection with usb device");
			return;
		}
		
		int fd = devInfo.connection.getFileDescriptor();
		Log.i(TAG, "Opened device. File descriptor: " + fd);
		
		// === Native opening =======================
		
		int compositeDeviceMode = AudioDevice.GetCompositeDeviceMode();
		Log.d(TAG, "COMPOSITE DEVICE MODE: " + compositeDeviceMode);
		devInfo.nativeHandle = NativeOpenDevice(fd, dev.getVendorId(), dev.getProductId(), compositeDeviceMode);
		
		// On native failure the connection is closed and the bundle is not stored, but listeners
		// still get it, with nativeHandle 0.
		if (0 == devInfo.nativeHandle) 
		{
			Log.e(TAG, "Something went wrong in opening usb device on native side");
			devInfo.connection.close();
			CallListeners(devInfo, DEVICE_OPEN_ERROR);
			return;
		}

		// The device is stored before it is classified, so even an unsupported device stays open
		// until a detach or Dismiss closes it.
		openDevices.put(dev, devInfo);
		
		// Audio streaming is checked first. For example, streaming true, audio supported true and
		// MIDI true gives DEVICE_OPEN_COMPOSITE_SUCCESS, while MIDI alone gives
		// DEVICE_OPEN_MIDI_SUCCESS. A device with neither stays open, and no listener is called.
		if (HasAudioStreaming(devInfo.nativeHandle))
		{
			if(!UsbHandler.IsAudioSupported(devInfo.nativeHandle))
			{
				CallListeners(devInfo, DEVICE_UNSUPPORTED);
				return;
			}
			else if (IsCompositeDevice(devInfo.nativeHandle))
			{
				CallListeners(devInfo, DEVICE_OPEN_COMPOSITE_SUCCESS);
			}
			else
			{
				CallListeners(devInfo, DEVICE_OPEN_AUDIO_SUCCESS);
			}				
		} 
		else if (HasMidi(devInfo.nativeHandle))
		{
			CallListeners(devInfo, DEVICE_OPEN_MIDI_SUCCESS);
		}
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Enumerates all connected usb devices
	 */
	public void EnumerateDevices()
	{		
		// Only logs: first every device name, then each device's ids, class and interface count,
		// with each interface's class and each endpoint's direction and type.
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		Log.i(TAG, "ENUMERATE Devices number : "+deviceList.size());
		
		for (Iterator<String> iterator = deviceList.keySet().iterator(); iterator.hasNext();) {
			String deviceName = iterator.next();
			Log.d("TAG", "Usb device. name: "+deviceName);
		}
		
		while(deviceIterator.hasNext())
		{
			UsbDevice dev = deviceIterator.next();
			String dCls = ClassToString(dev.getDeviceClass());

			int nIf = dev.getInterfaceCount();
			
			Log.i(TAG, " * DEVICE: " + dev.getVendorId() + ":" + dev.getProductId() +
					" Name: "+dev.getDeviceName()+ " Class: " + dCls + " " + "nItf:" + nIf);
			
			for (int j=0; j < nIf; j++)
			{
				UsbInterface it = dev.getInterface(j);
				
				String itCls = ClassToString(it.getInterfaceClass());
				Log.i(TAG, "    - Interface " + j + ", Class: " + itCls);

				int nEp = dev.getInterface(j).getEndpointCount();
				for (int k=0; k < nEp; k++)
				{
					UsbEndpoint ep = it.getEndpoint(k);

					Log.i(TAG, "       > Endpoint " + k + ". " +
							" Direction: " + EndpointDirectionToString(ep.getDirection()) +
							" Type: " + EndpointTypeToString(ep.getType()));
				}
			}
		}
	}	
	
	// -----------------------------------------------------------------------------
	public int NumOpenedDevices()
	{
		return openDevices.size();
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Calls a native method for dumping device info in a string. 
	 * @return A string with all the device information for each device that the application currently handles
	 */
	public String DumpDevicesInfo()
	{
		// Each device's native dump is followed by an optional MIDI note and three newlines, which
		// separate the devices.
		if(openDevices.size() != 0)
		{
			Collection<UsbDeviceBundle> collection = openDevices.values();
			StringBuffer devicesStr = new StringBuffer();
			for(UsbDeviceBundle bundle : collection)
			{
				devicesStr.append(DumpDeviceInfo(bundle.nativeHandle));
				if (bundle.midiInput != null)
				{
					devicesStr.append("MIDI input device present.");
				}
				devicesStr.append("\n\n\n");
			}
			return devicesStr.toString();
		}
		else			
		{
			return "No USB audio devices connected.";
		}
	}

	// -----------------------------------------------------------------------------
	public static boolean IsUsbSupported()
	{
		// Android's USB host API first appeared in API level 12, so both that level and the host
		// feature flag are required.
		return (Build.VERSION.SDK_INT >= 12 && hasUsbHostFeature);
	}

	// -----------------------------------------------------------------------------
	public static void SetHasUsbHostFeature(boolean hasHost)
	{
		hasUsbHostFeature = hasHost;
	}
}
