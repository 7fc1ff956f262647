package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.LibraryErrorAlert;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.UsbHandler;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.demo.DemoPurchaseInviteDialog;
import com.taltabex.studio.pro.PurchaseManagerStudioPro;
import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.TunerProManager;
import com.taltabex.tuner.pro.R;

import java.io.File;

public class StudioActivity extends FragmentActivity implements FilebrowserHandler, TunerProManager,
                                                                AskSaveDialog.AskSaveListener, SaveDialog.SaveDialogListener,
                                                                PurchaseManagerStudio.PurchaseListener,
                                                                DialogInterface.OnClickListener,
                                                                UsbHandler.UsbListener,
                                                                ToolChangedDelegate,
                                                                Song.SongEventListener,
                                                                nTrackFragment.nTrackFragmentListener
{
	private static final String TAG = "Studio";

	// ---------------------------- VARIABLES -----------------------------------------------------

	/** The application. */
	private DiapasonApp 		app				= null;
	/** The purchase manager. */
	private PurchaseManagerStudio			purchaseManager	= null;

	private TransportFragment   transport 		= null;
	private FilebrowserFragment filebrowser		= null;
	private FragmentManager 	fragManager		= null;

	private MixerStripeFragment	mixerStripe		= null;
	private TunerFragment		equalizer		= null;

	private BottomPanelFragment midiKeyboard    = null;

	private File                fileToOpen      = null;

	boolean						createOk		= true;

	UsbHandler					usbHandler		= null;

	boolean 					latencyEstimationDialogShown = false;

	private DemoPurchaseInviteDialog  		demoPurchaseInviteDialog 		= null;

	public static final String 				BACK_BUTTON_PREF 				= "ntrack_studio_back_button_behaviour";
	public static final int 				BACK_BUTTON_EXIT				= 0;
	public static final int 				BACK_BUTTON_ASK					= 1;
	public static final int 				BACK_BUTTON_UNDO				= 2;
	public static final int                 BACK_BUTTON_NOTHING             = 3;

	private AlertDialog                     estimateLatencyDialog           = null;

	// ---------------------------- FUNCTIONS -----------------------------------------------------

	private boolean ActivateImmersiveMode()
	{
		boolean b = false;
		if(android.os.Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();
			b = true;
		}
		return b;
	}

	private void CheckForStorageState()
	{
		DiapasonApp.StorageState s = app.GetStorageState();
		switch(s)
		{
			case AVAILABLE:
				return;
			case CREATION_FAILED:
				InfoAlert(getString(R.string.storage_setup_alert_title), getString(R.string.storage_error_cant_make_dir));
				break;
			case NOT_FOUND:
				InfoAlert(getString(R.string.storage_setup_alert_title), getString(R.string.storage_error_cant_find));
				break;
			case READ_ONLY:
				InfoAlert(getString(R.string.storage_setup_alert_title), getString(R.string.storage_error_cant_write));
				break;
			default:
				InfoAlert(getString(R.string.storage_setup_alert_title), null);
				break;
		}
	}

	private native String ConvertMp3ToWav(String path);


	// --------------------- MIDI KEYBOARD HANDLING ---------------------------

	private void SetBottomPanelHeight(int heightDip)
	{
		FrameLayout bottomFrame = (FrameLayout) findViewById(R.id.container_bottom_panel);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomFrame.getLayoutParams();
		// Only the params object is changed and no layout is requested, so the new height applies
		// on the container's next layout pass, such as the replace that follows.
		params.height = (int) (heightDip * RenderingUtils.GetDip());
	}

	private void DoAndroidCreateWindowHost(final int whichWindow)
	{
		// whichWindow 2 (main mixer, see OnMainMixerButtonClicked) is free; every other panel
		// needs the MIDI extra purchase.
		if(whichWindow != 2 && purchaseManager.IsItemPurchased("ntrack_studio_extra_midi") == false)
		{
			//open purchase window
			ShowItemPurchaseInvite("ntrack_studio_extra_midi");
		}
		else
		{
			NativeOnOpeningPanel();

			//purchased!
			if(midiKeyboard == null)
			{
				midiKeyboard = new BottomPanelFragment();
				midiKeyboard.AddListener(this);
			}

			// If the panel is already visible with the same window, the call toggles it off. A
			// different window removes it first and posts the new fragment to the next
			// message-loop turn, so the removal is committed before the replacement is added under
			// the same tag.
			if(midiKeyboard.isVisible())
			{
				if(midiKeyboard.whichWindow != whichWindow)
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(midiKeyboard);
					// Cleared right away so that calls made before the posted runnable runs create
					// a new fragment instead of reusing the one being removed.
					midiKeyboard = null;
					ft.commit();

					Handler handler = new Handler();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							BottomPanelFragment frag = new BottomPanelFragment();
							frag.AddListener(StudioActivity.this);
							frag.whichWindow = whichWindow;
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.container_bottom_panel, frag, "the_midikeyboard");
							ft.commit();
							midiKeyboard = frag;
						}
					});
				}
				else   // <-- Same whichWindow
				{
					FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
					ft.remove(midiKeyboard);
					ft.commit();
				}
			}
			else
			{
				//If not visible
				midiKeyboard.whichWindow = whichWindow;
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.container_bottom_panel, midiKeyboard, "the_midikeyboard");
				ft.commit();
			}
		}
	}

	// /MIDI KEYBOARD HANDLING ---------------------------

	void AdjustLayoutToScreenSize()
	{
		findViewById(R.id.button_togglemixer).setVisibility(View.VISIBLE);
		findViewById(R.id.button_togglemixer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ToggleMixerStripe();
			}
		});

		// On screens that are not large, the mixer strip overlays down to the parent bottom
		// instead of sitting above the bottom panel, and the toggle button is raised by 70dp.
		if(!RenderingUtils.IsScreenLarge(this))
		{
			FrameLayout frame = (FrameLayout) findViewById(R.id.container_mixerstripe);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			//Drop the "above" rule
			params.addRule(RelativeLayout.ABOVE, 0);
			//Align to bottom
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			//raise mixer icon button when compacting layout
			RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) findViewById(R.id.button_togglemixer).getLayoutParams();
			btnParams.setMargins(0, 0, 0, RenderingUtils.DipToPix(70));
			findViewById(R.id.button_togglemixer).setLayoutParams(btnParams);

			frame.requestLayout();

			findViewById(R.id.button_togglenamebar).setVisibility(View.VISIBLE);
			findViewById(R.id.button_togglenamebar).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ToggleNamebar();
				}
			});

			int minimumWidth = MixerStripeFragment.Width();
			// The transport sits left of the mixer strip only when the screen is wider than the
			// strip plus 400dip.
			minimumWidth = minimumWidth + (int) (400 * RenderingUtils.GetDip());

			if(RenderingUtils.GetScreenWidth() > minimumWidth)
			{
				FrameLayout transportFrame = (FrameLayout) findViewById(R.id.container_transport);
				RelativeLayout.LayoutParams transpparams = (RelativeLayout.LayoutParams) transportFrame.getLayoutParams();
				transpparams.addRule(RelativeLayout.LEFT_OF, R.id.container_mixerstripe);
				transportFrame.requestLayout();
			}
		}
	}

	/** Open a dialog where the user can choose what keyboard to add to MIDI tracks. */
	public void AskToAddInstrument()
	{
		if(IsItemPurchased("ntrack_studio_extra_midi"))
			AddInstrumentDialog.CreateAndShow(this, app.IsStudioDemo());
		else
			ShowItemPurchaseInvite("ntrack_studio_extra_midi");
	}

	/** Check if MIDI extra is installed, then add MIDI track (or instrument track). */
	public void AskToAddMIDITrack()
	{
		if(IsItemPurchased("ntrack_studio_extra_midi"))
			Song.AddMIDITrack();
		else
			ShowItemPurchaseInvite("ntrack_studio_extra_midi");
	}

	/** Check if song is modified, ask user for confirmation, eventually export to MIDI file. */
	public void AskToExportMIDIFile()
	{
		if(!CheckIfDemoAndShowPurchaseInvite())
		{
			if(IsItemPurchased("ntrack_studio_extra_midi"))
				SaveDialog.ShowMIDIExportDialog(this, null);
			else
				ShowItemPurchaseInvite("ntrack_studio_extra_midi");
		}
	}

	/** Check with the app to know if this is a demo, then show the purchase invite dialog in that case.
	  * @return True if showed purchase invite. */
	public boolean CheckIfDemoAndShowPurchaseInvite()
	{
		return CheckIfDemoAndShowPurchaseInvite(false);
	}

	/** Check with the app to know if this is a demo, then show the purchase invite dialog in that case.
	  * If the purchase invite dialog was shown, optionally show the latency estimation dialog when done.
	  * @param showLatencyDialogAfterPurchaseInviteDialog	Whether to show the latency estimation dialog when done with the purchase invite dialog.
	  * @return True if showed purchase invite dialog. */
	public boolean CheckIfDemoAndShowPurchaseInvite(boolean showLatencyDialogAfterPurchaseInviteDialog)
	{
		Log.i("Studio", "DEMO - check if demo");
		boolean isDemo = app.IsStudioDemo();
		
		//If it's demo, show the purchase invite dialog.
		if(isDemo)
		{
			if(demoPurchaseInviteDialog == null)
			{
				demoPurchaseInviteDialog = DemoPurchaseInviteDialog.Create(this);
				Log.i("Studio", "DEMO - Created dialog");
			}

			//Show the latency dialog when the purchase invite dialog is done.
			if(showLatencyDialogAfterPurchaseInviteDialog)
			{
				demoPurchaseInviteDialog.SetOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						ShowLatencyEstimationDialog(true);
						latencyEstimationDialogShown = true;
					}
				});
			}
			else
				demoPurchaseInviteDialog.SetOnDismissListener(null);

			if(!demoPurchaseInviteDialog.IsVisible())
			{
				Log.i("Studio", "DEMO - SHOW DIALOG");
				demoPurchaseInviteDialog.Show();
			}
		}
		return isDemo;
	}

	public void CloseAdditionalPanels()
	{
		String[] panelFragments =
		{
			"the_effect_box",
			"the_effect_selection_dialog",
			"the_equalizer",
			"the_midikeyboard"
		};

		int len = panelFragments.length;
		for(int i=0;i<len;i++)
		{
			// Only fragments that are found and added are removed. The mixer and namebar buttons
			// are shown again whether or not anything was removed.
			Fragment frag = fragManager.findFragmentByTag(panelFragments[i]);	
			if(frag != null)
			{
				if(frag.isAdded())
				{
					FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
					ft.remove(frag);		
					ft.commit();	
				}
			}
		}

		ShowMixerAndNamebarFlags(true);
	}

	/** This function is here to allow FilebrowserFragment to close itself. */
	@Override
	public void CloseFileBrowser()
	{
		FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
		ft.remove(filebrowser);
		ft.commit();
	}

	/** Native code calls this function. */
	public void CreateAndroidHostWindow(int whichWindow)
	{
		DoAndroidCreateWindowHost(whichWindow);
	}

	public void DismissLatencyEstimationDialog()
	{
		if(estimateLatencyDialog != null && estimateLatencyDialog.isShowing())
		{
			estimateLatencyDialog.dismiss();
			estimateLatencyDialog = null;
		}
	}

	/** Get the device's battery charge level.
	  * @return 50% if the battery level cannot be read by the device. */
	public float GetBatteryLevel()
	{
		// A null receiver returns the sticky battery intent without registering anything, so
		// nothing needs to be unregistered.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fall back when the extras are missing.
		if(level == -1 || scale == -1)
			return 50.0f;

		// Extras are scaled to a percentage, for example level 45 with scale 50 gives 90.0. A
		// reported scale of 0 is not handled.
		return ((float)level / (float)scale) * 100.0f;
	}

	public void InfoAlert(String title, String msg)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setNeutralButton("OK", null).create();
		dialog.show();
	}

	@Override
	public boolean IsAdsRemovalPurchased()
	{
		return true;
	}

	public int IsEqualizerVisible()
	{
		return (equalizer != null && equalizer.isVisible()) ? 1 : 0;
	}

	public boolean IsItemPurchased(String productKey)
	{
		if(purchaseManager == null)
			return false;
		else
			return purchaseManager.IsItemPurchased(productKey);
	}

	/** Do what user confirmed in the "song is modified, discard?" dialog. */
	@Override
	public void OnDiscardSongRequested()
	{
		Song.Close();
		// Relies on fileToOpen being set by OnFilebrowserConfirm before the ask-save dialog was
		// shown.
		Song.Open(fileToOpen.getPath());
	}

	/** Event handler, filebrowser cancel (detach fragment). */
	@Override
	public void OnFilebrowserCancel(FilebrowserFragment filebrowser)
	{
		Log.i("Studio", "You chose CANCEL");
		CloseFileBrowser();
	}

	/** Event handler, filebrowser confirm (choose file). */
	@Override
	public void OnFilebrowserConfirm(FilebrowserFragment filebrowser, File fileToOpen)
	{
		CloseFileBrowser();

		// The extension is lower-cased, so "WAV" and "Mp3" match too.
		String fileExt = FileUtils.getExtension(fileToOpen.getPath()).toLowerCase();
		if(fileExt.equals("wav") || fileExt.equals("aiff") || fileExt.equals("aif") || fileExt.equals("w64"))
		{
			//Import to current song
			Song.ImportAudioFile(fileToOpen.getPath());
		}
		else if(fileExt.equals("mp3"))
		{
			//Decode mp3 and import the file to current song
			Mp3Decoder.DecodeAsync(fileToOpen.getPath(), mp3DecodeListener, this);
		}
		else if(fileExt.equals("sng") || fileExt.equals("sgw"))
		{
			//open song, asking to save the current one if modified
			boolean isModified = Song.IsModified();

			// The target is kept in fileToOpen for OnDiscardSongRequested and OnSaveCompleted,
			// which open it once the user has decided about the modified song.
			if(isModified)
			{
				//show dialog!
				AskSaveDialog.CreateAndShow(this, this);

				this.fileToOpen = fileToOpen;
			}
			else
			{
				Song.Close();
				Song.Open(fileToOpen.getPath());
			}
		}
		else if(fileExt.equals("mid"))
		{
			//import MIDI file

			if(!purchaseManager.IsItemPurchased("ntrack_studio_extra_midi"))
			{
				//open purchase window
				ShowItemPurchaseInvite("ntrack_studio_extra_midi");
			}
			else
			{
				//purchased!
				Song.ImportMIDIFile(fileToOpen.getPath());
			}
		}
		else  // <-- File extension not supported
			Toast.makeText(this, "Unsupported file type", Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnFragmentViewCreated(nTrackFragment fragment)
	{
		Log.i("Studio", "CREATED VIEW FOR FRAGMENT " + fragment.getTag());
		FrameLayout frame = (FrameLayout) findViewById(R.id.container_bottom_panel);
		// Any bottom panel fragment shows the container and hides the mixer and namebar buttons
		// while it is open; destroying its view reverses this.
		frame.setVisibility(View.VISIBLE);
		ShowMixerAndNamebarFlags(false);
	}

	@Override
	public void OnFragmentViewDestroyed(nTrackFragment fragment)
	{
		Log.i("Studio", "DESTROYED VIEW FOR FRAGMENT " + fragment.getTag());
		FrameLayout frame = (FrameLayout) findViewById(R.id.container_bottom_panel);
		frame.setVisibility(View.GONE);
		ShowMixerAndNamebarFlags(true);
	}

	@Override
	public void OnItemPurchaseStateChange(String productKey, int state)
	{
		
	}

	/** Native code calls this function. */
	public void OnMIDIKeyboardButtonClicked()
	{
		DoAndroidCreateWindowHost(0);
	}

	/** Native code calls this function. */
	public void OnMainMixerButtonClicked()
	{
		DoAndroidCreateWindowHost(2);
	}

	/** Event handler, purchase failed. */
	@Override
    public void OnPurchaseFailed(String productId, String failString)
	{
		int currentCounter = PrefManager.LoadInt("ntrack_purchase_failures_counter", 0);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.unable_to_purchase) + "\n\nDetails: " + failString);
		// The Report button appears only after more than five earlier failures. The counter goes
		// back to 0 when it reaches 7 and is then incremented, so the stored value cycles
		// 0..7,1..7; for example, the 8th failure reads 7 and stores 1.
		if(currentCounter > 5)
		{
			dialog.setPositiveButton("Report", this);
		}

		if(currentCounter == 7)
			currentCounter = 0; //When user asked for BETA utils too many times, reset counter so that the question will not be asked the next time
		
		dialog.setNegativeButton("Ok", null);
		dialog.create().show();
		currentCounter++;
		PrefManager.SaveInt("ntrack_purchase_failures_counter", currentCounter);
	}

	/** Event handler, cancel save. */
	@Override
	public void OnSaveCancelled()
	{
		Toast.makeText(this, "Back to unsaved song", Toast.LENGTH_LONG).show();
	}

	/** Event handler, save finished. */
	@Override
	public void OnSaveCompleted(Song.Format format)
	{
		// The pending song is opened only after a project save; a mixdown save leaves the modified
		// song open and fileToOpen unused.
		if (format == Song.Format.SONG || format == Song.Format.PACKED_SONG)
		{
			Song.Close();
			Song.Open(fileToOpen.getPath());
		}
		else
			Toast.makeText(this, "Only saved audio mixdown. Song won't be closed.", Toast.LENGTH_LONG).show();
	}

	/** Event handler, save requested. */
	@Override
	public void OnSaveSongRequested()
	{
		if (!CheckIfDemoAndShowPurchaseInvite())
			SaveDialog.ShowSaveProjectDialog(this, this);
	}

	/** Event handler, before closing song. */
	@Override
	public void OnSongBeforeClose()
	{
		CloseAdditionalPanels();
	}

	/** Event handler, before opening song. */
	@Override
	public void OnSongBeforeOpen()
	{
		CloseAdditionalPanels();
	}

	/** Event handler, tool changed. */
	@Override
	public void OnToolChanged(ToolChangedDelegate.Mode tool)
	{
		NamebarFragment frag = (NamebarFragment) fragManager.findFragmentByTag("the_namebar");
		if(frag != null)
			frag.ToolChanged(tool);
	}

	@Override
	public void OnUsbEvent(UsbHandler.UsbDeviceBundle bundle, int result)
	{
		boolean criticalEvent = false;

		switch(result)
		{
			case UsbHandler.DEVICE_OPEN_MIDI_SUCCESS:
				QuickAlert.Toast("MIDI device connected");
				break;
			case UsbHandler.DEVICE_OPEN_COMPOSITE_SUCCESS:
				QuickAlert.Toast("Audio/MIDI device connected. Go to Audio Settings...");
				break;
			case UsbHandler.DEVICE_OPEN_AUDIO_SUCCESS:
				QuickAlert.Toast("Audio device connected. Go to Audio Settings...");
				break;
			case UsbHandler.DEVICE_UNSUPPORTED:
				UsbHandler.ErrorAlert.Show(this, "Device not supported", usbHandler);
				break;
			case UsbHandler.DEVICE_DISCONNECTED:
				Toast.makeText(this, "Usb device disconnected", Toast.LENGTH_LONG).show(); 
				criticalEvent = true; 
				break;
			case UsbHandler.STREAMING_ERROR:
				UsbHandler.ErrorAlert.Show(this, "Streaming error", usbHandler);
				criticalEvent = true; 
				break;
			case UsbHandler.DEVICE_OPEN_ERROR:
				UsbHandler.ErrorAlert.Show(this, "Device open error", usbHandler);
				break;
			default:
				Log.e(TAG, "Unknown usb event!");
		}

		// Disconnect and streaming errors skip the power check, since the device bundle may no
		// longer be usable.
		if(!criticalEvent) {
			UsbCurrentAndChargeCheck(bundle);
		}

		// An open audio settings dialog is refreshed for every event, including errors and unknown
		// codes.
		AudioSettingsDialog dlg = (AudioSettingsDialog)Find("audio_settings_dialog");
		if(dlg != null && dlg.isVisible())
			dlg.RefreshViews(true);
	}

	@Override
	public void OpenFilebrowser(int fileType)
	{
		if(filebrowser == null)
		{
			filebrowser = new FilebrowserFragment();
			filebrowser.SetFilebrowserHandler(this);
		}
		filebrowser.SetExtensionsFilter(fileType);

		if(!filebrowser.isVisible())
		{
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			filebrowser.show(ft, "the_filebrowser");
		}
	}

	/** Open web browser and go to the product manual page. */
	public void OpenHelpPage()
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio-help.example/android-multitrack-studio-manual.php"));
		startActivity(myIntent);
	}

	/** Native code calls this function. */
	public void RemoveEffect(int channel, long effectPtr)
	{
		NativeRemoveEffect(channel, effectPtr);
	}

	/** Let user send a report about USB issues. */
	public void SendUsbDeviceInfo()
	{
		if(!UsbHandler.IsUsbSupported())
			InfoAlert("No USB Support", "This device doesn't appear to support USB Host mode. If you think it should, please send us a report.");
		else if(usbHandler != null)
		{
			if(usbHandler.NumOpenedDevices() == 0)
				InfoAlert("No USB device", "Please connect an USB device and give n-Track permission to use it.");
			else
				BetaUtils.ReportIssue(this, "[USB] User Feedback", "");
		}
	}

	void SetupUsb()
	{
		if(!UsbHandler.IsUsbSupported())
			return;

		Log.d(TAG, "Setup USB handler and look for devices");

		usbHandler = new UsbHandler();
		usbHandler.Setup(this);
		usbHandler.AddListener(this);

		if(!usbHandler.RecognizeAndHandleUsbAttachIntent(getIntent()))
		{
			UsbDevice device = usbHandler.FindAudioDevice();
			if(!usbHandler.TryOpeningDevice(device))
			{
				Log.i(TAG, "No device or no permission. In the second case you should see a dialog soon...");
			}
		}
		else
		{
			Log.i(TAG, "Activity has been started to handle the usb attach event... and we did it!");
		}
	}

	void ShareMp3()
	{
		if(!CheckIfDemoAndShowPurchaseInvite())
			SaveDialog.SaveForSharing(this);
	}

	/** Save the song as a packed project with a timestamp suffix and share it. */
	void ShareSgw()
	{
		if(!CheckIfDemoAndShowPurchaseInvite())
		{
			// If the song has no path and no name, the file is saved under storage/MySong. A
			// timestamp suffix such as "_2024-01-31_13-05-09" is added so earlier shares are not
			// overwritten.
			String songPath = Song.GetAbsPath() + Song.GetName();
			String basePath = songPath.isEmpty() ? app.GetStoragePath() + "/MySong" : songPath;
			Time time = new Time();
			time.setToNow();
			String fileName = basePath + time.format("_%Y-%m-%d_%H-%M-%S");
			// false and true are passed to Song.Save as they stand. The chooser expects the ".sgw"
			// extension to be appended to fileName.
			Song.Save(fileName, Song.Format.PACKED_SONG.ordinal(), false, true);
			ShowShareChooser(fileName + ".sgw", false);
		}
	}

	public void ShareSong()
	{
		ShareDialog.Show(this);
	}

	@Override
	public void ShowAds(boolean show)
	{
		Log.d(TAG, "No ads to show in ntrack studio");
	}

	/** Show audio settings dialog with USB ID (if any). */
	public void ShowAudioSettingsDialog()
	{
		FragmentTransaction ft = fragManager.beginTransaction();
		// Any earlier instance is removed in the same transaction, so only one settings dialog
		// exists; the back stack entry lets Back close it.
		Fragment prev = fragManager.findFragmentByTag("audio_settings_dialog");
		if(prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		AudioSettingsDialog dialog = AudioSettingsDialog.newInstance(usbHandler);
		dialog.show(ft, "audio_settings_dialog");
	}

	/** Show effects on a channel, allowing to choose an effect to add. */
	public void ShowEffectBox(int channel)
	{
		EffectBox frag = (EffectBox) fragManager.findFragmentByTag("the_effect_box");

		if(frag == null)
		{
			Log.d("Studio", "EffectBox: new instance. channel: " + Channel.GetOrder(channel) + ", mode:" + Channel.GetMode(channel));
			frag = EffectBox.NewInstanceWithID(channel);
			frag.AddListener(this);
		}

		if(frag.isVisible())
		{
			Log.d("Studio", "EffectBox: removing");
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.remove(frag);
			ft.commit();
		}
		else
		{
			Log.d("Studio", "EffectBox: adding");
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			// Heights are in dip, scaled by SetBottomPanelHeight: 180 for the effect box and 210
			// for the equalizer.
			SetBottomPanelHeight(180);
			ft.replace(R.id.container_bottom_panel, frag, "the_effect_box");
			ft.commit();
		}
	}

	/** Show a dialog (EffectSelectionDialog) showing a list of effects to choose from (to add to a channel). */
	public void ShowEffectSelectionDialog(int channel)
	{
		if(!Channel.IsAudio(channel))
		{
			QuickAlert.Toast("Cannot add effects to non-audio channel");
			Log.e("Studio", "Cannot add effects to non-audio channel!");
			return;
		}

		NativeGetAvailableEffectsAndShowSelectionDialog(channel);
	}

	/** Show a dialog (EffectSelectionDialog) showing a list of effects to choose from (to add to a channel) - second part. */
	public void ShowEffectSelectionDialog(final int channel, String[] effectNamesList)
	{
		if(Channel.IsAudio(channel))
		{
			EffectSelectionDialog dialogFrag = (EffectSelectionDialog) fragManager.findFragmentByTag("the_effect_selection_dialog");

			if(dialogFrag == null)
			{
				dialogFrag = EffectSelectionDialog.NewInstance(effectNamesList, channel);
			}

			// The dialog is retained across configuration change; an existing instance is reused
			// with its original effect list and channel.
			dialogFrag.setRetainInstance(true);
			dialogFrag.show(fragManager, "the_effect_selection_dialog");
		}
		else
			Log.e("Studio", "Trying to show effect selection dialog for non-audio channel");
	}

	/** Show InApp purchase window for a given product. */
	public void ShowItemPurchaseInvite(String productKey)
	{
		purchaseManager.StartItemPurchase(this, productKey);
		
	}

	/** Show the editor for the last effect on a channel. */
	public void ShowLastEffectControls(int channel)
	{
		//We do like clicking the fx button... easy.

		EffectBox frag = (EffectBox) fragManager.findFragmentByTag("the_effect_box");

		// When the effect box is open, the last effect is selected in it; otherwise the box is
		// opened.
		if(frag != null && frag.isVisible())
			frag.SelectLastEffect(channel);
		else
			ShowEffectBox(channel);
	}

	public void ShowLatencyEstimationDialog(boolean calibrateBothChannels)
	{
		TransportFragment transportFrag = (TransportFragment)Find("the_transport");
		if(transportFrag != null)
		{
			estimateLatencyDialog = LatencyEstimator.ShowDialog(this, transportFrag, calibrateBothChannels);
		}
	}

	/** Show Metronome dialog for setting BPM and volume. */
	public void ShowMetronomeDialog()
	{
		FragmentTransaction ft = fragManager.beginTransaction();
		// The metronome dialog reuses the "mixer_dialog" tag, so opening it replaces any dialog
		// stored under that tag.
		Fragment prev = fragManager.findFragmentByTag("mixer_dialog");
		if(prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		MetronomeFragment metronomeFrag = MetronomeFragment.newInstance();
		metronomeFrag.show(ft, "mixer_dialog");
	}

	/** Show or hide mixer and namebar icons. This is to keep the screen clutter free when fragments are shown. */
	public void ShowMixerAndNamebarFlags(boolean show)
	{
		View button = findViewById(R.id.button_togglemixer);
		button.setVisibility(show ? View.VISIBLE : View.GONE);

		// The namebar toggle is used only on screens that are not large, matching
		// AdjustLayoutToScreenSize.
		if(!RenderingUtils.IsScreenLarge(this))
		{
			button = findViewById(R.id.button_togglenamebar);
			button.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Open an Android send message intent to share the song. */
	public void ShowShareChooser(String path, boolean asAudio)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if(asAudio)
		{
			shareIntent.setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My nTrack Song");
		}
		else
		{
			shareIntent.setType("application/octet-stream");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My nTrack Song Project");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, "This is my song recorded with n-Track Studio for Android.");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		startActivity(Intent.createChooser(shareIntent, "Share song using one of the listed apps"));
	}

	/** Called by native code to ask the user whether to keep or delete the listed wavefiles. */
	public void ShowWavefilesDeletionDialog(final long clonedFilesMapPtr, final String[] filesList)
	{
		int numFiles = filesList.length;

		for(int i=0;i<numFiles;i++)
			Log.d(TAG, "Filename: " + filesList[i]);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.delete_wavefiles_title);

		String message = getString(R.string.delete_wavefiles_text_begin) + "\n";
		for(int i=0;i<numFiles;i++)
			message += filesList[i] + "\n";
		message += getString(R.string.delete_wavefiles_text_end) + "\n";

		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.keep), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Both buttons hand the native map pointer back; the boolean chooses whether the
				// files are deleted.
				NativeDeleteWavefiles(clonedFilesMapPtr, false);
			}
		});
		dialog.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				NativeDeleteWavefiles(clonedFilesMapPtr, true);
			}
		});
		// Back or a touch outside keeps the files, as Keep does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				NativeDeleteWavefiles(clonedFilesMapPtr, false);
			}
		});

		AlertDialog alert = dialog.show();

		TextView messageView = (TextView)alert.findViewById(android.R.id.message);
		// The returned dialog's message view is made multi-line so the file list, one name per
		// line, is not collapsed.
		messageView.setSingleLine(false);
	}

	@Override
	public void StartPurchaseForAdsRemoval()
	{
		Log.d(TAG, "No ads to remove from ntrack studio");
	}

	/** Show or hide the equalizer fragment. */
	public void ToggleEqualizer()
	{
		if(equalizer == null)
		{
			equalizer = new TunerFragment();
			equalizer.AddListener(this);
			Bundle bundle = new Bundle();
			bundle.putInt("visualization_mode", TunerFragment.EQ_SPECTRUM_VIEW);
			bundle.putBoolean("is_panel", true);
			equalizer.setArguments(bundle);
		}

		if(equalizer.isVisible())
		{
			//Detach fragment
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.remove(equalizer);
			ft.commit();
		}
		else
		{
			SetBottomPanelHeight(210);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.container_bottom_panel, equalizer, "the_equalizer");
			ft.commit();
		}
	}

	/** Show or hide the mixerstripe. */
	public void ToggleMixerStripe()
	{
		NativeOnOpeningPanel();

		if(mixerStripe == null)
			mixerStripe = new MixerStripeFragment();

		if(mixerStripe.isVisible())
		{
			//Detach fragment
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.remove(mixerStripe);
			ft.commit();
		}
		else
		{
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container_mixerstripe, mixerStripe, "the_mixerstripe");
			ft.commit();
		}
	}

	/** Show or hide the namebar. */
	public void ToggleNamebar()
	{
		NativeOnOpeningPanel();

		NamebarFragment nbf = (NamebarFragment) fragManager.findFragmentByTag("the_namebar");

		if(nbf == null)
			nbf = new NamebarFragment();

		//If it exists, and it's visible...
		if(nbf.isVisible())
		{
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.remove(nbf);
			ft.commit();
		}
		else
		{
			FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container_namebar, nbf, "the_namebar");
			ft.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if(!purchaseManager.HandleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
			Log.d(TAG, "activity result was related to billing and has been handled accordingly");
	}

	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "Right click. On back pressed");
		// Unknown stored values fall through to the default exit behaviour.
		int behaviour = PrefManager.LoadInt(BACK_BUTTON_PREF, BACK_BUTTON_EXIT);

		switch(behaviour)
		{
			case BACK_BUTTON_ASK:
				ShowExitConfirmationDialog();
				break;
			case BACK_BUTTON_UNDO:
				Song.Undo();
				break;
			case BACK_BUTTON_NOTHING:
				break;
			case BACK_BUTTON_EXIT:
			default:
				super.onBackPressed();
		}
	}

	/* This is called when the purchase error alert's button is clicked; it
	 * means that we chose to report the error, so start BETA utils.	
	 * @see DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Reached only from the Report button of the purchase failure alert, which passes this
		// activity as its listener.
		BetaUtils.ReportIssue(this, "[In-App Billing] Purchase error", "Purchase error. Details: " + PurchaseManagerStudio.purchaseFailureMessage);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		//Hide top bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		app = (DiapasonApp) getApplication();
		fragManager = getSupportFragmentManager();

		QuickAlert.SetContext(this);

		// When native libraries failed to load, no layout is set and no native call is made;
		// createOk = false makes onDestroy, onPause, onResume, onStart and onStop skip their
		// native and audio work.
		if(DiapasonApp.libraryLoadingError)
		{
			LibraryErrorAlert.Show(this);
			createOk = false;
		}
		else
		{
			//Check storage state
			CheckForStorageState();

			setContentView(R.layout.studio);

			AdjustLayoutToScreenSize();

			if(savedInstanceState != null)
			{
				// On recreation the fragment manager has already restored the tagged fragments, so
				// the fields are re-bound by tag instead of adding new instances, which would
				// stack duplicates in the containers. The transport is assumed to exist here
				// because it is always added on first creation.
				transport = (TransportFragment) fragManager.findFragmentByTag("the_transport");
				// The delegate is a plain reference and is not restored with the fragment, so it
				// is set again on every creation.
				transport.SetToolChangedDelegate(this);

				mixerStripe = (MixerStripeFragment) fragManager.findFragmentByTag("the_mixerstripe");
				filebrowser = (FilebrowserFragment) fragManager.findFragmentByTag("the_filebrowser");

				equalizer	= (TunerFragment) 		fragManager.findFragmentByTag("the_equalizer");

				midiKeyboard= (BottomPanelFragment) fragManager.findFragmentByTag("the_midikeyboard");

				// The bottom panels' listeners are not restored either; through them a panel shows
				// its container.
				EffectBox effectBox = (EffectBox) fragManager.findFragmentByTag("the_effect_box");
				if(effectBox != null)
					effectBox.AddListener(this);
				if(equalizer != null)
					equalizer.AddListener(this);
				if(midiKeyboard != null)
					midiKeyboard.AddListener(this);

				// The handler is likewise not restored, so a browser left open across recreation
				// gets this activity again.
				if(filebrowser != null)
					filebrowser.SetFilebrowserHandler(this);
			}
			else
			{
				transport = new TransportFragment();
				transport.SetToolChangedDelegate(this);
				fragManager.beginTransaction().add(R.id.container_transport, transport, "the_transport").commit();
				fragManager.beginTransaction().add(R.id.container_timeline, new TimelineFragment(), "the_timeline").commit();
				fragManager.beginTransaction().add(R.id.container_namebar, new NamebarFragment(), "the_namebar").commit();
			}

			latencyEstimationDialogShown = false;
			NativeOnCreate();
			// Chosen only after NativeOnCreate and before SetupUsb, onStart and onResume, all of
			// which read purchaseManager; if library loading failed it stays null and createOk
			// guards every later lifecycle call.
			purchaseManager = app.IsStudioPro() ? new PurchaseManagerStudioPro() : new PurchaseManagerStudio();
			SetupUsb();
			Song.AddListener(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(createOk)
		{
			NativeOnDestroy();

			// This assumes SetupUsb created usbHandler, which happens whenever USB is supported.
			if(UsbHandler.IsUsbSupported())
				usbHandler.Dismiss(this);

			QuickAlert.ClearContext(this);
			Song.RemoveListener(this);
			// The invite dialog is dismissed so it does not outlive the activity.
			if(demoPurchaseInviteDialog != null)
				demoPurchaseInviteDialog.Dismiss();
			demoPurchaseInviteDialog = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// setIntent is called so that a later getIntent returns the newest intent.
		if(usbHandler != null && UsbHandler.IsUsbSupported())
			usbHandler.RecognizeAndHandleUsbAttachIntent(intent);

		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(createOk)
		{
			// Audio is stopped before NativeOnPause and started again in onResume before any
			// dialog is shown.
			AudioDevice.Stop();

			// The dialog holds the transport fragment, so it is closed before native pause; the
			// field is cleared on dismissal.
			DismissLatencyEstimationDialog();

			NativeOnPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(createOk)
		{
			AudioDevice.Start();

			boolean latencyDirty = LatencyCompensation.IsDirty();
			boolean externalAudioDeviceFound = (usbHandler != null && UsbHandler.IsUsbSupported() && usbHandler.FindAudioDevice() != null);

			boolean bothChannels = false;

			// The latency dialog runs both channels only for the built-in audio path, only when
			// the compensation is marked dirty, and only once per activity instance (the flag is
			// reset in onCreate).
			if(!externalAudioDeviceFound && latencyDirty && !latencyEstimationDialogShown)
				bothChannels = true;

			// In demo mode the latency dialog is deferred until the purchase invite is dismissed;
			// otherwise it is shown at once. Either path sets latencyEstimationDialogShown so that
			// a later resume does not show it again.
			if(CheckIfDemoAndShowPurchaseInvite(bothChannels))
			{
				// nothing
			}
			else
			{
				if(bothChannels)
				{
					ShowLatencyEstimationDialog(true);
					latencyEstimationDialogShown = true;
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Billing setup runs on each start and is disposed on each stop.
		if(createOk && purchaseManager != null)
			purchaseManager.StartSetup(this, this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if(createOk && purchaseManager != null)
			purchaseManager.Dispose();
	}

	/** Perform the default back action. */
	private void DoBack()
	{
		super.onBackPressed();
	}

	/** Stock function to get a fragment by tag. */
	private Fragment Find(String tag)
	{
		return fragManager.findFragmentByTag(tag);
	}

	private native void NativeDeleteWavefiles(long clonedFilesMapPtr, boolean really);
	private native void NativeGetAvailableEffectsAndShowSelectionDialog(int channel);
	private native void NativeOnCreate();
	private native void NativeOnDestroy();
	private native void NativeOnOpeningPanel();
	private native void NativeOnPause();
	private native void NativeRemoveEffect(int channel, long effectPtr);

	private void ShowExitConfirmationDialog()
	{
		// The dialog is built once and reused; "No" clears it so the next Back builds a new one,
		// while "Yes" leaves it set.
		if(exitDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to leave n-Track?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DoBack();
				}
			});

			builder.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					exitDialog = null;
				}
			});

			exitDialog = builder.create();
		}
		if(!exitDialog.isShowing())
			exitDialog.show();
	}

	/* Warn if the USB interface's max current is above 100 or the battery level is below 25%. */
	private void UsbCurrentAndChargeCheck(UsbHandler.UsbDeviceBundle device)
	{
		//Check for audio device && USB power
		int currentMax = usbHandler.GetDeviceMaxCurrent(device);

		//Check battery level and give a warning if too low... <25%.
		String batteryString = "";
		String usbCurrentString = "";

		//Check USB power!
		if(currentMax > 100) {
			usbCurrentString = "Connected USB interface requires more power than the Android device may be able to supply. Please consider using an external power supply.";
		}

		float battery = GetBatteryLevel();
		boolean lowBattery = (battery < 25.0f);

		if(lowBattery)
			batteryString = "Low charge level: this may cause malfunctions with the connected USB interface.";

		//Output warning if applicable
		if(!batteryString.isEmpty() || !usbCurrentString.isEmpty())
			QuickAlert.Simple(usbCurrentString + "\n" + batteryString);
	}

	// ---------------------------- CALL BACKS ----------------------------------------------------

	AlertDialog exitDialog = null;

	private Mp3Decoder.OnDecodeFinishedListener mp3DecodeListener = new Mp3Decoder.OnDecodeFinishedListener()
    {
		@Override
        public void OnDecodeCompleted(String decodedWavLocation)
        {
			//Import wav
			Song.ImportAudioFile(decodedWavLocation);
		}

		@Override
        public void OnDecodeFailed()
        {
	        InfoAlert("Import error", "Audio file import failed!");
        }
    };
}
