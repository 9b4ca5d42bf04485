// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll;

/** A module's bootstrap class, handed to the runtime with V8Runtime.addExternalModule. */
public interface KrollExternalModule {
    void bootstrap();
}
