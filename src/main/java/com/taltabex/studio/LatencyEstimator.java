/*
 * Runs a recording-latency measurement and lets the user set the compensation value by hand.
 * ShowDialog offers "estimate" and, unless called directly, "set manually". The estimate path
 * confirms before discarding unsaved changes, then EstimateLatency loads a reference sweep into a
 * fresh song, adds an empty track and starts recording. One second later StopRecordingRunnable
 * stops playback and launches EstimateLatencyTask, which calls native code off the UI thread. The
 * task then stores the result in LatencyCompensation and reports it. Compensation is stored
 * negated and shown to the user as a positive sample count.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.Dbg;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LatencyEstimator
{
	/**
	 * Trust levels compared against res[0] from NativeEstimateLatency; ERROR is also assigned on
	 * the Java side when the native call returns null.
	 */
	public static final int LATENCY_MEASUREMENT_ERROR = -1;
	public static final int LATENCY_MEASUREMENT_INVALID = 0;
	public static final int LATENCY_MEASUREMENT_BAD = 1;
	public static final int LATENCY_MEASUREMENT_LOUSY = 2;
	public static final int LATENCY_MEASUREMENT_GOOD = 3;
	public static final int LATENCY_MEASUREMENT_NOISY = 4;
	
	private static class EstimateLatencyDialogListener implements DialogInterface.OnClickListener
	{
		private StudioActivity studioAct;
		private TransportFragment transp;

		public EstimateLatencyDialogListener(StudioActivity act, TransportFragment tr) {
			this.studioAct = act;
			this.transp = tr;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Estimating closes the current song and imports the reference sweep, so unsaved edits
			// are confirmed first through SongDiscardListener.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				if(Song.IsModified()) {
					AlertDialog.Builder adbuild = new AlertDialog.Builder(studioAct);
					adbuild.setMessage("Your song has unsaved changes that will be lost. Continue?");
					adbuild.setNegativeButton("No", null);
					adbuild.setPositiveButton("Yes, discard changes", new SongDiscardListener(studioAct,transp));
					AlertDialog dial = adbuild.create();
					dial.show();
				} else {
					EstimateLatency(studioAct, transp);
				}
			} else if(which == DialogInterface.BUTTON_NEUTRAL) {
				// set manually
				ShowManualLatencySettingDialog(studioAct);
			}
			// Runs for every button; the references are then cleared so this listener does not
			// keep the activity alive.
			studioAct.DismissLatencyEstimationDialog();
			studioAct = null;
			transp = null;
		}
	}

	/**
	 * Posted one second after recording starts; it stops playback before restoring the preset and
	 * starting the analysis task.
	 */
	private static class StopRecordingRunnable implements Runnable
	{
		TransportFragment tr;
		StudioActivity act;

		public StopRecordingRunnable(TransportFragment tr, StudioActivity act) { this.tr = tr; this.act = act; }

		@Override
		public void run()
		{
			Transport.StopPlaybackImmediately();
			// Restores the user's saved recording preset, which EstimateLatency replaced with the
			// generic one.
			AudioDevice.SetRecordingPreset(PrefManager.LoadInt(AudioDevice.PREF_AUDIO_RECPRES, AudioDevice.DEFAULT_RECPRES));
			tr = null;

			EstimateLatencyTask t = new EstimateLatencyTask();
			t.studioAct = act;
			// Built here on the UI thread with the activity as context; onPreExecute shows it and
			// onPostExecute dismisses it.
			t.pdial = new ProgressDialog(act);
			t.pdial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			t.execute();
		}
	}

	private static class SongDiscardListener implements DialogInterface.OnClickListener
	{
		private StudioActivity studioAct;
		private TransportFragment transp;
		
		public SongDiscardListener(StudioActivity act, TransportFragment tr) {
			this.studioAct = act;
			this.transp = tr;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			EstimateLatency(studioAct, transp);
		}
	}

	/**
	 * doInBackground writes trustLevel and measuredComp, and onPostExecute reads them after the
	 * background work completes.
	 */
	static class EstimateLatencyTask extends AsyncTask<Void, Void, Void>
	{
		int trustLevel = 0;
		int measuredComp = 0;
		ProgressDialog pdial;
		StudioActivity studioAct;

		private EstimateLatencyTask() {}
		
		@Override
		protected Void doInBackground(Void... v)
		{
			// Expected layout is [trust level, compensation in samples]; a null array is treated
			// as ERROR with zero compensation.
			int res[] = NativeEstimateLatency();

			if(res == null)
			{
				Log.e("Latency", "LATENCY ESTIMATION error. null return array!");
				measuredComp = 0;
				trustLevel = LATENCY_MEASUREMENT_ERROR;
				return null;
			}

			measuredComp = res[1];
			trustLevel = res[0];
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			String msg = null;
			boolean repeat = true;
			// LOUSY and GOOD apply the value with no repeat offer. NOISY applies it but keeps
			// repeat true from its initial value. BAD, INVALID and ERROR leave the compensation at
			// the 0 set by EstimateLatency. An unlisted level leaves msg null.
			switch(trustLevel) {
				case LATENCY_MEASUREMENT_LOUSY:
				case LATENCY_MEASUREMENT_GOOD:
					LatencyCompensation.Set(measuredComp);
					repeat = false;
					// Safe to drop here because repeat is false, so the "Repeat test" button that
					// uses studioAct is never created.
					studioAct = null;
					// The stored value is negated for display, e.g. a stored -512 is shown as 512
					// samples.
					msg = "Measured latency: "+ ((LatencyCompensation.Get()*(-1))) +
					" samples.\n\nIf recorded tracks are still not in sync, please try repeating the test (\"Recording latency compensation\" option in Settings box).";
					break;

				case LATENCY_MEASUREMENT_NOISY:
					LatencyCompensation.Set(measuredComp);
					msg = "Measured latency: "+ ((LatencyCompensation.Get()*(-1))) +
						" samples.\n\nWarning: the input appears to be quite noisy, this may affect the test. If recorded tracks are still not in sync, please repeat the test in a quiet environment.";
					break;

				case LATENCY_MEASUREMENT_BAD:
					msg = "Bad latency measurement. Please ensure that headphones are unplugged and volume is up, then repeat the test.\n\n";
					repeat = true;
					break;

				case LATENCY_MEASUREMENT_INVALID:
					msg = "Error during latency estimation procedure. Please repeat the test. If the issue persists, please report us.\n\n";
					repeat = true;
					break;

				case LATENCY_MEASUREMENT_ERROR:
					msg = "Error completing latency estimation procedure. Please repeat the test. If the issue persists, please report us.\n\n";
					repeat = true;
					break;
			}
			// Context is taken before dismissing the progress dialog that supplies it.
			Context ctx = pdial.getContext();
			AlertDialog.Builder adbuild = new AlertDialog.Builder(ctx);

			pdial.dismiss();

			adbuild.setMessage(msg);
			String negBtText = "Ok";
			if(repeat) {
				adbuild.setPositiveButton("Repeat test", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						studioAct.ShowLatencyEstimationDialog(true);
						dialog.dismiss();
					}
				});
				negBtText = "Don't repeat";
			}
			adbuild.setNegativeButton(negBtText, null);
			AlertDialog al = adbuild.create();
			al.show();
			// Closes the song holding the reference sweep that EstimateLatency loaded.
			Song.Close();
		}

		@Override
		protected void onPreExecute()
		{
			pdial.setMessage("Estimating latency... This might take a while.");
			pdial.show();
		}
	}

	public native static int[] NativeEstimateLatency();

	/**
	 * Picks the 48 kHz sweep when the device rate is 48000, otherwise the default one. Exceptions
	 * are only logged, so the path is returned whether or not the copy succeeded.
	 */
	public static String CopyReferenceSoundToCache(StudioActivity act)
	{
		boolean k48k = AudioDevice.GetSampleRate(true) == 48000;
		String assetFilename = k48k ? "microsweep_48k.wav" : "microsweep.wav";

		AssetManager am = act.getAssets();
		String storagePath = ((DiapasonApp)(act.getApplication())).GetStoragePath();

		File out = new File(storagePath, assetFilename);
		InputStream in = null;
		OutputStream outStream = null;

		try {
			in = am.open(assetFilename);
			outStream = new FileOutputStream(out);
			copyFile(in, outStream);
			in.close();
			outStream.flush();
			outStream.close();

		} catch (Exception e) {
			Dbg.msg("Exception trying to copy reference file for latency estimation.");
			Log.e("errore", e.getMessage());
		}
		return out.getAbsolutePath();
	}

	/**
	 * Always returns 0; the measurement result arrives later through StopRecordingRunnable and
	 * EstimateLatencyTask. Compensation is zeroed first, so a failed measurement leaves 0 in
	 * place.
	 */
	public static long EstimateLatency(final StudioActivity studioAct, TransportFragment tr)
	{
		AudioDevice.SetRecordingPreset(AudioDevice.REC_PRESET_GENERIC);
		LatencyCompensation.Set(0);

		Song.Close();

		String path = CopyReferenceSoundToCache(studioAct);
		Song.ImportAudioFile(path);

		// Goes through Toggle rather than NativeToggle so metronome listeners are notified.
		if(MetronomeFragment.IsEnabled()) {
			MetronomeFragment.Toggle();
		}

		Song.AddTrack(); // an empty track is needed for latency estimation recording

		tr.StartRecord();

		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// with a Looper, such as the UI thread.
		Handler han = new Handler();
		han.postDelayed(new StopRecordingRunnable(tr, studioAct), 1000); // exec in 1 sec
		
		return 0;
	}
	
	/**
	 * directCall hides the manual-setting button. Width is 600 dp capped at the screen width minus
	 * 20 px, e.g. at 2.0 dip the width is 1200 px; on a 1080 px screen it becomes 1060.
	 */
	public static AlertDialog ShowDialog(final StudioActivity studioAct, final TransportFragment tr, boolean directCall)
	{
		EstimateLatencyDialogListener dialListener = new EstimateLatencyDialogListener(studioAct, tr);
		AlertDialog.Builder adbuild = new AlertDialog.Builder(studioAct);
		adbuild.setTitle(R.string.latency_compensation_title);

		String msg = studioAct.getString(R.string.latency_compensation_message);
		msg += "\n\nCurrent: "+(LatencyCompensation.Get()*(-1))+" samples";
		if(LatencyCompensation.IsDirty())
			msg += " (NOT up-to-date)";

		adbuild.setMessage(msg);

		if(!directCall)
			adbuild.setNeutralButton(R.string.set_manually, dialListener);

		adbuild.setPositiveButton(R.string.estimate_latency, dialListener);

		AlertDialog dial = adbuild.create();
		dial.show();

		int dlgWidth = (int)(600 * RenderingUtils.GetDip());

		if(RenderingUtils.GetScreenWidth()<dlgWidth+20)
			dlgWidth = RenderingUtils.GetScreenWidth()-20;		

		dial.getWindow().setLayout(dlgWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		return dial;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * The user enters a positive sample count and it is stored negated, e.g. 300 becomes
	 * Set(-300). TYPE_CLASS_NUMBER without the signed flag accepts no minus sign. Empty or
	 * unparsable text leaves the value unchanged.
	 */
	static void ShowManualLatencySettingDialog(Context ctx)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("Latency Compensation");
		alert.setMessage("Insert a value in samples");

		// Set an EditText view to get user input
		final EditText input = new EditText(ctx);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("0");

		alert.setView(input);

		alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				int newLatencyComp;
				try {
					newLatencyComp = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// empty or out-of-range input: keep the current value
					return;
				}

				newLatencyComp *= -1;

				LatencyCompensation.Set(newLatencyComp);
				// Re-parses the original text, so the toast shows the positive number that was
				// typed.
				QuickAlert.Toast("New latency compensation value: "+Integer.parseInt(value)+" samples");
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
}
