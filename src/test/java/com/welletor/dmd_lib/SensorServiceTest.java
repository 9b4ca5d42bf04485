/*
 * Tests SensorService against shadowed sensors. start() adds a gyroscope and a rotation vector
 * alongside TestDevice's accelerometer and magnetometer, sets the gyroscope Y drift, and starts
 * the service. The service's callbacks append the gyroscope Y rate or "compass" to updates.
 * Registration goes through ShadowSensorManagerRefusing, which lets a test refuse one chosen
 * sensor and so check the compass fallback.
 */
package com.welletor.dmd_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The sensor service on a phone with a gyroscope, rotation vector and compass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorServiceTest.ShadowSensorManagerRefusing.class)
public class SensorServiceTest {
	/**
	 * As on a device, a missing (null) sensor won't register, nor here the refused one. It shadows
	 * SystemSensorManager, the class the system makes, so that each new one gets this shadow.
	 */
	@Implements(className = "android.hardware.SystemSensorManager")
	public static class ShadowSensorManagerRefusing extends ShadowSensorManager {
		/**
		 * Static because Robolectric creates the shadow instance. start() sets it before the
		 * service registers, and null refuses no real sensor.
		 */
		static Sensor refused;

		@Implementation
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
			// Short-circuiting means super is called, and the listener recorded, only for an
			// allowed sensor, so a refused sensor's events never reach the service.
			return sensor != null && sensor != refused && super.registerListener(listener, sensor, rate, handler);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created with the test, so its accelerometer and magnetometer are in place before start()
	 * registers the service.
	 */
	private final TestDevice device = new TestDevice(app);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
	private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
	private final List<Object> updates = new ArrayList<Object>();

	private SensorService start(double drift, Sensor refused) {
		ShadowSensorManagerRefusing.refused = refused;
		shadowOf(sensors).addSensor(gyroscope);
		shadowOf(sensors).addSensor(rotation);
		final SensorService service = new SensorService(app, new SensorService.SensorServiceCallback() {
			public void onGyroscopeValueUpdated(double[] gyro, double[] matrix, double[] quaternion,
					double[] accel, float direction) {
				updates.add(gyro[1]);
			}
			public void onCompassValueUpdated(double[] accel, double[] field, float direction) {
				updates.add("compass");
			}
		});
		// The drift is set before startService, so the first update is already corrected.
		service.setGyroYDriftValue(drift);
		service.startService();
		return service;
	}

	private void send(Sensor sensor, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 0, y, 0 }).setTimestamp(System.nanoTime()).build());
	}

	@Test
	public void eachUpdateHasTheGyroscopeRateLessTheDriftOnce() {
		// With drift 0.25 and a gyroscope Y rate of 1, each update reports 1 - 0.25 = 0.75. Three
		// updates all equal to 0.75 show that the drift is not subtracted again per event.
		start(0.25, null);
		send(gyroscope, 1);
		send(rotation, 0);
		// The accelerometer, then the magnetometer (not used here), then the rotation vector again
		device.hold(0, 0);
		send(rotation, 0);
		assertEquals(Arrays.asList(0.75, 0.75, 0.75), updates);
	}

	@Test
	public void theCompassTakesOverWhenTheGyroscopeWontRegister() {
		// With the gyroscope refused, hasGyroscope is false, and holding the device at heading 90
		// gives exactly one compass update.
		final SensorService service = start(0, gyroscope);
		assertFalse(service.hasGyroscope());
		device.hold(0, 90);
		assertEquals(Arrays.asList("compass"), updates);
	}
}
