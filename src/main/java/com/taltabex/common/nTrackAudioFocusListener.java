/*
 * Keeps an audio-focus flag and drives the audio drivers through AudioDevice: they start when
 * focus is gained and stop on any loss, temporary or permanent.
 */
package com.taltabex.common;

import android.media.AudioManager;
import android.util.Log;

/**
 * Tracks audio focus changes and starts or stops the audio drivers
 * accordingly.
 */
public class nTrackAudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	private boolean hasAudioFocus = false;
	
	public boolean DoesHaveAudioFocus() { return hasAudioFocus; }
	public void SetHasAudioFocus(boolean value) {hasAudioFocus = value;  }

	@Override
	public void onAudioFocusChange(int eventCode)
	{
        // resume/pause/stop
        switch (eventCode) {
            // A temporary gain is handled the same as a full gain.
            case AudioManager.AUDIOFOCUS_GAIN: 
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            	SetHasAudioFocus(true);
            	AudioDevice.DoStartAudioDrivers();
                break;    
            case AudioManager.AUDIOFOCUS_LOSS: 
            	SetHasAudioFocus(false);
            	AudioDevice.DoStopAudioDrivers();
                break; 
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:  
            // A loss that would allow ducking still stops the drivers; their volume is not lowered
            // instead.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	SetHasAudioFocus(false);
            	AudioDevice.DoStopAudioDrivers();
            	break;
            // Other codes are only logged, and the flag is left unchanged.
            default:
                Log.e("AudioFocus", "Unhandled audio focus event");
		}
	}
}
