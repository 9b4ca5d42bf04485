/*
 * Plays the panorama shooter end to end through small helpers: start() builds and shows the view
 * and waits for the camera, hold() moves the device, frame() and deliverPhoto() stand in for the
 * GL thread and the camera, and tap() clicks the shooter. Each test then reads the resulting state
 * from the instruction text, the window's keep-screen-on flag, the temp folder under external
 * storage and the "complete" events. The capture objects are reached by reflection through the
 * proxy's mDMDCapture field and that object's dmdCapture2 field, so renaming either breaks every
 * test that calls start().
 */
package com.peltenia.dermander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletor.dmd_lib.DMD_Capture;
import com.welletor.dmd_lib.DMD_Capture2;
import com.welletor.dmd_lib.TestCamera;
import com.welletor.dmd_lib.TestDevice;

import de.zalneto.immoviewer.ImmobilienscoutActivity;
import de.zalneto.immoviewer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The panorama view as the script uses it: made by ExampleProxy on the root activity, shown there,
 * the camera (Robolectric's camera2 shadows) started with restart(). The test moves the device
 * through the compass sensors and plays the shooter's GL thread (frame) and the camera's pictures
 * (deliverPhoto), which Robolectric never runs or delivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.ShadowCameraDevice.class)
public class ExampleProxyTest {
	private ImmobilienscoutActivity activity;
	private TestDevice device;
	private ExampleProxy proxy;
	private ViewGroup root;
	/**
	 * Each "complete" event's first argument, a map holding panoramaName and mEquiPath, kept in
	 * arrival order.
	 */
	private final List<HashMap<?, ?>> completed = new ArrayList<HashMap<?, ?>>();

	@Before
	public void setUp() {
		TestCamera.add();
		activity = Robolectric.buildActivity(ImmobilienscoutActivity.class).setup().get();
		device = new TestDevice(activity);
		proxy = new ExampleProxy();
		proxy.addEventListener("complete", (krollObject, args) -> completed.add((HashMap<?, ?>) args[0]));
	}

	/** Shows the view on the root activity, starts the camera (its preview given a texture, as the window would) and runs a frame. */
	private void start() throws Exception {
		root = (ViewGroup) proxy.getOrCreateView().getNativeView();
		activity.setContentView(root);
		((TextureView) find(root, TextureView.class)).setSurfaceTexture(new SurfaceTexture(0));
		proxy.restart();
		// The camera opens off the test thread, so hasCamera is polled for up to 300 rounds of
		// idling the main looper and sleeping 10 ms, about 3 s of sleep, before the assertion
		// gives up.
		final DMD_Capture2 capture2 = (DMD_Capture2) field(capture(), "dmdCapture2");
		for (int i = 0; i < 300 && !capture2.hasCamera(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(capture2.hasCamera());
		frame();
	}

	private Object field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own runtime class, not
		// inherited ones, and setAccessible lets private fields be read.
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private DMD_Capture capture() throws Exception {
		return (DMD_Capture) field(proxy, "mDMDCapture");
	}

	private void frame() throws Exception {
		TestDevice.frame(capture());
	}

	private void idle() {
		TestDevice.idle();
	}

	private void hold(double t, double h) {
		device.hold(t, h);
	}

	private void deliverPhoto() throws Exception {
		TestDevice.deliverPhoto(capture());
	}

	private void tap() {
		// The shooter is the root's first child; idling after the click lets work posted by the
		// click run before the next check.
		root.getChildAt(0).performClick();
		idle();
	}

	private TextView instruction() {
		// The instruction label is the root's second child, so reordering the root's children
		// breaks this lookup.
		return (TextView) root.getChildAt(1);
	}

	private void assertInstruction(int id) {
		assertEquals(activity.getString(id), instruction().getText().toString());
	}

	private boolean keepsScreenOn() {
		// True while FLAG_KEEP_SCREEN_ON is set in the window's attribute flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private File tempPano() {
		// The shoot's working folder, .tempPano inside the package-named folder under external
		// storage; the finished equi goes in that package folder itself.
		return new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/.tempPano");
	}

	/**
	 * Depth-first search in pre-order, checking the view itself first and then each child subtree
	 * in index order; it returns the first match, or null when none is found.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void shooterViewOpensOnTheRootActivityAndTakesItsColour() throws Exception {
		boolean registered = false;
		// Passes when any registered custom module carries this package's id.
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList())
			registered |= info.getId().equals("com.peltenia.dermander");
		assertTrue(registered);

		// A colour set before the view exists is applied when it is made
		proxy.setColor("blue");
		start();
		assertEquals(Color.BLUE, ((ColorDrawable) root.getBackground()).getColor());
		assertInstruction(R.string.instruction_tap_start);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// The exposure button opens its menu
		final ImageView exposure = (ImageView) root.getChildAt(0).findViewById(11);
		assertNotNull(exposure.getDrawable());
		// The exposure button is found by view id 11 under the shooter; a down touch followed by
		// an up touch counts as a click, which opens its popup.
		exposure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		exposure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		proxy.setColor("#ff0000");
		assertEquals(Color.RED, ((ColorDrawable) root.getBackground()).getColor());
		// setColor is called from a thread other than the main one, and the main looper is idled
		// between 10 ms joins for up to 500 rounds, so a call that hands its work to the main
		// thread and waits for it can finish.
		final Thread thread = new Thread(() -> proxy.setColor("#00ff00"));
		thread.start();
		for (int i = 0; i < 500 && thread.isAlive(); i++) {
			idle();
			thread.join(10);
		}
		assertFalse(thread.isAlive());
		assertEquals(Color.GREEN, ((ColorDrawable) root.getBackground()).getColor());
		// The property keeps the colour string as it was given, not the parsed colour.
		assertEquals("#00ff00", proxy.getProperty("color"));

		proxy.setMessage("other");
		// getMessage returns its fixed text, whatever setMessage was given.
		assertEquals("Hello World from my module", proxy.getMessage());
	}

	@Test
	public void tapShootsThePanoramaAndCompleteGivesTheWrittenEqui() throws Exception {
		start();
		// With hold(90, 0) the instruction asks to hold the device vertically; hold(0, 0) then
		// brings back tap-to-start.
		hold(90, 0);
		assertInstruction(R.string.welletorHoldVertically);
		hold(0, 0);
		assertInstruction(R.string.welletorTapToStart);

		// The first tap starts the shoot: the focusing text appears, the screen is kept on and the
		// temp folder is created.
		tap();
		assertInstruction(R.string.welletorFocusing);
		assertTrue(keepsScreenOn());
		assertTrue(tempPano().isDirectory());

		frame();
		hold(0, 0);
		// Each photo is delivered with the device held at one reading; photos at hold(0, 0) and
		// hold(0, 60) move the instruction to first shot and then to finish shot.
		deliverPhoto();
		assertInstruction(R.string.welletorFirstShot);
		hold(0, 60);
		deliverPhoto();
		assertInstruction(R.string.welletorFinishShot);

		// A tap after enough photos starts stitching, hides the instruction and clears the
		// keep-screen-on flag.
		tap();
		assertTrue(proxy.isStitchingNow());
		assertEquals(View.INVISIBLE, instruction().getVisibility());
		assertFalse(keepsScreenOn());
		// Stitching, then the equi the proxy asked for
		frame();
		// After these two frames exactly one complete event has arrived.
		frame();
		assertEquals(1, completed.size());
		final String name = (String) completed.get(0).get("panoramaName");
		// The name is six digits, an underscore and six digits, and the equi is written as that
		// name plus .jpg in the package folder.
		assertTrue(name, name.matches("\\d{6}_\\d{6}"));
		final File equi = new File(Environment.getExternalStorageDirectory(),
				activity.getPackageName() + "/" + name + ".jpg");
		assertEquals(equi.getPath(), completed.get(0).get("mEquiPath"));
		final BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the bounds are decoded, so the height is read from the file without loading its
		// pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(equi.getPath(), size);
		assertEquals(1800, size.outHeight);
	}

	@Test
	public void tapWithTooFewPhotosEndsWithoutStitching() throws Exception {
		start();
		hold(0, 0);
		tap();
		// Two taps with no photo taken end the shoot without stitching, returning to tap-to-start
		// with the screen flag cleared.
		tap();
		assertFalse(proxy.isStitchingNow());
		assertEquals(View.VISIBLE, instruction().getVisibility());
		assertInstruction(R.string.welletorTapToStart);
		assertFalse(keepsScreenOn());
		// Upright again: a new shoot can start
		hold(0, 0);
		tap();
		assertInstruction(R.string.welletorFocusing);
	}

	@Test
	public void compassInterferenceWhileShootingShowsTheToast() throws Exception {
		start();
		hold(0, 0);
		tap();
		frame();
		// Holding with a third argument of 100 during a shoot raises the compass-interference
		// toast.
		device.hold(0, 0, 100);
		assertEquals(activity.getString(R.string.welletorCompassInterferenceMsg),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopEndsTheShootAndRestartDeletesTheTempFolder() throws Exception {
		start();
		hold(0, 0);
		tap();
		// A file placed in the temp folder checks that restart removes the folder together with
		// its contents, not just an empty folder.
		assertTrue(new File(tempPano(), "shot.jpg").createNewFile());
		proxy.stop();
		idle();
		assertInstruction(R.string.welletorTapToStart);
		assertFalse(keepsScreenOn());

		proxy.restart();
		// The folder is removed off the test thread, so its absence is polled for up to 500 rounds
		// of 10 ms.
		for (int i = 0; i < 500 && tempPano().exists(); i++)
			Thread.sleep(10);
		assertFalse(tempPano().exists());
	}
}
