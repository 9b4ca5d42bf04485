// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiApplication;

/** A native object the script sees: its properties and the event listeners added for each name. */
public class KrollProxy {
    protected KrollDict properties = new KrollDict();
    private final KrollObject krollObject = new KrollObject();
    private final HashMap<String, List<KrollFunction>> listeners = new HashMap<>();

    public void handleCreationDict(KrollDict options) {
        if (options != null) {
            properties.putAll(options);
        }
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public KrollObject getKrollObject() {
        return krollObject;
    }

    /** The app's current activity. */
    public Activity getActivity() {
        return TiApplication.getInstance().getCurrentActivity();
    }

    public synchronized void addEventListener(String event, KrollFunction listener) {
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    /** Calls each listener added for this name, on the calling thread; false when there is none. */
    public boolean fireEvent(String event, Object data) {
        List<KrollFunction> list;
        synchronized (this) {
            list = listeners.containsKey(event) ? new ArrayList<>(listeners.get(event)) : new ArrayList<>();
        }
        for (KrollFunction listener : list) {
            listener.call(krollObject, new Object[] { data });
        }
        return !list.isEmpty();
    }
}
