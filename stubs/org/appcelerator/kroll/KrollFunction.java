// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

import java.util.HashMap;

/** A script function handed to native code. */
public interface KrollFunction {
    Object call(KrollObject krollObject, Object[] args);

    default Object call(KrollObject krollObject, HashMap args) {
        return call(krollObject, new Object[] { args });
    }
}
