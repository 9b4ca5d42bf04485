// Stand-in for the ti.ga Titanium module (another module's code, not in this repository): only the hook the app's start calls.
package ti.ga;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TigaModule extends KrollModule {
    public static void onAppCreate(TiApplication app) {
        Log.d("TigaModule", "onAppCreate");
    }
}
