package com.welletor.dmd_lib;

/**
 * Single notification that the camera is ready to start.
 */
public interface DMDCamera2Callback{
	/** triggers when camera is ready to start */
	void onCameraReady(boolean error);
}
