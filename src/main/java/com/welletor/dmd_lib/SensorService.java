/*
 * Reads device motion sensors on a background handler thread and reports either fused gyroscope
 * data or a compass reading to a SensorServiceCallback. The constructor starts SensorDataThread,
 * then initializeSensors chooses between a gyroscope mode (gyroscope, a rotation-vector sensor and
 * the accelerometer) and a compass mode (accelerometer and magnetic field). Gyroscope mode wins
 * whenever both are possible. startService registers the chosen sensors with the thread's handler,
 * so mSensorEventListener and the callback run on that thread. stopService unregisters them,
 * releaseResources ends the thread, and setUseUncalibratedGyroscope only has effect while the
 * sensors are stopped.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.List;

class SensorService {

	public static String TAG = "DMD_Library";
	private Context mContext;
	/**
	 * Row-major 3x3 matrix, the size getRotationMatrixFromVector fills.
	 */
	private final int ROTATION_MATRIX_DATA_LENGTH = 9;
	/**
	 * Four components (w, x, y, z), in the order getQuaternionFromVector writes them.
	 */
	private final int QUATERNION_DATA_LENGTH = 4;
	
	
	private SensorManager mSensorManager;
	private Sensor mSensorGyroscope;
	private Sensor mSensorRotationVector;
	private Sensor mSensorAccelerometer;
	private Sensor mSensorMagneticField;
	/**
	 * The rate used unless initializeSensors picks a slower one.
	 */
	private int mSensorDelayMode = SensorManager.SENSOR_DELAY_FASTEST;
	private boolean mHasGyroscope = false, mHasGyroscopeUncalibrated = false, mHasCompass = false;
	/**
	 * Checked first in onSensorChanged. startService sets it only after every needed listener has
	 * registered, so events delivered in between are dropped; stopService clears it before
	 * unregistering.
	 */
	private boolean mIsAllowedToTakeValues = false;
	private boolean mIsSensorsStarted = false;
	private double[] mGyroscopeData;
	private float[] mRotationVectorData, mAccelerometerData, mMagneticFieldData;
	private double mGyroYDriftValue;
	/**
	 * Each flag turns true on the first sample of its sensor, and output is computed only once
	 * every flag for the active mode is set.
	 */
	private boolean mIsGyroscopeHasData = false,  mIsRotationVectorHasData = false,
			mIsAccelerometerHasData = false,  mIsMagneticFieldHasData = false;
	
	// Accelerometer moving-average fields
	private int mCalibrationArraySize = 30;
	/**
	 * One ring buffer per axis (rows x, y, z) holding the last 30 accelerometer samples for the
	 * gyroscope-mode running average; mCalibrationIndex is shared by all three rows.
	 */
	private float[][] mCalibrationArray = new float[3][mCalibrationArraySize];

	private int mCalibrationIndex = 0;
	/**
	 * When true, the next accelerometer event in gyroscope mode seeds the whole window instead of
	 * averaging; startService sets it only on the compass path.
	 */
	private boolean mCalibrationFirstValue = false;
	
	private SensorServiceCallback mSensorServiceCallback;
	private SensorDataThread mSensorDataThread;
	
	public interface SensorServiceCallback{
		public void onGyroscopeValueUpdated(double [] gyroscopeData, double [] rotationMatrixData, double [] quaternionData, double [] accelerometerData, float direction);
		public void onCompassValueUpdated(double [] accelerometerData, double [] magneticFieldData, float direction);
	}

	/**
	 * Looper thread at background priority whose handler receives sensor events; handleMessage
	 * returns false, so it consumes no message itself.
	 */
	public class SensorDataThread extends HandlerThread implements Handler.Callback
	{
		Handler mThreadHandler;
		
		private SensorDataThread()
		{
			super("SensorDataThread", Process.THREAD_PRIORITY_BACKGROUND);
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			return false;
		}
	}


	public SensorService(Context context, SensorServiceCallback sensorCallback)
	{
       mGyroscopeData = new double[3];
       mRotationVectorData = new float[3];
       mAccelerometerData = new float[3];
       mMagneticFieldData = new float[3];
       
       mContext = context;
       mSensorServiceCallback = sensorCallback;
       mSensorDataThread = new SensorDataThread();
       mSensorDataThread.start();
       // getLooper waits until the started thread has its looper, so start must come first; the
       // handler must exist before startService registers listeners with it.
       mSensorDataThread.mThreadHandler = new Handler (mSensorDataThread.getLooper(), mSensorDataThread);
       
		initializeSensors();
    }

	public SensorService(Context context)
	{
		this(context, null);
	}
	
	private void initializeSensors() {
		// Without a context or sensor manager, both mode flags stay false.
		if (mContext != null) {
				mSensorManager = ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
				if (mSensorManager != null) {
					List<Sensor> listAllSensors = mSensorManager
							.getSensorList(Sensor.TYPE_ALL);
					boolean hasGyro = false, hasRotationVector = false, hasAccelerometer = false, hasMagneticField = false, hasGyroUnc = false, hasGameRotationVector = false;
					for (Sensor sensor : listAllSensors) {
						switch (sensor.getType()) {
						case Sensor.TYPE_GYROSCOPE:
							hasGyro = true;
							break;
						case Sensor.TYPE_ROTATION_VECTOR:
							hasRotationVector = true;
							break;
						case Sensor.TYPE_ACCELEROMETER:
							hasAccelerometer = true;
							break;
						case Sensor.TYPE_MAGNETIC_FIELD:
							hasMagneticField = true;
							break;
						case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
							hasGyroUnc = true;
							break;
						case Sensor.TYPE_GAME_ROTATION_VECTOR:
							hasGameRotationVector = true;
							break;
						default:
							break;
						}
					}

					mHasGyroscopeUncalibrated = hasGyroUnc;

					// Gyroscope mode needs a gyroscope plus either rotation-vector type; when both
					// vector types exist, TYPE_ROTATION_VECTOR is taken below.
					if (hasGyro && (hasRotationVector || hasGameRotationVector)) {
						if(Globals.getNumCores() == 1 || Globals.isNexus5Device())
							mSensorDelayMode = SensorManager.SENSOR_DELAY_GAME;
						mHasGyroscope = true;
					}

					if (hasAccelerometer && hasMagneticField) {
						mHasCompass = true;
					}

					if (mHasGyroscope || mHasCompass) {
						if (mHasGyroscope) {
							mSensorGyroscope = mSensorManager
									.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
							if(hasRotationVector)
								mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
							else
								mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
							// The accelerometer is needed in gyroscope mode too, for the averaged
							// gravity vector handed to the callback.
							mSensorAccelerometer = mSensorManager
									.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						}
						// The compass sensors are looked up too, for startService's fallback.
						if (mHasCompass) {
							mSensorAccelerometer = mSensorManager
									.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
							mSensorMagneticField = mSensorManager
							.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
						}
					}

				}
		}
	}
	
	public boolean isUncalibratedGyroscopeSupported()
	{
		// TYPE_GYROSCOPE_UNCALIBRATED exists from API level 18.
		if(android.os.Build.VERSION.SDK_INT >= 18 && mHasGyroscopeUncalibrated)
			return true;
		else
			return false;
	}

	public void setUseUncalibratedGyroscope(boolean useUncalibratedGyroscope)
	{
		// Only takes effect while stopped, because stopService unregisters whichever sensor this
		// field holds at that moment. Without uncalibrated support it restores the calibrated
		// gyroscope, and with neither option it leaves the field unchanged.
		if(!mIsSensorsStarted)
		{
			if(useUncalibratedGyroscope && isUncalibratedGyroscopeSupported())
				mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
			else if(mHasGyroscope)
				mSensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
	}
	
	public void startService()
	{
		if(!mIsSensorsStarted)
		{
		// If any of the three registrations fails, the ones that succeeded are undone,
		// mHasGyroscope is cleared and the method calls itself so the compass branch runs; the
		// return skips the started flag because the nested call sets it on success.
		if(mHasGyroscope == true)
		{
		boolean isGyroscopeRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorGyroscope, mSensorDelayMode, mSensorDataThread.mThreadHandler);
		boolean isRotationVectorRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorRotationVector, mSensorDelayMode, mSensorDataThread.mThreadHandler);
		boolean isAccelerometerRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorAccelerometer, mSensorDelayMode, mSensorDataThread.mThreadHandler);

		if (!isGyroscopeRegistered || !isRotationVectorRegistered
				|| !isAccelerometerRegistered) {
			if (isGyroscopeRegistered) {
				mSensorManager.unregisterListener(mSensorEventListener,
						mSensorGyroscope);
			}
			if (isRotationVectorRegistered) {
				mSensorManager.unregisterListener(mSensorEventListener,
						mSensorRotationVector);
			}
			if (isAccelerometerRegistered) {
				mSensorManager.unregisterListener(mSensorEventListener,
						mSensorAccelerometer);
			}
			mHasGyroscope = false;
			// Fall back to the compass sensors
			startService();
			return;
		}
		mIsAllowedToTakeValues = true;
		}
		else if(mHasCompass == true)
		{
			mCalibrationFirstValue = true;

		boolean isAccelerometerRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorAccelerometer, mSensorDelayMode, mSensorDataThread.mThreadHandler);
		boolean isMagneticFeldRegistered = mSensorManager.registerListener(mSensorEventListener, mSensorMagneticField, mSensorDelayMode, mSensorDataThread.mThreadHandler);

		if (!isAccelerometerRegistered || !isMagneticFeldRegistered) {
			if (isAccelerometerRegistered) {
				mSensorManager.unregisterListener(mSensorEventListener,
						mSensorAccelerometer);
			}
			if (isMagneticFeldRegistered) {
				mSensorManager.unregisterListener(mSensorEventListener,
						mSensorMagneticField);
			}
			// Nothing stays registered and mIsSensorsStarted stays false; a later call, with both
			// mode flags now false, registers nothing but still sets mIsSensorsStarted.
			mHasCompass = false;
			return;
		}
		else
		{
		mIsAllowedToTakeValues = true;
		}
		}
		mIsSensorsStarted =true;
		}
	}
	
	public void stopService()
	{
		if(mIsSensorsStarted)
		{
			// Cleared before unregistering so events already queued on the handler thread are
			// ignored.
			mIsAllowedToTakeValues = false;
		if(mHasGyroscope == true)
		{
		mSensorManager.unregisterListener(mSensorEventListener, mSensorGyroscope);
		mSensorManager.unregisterListener(mSensorEventListener, mSensorRotationVector);
		mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
		}
		else if(mHasCompass == true)
		{
		mSensorManager.unregisterListener(mSensorEventListener, mSensorAccelerometer);
		mSensorManager.unregisterListener(mSensorEventListener, mSensorMagneticField);
		}
		mIsSensorsStarted = false;
		// Only the gyroscope and rotation-vector flags are reset; the accelerometer and
		// magnetic-field flags and their stored values carry over to the next start.
		mIsGyroscopeHasData = false;
		mIsRotationVectorHasData = false;
		}
	}

	public boolean isSensorsStarted() {
		return mIsSensorsStarted;
	}
	
	public boolean hasGyroscope()
	{
		return mHasGyroscope;
	}
	
	public void setGyroYDriftValue(double driftValue)
	{
		mGyroYDriftValue = driftValue;
	}

	public void releaseResources()  {
		try {
			mSensorDataThread.interrupt();
			// quitSafely lets messages already due run, then stops the looper; any exception is
			// swallowed.
			mSensorDataThread.quitSafely();
			mSensorDataThread = null;
		}catch (Exception e){}
	}

	private SensorEventListener mSensorEventListener = new SensorEventListener () {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Runs on SensorDataThread because every listener is registered with its handler.
			if(mIsAllowedToTakeValues){
				if(mHasGyroscope == true)
				{
				// Events are matched by the type of the sensors chosen at setup, so an
				// uncalibrated gyroscope or a game rotation vector matches here as well; only the
				// first three values of each event are copied.
				if (event.sensor.getType() == mSensorGyroscope.getType()) {
					mIsGyroscopeHasData = true;

					for (int i = 0; i < mGyroscopeData.length; i++)
						mGyroscopeData[i] = event.values[i];
				} else if (event.sensor.getType() == mSensorRotationVector
						.getType()) {
					mIsRotationVectorHasData = true;
					
					for (int i = 0; i < mRotationVectorData.length; i++)
						mRotationVectorData[i] = event.values[i];
				} else if (event.sensor.getType() == mSensorAccelerometer.getType()) {
					mIsAccelerometerHasData = true;
					// The sample fills every slot of the window, so the average starts equal to
					// it.
					if(mCalibrationFirstValue){
						mCalibrationFirstValue = false;
						for(int j = 0; j < mCalibrationArraySize; j++){
							for(int i = 0; i < 3;i++){
								mCalibrationArray[i][j] = event.values[i];
							}
						}
						for(int i = 0; i < 3;i++){
							mAccelerometerData[i] = event.values[i];
						}
					}else{
						// Running mean of the last 30 samples: add the new value and subtract the
						// one it overwrites, each divided by 30. Example: mean 9.0, overwritten
						// 9.0, new 12.0 gives 9.0 + 3.0/30 = 9.1.
						for(int i = 0; i < 3;i++){
							mAccelerometerData[i] += (event.values[i] - mCalibrationArray[i][mCalibrationIndex]) / mCalibrationArraySize;
							mCalibrationArray[i][mCalibrationIndex] = event.values[i];
						}
					}
					mCalibrationIndex = ((mCalibrationIndex +1) % mCalibrationArraySize);
				}
				
				// Once all three sensors have reported, every later event from any of them
				// recomputes and sends the fused result, so the callback rate is the combined rate
				// of the three.
				if (mIsGyroscopeHasData && mIsRotationVectorHasData
						&& mIsAccelerometerHasData) 
				{
		            float[] rotationMatNative = new float[ROTATION_MATRIX_DATA_LENGTH];
		            float[] quaternionNative = new float[QUATERNION_DATA_LENGTH];
					double[] rotationMat = new double[ROTATION_MATRIX_DATA_LENGTH];
					double[] quaternion = new double[QUATERNION_DATA_LENGTH];
					double[] acceleration = new double[mAccelerometerData.length];
					
					double length = 0;
					for (int i = 0 ; i < mAccelerometerData.length; i++)
					{
					length += mAccelerometerData[i]*mAccelerometerData[i];
					}
					// Scales to unit length: (0, 0, 9.81) becomes (0, 0, 1). An all-zero reading
					// gives an infinite factor and NaN components.
					length = 1/Math.sqrt(length);
					for (int i = 0 ; i < mAccelerometerData.length; i++)
					{
						acceleration[i] = length*mAccelerometerData[i];
					}
					
					// Only three vector components are stored, so getRotationMatrixFromVector
					// derives the scalar part itself.
					SensorManager.getRotationMatrixFromVector(rotationMatNative, mRotationVectorData);
					SensorManager.getQuaternionFromVector(quaternionNative, mRotationVectorData);
					for (int i = 0; i < rotationMatNative.length; i++)
						rotationMat[i] = rotationMatNative[i];
					
					for (int i = 0; i < quaternionNative.length; i++)
						quaternion[i] = quaternionNative[i];
						
					// Transpose the 3x3 rotation matrix
					double tmp = rotationMat[1];
					// Swapping the pairs (1,3), (2,6) and (5,7) mirrors the row-major array across
					// its diagonal, so indices 6 and 7 now hold the entries that were at 2 and 5.
					rotationMat[1] = rotationMat[3];
					rotationMat[3] = tmp;

					tmp = rotationMat[2];
					rotationMat[2] = rotationMat[6];
					rotationMat[6] = tmp;

					tmp = rotationMat[5];
					rotationMat[5] = rotationMat[7];
					rotationMat[7] = tmp;
					
					if (Globals.APPLY_GYRO_REDUCED_FILTERING_MODE)
					{
						// Overwrites the third column (indices 2, 5, 8) with the normalized
						// gravity vector; the direction below reads indices 6 and 7, which this
						// leaves alone.
						rotationMat[2] = acceleration[0];
						rotationMat[5] = acceleration[1];
						rotationMat[8] = acceleration[2];
					}
					float direction = 0;

					if (mSensorServiceCallback != null)
					{
						// Heading in degrees in [0, 360), from the same entries the compass path
						// reads as R[2] and R[5]. Example: an atan2 of -90 degrees gives 450 % 360
						// = 90, and one of 90 degrees gives 270.
						direction = ((float)(360-Math.toDegrees(Math.atan2(rotationMat[6], -rotationMat[7])))%360);

						// The callback receives the Y rate minus the drift set by
						// setGyroYDriftValue, in a copy, so the stored sample keeps its rate.
						double[] gyroscope = mGyroscopeData.clone();
						gyroscope[1] = mGyroscopeData[1] - mGyroYDriftValue;
						mSensorServiceCallback.onGyroscopeValueUpdated(
								gyroscope, rotationMat,quaternion,acceleration,
								direction);
					}
				}
			}
				else if(mHasCompass == true)
				{
					// Compass mode stores raw samples with no averaging, matched by fixed sensor
					// types.
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						mIsAccelerometerHasData = true;
						for (int i = 0; i < mAccelerometerData.length; i++)
							mAccelerometerData[i] = event.values[i];
					} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						mIsMagneticFieldHasData = true;
						for (int i = 0; i < mMagneticFieldData.length; i++)
							mMagneticFieldData[i] = event.values[i];
					}
					

					if (mIsAccelerometerHasData && mIsMagneticFieldHasData)
					{
						double[] acceleration = new double[3];
						double[] magneticField = new double[3];
						double length = 0;
						double direction = 0;
						for (int i = 0 ; i < mAccelerometerData.length; i++)
						{
						length += mAccelerometerData[i]*mAccelerometerData[i];
						}
						length = 1/Math.sqrt(length);
						for (int i = 0 ; i < mAccelerometerData.length; i++)
						{
							// Normalized and negated, unlike the gyroscope path: (0, 0, 9.81)
							// becomes (0, 0, -1). The magnetic field is passed on unscaled.
							acceleration[i] = -length*mAccelerometerData[i];
						}
						for (int i = 0; i < 3; i++)
						{
							magneticField[i] = mMagneticFieldData[i];
						}
						
		                float I[] = new float[9];
		                float R[] = new float[9];
		                // getRotationMatrix returns false when it cannot build a matrix, for
		                // example in free fall, and the direction then stays 0; otherwise the same
		                // formula as the gyroscope path keeps it in [0, 360).
		                if(SensorManager.getRotationMatrix(R, I, mAccelerometerData, mMagneticFieldData))
		                {
			                if(R != null)
			                {
					             direction = (float)(360-Math.toDegrees(Math.atan2(R[2], -R[5])))%360;
			                }
		                }
		                if (mSensorServiceCallback != null)
						{
							mSensorServiceCallback.onCompassValueUpdated(acceleration, magneticField, (float)direction);
						}
					}
				}
			}
		}
	};
}
