/*
 * Passes Kroll's bootstrap() call straight through to a native method.
 */
package com.garlalor.wifi;

import org.appcelerator.kroll.KrollExternalModule;

public class WifiAndroidModuleBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
