// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

/** A proxy with a native view, made on first use. */
public abstract class TiViewProxy extends KrollProxy {
    protected TiUIView view;

    public abstract TiUIView createView(Activity activity);

    /** Makes the view once, in the proxy's activity, and applies the proxy's properties to it. */
    public TiUIView getOrCreateView() {
        if (view == null) {
            view = createView(getActivity());
            view.processProperties(properties);
        }
        return view;
    }
}
