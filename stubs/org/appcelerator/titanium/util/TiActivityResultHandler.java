// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.util;

import android.app.Activity;
import android.content.Intent;

/** Hears the result of an activity started with TiActivitySupport.launchActivityForResult. */
public interface TiActivityResultHandler {
    void onResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onError(Activity activity, int requestCode, Exception e);
}
