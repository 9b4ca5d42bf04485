package com.welletor.dmd_lib;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Events of the Bluetooth rotator. VRkitRotatorManagerController names the shooter the delegate
 * belongs to; VRkitRotatorManager forwards connection and rotation events only while that is the
 * current controller.
 */
interface VRkitRotatorManagerDelegate {
	/** the rotator's command service was found and it is ready */
	void VRkitRotatorManagerConnectedToRotator();
	/** the connection to the rotator was lost or dropped */
	void VRkitRotatorManagerDisconnectedFromRotator();
	/** a scan found a rotator (scanning has stopped) */
	void VRkitRotatorManagerFoundDevice(BluetoothDevice device);
	/** the shooter this delegate reports to */
	DMD_Capture VRkitRotatorManagerController();
	/** the rotation of the given session started */
	void VRkitRotatorManagerStartedRotating(UUID sessionID);
	/** the rotation of the given session finished */
	void VRkitRotatorManagerFinishedRotating(UUID sessionID);
}
