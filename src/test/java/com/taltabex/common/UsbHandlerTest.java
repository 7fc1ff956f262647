/*
 * Checks how the studio reacts to USB audio and MIDI devices under Robolectric's USB manager
 * shadow. Devices are built and registered with or without permission, handed to the studio by an
 * attach intent, or removed with a detach broadcast. The resulting toasts, alerts and report mail
 * are then read back. Tests that expect devices to be opened call UsbHost before the studio
 * starts; without it the report says USB is unsupported. Each helper idles the main looper so
 * receivers and posted work finish before the asserts.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ListView;

import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerTest
{
	/**
	 * Short names for the two streaming subclasses passed to Attach.
	 */
	private static final int AUDIO = UsbHandler.ITF_SUBCLASS_AUDIOSTREAMING, MIDI = UsbHandler.ITF_SUBCLASS_MIDISTREAMING;

	private final Context app = RuntimeEnvironment.getApplication();
	private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

	/**
	 * An attached device with an audio control interface and audio-class interfaces of the given
	 * subclasses; its audio streaming runs on an isochronous endpoint, or a bulk one.
	 */
	private UsbDevice Attach(int number, boolean permission, boolean isochronous, int... subclasses)
	{
		// Has one slot more than the subclasses, because interface 0 is always the audio control
		// interface.
		UsbInterface[] interfaces = new UsbInterface[subclasses.length + 1];
		for (int i = 0; i < interfaces.length; i++)
		{
			int subclass = i == 0 ? UsbHandler.ITF_SUBCLASS_AUDIOCONTROL : subclasses[i - 1];
			interfaces[i] = new UsbInterface(i, 0, "", UsbConstants.USB_CLASS_AUDIO, subclass, 0);
			int type = isochronous ? UsbConstants.USB_ENDPOINT_XFER_ISOC : UsbConstants.USB_ENDPOINT_XFER_BULK;
			// Only audio streaming interfaces get an endpoint, with the transfer type chosen by
			// the isochronous flag; control and MIDI interfaces get none.
			interfaces[i].setEndpoints(subclass == AUDIO ? new Parcelable[] { new UsbEndpoint(0x81, type, 192, 1) } : new Parcelable[0]);
		}
		UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
		config.setInterfaces(interfaces);
		// Both the device path and the product id come from number, so attaching the same number
		// again stands for the same device.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, 0x1234, number, 0, 0, 0, "Maker",
				"Interface " + number, "1.0", new UsbConfiguration[] { config }, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// Registering the same device again updates its permission in the shadow; the permission
		// test relies on this.
		shadowOf(usb).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	private void UsbHost()
	{
		// Sets both the package manager feature and the handler's own flag, then posts a sticky
		// battery broadcast at level 80 of scale 100.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbHandler.SetHasUsbHostFeature(true);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	private static void ReportFromTheActionsMenu(StudioActivity studio)
	{
		studio.getWindow().getDecorView().findViewWithTag("actions").performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Takes the report as the last entry of the actions menu.
		int report = menu.getAdapter().getCount() - 1;
		menu.performItemClick(menu.getAdapter().getView(report, null, menu), report, report);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system hands the studio the attached device, as when it is plugged in. */
	private static void Plug(ActivityController<StudioActivity> studio, UsbDevice device)
	{
		// newIntent delivers the attach intent to the running activity, as the system does for a
		// plugged device.
		studio.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device is pulled out: the system tells the studio. */
	private void Unplug(StudioActivity studio, UsbDevice device)
	{
		// Removes the device from the shadow before the detach broadcast, so the manager no longer
		// lists it when the studio handles the broadcast.
		shadowOf(usb).removeUsbDevice(device);
		studio.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String AlertText()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void withoutUsbHostSupportTheUsbReportSaysSo()
	{
		// Without UsbHost, even a permitted audio device gives the "No USB Support" report title.
		Attach(1, true, true, AUDIO);
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		ReportFromTheActionsMenu(studio);
		assertEquals("No USB Support", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void anAttachedAudioDeviceIsOpenedReportedAndClosedOnDetach()
	{
		UsbHost();
		UsbDevice device = Attach(1, true, true, AUDIO);
		StudioActivity studio = StartApp.Start(StudioActivity.class);
		// A device present at start is opened with no attach intent, and its toast points to the
		// audio settings.
		assertEquals("Audio device connected. Go to Audio Settings...", ShadowToast.getTextOfLatestToast());
		// Detaching a device the studio never opened leaves the last toast unchanged.
		Unplug(studio, Attach(2, false, true, MIDI));
		assertEquals("Audio device connected. Go to Audio Settings...", ShadowToast.getTextOfLatestToast());

		ReportFromTheActionsMenu(studio);
		// The report goes out as a chooser whose wrapped mail intent carries the USB feedback
		// subject.
		Intent mail = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[USB] User Feedback"));

		Unplug(studio, device);
		assertEquals("Usb device disconnected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachAttachedDeviceIsOpenedAfterItsPermissionAndReportedByKind()
	{
		UsbHost();
		ActivityController<StudioActivity> studio = Robolectric.buildActivity(StudioActivity.class).setup();
		UsbDevice midi = Attach(2, false, true, MIDI);
		// Without permission the device is not opened yet, so no toast has been shown at all.
		Plug(studio, midi);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// Re-registering number 2 with permission grants it. The permission broadcast with the
		// granted flag then makes the studio open the device.
		Attach(2, true, true, MIDI);
		studio.get().sendBroadcast(new Intent("com.taltabex.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, midi)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MIDI device connected", ShadowToast.getTextOfLatestToast());

		Unplug(studio.get(), midi);
		// A device with both audio and MIDI streaming interfaces is reported as Audio/MIDI.
		UsbDevice composite = Attach(3, true, true, AUDIO, MIDI);
		Plug(studio, composite);
		assertEquals("Audio/MIDI device connected. Go to Audio Settings...", ShadowToast.getTextOfLatestToast());
		Unplug(studio.get(), composite);
		// A bulk endpoint on the audio streaming interface gets the not-supported alert.
		UsbDevice unsupported = Attach(4, true, false, AUDIO);
		Plug(studio, unsupported);
		assertEquals("Device not supported. Please send us a report.", AlertText());
		Unplug(studio.get(), unsupported);
		// In MIDI-only composite mode an audio-only device cannot be opened, so the open error
		// alert is shown.
		AudioDevice.SetCompositeDeviceMode(AudioDevice.COMPOSITE_DEVICE_MIDI_ONLY);
		Plug(studio, Attach(5, true, true, AUDIO));
		assertEquals("Device open error. Please send us a report.", AlertText());
	}
}
