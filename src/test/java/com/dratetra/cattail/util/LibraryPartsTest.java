/*
 * Exercises two utility classes directly under Robolectric. ShakeDetector is fed synthetic
 * accelerometer readings while its listener calls are counted. VoiceController is put into a
 * listening, muted state through its fields, and then release is called twice to check what each
 * call does.
 */
package com.dratetra.cattail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	/**
	 * The listener increments this; JUnit builds a fresh test instance per test method, so it
	 * starts at zero each time.
	 */
	private int shakes;

	/**
	 * Only the x axis is set, so each reading's size is just |x|, for example 30 or 40.
	 */
	private SensorEvent reading(float x) {
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { x, 0, 0 }).build();
	}

	@Test
	public void twoStrongShakesWithin300msCallTheListenerOnce() throws InterruptedException {
		ShakeDetector detector = new ShakeDetector();
		detector.setListener(() -> shakes++);
		// Two readings in the same direction give no call. The third, reversed, gives the first
		// call, and a fourth right after must not add another.
		detector.onSensorChanged(reading(30));
		detector.onSensorChanged(reading(40));
		assertEquals(0, shakes);
		detector.onSensorChanged(reading(-30));
		assertEquals(1, shakes);
		detector.onSensorChanged(reading(30));
		assertEquals(1, shakes);
		// 350 ms is past the 300 ms window, so the next reversed reading on its own must not
		// count.
		Thread.sleep(350);
		detector.onSensorChanged(reading(-30));
		assertEquals(1, shakes);
	}

	@Test
	public void releaseUnmutesTheStreamsOnceAndShutsTheRecognizerDown() {
		Context app = RuntimeEnvironment.getApplication();
		VoiceController voice = new VoiceController();
		voice.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		voice.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(app);
		// release nulls the field, so the recognizer is kept here to check afterwards that it was
		// destroyed.
		SpeechRecognizer recognizer = voice.speechRecognizer;
		voice.listening = true;
		voice.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		voice.release();
		assertFalse(voice.listening);
		assertFalse(voice.audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
		assertNull(voice.speechRecognizer);
		assertTrue(shadowOf(recognizer).isDestroyed());
		// A second release finds listening already false and must leave the re-muted stream muted.
		voice.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		voice.release();
		assertTrue(voice.audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
