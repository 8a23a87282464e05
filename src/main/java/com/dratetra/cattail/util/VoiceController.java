/*
 * Holds a speech recognizer and audio manager, and release() ends a voice session by clearing the
 * listening flag, unmuting five audio streams once and tearing down the recognizer.
 */
package com.dratetra.cattail.util;

import android.media.AudioManager;
import android.speech.SpeechRecognizer;

public class VoiceController {
	
	protected SpeechRecognizer speechRecognizer;
	protected AudioManager audioManager;		
	
	public boolean listening;
	/**
	 * Once true, later release() calls skip unmuting, so the streams are unmuted at most once per
	 * instance.
	 */
	private boolean unmuted;
	
	public void release() {
		listening = false;
		// unmute all streams unless already done
		if (!unmuted) {
	        // audioManager must already be set by the first release() call, or this line throws.
	        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
	        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	        audioManager.setStreamMute(AudioManager.STREAM_RING, false);
	        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	        unmuted = true;
		}	
		// shut down voice recognition
		if (speechRecognizer != null) {
			speechRecognizer.stopListening();
			speechRecognizer.cancel();		
			speechRecognizer.destroy();
			// Nulling the recognizer makes repeat calls skip the stop, cancel and destroy calls.
			speechRecognizer = null;			
		}
	}		

}
