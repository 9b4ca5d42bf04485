// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class KrollModule extends KrollProxy {
    private static final LinkedHashMap<String, KrollModuleInfo> customModuleInfos = new LinkedHashMap<>();

    /** Registers a module's info under its id; a later one with the same id takes its place. */
    public static void addCustomModuleInfo(KrollModuleInfo info) {
        customModuleInfos.put(info.getId(), info);
    }

    public static List<KrollModuleInfo> getCustomModuleInfoList() {
        return new ArrayList<>(customModuleInfos.values());
    }
}
