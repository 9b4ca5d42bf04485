package com.welletor.dmd_lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * What a phone does around the shooter and Robolectric doesn't: its compass sensors report how it is held (hold),
 * the shooter's GL thread draws a frame (frame) and the camera hands over the picture asked for (deliverPhoto).
 */
public final class TestDevice {
	private final SensorManager sensors;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	/** Gives the sensor service an accelerometer and a magnetometer, before the shooter starts. */
	public TestDevice(Context context) {
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device held in portrait, its camera facing compass heading h (degrees), tilted by t degrees about its
	 * x axis, in a field of the given strength (microtesla) as much north as down.
	 */
	public void hold(double t, double h, double field) {
		final double tr = Math.toRadians(t), hr = Math.toRadians(h);
		send(accelerometer, 0, (float) (9.81 * Math.cos(tr)), (float) (-9.81 * Math.sin(tr)));
		// The field in device axes
		final double fz = -field * Math.cos(hr);
		send(magnetometer, (float) (-field * Math.sin(hr)), (float) (-field * Math.cos(tr) + Math.sin(tr) * fz),
				(float) (field * Math.sin(tr) + Math.cos(tr) * fz));
		idle();
	}

	/** As hold, in earth's field (30 microtesla). */
	public void hold(double t, double h) {
		hold(t, h, 30);
	}

	/** Starts shooting upright and turns right, the camera delivering a photo at 0 and at 60 degrees. */
	public void shootTwoPhotos(DMD_Capture capture, String path) throws Exception {
		hold(0, 0);
		capture.startShooting(path);
		frame(capture);
		hold(0, 0);
		deliverPhoto(capture);
		hold(0, 60);
		deliverPhoto(capture);
	}

	private void send(Sensor sensor, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}

	private static Object field(DMD_Capture capture, String name) throws Exception {
		final Field field = DMD_Capture.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(capture);
	}

	/** Runs one frame of the shooter's renderer, as its GL thread would after requestRender. */
	public static void frame(DMD_Capture capture) throws Exception {
		((GLSurfaceView2.Renderer) field(capture, "mRenderer")).onDrawFrame(null);
		idle();
	}

	/** The camera hands over the JPEG of the picture the shooter asked for. */
	public static void deliverPhoto(DMD_Capture capture) throws Exception {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		((JPEGPictureCallback2) field(capture, "mJPEGPictureCallback2")).onPictureTaken(jpeg.toByteArray());
		frame(capture);
	}
}
