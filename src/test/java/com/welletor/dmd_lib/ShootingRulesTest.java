/*
 * Checks when DMD_Capture starts shooting and takes photos, what its indicators report, and the
 * size of the equi it writes. setUp builds the shooter in an activity, adds camera "0", and hands
 * the opened device to DMD_Capture2 by reflection. It then idles and draws one frame. A dynamic
 * proxy logs every callback into calls, which the tests count or search while combining hold,
 * frame and deliverPhoto.
 */
package com.welletor.dmd_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * DMD_Capture's shooting rules as they rest on the engine's answers. The device is moved through
 * the compass sensors; the test plays the GL thread (frame) and the camera (deliverPhoto).
 */
@RunWith(RobolectricTestRunner.class)
public class ShootingRulesTest {
	private Activity activity;
	private TestDevice device;
	private DMD_Capture capture;
	/**
	 * Each entry is the method name, followed by " " and the first argument when it is not a
	 * HashMap; for example, deviceVerticalityChanged(1) is logged as "deviceVerticalityChanged 1".
	 */
	private final List<String> calls = new ArrayList<String>();
	private String panoPath;

	@Before
	public void setUp() throws Exception {
		Globals.isRotatorMode = false;
		Globals.IS_CAMERA_CAPTURE = true;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = new TestDevice(activity);
		// Records each callback by name, with its argument where it has one
		final CallbackInterfaceShooter callback = (CallbackInterfaceShooter) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CallbackInterfaceShooter.class },
				(proxy, method, args) -> {
					// Object methods such as equals and hashCode are answered by the test instance
					// and not logged. The other calls return null, as the callbacks are void.
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(this, args);
					// HashMap arguments (compass data, stitching output) are logged by method name
					// only.
					final boolean hasValue = args != null && !(args[0] instanceof HashMap);
					calls.add(method.getName() + (hasValue ? " " + args[0] : ""));
					return null;
				});
		capture = new DMD_Capture();
		capture.initShooter(activity, callback, 0, true, false);
		final CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		// This camera has the default characteristics, not TestCamera's; it is added after
		// initShooter but before startCamera.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		capture.startCamera(activity, 1080, 1920);
		// The camera opens and DMD_Capture2 is handed the device, as its own camera callback would
		final Field field = DMD_Capture.class.getDeclaredField("dmdCapture2");
		field.setAccessible(true);
		final DMD_Capture2 capture2 = (DMD_Capture2) field.get(capture);
		// The test opens the camera itself and gives the device to capture2.setCam, in place of
		// the library's own camera callback.
		cameras.openCamera("0", new CameraDevice.StateCallback() {
			public void onOpened(CameraDevice device) {
				capture2.setCam(device);
			}

			public void onDisconnected(CameraDevice device) {
			}

			public void onError(CameraDevice device, int error) {
			}
		}, new Handler(Looper.getMainLooper()));
		// Idling delivers onOpened; one frame then runs the renderer before any test starts.
		idle();
		frame();
		panoPath = new File(activity.getCacheDir(), ".tempPano").getPath();
	}

	private void frame() throws Exception {
		TestDevice.frame(capture);
	}

	private void idle() {
		TestDevice.idle();
	}

	private void hold(double t, double h) {
		device.hold(t, h);
	}

	private void deliverPhoto() throws Exception {
		TestDevice.deliverPhoto(capture);
	}

	private int count(String call) {
		return (int) calls.stream().filter(call::equals).count();
	}

	@Test
	public void shootingStartsOnlyWhileTheDeviceIsVertical() throws Exception {
		// Both classes load here with their System.loadLibrary("corenew")
		new VRkitRotatorManager();

		// Tilted 90 degrees, the device reports verticality 0 and shooting is refused. Upright
		// (tilt 0), it reports 1, and startShooting succeeds and creates the folder.
		hold(90, 0);
		assertTrue(calls.contains("deviceVerticalityChanged 0"));
		assertFalse(capture.startShooting(panoPath));

		hold(0, 0);
		assertTrue(calls.contains("deviceVerticalityChanged 1"));
		assertTrue(capture.startShooting(panoPath));
		assertTrue(new File(panoPath).isDirectory());
	}

	@Test
	public void aPhotoIsTakenAtTheStartThenOncePerShotStep() throws Exception {
		// After startShooting and one frame, holding upright again triggers the first picture: one
		// takingPhoto call and one shot image.
		hold(0, 0);
		capture.startShooting(panoPath);
		frame();
		hold(0, 0);
		assertEquals(1, count("takingPhoto"));
		assertEquals(1, Globals.mNumberShotImages);

		// No second picture while the first is still in the camera, however far the device turns
		hold(0, 60);
		assertEquals(1, Globals.mNumberShotImages);
		hold(0, 0);
		deliverPhoto();
		assertEquals(1, count("photoTaken"));

		// Not turned a shot step since that photo: no picture
		hold(0, 3);
		assertEquals(1, Globals.mNumberShotImages);
		// Laid down with one photo only: shooting goes on
		hold(90, 0);
		assertFalse(calls.toString(), calls.contains("shootingCompleted true"));
		hold(0, 60);
		// Turned 60 degrees from the delivered photo, the second picture is taken, even after the
		// device was laid down in between.
		assertEquals(2, Globals.mNumberShotImages);
		assertEquals(2, count("takingPhoto"));
	}

	@Test
	public void indicatorsReportTheEnginesOrientationAndCoverage() throws Exception {
		// Tilted 20 degrees, pitch reads about 20 and roll about 0 (within 0.5), and fovx is 0
		// before any photo.
		hold(20, 0);
		HashMap<String, Object> indicators = capture.getIndicators();
		assertEquals(20, (Double) indicators.get("pitch"), 0.5);
		assertEquals(0, (Double) indicators.get("roll"), 0.5);
		assertEquals(0, indicators.get("fovx"));

		device.shootTwoPhotos(capture, panoPath);
		hold(0, 63);
		indicators = capture.getIndicators();
		// Turning right: Globals.CORE_DIRECTION_RIGHT
		assertEquals(Globals.CORE_DIRECTION_RIGHT, indicators.get("orientation"));
		// Two photos leave the coverage strictly between 0 and 100 percent.
		final double percentage = (Double) indicators.get("percentage");
		assertTrue(String.valueOf(percentage), percentage > 0 && percentage < 100);
		// In degrees: the two photos 60 apart and one photo's width
		final int fovx = (Integer) indicators.get("fovx");
		assertTrue(String.valueOf(fovx), fovx > 60 && fovx < 180);
	}

	@Test
	public void theEquiIsWrittenAtTheAskedSizeFromThePhotosShot() throws Exception {
		device.shootTwoPhotos(capture, panoPath);

		final String equi = new File(activity.getCacheDir(), "pano.jpg").getPath();
		// Asked for height 400, the equi written after one frame is 800 by 400, twice as wide as
		// it is high.
		capture.genEquiAt(equi, 400, 0, 0, false, false);
		frame();
		assertEquals(1, count("onFinishGeneratingEqui"));
		final BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(equi, size);
		assertEquals(800, size.outWidth);
		assertEquals(400, size.outHeight);
	}
}
