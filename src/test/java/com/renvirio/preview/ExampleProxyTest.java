/*
 * Checks the preview proxy's view wrapping and its play/stop cycle against a local
 * CameraHttpServer, whose host:port is put in a system property before play(). The proxy's
 * connection AsyncTask runs on a single-thread executor owned by the test, so finishTask can wait
 * for its background part and then idle the main looper to deliver the result callback. Drawing is
 * checked by calling draw on the MJpegView with a Canvas that records what it is given, while
 * streaming() on the server reports how many streams are open. tearDown clears the property,
 * drains the executor and stops any server a test started.
 */
package com.renvirio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View.MeasureSpec;

import camera.http.CameraHttpServer;

import de.zalneto.immoviewer.ImmobilienscoutActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExampleProxyTest {
    /**
     * System property holding the camera's host:port; each test sets it and tearDown clears it, so
     * it does not leak into the next test.
     */
    private static final String ADDRESS = "com.renvirio.preview.address";

    // The connection task runs here, so a test knows when its background part is over.
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<Object> callbacks = new ArrayList<>();
    /**
     * Records the first argument of each call, the result map, in call order.
     */
    private final KrollFunction callback = (krollObject, args) -> callbacks.add(args[0]);
    /**
     * Set only by tests that start a server, so tearDown stops a server only when one exists.
     */
    private CameraHttpServer camera;

    @Before
    public void setUp() {
        // Routes AsyncTask background work to the test's own executor instead of Robolectric's.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(ImmobilienscoutActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(ADDRESS);
        background.shutdown();
        background.awaitTermination(15, TimeUnit.SECONDS);
        if (camera != null) {
            camera.stop();
        }
    }

    /** The proxy as the app makes it for Ti.createExample({layout: ...}), with its view. */
    private static ExampleProxy proxy(String layout) {
        ExampleProxy proxy = new ExampleProxy();
        KrollDict options = new KrollDict();
        // Leaving the layout key out is how the null case reaches the default arrangement.
        if (layout != null) {
            options.put("layout", layout);
        }
        proxy.handleCreationDict(options);
        proxy.getOrCreateView();
        return proxy;
    }

    private static TiCompositeLayout layoutOf(ExampleProxy proxy) {
        return (TiCompositeLayout) proxy.getOrCreateView().getNativeView();
    }

    /** Lets the connection task's background part end, then delivers its result on the main thread. */
    private void finishTask() throws Exception {
        // The executor has one thread and runs tasks in order, so this empty task finishing means
        // the connection task's background part has ended; 15 s bounds the wait.
        background.submit(() -> { }).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 20 ms sleep and the deadline only while it is
        // false, so a condition that is already true passes at once.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void createViewWrapsTheMJpegViewInTheLayoutAskedFor() {
        String[] layouts = { "horizontal", "vertical", "composite", null };
        // null and "composite" both give the default arrangement.
        LayoutArrangement[] arrangements = { LayoutArrangement.HORIZONTAL, LayoutArrangement.VERTICAL,
                LayoutArrangement.DEFAULT, LayoutArrangement.DEFAULT };
        for (int i = 0; i < layouts.length; i++) {
            ExampleProxy proxy = proxy(layouts[i]);
            TiUIView view = proxy.getOrCreateView();
            assertEquals(layouts[i], arrangements[i], layoutOf(proxy).getArrangement());
            assertTrue(layoutOf(proxy).getChildAt(0) instanceof MJpegView);
            // The wrapped view fills its parent in both directions.
            assertTrue(view.getLayoutParams().autoFillsWidth && view.getLayoutParams().autoFillsHeight);
        }
    }

    @Test
    public void playShowsTheCamerasFramesAndCallsBackUntilStop() throws Exception {
        camera = new CameraHttpServer(0);
        System.setProperty(ADDRESS, camera.address());
        ExampleProxy proxy = proxy("vertical");
        TiCompositeLayout layout = layoutOf(proxy);
        // An exact 400 × 200 measure and layout give the MJpegView bounds to draw into, checked
        // below as the destination rect.
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 200);

        proxy.play(callback);
        finishTask();
        assertEquals(1, callbacks.size());
        assertEquals(true, ((Map<?, ?>) callbacks.get(0)).get("success"));
        // After play's success callback, the server has exactly one open stream.
        assertEquals(1, camera.streaming());

        final Bitmap[] drawn = new Bitmap[1];
        final Rect bounds = new Rect();
        // Only drawBitmap is overridden; it keeps the last bitmap and its destination rect, so the
        // test sees each frame that is drawn.
        Canvas screen = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn[0] = bitmap;
                bounds.set(dst);
            }
        };
        // Frames arrive from the stream off the main thread, so drawing is retried for up to 5 s
        // until a bitmap has been drawn.
        waitFor(5000, () -> {
            layout.getChildAt(0).draw(screen);
            return drawn[0] != null;
        });
        assertEquals(CameraHttpServer.FRAME_WIDTH, drawn[0].getWidth());
        assertEquals(CameraHttpServer.FRAME_HEIGHT, drawn[0].getHeight());
        // The bitmap keeps the server's frame size but is drawn stretched to the full 400 × 200
        // view.
        assertEquals(new Rect(0, 0, 400, 200), bounds);

        // Closing the stream ends it within a few frames; a stream left open would only end when collected.
        proxy.stop();
        waitFor(2000, () -> camera.streaming() == 0);
    }

    @Test
    public void stopBeforeTheCameraAnswersDropsTheCallback() throws Exception {
        camera = new CameraHttpServer(0);
        System.setProperty(ADDRESS, camera.address());
        ExampleProxy proxy = proxy(null);
        proxy.play(callback);
        // stop comes right after play, before finishTask lets the task's background part end, and
        // no callback is delivered.
        proxy.stop();
        finishTask();
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void playWithoutACameraGivesUpWithoutCallingBack() throws Exception {
        // A port nothing listens on: each of the task's 20 attempts, 500 ms apart, is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Binding to port 0 gets a free loopback port, which is closed right away so connections
        // to it are refused; 20 attempts 500 ms apart last about 10 s, within finishTask's 15 s
        // wait.
        System.setProperty(ADDRESS, "127.0.0.1:" + closed.getLocalPort());
        closed.close();
        ExampleProxy proxy = proxy(null);
        proxy.play(callback);
        finishTask();
        assertTrue(callbacks.isEmpty());
        proxy.stop();
    }
}
