// Stand-in for the native audio device (OpenSL and USB drivers are not rebuilt): a Robolectric
// shadow of a plain device with one built-in input and one built-in output and no USB device in
// its lists; a USB audio device attached to the bus is reported present, and the ones the USB
// driver (ShadowUsbHandler) opened are dumped. The next settings are kept apart from the active
// ones until they are applied; its driver holds at most one second of audio in its buffers.
package engine;

import com.taltabex.common.AudioDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(AudioDevice.class)
public class ShadowAudioDevice
{
	public static final String INPUT = "Built-in microphone";
	public static final String OUTPUT = "Built-in speaker";
	private static final long[] SAMPLE_RATES = { 22050, 44100, 48000 };
	private static final int[] BUFFER_SIZES = { 256, 512, 1024, 2048 };

	static class Settings implements Cloneable
	{
		String input = INPUT, output = OUTPUT;
		int sampleRate = AudioDevice.DEFAULT_SAMPRATE, numBuffers = AudioDevice.DEFAULT_NUMBUFF;
		int framesPerBuffer = AudioDevice.DEFAULT_BUFFSIZE, maxDrift = AudioDevice.DEFAULT_MAXDRIFT;
		int maxInputs = 1, maxOutputs = 2;

		Settings copy()
		{
			try { return (Settings) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
		}
	}

	private static Settings active = new Settings();
	private static Settings next = new Settings();
	private static int recordingPreset = AudioDevice.DEFAULT_RECPRES;
	private static int streamMode = 0;
	public static boolean driversRunning = false;

	@Resetter
	public static void reset()
	{
		active = new Settings();
		next = new Settings();
		recordingPreset = AudioDevice.DEFAULT_RECPRES;
		streamMode = 0;
		driversRunning = false;
	}

	private static Settings Of(boolean activeDevice)
	{
		return activeDevice ? active : next;
	}

	@Implementation protected static void EnumerateAudioDevices() { }
	@Implementation protected static String[] ListAvailableOutputDevices() { return new String[] { OUTPUT }; }
	@Implementation protected static String[] ListAvailableInputDevices() { return new String[] { INPUT }; }

	/** The flag is true for the output device, false for the input, as the callers use it. */
	@Implementation protected static String GetAudioDeviceSelectedForActivation(boolean output) { return output ? next.output : next.input; }
	@Implementation protected static String GetActiveAudioDevice(boolean output) { return output ? active.output : active.input; }

	@Implementation
	protected static boolean SelectDeviceForActivation(boolean output, String deviceName)
	{
		if (!(output ? OUTPUT : INPUT).equals(deviceName))
			return false;
		if (output) next.output = deviceName; else next.input = deviceName;
		return true;
	}

	@Implementation protected static String FindCompatibleOutDevice(String input) { return OUTPUT; }
	@Implementation protected static String FindCompatibleInDevice(String output) { return INPUT; }

	@Implementation protected static int GetMaxNumInputs(boolean activeDevice) { return Of(activeDevice).maxInputs; }
	@Implementation protected static void SetMaxNumInputs(int n) { next.maxInputs = n; }
	@Implementation protected static int GetMaxNumOutputs(boolean activeDevice) { return Of(activeDevice).maxOutputs; }
	@Implementation protected static void SetMaxNumOutputs(int n) { next.maxOutputs = n; }
	@Implementation protected static int GetNumAvailableInputs(boolean activeDevice) { return 1; }
	@Implementation protected static int GetNumAvailableOutputs(boolean activeDevice) { return 2; }

	@Implementation protected static int GetSampleRate(boolean activeDevice) { return Of(activeDevice).sampleRate; }

	/** A rate the device does not allow is refused and leaves the next settings alone. */
	@Implementation
	protected static boolean SetSampleRate(int sampleRate)
	{
		if (Arrays.binarySearch(SAMPLE_RATES, sampleRate) < 0)
			return false;
		next.sampleRate = sampleRate;
		return true;
	}

	@Implementation protected static int GetNumberOfBuffers(boolean activeDevice) { return Of(activeDevice).numBuffers; }
	@Implementation protected static void SetNumberOfBuffers(int n) { next.numBuffers = n; }
	@Implementation protected static int GetFramesPerBuffer(boolean activeDevice) { return Of(activeDevice).framesPerBuffer; }
	@Implementation protected static void SetFramesPerBuffer(int n) { next.framesPerBuffer = n; }
	@Implementation protected static int GetMaxDriftInBuffers(boolean activeDevice) { return Of(activeDevice).maxDrift; }
	@Implementation protected static void SetMaxDriftInBuffers(int n) { next.maxDrift = n; }

	@Implementation protected static long[] GetAllowedSampleRates(boolean activeDevice) { return SAMPLE_RATES.clone(); }
	@Implementation protected static int[] GetAllowedBufferSizes(boolean activeDevice) { return BUFFER_SIZES.clone(); }

	@Implementation protected static boolean IsUsbDeviceSelectedForActivation() { return false; }
	@Implementation protected static boolean IsUsbDeviceActive() { return false; }
	@Implementation protected static boolean IsUsbDevicePresent() { return ShadowUsbHandler.AudioDeviceAttached(); }

	@Implementation
	protected static String DumpUsbDeviceInfo()
	{
		String dump = ShadowUsbHandler.DumpOpenedDevices();
		return dump.isEmpty() ? "No USB device open." : dump;
	}

	@Implementation protected static void InitializeNextSettings() { next = active.copy(); }

	/** Makes the next settings active, or refuses values the device can't run with. */
	@Implementation
	public static int NativeApplyAudioSettingsChanges()
	{
		if (Arrays.binarySearch(SAMPLE_RATES, next.sampleRate) < 0)
			return AudioDevice.AUDIOSETTINGS_ERROR_SR;
		if (Arrays.binarySearch(BUFFER_SIZES, next.framesPerBuffer) < 0 || next.framesPerBuffer * next.numBuffers > next.sampleRate)
			return AudioDevice.AUDIOSETTINGS_ERROR_FPB;
		active = next.copy();
		return AudioDevice.AUDIOSETTINGS_OK;
	}

	@Implementation protected static int GetOpenSLStreamMode() { return streamMode; }
	@Implementation protected static void SetOpenSLStreamMode(int mode) { streamMode = mode; }
	@Implementation protected static int GetOpenSLRecordingPreset() { return recordingPreset; }
	@Implementation protected static void SetOpenSLRecordingPreset(int preset) { recordingPreset = preset; }

	@Implementation protected static void NativeStartAudioDrivers() { driversRunning = true; }
	@Implementation protected static void NativeStopAudioDrivers() { driversRunning = false; }
}
