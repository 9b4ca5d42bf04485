// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium.util;

import android.graphics.Color;

import org.appcelerator.kroll.KrollDict;

/** Converts script values to native ones. */
public final class TiConvert {
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /** A colour such as "#rrggbb", "#aarrggbb" or "red". */
    public static int toColor(String value) {
        return Color.parseColor(value);
    }

    public static int toColor(KrollDict d, String key) {
        return toColor(toString(d.get(key)));
    }
}
