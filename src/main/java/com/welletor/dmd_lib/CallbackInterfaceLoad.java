package com.welletor.dmd_lib;

/**
 * Listener for load events, including clearing, equirectangular conversion, taps, gyro state and
 * heading changes.
 */
public interface CallbackInterfaceLoad{

	/** Called when this Load module finished its job. */
	abstract void onFinishLoadingPanorama();
	/** Called when this GLViewer panorama clearing finished */
	abstract void onFinishClearing();
	/** Called when equirectangular conversion is completed */
	abstract void onFinishGeneratingEqui();
	/** triggers when single tap has been confirmed */
	abstract void onSingleTapConfirmed();
	/**
	 * Notifies that the gyro and sensor state changed, passing the new status.
	 */
	abstract void onGyroStatusChanged(boolean status);
	/** triggers when camera direction changed
	 * @param direction camera direction in degree between [0, 360)
	 * */
	abstract void onHeadingChanged(int direction);
}
