// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.runtime.v8;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.KrollSourceCodeProvider;

/** Keeps the bootstrap classes and CommonJS providers by module id; there is no script engine to run them. */
public final class V8Runtime extends KrollRuntime {
    private static final HashMap<String, Class<? extends KrollSourceCodeProvider>> commonJsModules = new HashMap<>();
    private final LinkedHashMap<String, Class<? extends KrollExternalModule>> externalModules = new LinkedHashMap<>();

    public void addExternalModule(String id, Class<? extends KrollExternalModule> bootstrap) {
        externalModules.put(id, bootstrap);
    }

    public static void addExternalCommonJsModule(String id, Class<? extends KrollSourceCodeProvider> provider) {
        commonJsModules.put(id, provider);
    }

    public LinkedHashMap<String, Class<? extends KrollExternalModule>> getExternalModules() {
        return externalModules;
    }

    public static HashMap<String, Class<? extends KrollSourceCodeProvider>> getExternalCommonJsModules() {
        return commonJsModules;
    }
}
