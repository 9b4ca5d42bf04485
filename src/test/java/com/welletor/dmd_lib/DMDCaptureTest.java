/*
 * Tests DMD_Capture as a shooter placed in a plain Robolectric activity. setUp resets the static
 * Globals these tests read and registers a back camera through TestCamera. init() builds the
 * shooter view and gives its preview a SurfaceTexture, and start() opens the camera and pumps the
 * main looper until the callback has logged "started". The anonymous CallbackInterfaceShooter
 * appends camera, rotator and exposure events to one list, which the tests compare against. The
 * tests drive the exposure popup menu, resolution, shadowed location and Geocoder, a Bluetooth LE
 * rotator, photo export, the camera's open/close semaphore read by reflection, and restarts.
 */
package com.welletor.dmd_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.media.ExifInterface;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalneto.immoviewer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * DMD_Capture as the panorama module uses it: a shooter in an activity, started on a camera made
 * with Robolectric's camera2 shadows (its preview given a SurfaceTexture, as the window would).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestCamera.ShadowCameraDevice.class, DMDCaptureTest.ShadowGeocoderLyon.class })
public class DMDCaptureTest {
	/** Every place is in Lyon. */
	@Implements(Geocoder.class)
	public static class ShadowGeocoderLyon {
		/**
		 * Ignores the coordinates and max, and always returns one French Address whose locality,
		 * admin area and country the location test expects as LOCATION_NAME "Lyon" and
		 * LOCATION_DESCRIPTION "Rhône, France".
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			final Address address = new Address(Locale.FRANCE);
			address.setLocality("Lyon");
			address.setAdminArea("Rhône");
			address.setCountryName("France");
			return Arrays.asList(address);
		}
	}

	/** Opening any camera fails, as when a policy disables it. */
	@Implements(CameraManager.class)
	public static class ShadowDisabledCameras extends ShadowCameraManager {
		@Implementation
		protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler)
				throws CameraAccessException {
			throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
		}
	}

	// Button drawables by mode index: 0 auto, 1 locked, 2 locked on first shot, 3 HDR.
	// assertSelected uses the same index as the menu row.
	private static final int[] ICONS = { R.drawable.exp_auto, R.drawable.exp_locked,
			R.drawable.exp_locked_start, R.drawable.exp_hdr };

	private final Application app = RuntimeEnvironment.getApplication();
	// Ordered log of callbacks: strings for camera and rotator state, ExposureMode values for
	// exposure changes. Tests compare it whole, or only its last entry.
	private final List<Object> events = new ArrayList<Object>();
	private Activity activity;
	private DMD_Capture capture;
	// Shooter layout from initShooter. It is null when init never ran or when the test already
	// stopped the camera itself, so tearDown skips stopCamera.
	private ViewGroup root;

	@Before
	public void setUp() {
		// Globals are static and outlive a test, so rotator mode and the pending exposure choice
		// (-1 meaning none) are reset here.
		Globals.isRotatorMode = false;
		Globals.EXPOSURE_USERCHOISE = -1;
		// Camera "0" must exist before startCamera looks for a back camera; without it, start()
		// times out waiting for "started".
		TestCamera.add();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		capture = new DMD_Capture();
	}

	@After
	public void tearDown() {
		if (root != null)
			capture.stopCamera();
	}

	private void init() {
		// initShooter is given this test's callback. Its layout is put inside a RelativeLayout as
		// the activity's content so that its views are attached.
		root = capture.initShooter(activity, callback, 0, true, true);
		final RelativeLayout parent = new RelativeLayout(activity);
		parent.addView(root);
		// Next, the first child of the root's first child is cast to CameraPreview2 and given a
		// SurfaceTexture, as a window would supply on a device; that cast fails if the layout
		// order changes.
		activity.setContentView(parent);
		((CameraPreview2) ((ViewGroup) root.getChildAt(0)).getChildAt(0))
				.setSurfaceTexture(new SurfaceTexture(0));
	}

	private void start() throws InterruptedException {
		// Opening is asynchronous, so the loop idles the main looper and sleeps 10 ms up to 300
		// times (about 3 s) until onCameraStarted has logged "started".
		capture.startCamera(activity, 1080, 1920);
		for (int i = 0; i < 300 && !events.contains("started"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events.contains("started"));
	}

	/** Taps the exposure button; the menu's rows follow its title. */
	private LinearLayout openMenu() {
		// View id 11 is treated as the exposure button. A DOWN then UP touch at (1,1) makes a
		// click, and the popup it shows is the latest one Robolectric recorded.
		final View button = root.findViewById(11);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		final PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (LinearLayout) popup.getContentView();
	}

	private RadioButton radio(LinearLayout menu, int row) {
		// Child 0 of the menu is its title, so row r is child r + 1, and each row's radio button
		// is the row's second child.
		return (RadioButton) ((ViewGroup) menu.getChildAt(row + 1)).getChildAt(1);
	}

	/** The radio buttons are checked for the selected mode only, whose icon is on the button. */
	private void assertSelected(LinearLayout menu, int id) {
		// All four rows are checked so that only the row equal to id is on. For example, id 2
		// expects rows 0, 1 and 3 off and the button's drawable created from exp_locked_start.
		for (int row = 0; row < 4; row++)
			assertEquals("row " + row, row == id, radio(menu, row).isChecked());
		assertEquals(ICONS[id], shadowOf(((ImageView) root.findViewById(11)).getDrawable())
				.getCreatedFromResId());
	}

	/** Permits of the camera's open/close lock: 1 while neither is under way. */
	private int cameraLockPermits() throws Exception {
		// Follows capture.dmdCapture2.mDMDCamera2.mCameraOpenCloseLock by reflection, each step on
		// the runtime class of the object before. Renaming any of these fields makes
		// getDeclaredField throw NoSuchFieldException.
		Object object = capture;
		for (String name : new String[] { "dmdCapture2", "mDMDCamera2", "mCameraOpenCloseLock" }) {
			final Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			object = field.get(object);
		}
		return ((Semaphore) object).availablePermits();
	}

	private int savedMode() {
		// Stored mode index in the library's preferences, or -1 when nothing has been stored yet.
		return app.getSharedPreferences("DMDPref_Library", 0).getInt("EXP_MODE", -1);
	}

	@Test
	public void exposureMenuOpensFromTheButtonWithTheFourModes() throws Exception {
		init();
		start();
		final LinearLayout menu = openMenu();
		assertEquals("Exposure", ((TextView) menu.getChildAt(0)).getText().toString());
		final String[] texts = { "Auto", "Locked", "Locked on first shot", "HDR" };
		for (int row = 0; row < 4; row++)
			assertEquals(texts[row], radio(menu, row).getText().toString());
		assertSelected(menu, 0);
		// The initial AUTO is reported before the camera reports "started", and only once.
		assertEquals(Arrays.asList(DMD_Capture.ExposureMode.AUTO, "started"), events);
		// No handheld HDR here: its row is disabled
		assertFalse(menu.getChildAt(4).isEnabled());
		assertFalse(radio(menu, 3).isEnabled());
	}

	@Test
	public void pickingAModeKeepsMenuButtonAndSettingsInStep() throws Exception {
		init();
		start();
		LinearLayout menu = openMenu();
		// Child 3 is row 2, "Locked on first shot". Clicking the row itself, not its radio button,
		// closes the popup, selects the mode, reports LOCKED_START and stores 2.
		menu.getChildAt(3).performClick();
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		assertSelected(menu, 2);
		assertEquals(DMD_Capture.ExposureMode.LOCKED_START, events.get(events.size() - 1));
		assertEquals(2, savedMode());

		// Choosing in code updates the same open menu, the button icon, the event log and the
		// stored value, and leaves no pending choice.
		capture.setExposureLocked();
		assertSelected(menu, 1);
		assertEquals(DMD_Capture.ExposureMode.LOCKED, events.get(events.size() - 1));
		assertEquals(1, savedMode());
		assertEquals(-1, Globals.EXPOSURE_USERCHOISE);
	}

	@Test
	public void hdrIsRefusedInHandheldModeWithoutHandheldHdr() throws Exception {
		init();
		start();
		// The mode is locked first, so that a refusal shows as nothing changing: no new event, row
		// 1 still selected, 1 still stored, no HDR shooting.
		capture.setExposureLocked();
		final int eventCount = events.size();
		capture.setExposureHDR();
		assertSelected(openMenu(), 1);
		assertEquals(eventCount, events.size());
		assertEquals(1, savedMode());
		assertFalse(capture.isShootingHDR());
		// The choice stays pending
		assertEquals(3, Globals.EXPOSURE_USERCHOISE);
	}

	@Test
	public void leavingRotatorModeFallsBackFromHdrToAuto() throws Exception {
		init();
		start();
		// Rotator mode enables the HDR row (child 4), so HDR can then be selected and reported.
		capture.setRotatorMode(true);
		final LinearLayout menu = openMenu();
		assertTrue(menu.getChildAt(4).isEnabled());
		capture.setExposureHDR();
		assertSelected(menu, 3);
		assertEquals(DMD_Capture.ExposureMode.HDR, events.get(events.size() - 1));
		// The engine has no HDR, so HDR is chosen but not shot
		assertFalse(capture.isShootingHDR());

		// Leaving rotator mode with HDR chosen switches back to AUTO, reports it, and disables the
		// HDR row and its radio button again.
		capture.setRotatorMode(false);
		assertSelected(menu, 0);
		assertEquals(DMD_Capture.ExposureMode.AUTO, events.get(events.size() - 1));
		assertFalse(menu.getChildAt(4).isEnabled());
		assertFalse(radio(menu, 3).isEnabled());
	}

	@Test
	public void modesChosenBeforeTheCameraStartsAreAppliedOnStart() throws Exception {
		// A stored HDR mode falls back to auto without handheld HDR ...
		app.getSharedPreferences("DMDPref_Library", 0).edit().putInt("EXP_MODE", 3).commit();
		init();
		// ... and a mode set before the menu exists is applied once the camera started
		capture.setExposureLockedOnFirst();
		// The expected order is the stored mode's fallback AUTO, then "started", then the early
		// LOCKED_START. After that the menu shows row 2 and nothing is left pending.
		start();
		assertEquals(Arrays.asList(DMD_Capture.ExposureMode.AUTO, "started",
				DMD_Capture.ExposureMode.LOCKED_START), events);
		assertSelected(openMenu(), 2);
		assertEquals(-1, Globals.EXPOSURE_USERCHOISE);
	}

	@Test
	public void hdAndSdFollowTheCores() throws Exception {
		// Chosen before the shooter exists, SD is stored for it
		capture.setResolutionSD();
		init();
		assertFalse(app.getSharedPreferences("DMDPref_Library", 0).getBoolean("HD_MODE", true));
		// Whether HD is shot depends on canShootHD, so the assertions compare with it rather than
		// expecting true.
		capture.setResolutionHD();
		assertEquals(capture.canShootHD(), capture.isShootingHD());
		capture.setResolutionSD();
		assertFalse(capture.isShootingHD());
		assertEquals(capture.canShootHD(), Globals.IS_HD);
	}

	@Test
	public void locationIsNamedAndGpsKeptOverFreshNetworkFixes() throws Exception {
		// Both permissions and both providers are enabled so that the shooter can listen to GPS
		// and network fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// AsyncTasks run inline, so geocoding finishes before the assertions that follow each
		// idle. LOCATION_IS_GPS starts false so that its setting by a GPS fix is seen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Globals.LOCATION_IS_GPS = false;
		init();
		start();

		final long t = System.currentTimeMillis();
		// A GPS fix is named through the Lyon geocoder shadow and marks the location as GPS.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.76, t));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lyon", Globals.LOCATION_NAME);
		assertEquals("Rhône, France", Globals.LOCATION_DESCRIPTION);
		assertTrue(Globals.LOCATION_IS_GPS);

		// A network fix 60 000 ms after the GPS fix does not replace it: the latitude stays 45.76,
		// not 45.70.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.70, t + 60000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.76, Globals.LOCATION_LATITUDE, 0);
		// Two minutes on, the GPS fix is stale
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.70, t + 180000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.70, Globals.LOCATION_LATITUDE, 0);
		assertFalse(Globals.LOCATION_IS_GPS);
	}

	/** A fix 4 s after the last one (updates come at most every 3 s) */
	private static Location fix(String provider, double latitude, long time) {
		// The shadow clock moves on 4 s before each fix is built, so the next update is due. The
		// fix's time comes from the caller (t, t + 60000 and so on), while its elapsed-realtime
		// stamp comes from the advanced SystemClock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		final Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(4.84);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void rotatorIsFoundConnectedAndDroppedOnStop() throws Exception {
		// An enabled adapter lets prepareFlipMode start an LE scan. The test then takes the scan
		// callback that the shooter registered.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		init();
		start();
		capture.prepareFlipMode(true);
		assertTrue(Globals.isRotatorMode);

		// A named device at this address is fed to that callback as a scan result with RSSI -50.
		// The shooter connecting to it leaves a BluetoothGatt on the shadow device, read back at
		// index 0.
		final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("TL-6A");
		final ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()
				.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
		final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The GATT gets one service with two characteristics for discovery to find.
		// notifyConnection then reports the link, and idling runs the callbacks up to
		// onRotatorConnected.
		final BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("00001910-0000-1000-8000-00805f9b34fb"), 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), 0, 0));
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), 0, 0));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.contains("rotatorConnected"));

		// stopCamera both drops the rotator and stops the camera. root is cleared so that tearDown
		// does not stop it a second time.
		capture.stopCamera();
		root = null;
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.contains("rotatorDisconnected"));
		assertTrue(events.contains("stopped"));
	}

	@Test
	public void exportedOriginalIsSavedTurnedAndScanned() throws Exception {
		// The save task runs inline, so the file exists once the main looper has idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		init();
		start();
		final File folder = new File(app.getExternalFilesDir(null), "originals");
		final List<String> saved = new ArrayList<String>();
		// Export is switched on, into a folder under the app's external files, with a callback
		// that collects each saved path.
		capture.setExportOriOn();
		capture.setExportOriFolder(folder.getPath());
		capture.setPhotoSavedCallback(saved::add);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 16x16 bitmap compressed to JPEG at quality 90 is the picture handed to the private
		// callback.
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		// The camera delivers a picture
		final Field field = DMD_Capture.class.getDeclaredField("mJPEGPictureCallback2");
		field.setAccessible(true);
		((JPEGPictureCallback2) field.get(capture)).onPictureTaken(jpeg.toByteArray());
		shadowOf(Looper.getMainLooper()).idle();

		// One file is saved under the folder with a name starting "shot-", with EXIF orientation
		// "6", and it is passed to the media scanner.
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).startsWith(folder.getPath() + "/shot-"));
		assertEquals("6", new ExifInterface(saved.get(0)).getAttribute(ExifInterface.TAG_ORIENTATION));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.get(0)));

		// A second shot within the same second has its own file
		Thread.sleep(5);
		((JPEGPictureCallback2) field.get(capture)).onPictureTaken(jpeg.toByteArray());
		shadowOf(Looper.getMainLooper()).idle();
		// The second delivery, 5 ms later, gets a second path different from the first.
		assertEquals(2, saved.size());
		assertFalse(saved.get(0).equals(saved.get(1)));
	}

	@Test
	public void aFixedFocusCameraOpensAndClosesFreeingItsLock() throws Exception {
		// Minimum focus distance 0 marks a fixed-focus lens
		final CameraCharacteristics camera = ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
				.getCameraCharacteristics("0");
		shadowOf(camera).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
		// A hyperfocal distance of 0.5 is set alongside the zero minimum focus distance.
		shadowOf(camera).set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
		init();
		start();
		// One permit both after start and after stop shows that neither opening nor closing left
		// the lock taken.
		assertEquals(1, cameraLockPermits());
		capture.stopCamera();
		root = null;
		assertEquals(1, cameraLockPermits());
	}

	@Test
	@Config(shadows = ShadowDisabledCameras.class)
	public void aCameraThatFailsToOpenLeavesItsLockFree() throws Exception {
		init();
		// root is cleared right after init so that tearDown skips stopCamera; the test calls it
		// itself at the end.
		root = null;
		// With the disabling shadow, startCamera never reports "started", and the lock is back to
		// 1 permit after idling.
		capture.startCamera(activity, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.contains("started"));
		assertEquals(1, cameraLockPermits());
		// Stopping has no open to wait for
		capture.stopCamera();
	}

	@Test
	public void withoutAViewerShootingStartsAgainOnceTheEquiIsWritten() throws Exception {
		// TestDevice comes first so that its accelerometer and magnetometer exist when the shooter
		// registers for sensors.
		final TestDevice device = new TestDevice(activity);
		// The capture is built with the constructor flag set to false, the case this test's name
		// calls "without a viewer".
		capture = new DMD_Capture(false);
		init();
		start();
		TestDevice.frame(capture);
		final String pano = new File(activity.getCacheDir(), ".tempPano").getPath();
		device.shootTwoPhotos(capture, pano);
		capture.genEquiAt(new File(activity.getCacheDir(), "pano.jpg").getPath(), 400, 0, 0, false, false);
		// The equi, then the shooter's reset
		TestDevice.frame(capture);
		TestDevice.frame(capture);
		// Held upright again after the equi is written, shooting into the same folder must start.
		device.hold(0, 0);
		assertTrue(capture.startShooting(pano));
	}

	@Test
	public void aRestartShootsIntoThePanoramaFolderOnceItIsEmptied() throws Exception {
		final TestDevice device = new TestDevice(activity);
		init();
		start();
		TestDevice.frame(capture);
		final File pano = new File(activity.getCacheDir(), ".tempPano");
		// Background tasks run only when the test says
		final List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTasks are only queued here. Running them after restart and a frame shows that the
		// queued work empties the folder and leaves it in place.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		device.shootTwoPhotos(capture, pano.getPath());
		// A stray file is put in the panorama folder after two photos, to be removed by the
		// restart's background work.
		assertTrue(new File(pano, "old.jpg").createNewFile());
		capture.restart();
		TestDevice.frame(capture);
		background.forEach(Runnable::run);
		assertFalse(new File(pano, "old.jpg").exists());
		assertTrue(pano.isDirectory());
	}

	// Records only camera, rotator and exposure callbacks into events; all other callbacks do
	// nothing.
	private final CallbackInterfaceShooter callback = new CallbackInterfaceShooter() {
		public void canceledPreparingToShoot() {}
		public void onCameraStarted() { events.add("started"); }
		public void onCameraStopped() { events.add("stopped"); }
		public void onRotatorConnected() { events.add("rotatorConnected"); }
		public void onRotatorDisconnected() { events.add("rotatorDisconnected"); }
		public void onStartedRotating() {}
		public void onFinishedRotating() {}
		public void deviceVerticalityChanged(int deviation) {}
		public void compassEvent(HashMap<String, Object> compass_data) {}
		public void onDirectionUpdated(float azimuth) {}
		public void onExposureChanged(DMD_Capture.ExposureMode mode) { events.add(mode); }
		public void preparingToShoot() {}
		public void takingPhoto() {}
		public void photoTaken() {}
		public void shotTakenPreviewReady(Bitmap preview) {}
		public void shootingCompleted(boolean finished) {}
		public void stitchingCompleted(HashMap<String, Object> output) {}
		public void onFinishClear() {}
		public void onFinishGeneratingEqui() {}
		public void onFinishRelease() {}
	};
}
