// Stand-in for the ti.playservices Titanium module's bootstrap (another module's code, not in this repository).
package ti.playservices;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class PlayServicesBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("PlayServicesBootstrap", "bootstrap");
    }
}
