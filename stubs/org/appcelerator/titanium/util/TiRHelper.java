// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiApplication;

/** Finds a resource id by "type.name" in the app's own R. */
public final class TiRHelper {
    public static class ResourceNotFoundException extends Exception {
        public ResourceNotFoundException(String path) {
            super("resource not found: " + path);
        }
    }

    public static int getResource(String path) throws ResourceNotFoundException {
        int dot = path.indexOf('.');
        try {
            Class<?> r = Class.forName(TiApplication.getInstance().getPackageName() + ".R$" + path.substring(0, dot));
            return r.getField(path.substring(dot + 1)).getInt(null);
        } catch (ReflectiveOperationException | IndexOutOfBoundsException e) {
            throw new ResourceNotFoundException(path);
        }
    }
}
