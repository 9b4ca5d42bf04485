/*
 * Hands module startup to native code whenever the Kroll runtime calls bootstrap().
 */
package com.garlalor.ricoh;

import org.appcelerator.kroll.KrollExternalModule;

public class RicohAndroidModuleBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
