// Plays the part of the app's JavaScript, which is not in this repository: under Robolectric (the
// Android host here) the app starts from its manifest, its root activity opens, and each module is
// used once the way the script would use it, printing what comes back. The cameras are the
// stand-ins in stubs/, started here on 127.0.0.1.
//
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import camera.http.CameraHttpServer;
import camera.ptpip.PtpipCamera;

import com.garlalor.ricoh.RicohAndroidModuleModule;
import com.garlalor.wifi.WifiAndroidModuleModule;
import com.renvirio.preview.PreviewtestModule;
import com.welletor.dmd_lib.TestCamera;

import de.zalneto.immoviewer.ImmobilienscoutActivity;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs the test on its simulated Android, and the Config entry installs TestCamera's
 * ShadowCameraDevice as a shadow, so calls into the class it shadows go to it for the whole test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.ShadowCameraDevice.class)
public class StartApp {
    /**
     * Shared by the listeners that listen adds and by waitFor; LinkedBlockingQueue accepts adds
     * from whatever thread fires an event and lets waitFor poll with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Prints each of these events of the proxy as it comes, and keeps its name for waitFor. */
    private void listen(KrollProxy proxy, String... names) {
        for (String name : names) {
            // Each name gets its own listener, so the name captured here is the one queued; the
            // listener returns null to the caller that fires the event.
            proxy.addEventListener(name, (self, args) -> {
                System.out.println("  event " + name + ": " + args[0]);
                events.add(name);
                return null;
            });
        }
    }

    /** Waits (at most 10 s, idling the main looper) for the event, passing over others. */
    private void waitFor(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs work posted there, such as broadcast receivers and
            // main-thread callbacks; without it, events fired from that work would never reach the
            // queue and waitFor would time out.
            shadowOf(Looper.getMainLooper()).idle();
            // A poll that times out returns null, so the loop keeps trying until the deadline, and
            // every name that doesn't match is dropped. For example, with objectAdded then
            // captureComplete queued, waitFor("captureComplete") discards objectAdded on the first
            // pass and returns on the second.
            if (name.equals(events.poll(50, TimeUnit.MILLISECONDS))) {
                return;
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    @Test
    public void run() throws Exception {
        TiApplication app = TiApplication.getInstance();
        // setup() takes the activity through create, start and resume, and the activity is kept
        // because the preview and panorama views are attached to it later.
        ImmobilienscoutActivity root = Robolectric.buildActivity(ImmobilienscoutActivity.class).setup().get();
        System.out.println("started " + app.getAppInfo().getName() + " " + app.getAppInfo().getVersion()
                + ", root activity " + root.getClass().getSimpleName());
        for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
            System.out.println("  module " + info.getId());
        }

        System.out.println("Ricoh camera module:");
        PtpipCamera camera = new PtpipCamera(100).start();
        RicohAndroidModuleModule ricoh = new RicohAndroidModuleModule();
        // Listeners are added before connect so that no event fired during connection is missed.
        listen(ricoh, "connected", "connectionError", "objectAdded", "captureComplete", "imageSaved",
                "batteryLevelReceived", "devicePropChanged", "evnttriggered");
        // Its result arrives as connected or connectionError, so the next line waits for connected
        // before any call that needs a session.
        ricoh.connect("127.0.0.1");
        waitFor("connected");
        System.out.println("  version " + ricoh.getVersion() + ", images " + Arrays.toString(ricoh.getImageList()));
        ricoh.getBatteryLevel();
        waitFor("batteryLevelReceived");
        ricoh.initiateCapture();
        waitFor("captureComplete");
        ricoh.saveImageAsync("example.jpg", 1, "");
        waitFor("imageSaved");
        System.out.println("  image 1: " + ricoh.getImage(1).getImage().getWidth() + " px wide");
        ricoh.deleteImage(2);
        System.out.println("  after deleting 2: " + ricoh.getImageList().length + " images");
        ricoh.setShutterSpeed(RicohAndroidModuleModule.SPEED1_50);
        waitFor("devicePropChanged");
        ricoh.triggerEvent();
        waitFor("evnttriggered");
        ricoh.close();
        // The module is closed first and the camera stopped afterwards, in that order.
        camera.stop();

        System.out.println("Wi-Fi module:");
        WifiAndroidModuleModule wifi = new WifiAndroidModuleModule();
        listen(wifi, "wifiConnected", "wifiConnectionError");
        wifi.initConnection();
        wifi.turnOn();
        wifi.connectToWiFi("THETA-CAM", "password");
        // Robolectric makes no real network change, so the test sends the connectivity broadcast
        // itself; receivers for it run while waitFor idles the looper.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("wifiConnected");
        System.out.println("  status " + wifi.status() + ", ssid " + wifi.getWifiSSID() + ", bound "
                + wifi.bindToNetwork());
        wifi.unbindFromNetwork();

        System.out.println("Live preview module:");
        System.out.println("  example() " + new PreviewtestModule().example());
        CameraHttpServer previewCamera = new CameraHttpServer(0);
        // The server's address reaches the preview code through this property, which is set before
        // the proxy is created and cleared after the server stops.
        System.setProperty("com.renvirio.preview.address", previewCamera.address());
        // Fully qualified because another class named ExampleProxy, from a different package, is
        // used below.
        com.renvirio.preview.ExampleProxy live = new com.renvirio.preview.ExampleProxy();
        KrollDict options = new KrollDict();
        options.put("layout", "vertical");
        live.handleCreationDict(options);
        // Both getOrCreateView calls give the view created by the first, which is added to the
        // activity's content so it is laid out.
        root.addContentView(live.getOrCreateView().getNativeView(), live.getOrCreateView().getLayoutParams());
        listen(live, "played");
        // The script's play callback; here it fires "played" on the proxy, so it is printed and waited for.
        live.play((self, args) -> live.fireEvent("played", args[0]));
        waitFor("played");
        live.stop();
        previewCamera.stop();
        System.clearProperty("com.renvirio.preview.address");

        System.out.println("Panorama module:");
        // Done before the panorama proxy is created and restarted.
        TestCamera.add();
        com.peltenia.dermander.ExampleProxy panorama = new com.peltenia.dermander.ExampleProxy();
        listen(panorama, "complete");
        panorama.setColor("#000000");
        // setContentView replaces all of the activity's content, including the preview view added
        // earlier.
        root.setContentView(panorama.getOrCreateView().getNativeView());
        panorama.restart();
        // Runs the work that restart posted to the main looper before the message, orientation and
        // stitching state are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  message " + panorama.getMessage() + ", orientation " + root.getRequestedOrientation()
                + ", stitching " + panorama.isStitchingNow());
        panorama.stop();
        // Runs what stop posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
