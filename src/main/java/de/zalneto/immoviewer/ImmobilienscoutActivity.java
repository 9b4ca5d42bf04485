/*
 * Declares the app's root activity, adding nothing to what TiRootActivity does.
 */
package de.zalneto.immoviewer;

import org.appcelerator.titanium.TiRootActivity;

public final class ImmobilienscoutActivity extends TiRootActivity {
}
