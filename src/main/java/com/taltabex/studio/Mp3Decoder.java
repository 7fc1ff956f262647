/*
 * Decodes an audio file to a wave file on a worker thread through native code, while a progress
 * dialog shows how far it has got, then reports the result to a listener. DecodeAsync builds the
 * decoder and starts run on a new thread. run creates the native context, and a timer posts
 * progress ticks while the native decode call blocks. Every dialog, progress and listener action
 * goes through a handler bound to the main looper, so all of it runs on the UI thread. The
 * messages are queued in a fixed order: dismiss the dialog, report the result, then destroy the
 * native context.
 */
package com.taltabex.studio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Mp3Decoder implements Runnable {
	/**
	 * Runs on the main looper, so the dialog, the listener callbacks and the native progress and
	 * destroy calls all run on the UI thread in the order the worker queued them.
	 */
	private class DecoderHandler extends Handler {
		public DecoderHandler(Looper looper) {
			super(looper);
		} 
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				case DECODE_COMPLETED: CallCompletedListener(decodedFilename); break;
				case DECODE_FAILED: CallFailListener(); break;	
				case UPDATE_PROGRESS: 
					// Progress is read only while the dialog is visible and a context exists. The
					// fraction is scaled to percent, so 0.42 becomes 42.
					if (pdial.isShowing()) { 
						if (nativeCtx != 0)
							pdial.setProgress((int)(GetProgress(nativeCtx) * 100)); 
					}
					break;
				case DESTROY_NATIVE_CTX:
					// Stores whatever the native destroy returns, and the zero check above
					// compares later ticks against that value.
					nativeCtx = DestroyNativeContext(nativeCtx);
					break;
				case SHOW_PDIALOG: pdial.show(); break;
				case DISMISS_PDIALOG: pdial.dismiss(); break;
			}
		}
	}
	public abstract static class OnDecodeFinishedListener {
		public abstract void OnDecodeCompleted(String decodedFile);
		public abstract void OnDecodeFailed();
	}
	
	private ProgressDialog pdial = null;
	private OnDecodeFinishedListener listener = null;
	private String filename = null;
	private String decodedFilename = null;
	private DecoderHandler decoderHandler = null;	
	private long nativeCtx = 0;	
	
	/**
	 * Message codes for the handler. The worker thread never touches the UI directly.
	 */
	private static final int DECODE_FAILED = 0;
	private static final int DECODE_COMPLETED = 1;
	private static final int SHOW_PDIALOG = 2;
	private static final int DISMISS_PDIALOG = 3;
	private static final int UPDATE_PROGRESS = 4;
	private static final int DESTROY_NATIVE_CTX = 5;
	
	public static void DecodeAsync(String filename, OnDecodeFinishedListener listener, Context context) {
		Mp3Decoder mp3dec = new Mp3Decoder(context, listener);
		mp3dec.SetFilenameToConvert(filename);
		new Thread(mp3dec).start();
	}	
	
	Mp3Decoder(Context context, OnDecodeFinishedListener onDecodeFinishedListener) {
		super();
		listener = onDecodeFinishedListener;
		pdial = new ProgressDialog(context);
		pdial.setMessage("Converting to wave");
		pdial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		decoderHandler = new DecoderHandler(Looper.getMainLooper());
	}

	private void CallCompletedListener(String mp3DecodedFile) {
		if (listener != null)
			listener.OnDecodeCompleted(mp3DecodedFile);
	}
	
	private void CallFailListener() {
		if (listener != null)
			listener.OnDecodeFailed();
	}
	
	private native long CreateNativeContext();
	private native String NativeMp3Decode(String filename, long nativeCtx);
	private native float GetProgress(long nativeCtx);
	private native long DestroyNativeContext(long nativeCtx);
	
	public void SetFilenameToConvert(String filename) {
		this.filename = filename;
	}
	public void run() {
		// call the native decode function
		if (filename == null) {
			decoderHandler.sendEmptyMessage(DECODE_FAILED); 
			return;
		}
	
		nativeCtx = CreateNativeContext();
		decoderHandler.sendEmptyMessage(SHOW_PDIALOG);
		
		// The timer's first tick comes after 100 ms and then one every 250 ms. Each tick only
		// posts UPDATE_PROGRESS; the native progress read happens in the handler.
		Timer progressUpdateTimer = new Timer();
		
		progressUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				decoderHandler.sendEmptyMessage(UPDATE_PROGRESS);				
			}
		}, 100, 250);
		
		// Blocks this worker thread until decoding ends. The string "failure" is the native signal
		// for an error.
		decodedFilename = NativeMp3Decode(filename, nativeCtx);
		
		progressUpdateTimer.cancel();
		
		decoderHandler.sendEmptyMessage(DISMISS_PDIALOG);			
		// DESTROY_NATIVE_CTX is queued after the result, so the context still exists when the
		// listener runs.
		decoderHandler.sendEmptyMessage(decodedFilename.equals("failure") ? DECODE_FAILED : DECODE_COMPLETED);
		decoderHandler.sendEmptyMessage(DESTROY_NATIVE_CTX);		
	}

}
