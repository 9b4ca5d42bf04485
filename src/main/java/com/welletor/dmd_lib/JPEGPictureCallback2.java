package com.welletor.dmd_lib;

/**
 * Receives one taken picture as JPEG bytes (null when the HDR merge failed).
 */
public interface JPEGPictureCallback2{
	void onPictureTaken (byte[] data);
}
