package com.welletor.dmd_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rotator's GATT connections. The test plays the Bluetooth stack's callbacks, which come after the
 * calls that cause them, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class VRkitRotatorManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	private final VRkitRotatorManager manager = new VRkitRotatorManager();
	private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(
			UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), 0, 0);

	@Before
	public void setUp() {
		// Records each event by name; the delegate's controller is null
		manager.setDelegate((VRkitRotatorManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VRkitRotatorManagerDelegate.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(this, args);
					if (method.getReturnType() == void.class)
						events.add(method.getName().replace("VRkitRotatorManager", ""));
					return null;
				}));
	}

	@After
	public void tearDown() {
		Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = false;
		VRkitRotatorManager.currentController = null;
	}

	/** The rotator's command service, with its command and notification characteristics. */
	private BluetoothGattService service() {
		final BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("00001910-0000-1000-8000-00805f9b34fb"), 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), 0, 0));
		service.addCharacteristic(notifier);
		return service;
	}

	/** A new connection to the rotator, up and its command service found. */
	private BluetoothGatt connect() {
		assertTrue(manager.startBluetoothConnection(device, app));
		final List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		final BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).addDiscoverableService(service());
		state(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}

	private static void state(BluetoothGatt gatt, int status, int state) {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
	}

	@Test
	public void droppedAndFailedConnectionsAreClosedAndOnlyTheCurrentOneCleared() {
		final BluetoothGatt first = connect();
		assertTrue(manager.isRotatorConnected());
		// Outside hack mode a call while connected drops the connection
		assertFalse(manager.startBluetoothConnection(device, app));
		assertTrue(shadowOf(first).isClosed());
		assertFalse(manager.isRotatorConnected());

		// Hack mode connects anew without dropping; outside it again, the older connection fails
		Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = true;
		final BluetoothGatt second = connect(), third = connect();
		Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = false;
		state(second, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(second).isClosed());
		assertFalse(shadowOf(third).isClosed());
		assertTrue(manager.hasRotator());
		// Then the current link is lost
		state(third, 8, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(third).isClosed());
		assertFalse(manager.hasRotator());
		assertFalse(manager.isRotatorConnected());
	}

	@Test
	public void aNotificationAfterTheDelegateIsClearedReachesNoOne() {
		final BluetoothGatt gatt = connect();
		// Another shooter took over the rotator, and this one's delegate was cleared
		VRkitRotatorManager.currentController = new DMD_Capture();
		manager.setDelegate(null);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
		assertEquals(Arrays.asList("ConnectedToRotator"), events);
	}

	@Test
	public void aDiscoveryEndingAfterAStopGaveUpIsIgnored() throws Exception {
		assertTrue(manager.startBluetoothConnection(device, app));
		final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// No disconnect is reported, so the stop gives up after 1.5 s
		final Thread stop = new Thread(manager::stopBluetoothConnection);
		stop.start();
		while (stop.isAlive()) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			stop.join(10);
		}
		assertFalse(manager.hasRotator());
		shadowOf(gatt).addDiscoverableService(service());
		gatt.discoverServices();
		assertFalse(manager.isRotatorConnected());
		assertEquals(0, events.size());
	}
}
