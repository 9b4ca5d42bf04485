// Stand-in for the cookie Titanium module's bootstrap (another module's code, not in this repository).
package renvirio.cookie;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class CookieBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("CookieBootstrap", "bootstrap");
    }
}
