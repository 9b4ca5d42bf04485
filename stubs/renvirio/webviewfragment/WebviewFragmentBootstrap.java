// Stand-in for the webview_fragment Titanium module's bootstrap (another module's code, not in this repository).
package renvirio.webviewfragment;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.common.Log;

public class WebviewFragmentBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        Log.d("WebviewFragmentBootstrap", "bootstrap");
    }
}
