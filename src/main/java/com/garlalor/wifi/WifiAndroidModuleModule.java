/*
 * Exposes Wi-Fi control and status to Titanium scripts, turning system broadcasts into named
 * module events. Every method reaches system services through the static _app, which onAppCreate
 * sets, so it must run before anything else here. initScan, initWiFi and initConnection each
 * register one receiver at most once. Scripts listen for events such as scanFinished or
 * wifiConnected, then call getScanResults or getWifiSSID. connectToSSID joins a saved network by
 * looking up its id, and connectToWiFi adds a new one; both then go through connectToId.
 */
package com.garlalor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name = "WifiAndroidModule", id = "com.garlalor.wifi")
public class WifiAndroidModuleModule extends KrollModule
{

	// Standard Debugging variables
	private static final String LCAT = "WifiAndroidModuleModule";
	private static final boolean DBG = TiConfig.LOGD;

	/**
	 * Shared by all instances and receivers; it stays null until onAppCreate runs.
	 */
	private static TiApplication _app;

	/**
	 * Each receiver field stays null until its init method runs, and a non-null value stops that
	 * method from registering again.
	 */
	private WiFiStateChangeReceiver wifiState;
	private ScanReceiver scanReceiver;
	private ConnectionChangeReceiver conectionReceiver;

	/**
	 * Reports Wi-Fi connection changes by reading the current active network rather than the
	 * broadcast's extras.
	 */
	class ConnectionChangeReceiver extends BroadcastReceiver {
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			Log.d(LCAT, "[INFO] ConnectionChangeReceiver onReceive");
 			 try {
 				 ConnectivityManager cm = (ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
 	     		 NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

 					 // This branch only logs why no event will be fired; the check below makes the
 					 // decision.
 					 if (activeNetInfo == null) {

 						 Log.d(LCAT, "[INFO] activeNetInfo null ");
 					 } else if (activeNetInfo.getType()!=ConnectivityManager.TYPE_WIFI) {
 						 Log.d(LCAT, "[INFO] activeNetInfo.getType not WiFi ");
 					 }

 		     		 // Events fire only while Wi-Fi is the active network, so a drop to mobile
 		     		 // data or to no network fires nothing.
 		     		 if(activeNetInfo!=null && activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI) {
 							switch (activeNetInfo.getDetailedState()) {
 								case CONNECTED:
 									Log.d(LCAT, "[INFO] ConnectionChangeReceiver connected " + activeNetInfo.getDetailedState().toString());
 									fireEvent("wifiConnected", null);
 									break;
 								// These three states all fire wifiConnectionError; in-between
 								// states such as connecting are only logged.
 								case SUSPENDED:
 								case BLOCKED:
 								case FAILED:
 								Log.d(LCAT, "[INFO] ConnectionChangeReceiver failed " + activeNetInfo.getDetailedState().toString());
 								fireEvent("wifiConnectionError", null);
 								break;
 								default:
 									Log.d(LCAT, "[INFO] ConnectionChangeReceiver default " + activeNetInfo.getDetailedState().toString());
 									break;

 							}
 		     		 	}
 			 } catch (Exception ex) {
 			 	// Any failure is logged and swallowed, for example a null _app, so no event is
 			 	// fired and the broadcast callback does not throw.
 			 	Log.d(LCAT, "[INFO] ConnectivityManager error");
 			 }
 		}
 	};

	/**
	 * Fires scanFinished for every scan-results broadcast without reading the results; scripts
	 * fetch them with getScanResults.
	 */
	class ScanReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			fireEvent("scanFinished", null);
		}
	}

	/**
	 * Ignores the intent extras and asks WifiManager for the state it holds at the moment of
	 * delivery.
	 */
	class WiFiStateChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiManager wifiManager = getWiFiManager();
			Log.d(LCAT, "[INFO] WiFiStateChangeReceiver onReceive "+wifiManager.getWifiState());
			// Disabling, enabling and unknown all report wifiStateUnknown.
			switch (wifiManager.getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLED:
				fireEvent("wifiDisabled", null);
				break;
				case WifiManager.WIFI_STATE_ENABLED:
				fireEvent("wifiEnabled", null);
				break;
				case WifiManager.WIFI_STATE_ENABLING:
				case WifiManager.WIFI_STATE_UNKNOWN:
				default:
				fireEvent("wifiStateUnknown", null);
				break;
			}
		}
	}

	@Kroll.method
	public void initScan() {

		// The field is set before registerReceiver is called, so if registration throws, later
		// calls still skip it and never retry.
		if (scanReceiver == null) {
			try {
				scanReceiver = new ScanReceiver();
				_app.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			} catch (Exception ex) {
				Log.d(LCAT, "[INFO] scanReceiver error");
			}

		}
	}

	@Kroll.method
	public void initWiFi() {

		// Same once-only guard as initScan; it fires wifiEnabled, wifiDisabled or
		// wifiStateUnknown.
		if (wifiState == null) {

			try {
				wifiState = new WiFiStateChangeReceiver();
				_app.registerReceiver(wifiState, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

			} catch (Exception ex) {
				Log.d(LCAT, "[INFO] wifiState error");
			}
		}
	}
	@Kroll.method
	public void initConnection() {

		// Same once-only guard; this receiver fires wifiConnected and wifiConnectionError.
		if (conectionReceiver == null) {

			try {
				conectionReceiver = new ConnectionChangeReceiver();
				_app.registerReceiver(conectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			} catch (Exception ex) {
				Log.d(LCAT, "[INFO] conectionReceiver error");
			}
		}
	}

	public WifiAndroidModuleModule()
	{
		super();

	}

	// Method onAppCreate
	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{


		// Storing the application here gives the receivers and getWiFiManager a context for system
		// services.
		Log.d(LCAT, "inside onAppCreat");
		// putting module init code that can be done when application is created.

		_app = app;

	}

	/**
	 * Looked up on every call instead of cached, so it depends only on _app being set.
	 */
	private WifiManager getWiFiManager() {
		return (WifiManager) _app.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Disconnects first, then enableNetwork with true, which also disables the other saved
	 * networks, then reconnects so the chosen id is joined. The return values are ignored, and a
	 * thrown exception is logged and rethrown to the script.
	 */
	private void connectToId(int id) throws Exception {

		Log.i(LCAT, "[DEBUG] connectToId with id " + id);

		try {
            WifiManager wifiManager = getWiFiManager();
			wifiManager.disconnect();
			wifiManager.enableNetwork(id, true);
			wifiManager.reconnect();
		} catch (Exception ex) {
			Log.i(LCAT, "[DEBUG] connectToId error ");
			Log.i(LCAT, ex.getMessage());
			throw ex;
		}

	}

	/**
	 * Returns the first saved network whose stored SSID matches exactly. Stored SSIDs carry
	 * quotes, so Home must be passed as "Home". It returns null when nothing matches or the list
	 * is null.
	 */
	@Kroll.method
	public final Integer getNetworkId(String SSID) {
		WifiManager wifiManager = getWiFiManager();
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		Integer netId = null;
		if (configuredNetworks == null) {
			return netId;
		}
		for(int i=0;i<configuredNetworks.size();i++) {
			WifiConfiguration cfg = configuredNetworks.get(i);
			if(SSID.equals(cfg.SSID)) {
				netId = new Integer(cfg.networkId);
				break;
			}
		}
		return netId;
	}

	// Methods
	@Kroll.method
	public final void turnOn() {
		getWiFiManager().setWifiEnabled(true);
	}
	@Kroll.method
	public final void turnOff() {
		getWiFiManager().setWifiEnabled(false);
	}
	@Kroll.method
	public final boolean status() {
		return getWiFiManager().isWifiEnabled();
	}

	@Kroll.method
	public final void connectToSSID(String SSID) throws Exception {
		// Adds the quotes that saved configurations use, so Home is looked up as "Home".
		Integer netId = getNetworkId(String.format("\"%s\"", SSID));
		Log.i(LCAT, "[DEBUG] Network SSID is " + SSID);
		Log.i(LCAT, "[DEBUG] Network id is " + netId);

		// If no saved network matches, nothing happens and no error reaches the caller.
		if (netId != null) {
			connectToId(netId);
		}

	}
	/**
	 * WifiConfiguration stores SSID and key wrapped in double quotes. The network is added as
	 * given, even if an identical one already exists; one that can't be added is not joined.
	 */
	@Kroll.method
	public final void connectToWiFi(String ssid, String key) throws Exception {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = String.format("\"%s\"", ssid);
		wifiConfig.preSharedKey = String.format("\"%s\"", key);
		WifiManager wifiManager = getWiFiManager();
		int netId = wifiManager.addNetwork(wifiConfig);
		if (netId != -1) {
			connectToId(netId);
		}
	}
	/**
	 * Returns SSIDs as stored, quotes included. A null list from the manager gives an empty array.
	 */
	@Kroll.method
	public final String[] getConfiguredNetworks() {
		WifiManager wifiManager = getWiFiManager();
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		List<String> result = new ArrayList<String>();

		if (configuredNetworks != null) {

			for(int i=0;i<configuredNetworks.size();i++) {
				result.add(configuredNetworks.get(i).SSID);
			}
			return result.toArray(new String[result.size()]);

		} else {
            return result.toArray(new String[0]);
        }

	}
	/**
	 * Returns one SSID per scan result in the manager's order, so an SSID seen from several access
	 * points appears more than once. Each step logs and rethrows the original throwable.
	 */
	@Kroll.method
	public final String[] getScanResults() throws Throwable {
		List<ScanResult> scanResults;

		try {
			scanResults = getWiFiManager().getScanResults();
		} catch (Throwable t) {
			Log.d(LCAT,"Exception on  getScanResults getWiFiManager: " + t.getMessage());
			throw t;
		}

		List<String> ssids;
		try {
			ssids = new ArrayList<String>();
		} catch (Throwable t) {
			Log.d(LCAT,"Exception on  getScanResults new ArrayList<String>(): " + t.getMessage());
			throw t;
		}

		try {

			for (int i = 0; i < scanResults.size(); i++) {
				ssids.add(scanResults.get(i).SSID);
			}

		} catch (Throwable t) {
			Log.d(LCAT,"Exception on  getScanResults cycle: " + t.getMessage());
			throw t;
		}

		try {
			return ssids.toArray(new String[ssids.size()]);
		} catch (Throwable t) {
			Log.d(LCAT,"Exception on  getScanResults return: " + t.getMessage());
			throw t;
		}

	}
	/**
	 * Passing null clears any process binding. Below API 23 there is no binding to clear, so it
	 * reports true.
	 */
	@Kroll.method
	public final boolean unbindFromNetwork() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager cm = (ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.bindProcessToNetwork(null);
		} else {
			return true;
		}
	}
	/**
	 * Binds all process traffic to the first connected Wi-Fi network, even if another network is
	 * the default. It returns false on API 23 and later when none is connected, and true on older
	 * versions without doing anything.
	 */
	@Kroll.method
	public final boolean bindToNetwork() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager cm = (ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network[] allNetwork = cm.getAllNetworks();
			for (Network network : allNetwork) {
				NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
				if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					NetworkInfo networkInfo = cm.getNetworkInfo(network);
					if (networkInfo.isConnected()) {
						return cm.bindProcessToNetwork(network);
					}
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns whether the scan request was accepted. Results are announced by scanFinished only if
	 * initScan was called.
	 */
	@Kroll.method
	public final boolean startScan() {

		return getWiFiManager().startScan();

	}

	/**
	 * Returns the SSID in the form WifiInfo gives, which can differ from stored configuration
	 * SSIDs.
	 */
	@Kroll.method
	public final String getWifiSSID() {

		return getWiFiManager().getConnectionInfo().getSSID();

	}

	/**
	 * A static helper that works with any context. It returns null when Wi-Fi isn't connected or
	 * no connection info is available.
	 */
	public static String getCurrentSSID(Context context) {
		String result =null;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null ) {
                result = connectionInfo.getSSID();
            }
        }
		return result;
	}

}
