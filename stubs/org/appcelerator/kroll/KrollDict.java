// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
