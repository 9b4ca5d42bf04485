// Stand-in for the cookie Titanium module (another module's code, not in this repository): only the hook the app's start calls.
package renvirio.cookie;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class CookieModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("CookieModule", "onAppCreate");
    }
}
