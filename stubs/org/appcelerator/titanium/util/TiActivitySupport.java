// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.util;

import android.content.Intent;

/** Starts activities for a result on behalf of proxies. */
public interface TiActivitySupport {
    int getUniqueResultCode();

    void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
