/*
 * Finds a Bluetooth LE rotator, connects to it over GATT and drives it through the native
 * sendCommand. The expected call order is initBluetooth, setDelegate, startScanForNearbyRotators,
 * then startBluetoothConnection with the device passed to the delegate, then rotate or rotateHack,
 * and finally stopBluetoothConnection. Service discovery keeps a command characteristic and a
 * notifying characteristic, and each notification toggles the shared isRotating flag, which
 * produces started and finished events for the delegate. Delegate events are forwarded only when
 * the delegate's controller is the static currentController. When the global extended-timeout flag
 * is set, the manager keeps the rotator moving in small alternating steps and fits requested
 * rotations into that cycle.
 */
package com.welletor.dmd_lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

class VRkitRotatorManager {

	/**
	 * Runs once, when the class is first used, so the native sendCommand is available before any
	 * instance calls it.
	 */
	static
	{
			 System.loadLibrary("corenew");
	}
	/**
	 * Set true only after discovery finds a matching service, or on a reconnect that still holds a
	 * commander; rotate sends nothing while it is false.
	 */
	private boolean isConnected = false;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt rotator = null;
	private BluetoothGattCharacteristic rotatorCommander = null;
	private VRkitRotatorManagerDelegate delegate = null;
	private boolean shouldRotate = false;
	/**
	 * Amount sent on each extended-mode step; it is reset to this default on connect and takes
	 * rotationAmount's value for one step when a request is pending.
	 */
	private float angle = (float) 0.088;
	/**
	 * Holds the amount last requested through rotateHack; onCharacteristicChanged compares angle
	 * with it to recognise the requested step.
	 */
	private float rotationAmount = (float) 0.0;
	/**
	 * Alternates between 1 and -1 after each finished extended-mode step; 1 is sent as clock true
	 * and -1 as clock false.
	 */
	private int angDir = 1;
	private static final String TAG = "VRkitRotatorManager";
	/**
	 * Marks that the step now underway is the requested one, so only that step reaches the
	 * delegate as started and finished in extended mode.
	 */
	private boolean startRealRot = false;
	private VRkitSpeed speed = VRkitSpeed.VRkitSpeed20s;
	/**
	 * Created with zero permits by stopBluetoothConnection outside extended mode and released by a
	 * disconnect callback or by its timer.
	 */
	Semaphore locker = null;
	private UUID sessionID = null;
	/**
	 * Static, so every instance toggles and reads the same flag.
	 */
	private static boolean isRotating = false;
	private static boolean isRotatingNewAPI = false;
	/**
	 * Delegate events go out only when the delegate's VRkitRotatorManagerController() returns this
	 * same object.
	 */
	static DMD_Capture currentController = null;
	private BluetoothGattCharacteristic readCommand = null;
	
    
    /**
     * Reads the global flag on every call instead of caching it, so each branch below sees its
     * value at that moment.
     */
    private boolean applyHack () {


		return Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE;
	}
	
	/**
	 * rotate maps these values to the native speed codes 20s to 0, 40s to 1, 60s to 2 and 10s to
	 * 3.
	 */
	enum VRkitSpeed {
		
		VRkitSpeed20s,
		VRkitSpeed40s,
		VRkitSpeed60s,
		VRkitSpeed10s
	}
	
	VRkitRotatorManager () {

		bluetoothAdapter = null;
		delegate = null;
		rotator = null;
		rotatorCommander = null;
		
	}
	
	public boolean isRotatorConnected () {
		
		return isConnected;
	}
	
	boolean foundDevice = false;
	
	/**
	 * Clears foundDevice so the next scan can report a device again; returns false only for a null
	 * context and otherwise keeps the system adapter.
	 */
	public  boolean initBluetooth(Context context) {
		
		boolean bReturn = false;
		foundDevice = false;
		if (context != null) {
			
			final BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			bReturn = true;
			
		}
		
		return bReturn;
	}
	
	public void setDelegate (VRkitRotatorManagerDelegate delegate) {
		
		this.delegate = delegate;
		
	}
	
	/**
	 * Any earlier scan on the same callback is stopped first; bluetoothAdapter must already be set
	 * by initBluetooth, because it is used without a null check.
	 */
	@SuppressLint("NewAPI")
	public  void startScanForNearbyRotators() {
		
		stopScanForNearbyRotators();

			bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);


	}

	public boolean hasRotator()
	{

		return rotator != null;

	}

	/**
	 * Does nothing without an adapter, and prints any exception from the scanner instead of
	 * throwing it.
	 */
	@SuppressLint("NewAPI")
	public void stopScanForNearbyRotators() {


			try {
				if (bluetoothAdapter!= null)
					bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		
	}
	
	/**
	 * One callback instance is shared, so stopScan always matches the scan that startScan began.
	 */
	@SuppressLint("NewAPI")
	private ScanCallback scanCallback = new ScanCallback () {
		
		/**
		 * Callback when a BLE advertisement has been found.
		 * 
		 * @param callbackType
		 *            Determines how this callback was triggered. Could be one of
		 *            {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES},
		 *            {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or
		 *            {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
		 * @param result
		 *            A Bluetooth LE scan result.
		 */
		@SuppressLint("NewAPI")
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			
			super.onScanResult(callbackType, result);

			String deviceName = result
					.getDevice()
					.getName();
			
			// Advertisements without a name are skipped.
			if (deviceName == null || deviceName.length() < 1)
				return;
			
			if (deviceName.contains("TL-6A")) {
				// Only the first matching device is reported, and scanning stops before the
				// delegate hears of it; foundDevice stays true until initBluetooth or finalize
				// clears it.
				if (!foundDevice) {
					stopScanForNearbyRotators();
					foundDevice = true;
					if (delegate != null)
						delegate.VRkitRotatorManagerFoundDevice(result
								.getDevice());
				}
			}

		}

		/**
		 * Callback when batch results are delivered.
		 * 
		 * @param results
		 *            List of scan results that are previously scanned.
		 */
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		/**
		 * Callback when scan could not be started.
		 * 
		 * @param errorCode
		 *            Error code (one of SCAN_FAILED_*) for scan failure.
		 */
		@Override
		public void onScanFailed(int errorCode) {
	
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * Outside extended mode, a call made while a GATT exists closes it, reports a disconnect and
	 * returns false without connecting, so a second call is needed to connect. Otherwise it
	 * connects with autoConnect false, replaces rotator and returns true.
	 */
	public  boolean startBluetoothConnection (BluetoothDevice bDevice,
			final Context context) {
		
		boolean bReturn = false;
		
		if (!applyHack() && rotator != null)
		{
			isConnected = false;
			rotator.close();
			rotator = null;
			rotatorCommander = null;
			
			if(delegate != null)
				delegate.VRkitRotatorManagerDisconnectedFromRotator();
		}
		else
		{

			// The delegate is captured now, so a later setDelegate does not change who hears this
			// connection's events.
			VRkitRotatorManagerDelegate temp = delegate;
				
				rotator = bDevice.connectGatt(context.getApplicationContext(), false,
						new BluetoothGattCallback() {

							private VRkitRotatorManagerDelegate myDelegate = temp;

							/**
							 * Callback indicating a characteristic has been
							 * read.
							 * 
							 * @param gatt
							 *            GATT client invoked
							 *            {@link BluetoothGatt#readCharacteristic}
							 * @param characteristic
							 *            Characteristic that was read from the
							 *            associated remote device.
							 * @param status
							 *            {@link BluetoothGatt#GATT_SUCCESS} if
							 *            the read operation was completed
							 *            successfully.
							 */
							@Override
							public void onCharacteristicRead(
									BluetoothGatt gatt,
									BluetoothGattCharacteristic characteristic,
									int status) {
				
								super.onCharacteristicRead(gatt, characteristic,
										status);
							}

							/**
							 * Callback reporting the result of a descriptor
							 * read operation.
							 * 
							 * @param gatt
							 *            GATT client invoked
							 *            {@link BluetoothGatt#readDescriptor}
							 * @param descriptor
							 *            Descriptor that was read from the
							 *            associated remote device.
							 * @param status
							 *            {@link BluetoothGatt#GATT_SUCCESS} if
							 *            the read operation was completed
							 *            successfully
							 */
							@Override
							public void onDescriptorRead(BluetoothGatt gatt,
									BluetoothGattDescriptor descriptor,
									int status) {
				
								super.onDescriptorRead(gatt, descriptor, status);
							}

							@Override
							public void onDescriptorWrite(BluetoothGatt gatt,
									BluetoothGattDescriptor descriptor,
									int status) {
				
								super.onDescriptorWrite(gatt, descriptor, status);
							}

							@Override
							public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				
								super.onReliableWriteCompleted(gatt, status);
							}

							/**
							 * Callback indicating a characteristic
							 * notification has changed.
							 * 
							 * @param gatt
							 *            GATT Client the characteristic is
							 *            associated with
							 * @param characteristic
							 *            Characteristic for which APP
							 *            notification setting has been updated
							 */
							@Override
							public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
								
								super.onCharacteristicChanged(gatt, characteristic);
			
								// Example in extended mode: after rotateHack with 0.5 the cycle
								// sets angle to 0.5 and sends it; the next notification then
								// arrives with isRotating false and angle equal to rotationAmount,
								// which sets startRealRot.
								if (applyHack()) {
									if (!isRotating && angle == rotationAmount) {
										
										startRealRot = true;
									}
								}

								// Notifications are treated in pairs: one toggles to rotating,
								// which means started, and the next toggles back, which means
								// finished.
								isRotating = !isRotating;
								
								if (!isRotating) {
									if (applyHack()) {
										
										if (startRealRot) {
										
											if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
											{
											
												myDelegate.VRkitRotatorManagerFinishedRotating(sessionID);
											}
											else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
											{
												
											}
											
											startRealRot = false;
										}
										
										// A pending request is applied only when the step that
										// just ended had direction -1. After the flip below it is
										// therefore always sent clockwise; for example, angDir -1
										// becomes 1 and rotate(true, speed, 0.5).
										if (shouldRotate) {
											if (angDir == -1)
											{
												angle = rotationAmount;
												shouldRotate = false;
											}
											else
											{
												angle = (float) 0.088;
											}
										}
										else
										{
											angle = (float) 0.088;
										}
										// The direction flips before sending, so extended-mode
										// steps alternate. Every finished step sends another one,
										// and the cycle keeps running while connected.
										angDir *= -1;
										rotate((angDir < 0) ? false : true, speed, angle, sessionID);
									}
									else{
										// Outside extended mode, every finishing notification is
										// reported.
										if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
										{

											myDelegate.VRkitRotatorManagerFinishedRotating(sessionID);
										}
										else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
										{
											
										}
									}
								}
								else
								{
									// In extended mode only the requested step is reported as
									// started; the default steps stay silent.
									if (applyHack()) {
										if (startRealRot) {
											if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
											{
												myDelegate.VRkitRotatorManagerStartedRotating(sessionID);
											}
											else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
											{
												
											}
										}
									}
									else{
										if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
										{
											myDelegate.VRkitRotatorManagerStartedRotating(sessionID);
										}
										else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
										{
											
										}
									}
								}

							}

							@Override
							public void onCharacteristicWrite(BluetoothGatt gatt,
									BluetoothGattCharacteristic characteristic,
									int status) {
								
								super.onCharacteristicWrite(gatt, characteristic, status);
							}

							@Override
							public void onConnectionStateChange(
									BluetoothGatt gatt, int status, int newState) {
								super.onConnectionStateChange(gatt, status,
										newState);
								
								// Outside hack mode, any non-success status tears the failing
								// connection down and returns before normal state handling. The
								// fields are cleared only when it is the current one.
								if(!applyHack() &&  status != BluetoothGatt.GATT_SUCCESS)
								{
										if (gatt != null)
										{
											gatt.disconnect();
											gatt.close();
											
											if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
											{
											
												myDelegate.VRkitRotatorManagerDisconnectedFromRotator();
											}
											else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
											{
												
											}
										}
			
										// Only a callback for the current GATT clears the fields,
										// so a late failure from a replaced connection leaves a
										// newer one intact.
										if (gatt == rotator) {
											isConnected = false;
											rotator = null;
											rotatorCommander = null;
										}
										
										if (newState == BluetoothGatt.STATE_DISCONNECTED && !applyHack()) // release a waiting stopBluetoothConnection()
										{
											if (locker != null)
												locker.release();
		
										}
									
									return;
								}
								
								
								if (gatt == rotator) {
									
									// A new connection resets the whole extended-mode cycle to the
									// default step, clockwise, with no pending request.
									if (newState == BluetoothProfile.STATE_CONNECTED) {
									
										shouldRotate = false;
										startRealRot = false;
										
										angle = (float) 0.088;
										angDir = 1;
										rotationAmount =  (float) 0.0;
										
										isRotating = false;
										// successfully connected to the
										// GATT Server
										if (rotatorCommander == null)
											rotator.discoverServices();
										else {
											
											// A commander that is still held lets discovery be
											// skipped, and the connection is reported at once.
											isConnected = true;
											if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
											{
											
												myDelegate.VRkitRotatorManagerConnectedToRotator();
											}
											else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
											{
												
											}
											
											if (applyHack())
											{
												
												// Starts the extended-mode cycle with the default
												// step, clockwise.
												rotate((angDir < 0) ? false : true, speed, angle, sessionID);
											}
										}
									} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
										// disconnected from the GATT
										// Server
										isConnected = false;

										// rotator is closed and cleared before the delegate is
										// told, so a reconnect from the delegate starts from null.
										if (rotator != null) {
											rotator.close();
										}
										
										rotator = null;
										rotatorCommander = null;
										
										if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
										{
											
											myDelegate.VRkitRotatorManagerDisconnectedFromRotator();
										}
										else if(myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
										{
											
										}
									}
			
								}
								
								// Unlike the field clearing above, this release happens for a
								// disconnect of any GATT, not only the current one.
								if (newState == BluetoothProfile.STATE_DISCONNECTED && !applyHack()) // release a waiting stopBluetoothConnection()
								{
									if (locker != null)
										locker.release();

								}
								
							}

							/**
							 * Callback invoked when the list of remote services,
							 * characteristics and descriptors for the remote
							 * device have been updated, ie new services have been
							 * discovered.
							 * 
							 * @param gatt
							 *            GATT client invoked
							 *            {@link BluetoothGatt#discoverServices}
							 * @param status
							 *            {@link BluetoothGatt#GATT_SUCCESS} if the
							 *            remote device has been explored
							 *            successfully.
							 */
							@Override
							public void onServicesDiscovered(
									BluetoothGatt gatt, int status) {
								
								super.onServicesDiscovered(gatt, status);
								
								// As in onConnectionStateChange, a discovery from a GATT object
								// that is no longer rotator is ignored.
								if (gatt != rotator)
									return;

								// Only the first service whose UUID string contains the substring
								// is used; within it, later matching characteristics overwrite
								// earlier ones.
								boolean ForUs = false;
								for (BluetoothGattService s : rotator
										.getServices()) {

									if (!s.getUuid().toString().contains("1910"))
										continue;

									for (BluetoothGattCharacteristic c : s
											.getCharacteristics()) {

										if (c.getUuid().toString()
												.contains("fff1"))
											rotatorCommander = c;
										
										if (c.getUuid().toString()
												.contains("fff4"))
										{	
											rotator.setCharacteristicNotification(c, true);
											readCommand = c;
										}
									}

									ForUs = true;

									if(myDelegate != null && myDelegate.VRkitRotatorManagerController() == currentController)
									{
							
										myDelegate.VRkitRotatorManagerConnectedToRotator();
									
									}
									else if( myDelegate != null && myDelegate.VRkitRotatorManagerController() != currentController)
									{
										
									}

									break;

								}

								// With no matching service, isConnected becomes false and the
								// delegate is not told.
								isConnected = ForUs;
								// This first step is sent even when no service matched, but rotate
								// sends nothing then because isConnected is false.
								if (applyHack())
								{
									
									rotate((angDir < 0) ? false : true, speed, angle, sessionID);
								}
								
							}
						});

				bReturn = true;

		}

		return bReturn;
		
	}

	/**
	 * In extended mode this only records the amount and session, and the cycle applies it later;
	 * clock and speed are ignored, and the stored speed stays at its default.
	 */
	public void rotateHack (boolean clock, VRkitSpeed speed, float radians, UUID myID) {
		
		if (applyHack())
		{
			
			sessionID = myID;
			
			rotationAmount = radians;
			shouldRotate = true;
		}
		else
			rotate(clock, speed, radians, myID);
	}
	
	/**
	 * Returns true only if a GATT existed. Outside extended mode it blocks the caller until the
	 * disconnect callback or a 1.5 second timer releases locker; in extended mode it returns at
	 * once and the disconnect callback closes rotator.
	 */
	public boolean stopBluetoothConnection() {
		
		boolean bReturn = false;
		
		{
			isConnected = false;
			
			if (rotator != null) {
				
				rotatorCommander = null;

				if (!applyHack())
				{
					
					// The semaphore exists before disconnect is called, so a fast callback's
					// release is not lost.
					locker = new Semaphore(0);
				}

				rotator.disconnect();

				if (!applyHack())
				{
					try {
					final HandlerThread ht = new HandlerThread("BT_Handler");
					ht.start();

					final Handler h = new Handler(ht.getLooper());
					// Timer fallback: if no disconnect callback comes, it closes and clears
					// rotator itself, then releases the waiting thread.
					final Runnable callback = new Runnable() {

						@Override
						public void run() {

							if (locker != null)
							{
								if (rotator != null)
									rotator.close();
								rotator = null;
								rotatorCommander = null;
								locker.release();
							}
						}

					};

					h.postDelayed(callback, 1500);

						locker.acquire();


						ht.interrupt();
						ht.quitSafely();

						// Drops the timer when the callback released locker first, so it cannot
						// close a later connection.
						h.removeCallbacks(callback);
					}
					catch (Exception e)
					{

					}
					// Cleared so that later disconnect callbacks release nothing.
					locker = null;

				}
				
				bReturn = true;

			}
			
		}

		return bReturn;
	}

	/**
	 * Implemented in the native library loaded above; speed gets the 0 to 3 code chosen by rotate.
	 */
	public native void sendCommand ( float degrees, boolean right, int speed);

	/**
	 * Records the session, maps speed to its code and sends the command only while connected; any
	 * exception from the native call is printed instead of thrown.
	 */
	void rotate(boolean clock, VRkitSpeed speed, float radians, UUID myID) {

		sessionID = myID;
		
		int speedVal = 0;
		
		if (speed == VRkitSpeed.VRkitSpeed40s)
			speedVal = 1;
		
		if (speed == VRkitSpeed.VRkitSpeed60s)
			speedVal = 2;
		
		if (speed == VRkitSpeed.VRkitSpeed10s)
			speedVal = 3;
	
		
		isRotatingNewAPI = true;
		// Outside extended mode the flag is reset, so the next notification toggles to rotating
		// and is reported as started.
		if (!applyHack())
			isRotating = false;

		
			try {
				if (isConnected)
				{
					sendCommand(radians, clock, speedVal);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		
	
	}

	/**
	 * Stops scanning and drops the references when the object is finalized; any throwable,
	 * including one from super.finalize, is printed rather than thrown.
	 */
	public void finalize () {

		foundDevice = false;
		try {

			stopScanForNearbyRotators();
			rotatorCommander = null;
			bluetoothAdapter = null;
			super.finalize();

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
