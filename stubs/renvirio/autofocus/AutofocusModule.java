// Stand-in for the autofocus Titanium module (another module's code, not in this repository): only the hook the app's start calls.
package renvirio.autofocus;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class AutofocusModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("AutofocusModule", "onAppCreate");
    }
}
