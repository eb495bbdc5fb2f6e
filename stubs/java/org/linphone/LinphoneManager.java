/*
 * Stand-in for the linphone SDK's LinphoneManager (org.linphone): only its proximity sensor part.
 * While a started activity is held near the ear its backlight goes down and it ignores touches
 * (no cheek presses); moved away, or stopped, the window is restored.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public final class LinphoneManager {

	private static final Map<Activity, SensorEventListener> sListeners = new HashMap<Activity, SensorEventListener>();

	private LinphoneManager() {
	}

	public static synchronized void startProximitySensorForActivity(final Activity activity) {
		if (sListeners.containsKey(activity)) {
			return;
		}
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sensor == null) {
			return;
		}
		// 只报“近/远”两值的传感器，远时等于最大量程
		final float farDistance = sensor.getMaximumRange() > 0 ? sensor.getMaximumRange() : 5f;
		SensorEventListener listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				setScreenOff(activity, event.values[0] < farDistance);
			}

			@Override
			public void onAccuracyChanged(Sensor s, int accuracy) {
			}
		};
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		sListeners.put(activity, listener);
	}

	public static synchronized void stopProximitySensorForActivity(Activity activity) {
		SensorEventListener listener = sListeners.remove(activity);
		if (listener == null) {
			return;
		}
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(listener);
		setScreenOff(activity, false);
	}

	private static void setScreenOff(Activity activity, boolean off) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = off ? 0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		window.setAttributes(params);
		if (off) {
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
}
