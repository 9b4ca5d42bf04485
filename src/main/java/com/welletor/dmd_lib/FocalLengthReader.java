package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import com.nativesystem.Core;

/**
 * Reads the focal length of the device's camera.
 */
class FocalLengthReader {
	/**
	 * Sets Globals.FOCAL_LENGTH to the 35 mm equivalent of the first front (front true) or back
	 * camera that reports its sensor size and focal lengths: its first focal length times 36 mm
	 * over the sensor width (4.0 mm on a 6.0 mm wide sensor gives 24). It is left as it is when
	 * the default focal length is forced, when Core.mContext is not set yet (initShooter sets it)
	 * or when no such camera exists.
	 */
	public static void readFocalLength(boolean front) {
		if (Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE || Core.mContext == null)
			return;
		final int facing = front ? CameraCharacteristics.LENS_FACING_FRONT
				: CameraCharacteristics.LENS_FACING_BACK;
		try {
			final CameraManager manager = (CameraManager) Core.mContext
					.getSystemService(Context.CAMERA_SERVICE);
			for (String cameraId : manager.getCameraIdList()) {
				final CameraCharacteristics c = manager.getCameraCharacteristics(cameraId);
				final Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
				final SizeF sensor = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
				final float[] fl = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
				if (lensFacing != null && lensFacing == facing && sensor != null
						&& fl != null && fl.length > 0) {
					Globals.FOCAL_LENGTH = fl[0] * 36.0 / sensor.getWidth();
					return;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
}
