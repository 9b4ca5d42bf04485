/*
 * Kroll module that logs once when the app is created and exposes a sample method and property to
 * scripts, where both the method and the getter return a fixed string.
 */
package com.renvirio.preview;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module()
public class PreviewtestModule extends KrollModule {
    
    // Standard Debugging variables
    private static final String LCAT = "PreviewtestModule";

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(LCAT, "inside onAppCreate");
    }
    
    // Methods
    @Kroll.method
    public String example() {
        Log.d(LCAT, "example called");
        return "hello world";
    }
    
    // Properties
    @Kroll.getProperty @Kroll.method
    public String getExampleProp() {
        Log.d(LCAT, "get example property");
        return "hello world";
    }

    @Kroll.setProperty @Kroll.method
    public void setExampleProp(String value) {
        // The value is only logged and not stored, so a later get still returns the fixed string.
        Log.d(LCAT, "set example property: " + value);
    }
}
