package com.welletor.dmd_lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The back camera the shooter opens under Robolectric, which has none: add() gives the camera service one, and
 * ShadowCameraDevice (to be listed in @Config's shadows) lets it run a capture session.
 */
public final class TestCamera {
	/** As on a device, a capture session made with no handler calls back on the calling thread. */
	@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
	public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
		@Implementation
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
				Handler handler) throws CameraAccessException {
			super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		}
	}

	public static void add() {
		final CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(c).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { 1, 4 });
		shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6f, 4.5f));
		shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4f });
		// 0x21 is the internal format of JPEG
		shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080))
						.addOutputSize(0x21, new Size(1920, 1080)).build());
		shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
				.addCamera("0", c);
	}
}
