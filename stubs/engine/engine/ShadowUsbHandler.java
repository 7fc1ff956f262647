// Stand-in for the native USB audio and MIDI driver (the engine is not rebuilt): a Robolectric
// shadow of UsbHandler's natives. The engine reads a device's descriptors through the file
// descriptor it is handed; here it reads them from the system's UsbManager, which stands in for
// the attached devices. Opening takes the audio streaming (audio class, subclass 2) and MIDI
// streaming (subclass 3) interfaces that the composite device mode allows; a device with neither
// is not opened. Audio streaming runs on isochronous endpoints, so a streaming interface without
// one is not supported.
package engine;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.UsbHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(UsbHandler.class)
public class ShadowUsbHandler
{
	/** A device the engine has opened, with the parts it streams. */
	static class Opened
	{
		UsbDevice device;
		boolean audio, midi;
	}

	private static final Map<Long, Opened> opened = new LinkedHashMap<Long, Opened>();
	private static long nextHandle = 1;

	@Resetter
	public static void reset()
	{
		opened.clear();
		nextHandle = 1;
	}

	private static UsbManager Manager()
	{
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** True when an attached device has an interface of the audio class (of the subclass, if not 0). */
	static boolean HasAudioInterface(UsbDevice device, int subclass)
	{
		for (int i = 0; i < device.getInterfaceCount(); i++)
		{
			UsbInterface it = device.getInterface(i);
			if (it.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && (subclass == 0 || it.getInterfaceSubclass() == subclass))
				return true;
		}
		return false;
	}

	/** Whether an audio-class device is attached to the USB bus. */
	static boolean AudioDeviceAttached()
	{
		for (UsbDevice d : Manager().getDeviceList().values())
			if (HasAudioInterface(d, 0))
				return true;
		return false;
	}

	/** What the engine knows of the devices it has opened; "" when none is open. */
	static String DumpOpenedDevices()
	{
		StringBuilder dump = new StringBuilder();
		for (long handle : opened.keySet())
			dump.append(Dump(handle));
		return dump.toString();
	}

	private static String Dump(long handle)
	{
		Opened o = opened.get(handle);
		StringBuilder dump = new StringBuilder(String.format("USB device %04x:%04x %s %s\n", o.device.getVendorId(),
				o.device.getProductId(), o.device.getManufacturerName(), o.device.getProductName()));
		for (int i = 0; i < o.device.getInterfaceCount(); i++)
		{
			UsbInterface it = o.device.getInterface(i);
			dump.append(String.format("  interface %d: class %d, subclass %d, %d endpoints\n", it.getId(),
					it.getInterfaceClass(), it.getInterfaceSubclass(), it.getEndpointCount()));
		}
		dump.append("  audio streaming: ").append(o.audio).append(", MIDI: ").append(o.midi).append('\n');
		return dump.toString();
	}

	@Implementation
	protected long NativeOpenDevice(int fd, int vendorId, int productId, int compositeMode)
	{
		for (UsbDevice d : Manager().getDeviceList().values())
			if (d.getVendorId() == vendorId && d.getProductId() == productId)
			{
				Opened o = new Opened();
				o.device = d;
				o.audio = compositeMode != AudioDevice.COMPOSITE_DEVICE_MIDI_ONLY && HasAudioInterface(d, UsbHandler.ITF_SUBCLASS_AUDIOSTREAMING);
				o.midi = compositeMode != AudioDevice.COMPOSITE_DEVICE_AUDIO_ONLY && HasAudioInterface(d, UsbHandler.ITF_SUBCLASS_MIDISTREAMING);
				if (!o.audio && !o.midi)
					return 0;
				opened.put(nextHandle, o);
				return nextHandle++;
			}
		return 0;
	}

	@Implementation protected void NativeCloseDevice(long handle) { opened.remove(handle); }
	@Implementation protected static boolean HasMidi(long handle) { return opened.get(handle).midi; }
	@Implementation protected static boolean HasAudioStreaming(long handle) { return opened.get(handle).audio; }

	@Implementation
	protected static boolean IsAudioSupported(long handle)
	{
		UsbDevice d = opened.get(handle).device;
		for (int i = 0; i < d.getInterfaceCount(); i++)
		{
			UsbInterface it = d.getInterface(i);
			if (it.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && it.getInterfaceSubclass() == UsbHandler.ITF_SUBCLASS_AUDIOSTREAMING)
				for (int e = 0; e < it.getEndpointCount(); e++)
					if (it.getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC)
						return true;
		}
		return false;
	}

	@Implementation protected String DumpDeviceInfo(long handle) { return Dump(handle); }

	/** The first configuration's maximum power, in mA. */
	@Implementation
	protected int GetDeviceMaxCurrent(long handle)
	{
		UsbDevice d = opened.get(handle).device;
		return d.getConfigurationCount() > 0 ? d.getConfiguration(0).getMaxPower() : 0;
	}
}
