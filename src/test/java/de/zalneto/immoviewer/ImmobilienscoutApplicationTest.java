/*
 * Checks, under Robolectric, what starting the app has set up before any test code runs: the
 * application class and its id, the order in which native modules are registered with the V8
 * runtime and listed as custom modules, and that each native module logged its app-creation hook.
 * It then builds the root activity and expects the application to report it as current. The test
 * only reads state that the runtime and ShadowLog already hold, so it relies on Robolectric
 * creating the application before the test method starts.
 */
package de.zalneto.immoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImmobilienscoutApplicationTest {

    @Test
    public void startRegistersEveryModuleAndOpensTheRootActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ImmobilienscoutApplication);
        assertEquals("de.zalneto.immoviewer", TiApplication.getInstance().getAppInfo().getId());

        V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
        // Comparing against a list checks the order as well as the content, so a module registered
        // out of sequence fails here.
        assertEquals(Arrays.asList("renvirio.cookie", "ti.okhttp", "com.garlalor.ricoh", "com.garlalor.wifi",
                "renvirio.autofocus", "renvirio.webviewfragment", "ti.ga", "com.renvirio.preview", "ti.playservices",
                "com.peltenia.dermander"), new ArrayList<>(runtime.getExternalModules().keySet()));
        assertTrue(V8Runtime.getExternalCommonJsModules().containsKey("ti.playservices"));

        List<String> ids = new ArrayList<>();
        for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
            // Appending " (js)" lets one comparison check both the ids and which entry is a
            // JavaScript module, here only ti.playservices.
            ids.add(info.getId() + (info.isJSModule() ? " (js)" : ""));
        }
        assertEquals(Arrays.asList("renvirio.cookie", "ti.okhttp", "com.garlalor.ricoh", "com.garlalor.wifi",
                "renvirio.autofocus", "renvirio.webviewfragment", "ti.ga", "com.renvirio.preview",
                "ti.playservices (js)", "com.peltenia.dermander"), ids);

        // ti.okhttp and ti.playservices have no tag in this list, so their logs are not checked.
        for (String tag : new String[] { "CookieModule", "RicohAndroidModuleModule", "WifiAndroidModuleModule",
                "AutofocusModule", "WebviewFragmentModule", "TigaModule", "PreviewtestModule", "DermanderAndroidModule" }) {
            // Any message containing the text counts, and the tag is passed as the assertion
            // message so that a failure names the module.
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains("onAppCreat")));
        }

        // setup() drives the activity through create, start and resume, after which it must be the
        // application's current activity.
        ImmobilienscoutActivity activity = Robolectric.buildActivity(ImmobilienscoutActivity.class).setup().get();
        assertSame(activity, TiApplication.getInstance().getCurrentActivity());
    }
}
