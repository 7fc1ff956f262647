/*
 * Application subclass that boots the native audio stack. onCreate loads the shared libraries and
 * registers the context-dependent helpers, and it runs the native initialisation sequence only if
 * every library loaded. It also resolves where files are stored, falling back to the cache
 * directory when external storage is not usable, and it tells which app variant is running from
 * the package name. Native code gets periodic callbacks through SetJavaTimer and KillJavaTimer,
 * which keep a list of Java timers keyed by native event id. The note naming convention is picked
 * from the device locale at start-up.
 */
package com.taltabex.diapason;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.widget.ToggleButton;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.Configuration;
import com.taltabex.common.Dbg;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PrefManager;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.UsbHandler;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DiapasonApp extends Application {
	
	
	
	
	/**
	 * Starts true and is cleared only after the last library in LoadLibraries loads, so a failure
	 * leaves it set; ErrorActivity reads it when composing its report.
	 */
	public static boolean libraryLoadingError = true;
	public  int currentTab = 0;
	public int noteNamingConvention;

	public boolean isPlaying;
	public ToggleButton globalToggleSound;
	
	protected String price = "";

	public enum StorageState 
	{
		AVAILABLE,
		READ_ONLY,
		NOT_FOUND,
		CREATION_FAILED,
	}
	
	private static final String TAG = "n-Track App";
	/**
	 * Bytes per mebibyte (2^20), used to turn heap sizes into megabytes.
	 */
	protected static final float MBTOB = 1048576.f;
	/**
	 * Heap size seen by the previous PrintNativeMemoryInfo call, shared by every caller; zero
	 * before the first call.
	 */
	protected static long lastNativeAllocatedSize = 0;
	
	
	/**
	 * Every timer started by SetJavaTimer, each paired with the native event id it reports, so
	 * KillJavaTimer can find and cancel it.
	 */
	protected Vector<nTrackTimer> tunerTimers = new Vector<nTrackTimer>();
	protected class nTrackTimer
	{
		public Timer javaTimer;
		public long nativeID;
		
		public nTrackTimer( Timer javaTimer, long nativeID)
		{
			this.javaTimer = javaTimer;
			this.nativeID = nativeID;
		}
	}
	
	/**
	 * Studio and test variants use an nTrack folder on mounted external storage, creating it if
	 * absent. If the folder cannot be created, or the media is read-only or missing, the app cache
	 * directory is returned and the reason is kept in storageState. Other variants use the cache
	 * directory and report AVAILABLE.
	 */
	public String ExternalStorageSetup() 
	{
		String sStoragePath;
		if (IsStudio() || IsTest())	
		{
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state))
			{
			    // We can read and write the media - Check to see that this folder exists (and make if it does not exist)
				sStoragePath = Environment.getExternalStorageDirectory() + "/nTrack";
			    File dir = new File (sStoragePath);
	
			    if ( (dir.exists() == false) && (dir.mkdir() == false)) {
			        storageState = StorageState.CREATION_FAILED;
			        sStoragePath = getCacheDir().getAbsolutePath();
			    }
			    else
			        storageState = StorageState.AVAILABLE;
			}
			else 
			{
			    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			        // We can only read the media
			        storageState = StorageState.READ_ONLY;
			    } 
			    else {
			        // Something else is wrong. It may be one of many other states, but all we need
			        //  to know is we can neither read nor write
			        storageState = StorageState.NOT_FOUND;
			    }
		        sStoragePath = getCacheDir().getAbsolutePath();
			}
		}
		else 
		{
	        sStoragePath = getCacheDir().getAbsolutePath();
	        storageState = StorageState.AVAILABLE;
		}
		return sStoragePath;
	}
	
	public static void PrintNativeMemoryInfo()
	{
		// For example, 3145728 bytes logs as 3.0; on the first call the difference is measured
		// from zero.
		long nativeAllocatedSize = Debug.getNativeHeapAllocatedSize();
		Log.i("nTrack Memory", " MEMORY allocated in native heap: " + nativeAllocatedSize/MBTOB + " DIFFERENCE from previous call: " + (nativeAllocatedSize-lastNativeAllocatedSize)/MBTOB + " (free:"+Debug.getNativeHeapFreeSize()/MBTOB+")");
		lastNativeAllocatedSize = nativeAllocatedSize;
	}
	
	
	public String GetPrice()
	{
		return price;
	}
	public String GetPriceInBraces()
	{
		// An empty price yields an empty string; "2.99" yields " (2.99) " with a space on each
		// side.
		return price.isEmpty() ? "" : " (" + price + ") "; 
	}
	
	public void SetPrice(String payPrice)
	{
		price = payPrice;
	}
	
	
	

	/**
	 * Stays NOT_FOUND until ExternalStorageSetup runs, which GetStoragePath triggers on its first
	 * call.
	 */
	private StorageState storageState = StorageState.NOT_FOUND;
	private String externalStoragePath = null;
	

	/**
	 * Loads the libraries one after another. The first missing one throws UnsatisfiedLinkError,
	 * which skips every later load and leaves libraryLoadingError true.
	 */
	void LoadLibraries() {
		try 
		{
			Log.i("nTrack Application", "******************************************************");
			Log.i("nTrack Application", "*                  STARTING NTRACK                   *");
			Log.i("nTrack Application", "******************************************************");


	        System.loadLibrary("ntrackusb");
			System.loadLibrary("gnustl_shared");

			System.loadLibrary("skia_android");


			System.loadLibrary("nTrackFramework");
			System.loadLibrary("nTrackWinOnMac");
			
			
			System.loadLibrary("nTrackDSPDll");
			System.loadLibrary("nTrackNativeControls");
			
			if(IsTuner() == false)
				System.loadLibrary("sfsynth");
			
			System.loadLibrary("nTrackEngine");
			
			System.loadLibrary("ntrack_native_app");
			
			libraryLoadingError = false;
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("nTrack Application", e.toString());
			libraryLoadingError = true;
		}
	}
	
	public native void InitNativeObject();
	public native void InitNativeApplication( boolean demo );
	public native void SetNativeAssetManager( AssetManager aManager );
	
	public String GetCachePath()
	{
		return getCacheDir().getAbsolutePath();
	}
	
	public String GetStoragePath()
	{
		// The path is resolved once and cached; later calls do not recheck the media state.
		if(externalStoragePath == null)
			externalStoragePath = ExternalStorageSetup();
		
		return externalStoragePath;
	}
	
	public StorageState GetStorageState()
	{
		return storageState;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Must run before any native method below; the flag it sets gates that whole block.
		LoadLibraries();

		Log.i("nTrack Application", "Creating n-Track Application");
		
		isPlaying = false;

		Dbg.SetAppContext(this);
        UsbHandler.SetHasUsbHostFeature(getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));
		PrefManager.SetCommonPreferences(this);

		AudioDevice.Init(this);

		SetLanguage();
		
		// Without the libraries the native calls would throw UnsatisfiedLinkError, so only the
		// Java-side setup above is done.
		if(libraryLoadingError == false)
		{
			InitNativeObject();
			
			RenderingUtils.SetAllMetrics(this);
			SetNativeAssetManager( getAssets() );
			AudioDevice.LoadAudioSettings( false ); 
			Configuration.Load();
			
			InitNativeApplication(IsStudioDemo());
			
			LatencyCompensation.Load();
			AudioDevice.Stop();
		}
	}
	
	public boolean IsTuner()
	{
		return getPackageName().equals("com.taltabex.tuner") || getPackageName().equals("com.taltabex.tuner.pro");
	}
	
	public boolean IsStudio()
	{
		// IsStudioPro also accepts the demo package, so this is true for the plain, pro and demo
		// studio packages.
		return getPackageName().equals("com.taltabex.studio") || IsStudioPro();
	}
	
	public boolean IsStudioPro()
	{
		return getPackageName().equals("com.taltabex.studio.pro") || IsStudioDemo();
	}
	
	public boolean IsStudioDemo()
	{
		return "com.taltabex.studio.demo".equals(getPackageName()) ;
	}
	
	public boolean IsTest()
	{
		return "com.taltabex.test".equals(getPackageName()) ;
	}
	
	public boolean IsPro()
	{
		return false;
	}
	
	/**
	 * Each call creates a new Timer, with its own background thread, that calls
	 * NativePostTimerMessage every timeoutMs after a first wait of timeoutMs. For example, 50
	 * gives calls at 50, 100 and 150 ms. The callback runs on the timer thread, not the UI thread.
	 * A repeated id adds a second entry.
	 */
	public void SetJavaTimer(final long nativeIDevent, int timeoutMs)
	{
		final nTrackTimer taskTimer = new nTrackTimer( new Timer(), nativeIDevent );
		taskTimer.javaTimer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				NativePostTimerMessage(nativeIDevent);
			}
		}, timeoutMs, timeoutMs);

		tunerTimers.add( taskTimer );
	}
	
	public boolean KillJavaTimer(long nativeIdEvent)
	{
		boolean retVal = false;
		int ii = 0;
		// The index advances only when nothing is removed, because Vector.remove shifts the next
		// element into slot ii. This way every entry with the id is cancelled, and the result is
		// true if at least one was.
		while ( ii < tunerTimers.size() )
		{
			if (tunerTimers.elementAt(ii).nativeID == nativeIdEvent)
			{
				tunerTimers.elementAt(ii).javaTimer.cancel();
				tunerTimers.remove( ii );					
				retVal = true;
			}
			else
				ii++;
		}
		return retVal;
	}
	
	
	
	public void DummyFunction()
	{
		Log.i("nTrackApp", "HI! I'm dummy!");
	}

	// message mgt
	public native void NativePostTimerMessage( long eventID );
	
	//
	// Base freq calibration
	//
	public native float GetBaseFreq();
	public native boolean IsBaseFreqNonStandard();
	public native void	 ResetBaseFreq();
	public native void CalibrateBaseFreq(float testedFreq);
	
	
	public void SetLanguage() 
	{
		Locale loc = Locale.getDefault();
		String lang = loc.getISO3Language();
		// Matches ISO 639-2 three-letter codes: "ita" and "spa" give LATIN, "deu" gives GERMAN,
		// and anything unlisted, such as "eng", gives ENGLISH.
		if (lang.equals("ita") || lang.equals("por") || lang.equals("ell") || lang.equals("fra"))
			noteNamingConvention = DiapasonFragment.LATIN;
		else if (lang.equals("rus") || lang.equals("ron") || lang.equals("spa") || lang.equals("bul") || lang.equals("tur"))
			noteNamingConvention = DiapasonFragment.LATIN;
		else if (lang.equals("deu") || lang.equals("ces") || lang.equals("pol") || lang.equals("hun") || lang.equals("fin") || lang.equals("nor"))
			noteNamingConvention = DiapasonFragment.GERMAN;
		else
			noteNamingConvention = DiapasonFragment.ENGLISH;
	}	

}
