// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.common;

public final class TiConfig {
    public static boolean LOGD = false;
}
