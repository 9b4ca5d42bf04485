/*
 * Boots the Titanium application. onCreate installs the app metadata and the asset decryptor. It
 * then builds a V8 runtime, attaches each native module's bootstrap class by name, and starts the
 * Kroll runtime with it. After that it runs each module's static onAppCreate hook and records its
 * descriptive module info. Every step is fatal on failure: an exception ends onCreate at that
 * point, so later modules are neither registered nor hooked. Module loading is name-based
 * reflection throughout, so a missing or renamed class only shows up at launch, not at compile
 * time.
 */
package de.zalneto.immoviewer;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class ImmobilienscoutApplication extends TiApplication {
    private static final String TAG = "ImmobilienscoutApplication";
	
	@Override
	public void onCreate() {
		// The TiApplication base setup runs before anything here touches appInfo or the runtime.
		super.onCreate();
		// appInfo is assigned before postAppInfo() is called, so that call runs after this app's
		// ImmobilienscoutAppInfo is in place.
		appInfo = new ImmobilienscoutAppInfo(this);
		postAppInfo();
		// The asset decryptor is registered with KrollAssetHelper before the V8 runtime is created
		// or started.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		
		// The runtime is only configured here. It does not run until KrollRuntime.init further
		// down, and every addExternalModule call has to come before that point.
		V8Runtime runtime = new V8Runtime();
		// Each block follows the same pattern: Class.forName loads the bootstrap class, which is
		// then registered under the module id. The catch covers Throwable because forName throws
		// the checked ClassNotFoundException and can also raise Errors while linking the class. A
		// RuntimeException is rethrown unchanged. Anything else, such as ClassNotFoundException,
		// is wrapped in a new RuntimeException. In every case the error is logged first and app
		// startup stops.
		try { runtime.addExternalModule("renvirio.cookie", (Class) Class.forName("renvirio.cookie.CookieBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "renvirio.cookie.CookieBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("ti.okhttp", (Class) Class.forName("ti.okhttp.OkhttpBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "ti.okhttp.OkhttpBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("com.garlalor.ricoh", (Class) Class.forName("com.garlalor.ricoh.RicohAndroidModuleBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "com.garlalor.ricoh.RicohAndroidModuleBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("com.garlalor.wifi", (Class) Class.forName("com.garlalor.wifi.WifiAndroidModuleBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "com.garlalor.wifi.WifiAndroidModuleBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("renvirio.autofocus", (Class) Class.forName("renvirio.autofocus.AutofocusBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "renvirio.autofocus.AutofocusBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("renvirio.webviewfragment", (Class) Class.forName("renvirio.webviewfragment.WebviewFragmentBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "renvirio.webviewfragment.WebviewFragmentBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("ti.ga", (Class) Class.forName("ti.ga.TigaBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "ti.ga.TigaBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("com.renvirio.preview", (Class) Class.forName("com.renvirio.preview.PreviewtestBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "com.renvirio.preview.PreviewtestBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("ti.playservices", (Class) Class.forName("ti.playservices.PlayServicesBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "ti.playservices.PlayServicesBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		// This is a static call on V8Runtime, separate from the instance registration above. It
		// uses the same "ti.playservices" id as the native bootstrap to attach a CommonJS source
		// provider, and the matching module info is flagged as a JS module further down.
		try { V8Runtime.addExternalCommonJsModule("ti.playservices", (Class) Class.forName("ti.playservices.CommonJsSourceProvider")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external CommonJS module: " + "ti.playservices.CommonJsSourceProvider");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		try { runtime.addExternalModule("com.peltenia.dermander", (Class) Class.forName("com.peltenia.dermander.DermanderAndroidBootstrap")); }
		catch (Throwable ex) {
			Log.e(TAG, "Failed to add external module: " + "com.peltenia.dermander.DermanderAndroidBootstrap");
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		// The Kroll runtime starts with all external modules already added to it.
		KrollRuntime.init(this, runtime);

		// The onAppCreate hooks below run only after postOnCreate() and after the runtime has been
		// initialised.
		postOnCreate();
		// getMethod finds only a public onAppCreate(TiApplication). invoke with a null receiver
		// works only if that method is static; an instance method would throw
		// NullPointerException. A missing method raises NoSuchMethodException, which the catch
		// wraps and rethrows.
		try { Class.forName("renvirio.cookie.CookieModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "renvirio.cookie.CookieModule" + "." + "onAppCreate" + "()");
			// Reflection wraps whatever the hook throws in InvocationTargetException, so the cause
			// is unwrapped first. For example, if the hook throws IllegalStateException, that same
			// exception is rethrown. If the hook throws a checked exception, that exception is
			// wrapped in a RuntimeException.
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		// Records the module's name, id, GUID, version and descriptive fields with KrollModule.
		// Each module's info is added right after its hook succeeds, so a failing hook leaves that
		// module and every later one without recorded info.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("cookie", "renvirio.cookie", "dfa43398-2548-48c7-b512-b49e0b54d4c6", "3.0.0", "cookie", "Sam Example", "Specify your license", "Copyright (c) 2016 by Your Company"));
		// ti.okhttp has a bootstrap but no onAppCreate hook is invoked for it, so only its info is
		// recorded.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("okhttp", "ti.okhttp", "e86dcbdc-bbf8-485d-8b65-d772eaa704d4", "2.0.1", "okhttp", "Robin Placeholder", "Apache License, Version 2.0", "Copyright (c) 2015 by Appcelerator, Inc."));
		try { Class.forName("com.garlalor.ricoh.RicohAndroidModuleModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "com.garlalor.ricoh.RicohAndroidModuleModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("ricoh-android-module", "com.garlalor.ricoh", "2ad611cf-3884-4936-8733-d5443577f736", "3.0.0", "ricoh-android-module", "Your Name", "Specify your license", "Copyright (c) 2015 by Your Company"));
		try { Class.forName("com.garlalor.wifi.WifiAndroidModuleModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "com.garlalor.wifi.WifiAndroidModuleModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("wifi-android-module", "com.garlalor.wifi", "f533cf73-68a8-4aba-b098-2e1bfb3cd7f1", "3.0.0", "wifi-android-module", "Your Name", "Specify your license", "Copyright (c) 2015 by Your Company"));
		try { Class.forName("renvirio.autofocus.AutofocusModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "renvirio.autofocus.AutofocusModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("autofocus", "renvirio.autofocus", "310d3d9b-390e-484c-9d0e-4226c2f8a4b7", "2.0.0", "autofocus", "Sam Example", "Specify your license", "Copyright (c) 2016 by Your Company"));
		try { Class.forName("renvirio.webviewfragment.WebviewFragmentModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "renvirio.webviewfragment.WebviewFragmentModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("webview_fragment", "renvirio.webviewfragment", "20fe6e85-2d76-40fc-b6f7-0cb07b01d812", "2.0.0", "webview_fragment", "Sam Example", "Specify your license", "Copyright (c) 2016 by Your Company"));
		try { Class.forName("ti.ga.TigaModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "ti.ga.TigaModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("tiga", "ti.ga", "e0babc76-21f5-4fbf-8581-ae0b00235068", "4.0.1", "tiga", "Your Name", "Specify your license", "Copyright (c) 2016 by Your Company"));
		try { Class.forName("com.renvirio.preview.PreviewtestModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "com.renvirio.preview.PreviewtestModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("previewtest", "com.renvirio.preview", "abcc7b62-7dbb-43f3-9ac1-b855f6d3ef84", "2.0.0", "previewtest", "Your Name", "Specify your license", "Copyright (c) 2017 by Your Company"));
		// ti.playservices gets no onAppCreate hook. Its info is built separately so it can be
		// marked as a JS module before it is added.
		KrollModuleInfo kmi = new KrollModuleInfo("playservices", "ti.playservices", "32184149-411f-436b-92a8-c6ddb98a5fb6", "16.1.3", "Titanium Google Play Services module.", "", "Apache Public License v2", "Copyright (c) 2017-2019 by Axway Appcelerator");
		kmi.setIsJSModule(true);
		KrollModule.addCustomModuleInfo(kmi);
		try { Class.forName("com.peltenia.dermander.DermanderAndroidModule").getMethod("onAppCreate", TiApplication.class).invoke(null, this); }
		catch (Throwable ex) {
			Log.e(TAG, "Error invoking: " + "com.peltenia.dermander.DermanderAndroidModule" + "." + "onAppCreate" + "()");
			if (ex instanceof InvocationTargetException && ex.getCause() != null) ex = ex.getCause();
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("dermander-android", "com.peltenia.dermander", "2dd29093-10c2-49e7-a368-5ec455a85b8c", "3.1.0", "dermander-android", "Sam Example", "Specify your license", "Copyright (c) 2015 by Your Company"));
	}

	/**
	 * The body is empty, so the root activity runs no check against the custom modules registered
	 * in onCreate.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) { }
}
