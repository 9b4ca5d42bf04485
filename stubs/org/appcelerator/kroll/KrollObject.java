// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

/** The script-side object of a proxy; callbacks receive it as their "this". */
public class KrollObject {
}
