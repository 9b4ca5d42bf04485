package com.garlalor.ricoh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Environment;

import camera.ptpip.PtpipCamera;

import com.galvitro.lib.ThetaException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The module as the app creates it (the app's start has run its onAppCreate), against the camera
 * stand-in on 127.0.0.1. Events are collected in arrival order; next(name) waits for the next one
 * of that name, passing over others (e.g. devicePropChanged from a setting).
 */
@RunWith(RobolectricTestRunner.class)
public class RicohAndroidModuleModuleTest {
    /**
     * A name missing from this list never reaches the queue, so next waiting for it fails after
     * its ten-second deadline.
     */
    private static final String[] EVENTS = { "connected", "connectionError", "objectAdded", "captureComplete",
            "captureNotComplete", "devicePropChanged", "storeFull", "eventListenerInterrupted",
            "batteryLevelReceived", "evnttriggered", "imageSaved", "imageFailed", "previewSaved", "previewFailed",
            "imageResizedSaved", "imageResizedFailed" };

    /**
     * The listener threads fill this queue and the test thread drains it; nothing is cleared
     * between waits inside one test.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private RicohAndroidModuleModule module;
    private PtpipCamera camera;

    @Before
    public void setUp() {
        module = new RicohAndroidModuleModule();
        for (String name : EVENTS) {
            // next casts args[0] to a map, so every listened event is expected to carry its data
            // as a map in the first argument.
            module.addEventListener(name, (krollObject, args) -> events.add(new Object[] { name, args[0] }));
        }
    }

    @After
    public void tearDown() throws Exception {
        // The module is closed before the camera is stopped.
        module.close();
        if (camera != null) {
            camera.stop();
        }
    }

    private void connect(int capacity) throws Exception {
        // The camera starts with three objects (handles 1 to 3), so a capacity of 3 leaves no room
        // for a new shot and 10 leaves seven free.
        camera = new PtpipCamera(capacity).start();
        // connect answers "connect" right away; the connection itself is confirmed only by the
        // later "connected" event.
        assertEquals("connect", module.connect("127.0.0.1"));
        next("connected");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> next(String name) throws InterruptedException {
        // One deadline covers the whole search: each poll waits only for the time left, and once
        // that is used up an empty queue returns null and ends the loop.
        long end = System.currentTimeMillis() + 10000;
        for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e[0].equals(name)) {
                return (Map<String, Object>) e[1];
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    private static void assertJpeg(File file, int width, int height) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // Java bytes are signed, so each is masked to 0..255 before it is compared with the
        // start-of-image marker FF D8.
        assertTrue(file + " is a JPEG", (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8);
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private int[] handles() throws Exception {
        Object[] list = module.getImageList();
        int[] handles = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            // The handle is stored boxed, so the cast unboxes it; a non-integer entry would fail
            // here with ClassCastException.
            handles[i] = (Integer) ((Map<?, ?>) list[i]).get("objectHandle");
        }
        return handles;
    }

    @Test
    public void connectsToTheGivenAddressOverWifiAndCloses() throws Exception {
        connect(10);
        assertTrue(module.isConnected());
        // Both connections come from the Wi-Fi network's socket factory.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int bound = 0;
        for (Network network : cm.getAllNetworks()) {
            bound += shadowOf(network).boundSocketCount();
        }
        // The count sums the sockets bound on every network, so exactly two are expected; a third
        // socket, or one not bound to a network, changes the sum.
        assertEquals(2, bound);

        module.close();
        assertFalse(module.isConnected());
        // After close, calls that need the camera throw ThetaException.
        assertThrows(ThetaException.class, module::getVersion);
    }

    @Test
    public void nothingListeningGivesConnectionError() throws Exception {
        // No camera has been started, so nothing listens and camera stays null for tearDown.
        module.connect("127.0.0.1");
        assertNotNull(next("connectionError").get("message"));
        assertFalse(module.isConnected());
    }

    @Test
    public void listsImages() throws Exception {
        connect(10);
        Object[] list = module.getImageList();
        assertEquals(3, list.length);
        Map<?, ?> first = (Map<?, ?>) list[0];
        assertEquals(1, first.get("objectHandle"));
        assertEquals("R0010001.JPG", first.get("filename"));
        // The timestamp must be eight digits, a T and six digits.
        assertTrue(((String) first.get("timestamp")).matches("\\d{8}T\\d{6}"));
        assertEquals(first, module.getImageInfo(1));
    }

    @Test
    public void nonJpegObjectIsNullAndLeftOutOfTheList() throws Exception {
        connect(10);
        // addObject returns the new object's handle; the module treats this non-JPEG object as
        // absent everywhere, and the list still holds only handles 1, 2 and 3.
        int text = camera.addObject("README.TXT", 0x3004, "not a picture".getBytes(StandardCharsets.US_ASCII));
        assertNull(module.getImageInfo(text));
        assertNull(module.getImage(text));
        assertNull(module.getImageThumb(text));
        assertArrayEquals(new int[] { 1, 2, 3 }, handles());
    }

    @Test
    public void fetchesImageAndThumb() throws Exception {
        connect(10);
        Bitmap image = module.getImage(2).getImage();
        assertEquals(PtpipCamera.WIDTH, image.getWidth());
        assertEquals(PtpipCamera.HEIGHT, image.getHeight());
        Bitmap thumb = module.getImageThumb(2).getImage();
        assertEquals(PtpipCamera.THUMB_WIDTH, thumb.getWidth());
        assertEquals(PtpipCamera.THUMB_HEIGHT, thumb.getHeight());
    }

    @Test
    public void savesImages() throws Exception {
        connect(10);
        File dir = new File(Environment.getExternalStorageDirectory(), "de.zalneto.immoviewer");
        // Both synchronous saves return the folder path, not the file path.
        assertEquals(dir.getPath(), module.saveImage("a.jpg", 1));
        assertJpeg(new File(dir, "a.jpg"), PtpipCamera.WIDTH, PtpipCamera.HEIGHT);
        assertEquals(dir.getPath(), module.savePreview("p.jpg", 2));
        assertJpeg(new File(dir, "p.jpg"), PtpipCamera.WIDTH, PtpipCamera.HEIGHT);

        module.saveImageAsync("b.jpg", 3, "b_small.jpg");
        // imageSaved is awaited first; a previewSaved that arrived before it would be discarded by
        // next, and the following wait would fail.
        assertEquals("b.jpg", next("imageSaved").get("filename"));
        assertEquals("b_small.jpg", next("previewSaved").get("previewFilename"));
        // The full image is written byte for byte as the camera holds it, while the preview is
        // re-encoded at 300 by 150.
        assertArrayEquals(camera.object(3), Files.readAllBytes(new File(dir, "b.jpg").toPath()));
        assertJpeg(new File(dir, "b_small.jpg"), 300, 150);

        module.saveResizedImage("c.jpg", 1);
        assertEquals(dir.getPath(), next("imageResizedSaved").get("path"));
        // The resized copy of image 1 is 2048 by 1024.
        assertJpeg(new File(dir, "c.jpg"), 2048, 1024);
    }

    @Test
    public void saveFailuresReportTheirStatus() throws Exception {
        connect(10);
        // Handle 99 does not exist, and the "nodir" folder does not exist; each kind of failure is
        // checked against the exact status the module reports for it.
        module.saveImageAsync("x.jpg", 99, "");
        assertEquals(6031, next("imageFailed").get("status"));
        module.saveImageAsync("nodir/x.jpg", 1, "");
        assertEquals(6033, next("imageFailed").get("status"));
        module.saveResizedImage("x.jpg", 99);
        assertEquals(6137, next("imageResizedFailed").get("status"));
        module.saveResizedImage("nodir/x.jpg", 1);
        assertEquals(6133, next("imageResizedFailed").get("status"));

        File stale = new File(new File(Environment.getExternalStorageDirectory(), "de.zalneto.immoviewer"), "v_small.jpg");
        // A three-byte file is placed where the preview will go, so the test can see the failed
        // preview remove it.
        Files.write(stale.toPath(), new byte[3]);
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // These bytes are not a JPEG, so the preview cannot be decoded and previewFailed is
        // raised.
        int video = camera.addObject("R0010001.MP4", 0x300D, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        module.saveImageAsync("v.jpg", video, "v_small.jpg");
        assertEquals(6100, next("previewFailed").get("status"));
        assertFalse(stale.exists());
    }

    @Test
    public void deletesImage() throws Exception {
        connect(10);
        module.deleteImage(2);
        assertArrayEquals(new int[] { 1, 3 }, handles());
        // Deleting the same handle a second time throws, since the object is gone.
        assertThrows(ThetaException.class, () -> module.deleteImage(2));
    }

    @Test
    public void shootsOneAndThenThreeAtIntervals() throws Exception {
        connect(10);
        module.initiateCapture();
        // The new shot takes the next free handle, 4, and the same handle comes back in
        // captureComplete.
        assertEquals(4, next("objectAdded").get("objectHandle"));
        assertEquals(4, next("captureComplete").get("objectHandle"));

        module.initiateIntervalCapture();
        next("objectAdded");
        // Timing starts at the first interval shot; the third shot, handle 7, must come at least
        // 1900 ms later, so the shots are spread out rather than taken together.
        long first = System.currentTimeMillis();
        next("objectAdded");
        assertEquals(7, next("objectAdded").get("objectHandle"));
        assertTrue(System.currentTimeMillis() - first >= 1900);
        assertEquals(7, next("captureComplete").get("objectHandle"));
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, handles());
    }

    @Test
    public void captureIntoFullStoreGivesStoreFullAndCaptureNotComplete() throws Exception {
        connect(3);
        module.initiateCapture();
        // The storeFull event reports the camera's STORAGE_ID under the key transactionId.
        assertEquals(PtpipCamera.STORAGE_ID, next("storeFull").get("transactionId"));
        next("captureNotComplete");
        assertEquals(3, handles().length);
    }

    @Test
    public void changesSettings() throws Exception {
        connect(10);
        module.setShutterSpeed(RicohAndroidModuleModule.SPEED10_75);
        // The property holds 10 in its low 32 bits and 75 in its high 32 bits; an unknown speed
        // such as 99 gives 1 low and 50 high instead.
        assertEquals(75L << 32 | 10, camera.property(PtpipCamera.SHUTTER_SPEED));
        module.setShutterSpeed(99);
        assertEquals(50L << 32 | 1, camera.property(PtpipCamera.SHUTTER_SPEED));
        module.setISO();
        // setISO takes no value and sets the exposure index to 100.
        assertEquals(100, camera.property(PtpipCamera.EXPOSURE_INDEX));
        module.setSleepDelay((short) 60);
        assertEquals(60, module.getSleepDelay());
        module.setAutoPowerOffDelay(5);
        assertEquals(5, module.getAutoPowerOffDelay());
    }

    @Test
    public void readsDeviceInfo() throws Exception {
        connect(10);
        assertEquals(PtpipCamera.VERSION, module.getVersion());
        module.getBatteryLevel();
        assertEquals(100, next("batteryLevelReceived").get("level"));
    }

    @Test
    public void relaysCameraEvents() throws Exception {
        connect(10);
        module.setISO();
        // The property change made by setISO also comes back as a devicePropChanged event carrying
        // the exposure-index code.
        assertEquals(PtpipCamera.EXPOSURE_INDEX, next("devicePropChanged").get("devicePropCode"));
        module.triggerEvent();
        assertEquals(5, next("evnttriggered").get("value"));
        assertEquals(123, next("objectAdded").get("objectHandle"));
        assertEquals("hello world", module.getExampleProp());

        // Losing the event connection raises eventListenerInterrupted, after which the module's
        // camera field is null and it reports itself disconnected.
        camera.dropEventConnection();
        next("eventListenerInterrupted");
        assertNull(module.camera);
        assertFalse(module.isConnected());
    }
}
