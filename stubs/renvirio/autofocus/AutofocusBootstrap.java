// Stand-in for the autofocus Titanium module's bootstrap (another module's code, not in this repository).
package renvirio.autofocus;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class AutofocusBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("AutofocusBootstrap", "bootstrap");
    }
}
