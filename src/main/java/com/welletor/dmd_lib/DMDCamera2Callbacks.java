package com.welletor.dmd_lib;

import android.hardware.camera2.CameraDevice;

/**
 * Listener for the camera2 lifecycle, raw preview frames with their dimensions, and focus,
 * exposure and white balance results.
 */
public interface DMDCamera2Callbacks{

	/**
	 * The only error code declared here; onCameraError takes a plain int to compare against it.
	 */
	int DMDCAMERA2CALLBACKS_CAMERA_ERROR = 0;

	/**
	 * Called when camera is opened
	 */
	void onCameraOpened(CameraDevice pCamera);

	/**
	 * Called when an error occurs
	 */
	void onCameraError(int pError);

	/**
	 * Called when camera is closed
	 */
	void onCameraClosed();

	/**
	 * Called upon new image ready to process
	 */
	void onImageReady(byte[] pByte, int pWidth, int pHeight);

	/**
	 * Called when focus operation is complete
	 */
	void onFocusCompleted(boolean pResult);

	/**
	 * Called when exposure operation is complete
	 */
	void onExposureCompleted(boolean pResult);

	/**
	 * Called when white balance operation is complete
	 */
	void onWhiteBalanceCompleted(boolean pResult);

}
