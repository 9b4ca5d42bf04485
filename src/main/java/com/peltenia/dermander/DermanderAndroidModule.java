/*
 * Declares a Kroll module under the name and id in its annotation; its only code is the static
 * onAppCreate hook, which writes one debug log line when the app is created.
 */
package com.peltenia.dermander;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="DermanderAndroid", id="com.peltenia.dermander")
public class DermanderAndroidModule extends KrollModule {

    // Standard Debugging variables
    private static final String LCAT = "DermanderAndroidModule";

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(LCAT, "inside onAppCreate");
    }
}
