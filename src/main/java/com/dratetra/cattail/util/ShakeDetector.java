package com.dratetra.cattail.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    /*
     * The range of acceleration value depends on the device's sensor range.
     * You must adjust this threshold somehow. It is recommended to use the
     * raw, non-filtered values from the event.values array.
     */  
	private long firstShakeTime = 0;
	private int shakeCount = 0;
    private ShakeListener listener;
    private float lastX = 0.f, lastY=0.f, lastZ=0.f;
    private long lastShakeTime;
	
    public interface ShakeListener {
        public void onShake();
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// will implement if needed, for now it's not
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	
		float x = event.values[0], y = event.values[1], z = event.values[2];
		
		// ignore if amplitude of shake is not sufficient
		float amp = Math.abs(x + y + z - lastX - lastY - lastZ);
		if (amp > 25) {
			long now = System.currentTimeMillis();

			// record the time of the first shake in a series
			if (firstShakeTime == 0) {
				// Setting lastShakeTime here makes the interval 0, so this reading counts as the
				// first shake.
				firstShakeTime = now;
				lastShakeTime = now;
			}

			// only count shake if it follows the last one within 300 ms
			long interval = now - lastShakeTime;
			if (interval < 300) {

				lastShakeTime = now;
				shakeCount++;

				lastX = x; lastY = y; lastZ = z;

				// check if we registered enough shakes within 300 ms of the first one
				if (shakeCount >= 2 && now - firstShakeTime < 300) {
					// The listener is not null-checked, so setListener must be called before
					// events arrive.
					listener.onShake();
					reset();
				}
			}

			else { 
				// reset if it's been too long since last shake detected
				reset();
			}
		}
	}

	private void reset() {
		firstShakeTime = 0;
		shakeCount = 0;
		lastShakeTime = 0;
		lastX = 0.f; lastY = 0.f; lastZ = 0.f;
	}
	
	public void setListener(ShakeListener l) {
		listener = l;
	}
}
