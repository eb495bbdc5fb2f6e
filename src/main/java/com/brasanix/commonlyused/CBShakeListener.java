/*
 * Detects shaking from accelerometer readings and calls OnShakeListener.onShake. Readings that
 * arrive less than 70 ms after the last used one are dropped. Each used reading is compared with
 * the previous one, and the change divided by the elapsed time gives a speed that is checked
 * against the threshold. Listening starts in the constructor, and stop() unregisters it.
 */
package com.brasanix.commonlyused;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.keepc.base.CustomLog;

/**
 * 摇一摇检测：创建后即开始监听加速度传感器，摇动时回调OnShakeListener
 */
public class CBShakeListener implements SensorEventListener {
	private static final String TAG = "CBShakeListener";
	/** 速度阈值，超过即为摇动 **/
	private static final int SPEED_THRESHOLD = 3000;
	/** 两次检测的最小时间间隔(ms) **/
	private static final int UPDATE_INTERVAL_TIME = 70;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	public CBShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Registers at once, so events can arrive before setOnShakeListener is called. Until then
		// they only update the stored reading.
		start();
	}

	public void start() {
		if (sensorManager == null) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// Reset, so the first reading after a start only records a baseline and fires nothing.
			lastUpdateTime = 0;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		} else {
			CustomLog.i(TAG, "no accelerometer");
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Besides throttling, this keeps timeInterval at 70 or more, so the division below never
		// uses zero.
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// lastUpdateTime is 0 only for the first reading. Its change from the zero start values
		// would look like a large shake.
		boolean first = lastUpdateTime == 0;
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastUpdateTime = currentUpdateTime;
		lastX = x;
		lastY = y;
		lastZ = z;
		if (first) {
			return;
		}
		// For example, a change of length 30 over 100 ms gives 30 / 100 × 10000 = 3000, which
		// reaches the threshold. A change of 5 over 100 ms gives only 500.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
