// Stand-in for the ti.okhttp Titanium module's bootstrap (another module's code, not in this repository).
package ti.okhttp;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class OkhttpBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("OkhttpBootstrap", "bootstrap");
    }
}
