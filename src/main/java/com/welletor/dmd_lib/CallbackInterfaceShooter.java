package com.welletor.dmd_lib;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Listener for the whole shooting lifecycle: camera start and stop, rotator alignment, rotation,
 * photo capture, stitching, clearing, equirectangular generation and release.
 */
public interface CallbackInterfaceShooter{

	/** triggers when preparing to shoot has been canceled */
	abstract void canceledPreparingToShoot();
	/** triggers when shooter starts all its module and starts to capture tip data */
	abstract void onCameraStarted();
	/** triggers when shooter stops all its module. */
	abstract void onCameraStopped();
	/** Called when zero-line and tip has aligned with the virtual line on camera preview*/
	abstract void onRotatorConnected();
	/** Called when zero-line or tip has moved from the virtual line on camera preview*/
	abstract void onRotatorDisconnected();
	/** triggers when rotating has started */
	abstract void onStartedRotating();
	/** triggers when rotating has finished */
	abstract void onFinishedRotating();
	/** triggers whenever Tip device sensors feeds Shooter controller, used to re-define alignment tolerance */
	abstract void deviceVerticalityChanged(int deviation);
	/** triggers whenever camera feeds Shooter controller. */
	abstract void compassEvent(HashMap<String, Object> compass_data);
	/** triggers when the device direction is updated. */
	abstract void onDirectionUpdated(float azimuth);
	/** triggers when the exposure mode changes. */
	abstract void onExposureChanged(DMD_Capture.ExposureMode mode);
	/** triggers when shooter is preparing to shoot. */
	abstract void preparingToShoot();
	/** triggers when a photo is being taken. */
	abstract void takingPhoto();
	/** triggers when a photo has been taken. */
	abstract void photoTaken();
	/** delivers a preview of the shot just taken. */
	abstract void shotTakenPreviewReady(Bitmap preview);
	/** triggers when shooting is completed. */
	abstract void shootingCompleted(boolean finished);
	/** when ready sends the panorama in jpeg format. */
	abstract void stitchingCompleted(HashMap<String, Object> output);
	/** notify controller that shooter finished clear process successfully. */
	abstract void onFinishClear();
	/** notify controller that shooter finished generating Equirectangular successfully. */
	abstract void onFinishGeneratingEqui();
	/** notify controller that Shooter has finished release and all its modules are released. */
	abstract void onFinishRelease();
}
