/*
 * Drives the Wi-Fi module against Robolectric's Wi-Fi and connectivity shadows. A test changes
 * state through the shadows or the module, then sends the matching system broadcast by hand and
 * idles the main looper, so the module's receivers run before each assertion. Every event the
 * module fires is appended by name to one list, so tests check both which events fire and in what
 * order. Other tests read the shadow WifiManager's saved configurations and last enabled network
 * to see what the module asked the system to do.
 */
package com.garlalor.wifi;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiAndroidModuleTest {
	private Application app;
	private WifiManager wifiManager;
	private ConnectivityManager cm;
	private WifiAndroidModuleModule module;
	/**
	 * Listeners registered in setUp append the event's name here, one entry per firing, in firing
	 * order.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		module = new WifiAndroidModuleModule();
		// Only these six names are listened for; an event under any other name leaves the list
		// unchanged.
		for (String name : new String[] { "wifiEnabled", "wifiDisabled", "wifiStateUnknown", "scanFinished",
				"wifiConnected", "wifiConnectionError" }) {
			module.addEventListener(name, (krollObject, args) -> events.add(name));
		}
	}

	private void send(String action) {
		Intent intent = new Intent(action);
		// Only the Wi-Fi state broadcast carries the current state, read back from the shadow, so
		// the receiver sees whatever turnOn, turnOff or setWifiState last set.
		if (action.equals(WIFI_STATE_CHANGED_ACTION)) {
			intent.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiManager.getWifiState());
		}
		app.sendBroadcast(intent);
		// Broadcasts are queued on the main looper; without idling, the receivers would not yet
		// have run when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void activeWifi(DetailedState state) {
		// The last argument marks the network connected only for CONNECTED, so CONNECTING or
		// FAILED reach the module as a Wi-Fi network that is not connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, TYPE_WIFI, 0, true,
				state == DetailedState.CONNECTED));
	}

	// Each init called twice still gives one event per broadcast.
	@Test
	public void initCallsTurnSystemBroadcastsIntoEventsOnce() {
		// Each init runs twice, yet the expected list holds one event per broadcast, so a second
		// init must not leave a second receiver behind.
		for (int i = 0; i < 2; i++) {
			module.initWiFi();
			module.initScan();
			module.initConnection();
		}
		module.turnOff();
		send(WIFI_STATE_CHANGED_ACTION);
		module.turnOn();
		send(WIFI_STATE_CHANGED_ACTION);
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		activeWifi(DetailedState.CONNECTED);
		send(CONNECTIVITY_ACTION);
		activeWifi(DetailedState.FAILED);
		send(CONNECTIVITY_ACTION);
		assertEquals(Arrays.asList("wifiDisabled", "wifiEnabled", "scanFinished", "wifiConnected",
				"wifiConnectionError"), events);
	}

	@Test
	public void eachWifiStateValueGivesItsEvent() {
		module.initWiFi();
		// Walks the five platform states from DISABLING through UNKNOWN; the expected list shows
		// DISABLING and ENABLING both mapping to wifiStateUnknown, like UNKNOWN itself.
		for (int state = WifiManager.WIFI_STATE_DISABLING; state <= WifiManager.WIFI_STATE_UNKNOWN; state++) {
			shadowOf(wifiManager).setWifiState(state);
			send(WIFI_STATE_CHANGED_ACTION);
		}
		assertEquals(Arrays.asList("wifiStateUnknown", "wifiDisabled", "wifiStateUnknown", "wifiEnabled",
				"wifiStateUnknown"), events);
	}

	@Test
	public void nonWifiOrNotYetConnectedNetworkFiresNothing() {
		module.initConnection();
		send(CONNECTIVITY_ACTION); // Robolectric's default active network is mobile, connected
		activeWifi(DetailedState.CONNECTING);
		// A Wi-Fi network that is still CONNECTING fires neither wifiConnected nor
		// wifiConnectionError.
		send(CONNECTIVITY_ACTION);
		assertEquals(new ArrayList<String>(), events);
	}

	@Test
	public void turnOffAndOnSwitchWifi() {
		module.turnOff();
		assertFalse(module.status());
		module.turnOn();
		assertTrue(module.status());
	}

	@Test
	public void connectToWiFiAddsQuotedNetworkAndJoinsIt() throws Exception {
		module.connectToWiFi("Home", "secret");
		// SSID and key are stored wrapped in double quotes, and the shadow gives the first added
		// configuration network id 0.
		WifiConfiguration added = shadowOf(wifiManager).getWifiConfiguration(0);
		assertEquals("\"Home\"", added.SSID);
		assertEquals("\"secret\"", added.preSharedKey);
		// The second element of the last enabled pair records that other networks were disabled
		// when this one was enabled.
		assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);
		assertEquals("\"Home\"", module.getWifiSSID());
		// getNetworkId expects the quoted SSID, as it is stored.
		assertEquals(Integer.valueOf(0), module.getNetworkId("\"Home\""));

		WifiConfiguration office = new WifiConfiguration();
		office.SSID = "\"Office\"";
		wifiManager.addNetwork(office);
		// Configured names come back quoted, in the order they were added.
		assertArrayEquals(new String[] { "\"Home\"", "\"Office\"" }, module.getConfiguredNetworks());
		// connectToSSID takes the bare name and adds the quotes itself before the lookup, here
		// joining network id 1.
		module.connectToSSID("Office");
		assertEquals(Integer.valueOf(1), shadowOf(wifiManager).getLastEnabledNetwork().first);
		assertEquals("\"Office\"", module.getWifiSSID());
	}

	@Test
	public void connectToUnknownSSIDDoesNothing() throws Exception {
		module.connectToSSID("Nowhere");
		// An unknown SSID gives a null id and no enableNetwork call, so the last enabled network
		// stays null.
		assertNull(module.getNetworkId("\"Nowhere\""));
		assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
	}

	@Implements(WifiManager.class)
	public static class ShadowNoConfiguredNetworks extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowNoConfiguredNetworks.class)
	public void nullConfiguredListGivesEmptyArrayAndJoinsNothing() throws Exception {
		assertArrayEquals(new String[0], module.getConfiguredNetworks());
		module.connectToSSID("Home");
		assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
	}

	@Test
	public void scanThenCurrentNetworkBindAndUnbind() throws Throwable {
		List<ScanResult> results = new ArrayList<>();
		// "Cam" appears twice: getScanResults keeps both duplicates and the scan order.
		for (String ssid : new String[] { "Cam", "Home", "Cam" }) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		shadowOf(wifiManager).setScanResults(results);
		module.initScan();
		assertTrue(module.startScan());
		// The scan-results broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("scanFinished"), events);
		assertArrayEquals(new String[] { "Cam", "Home", "Cam" }, module.getScanResults());

		// Before any connection there is no current SSID, and binding fails.
		assertNull(WifiAndroidModuleModule.getCurrentSSID(app));
		assertFalse(module.bindToNetwork());
		module.connectToWiFi("Cam", "pw");
		assertEquals("\"Cam\"", WifiAndroidModuleModule.getCurrentSSID(app));
		assertTrue(module.bindToNetwork());
		// Binding pins the process to the active network; unbinding sets the bound network back to
		// null.
		assertEquals(cm.getActiveNetwork(), cm.getBoundNetworkForProcess());
		assertTrue(module.unbindFromNetwork());
		assertNull(cm.getBoundNetworkForProcess());
	}
}
