/*
 * Kroll external module entry point; bootstrap does nothing in Java except forward to the native
 * method.
 */
package com.renvirio.preview;

import org.appcelerator.kroll.KrollExternalModule;

public class PreviewtestBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap()
    {
        nativeBootstrap();
    }

    // Implemented in native code
    private native void nativeBootstrap();
}
