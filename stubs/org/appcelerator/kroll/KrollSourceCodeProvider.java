// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

/** Serves the source of a CommonJS module, registered with V8Runtime.addExternalCommonJsModule. */
public interface KrollSourceCodeProvider {
    String getSourceCode();
}
