// Stand-in for the ti.ga Titanium module's bootstrap (another module's code, not in this repository).
package ti.ga;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class TigaBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("TigaBootstrap", "bootstrap");
    }
}
