// Stand-in for the webview_fragment Titanium module (another module's code, not in this repository): only the hook the app's start calls.
package renvirio.webviewfragment;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class WebviewFragmentModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("WebviewFragmentModule", "onAppCreate");
    }
}
