package com.welletor.dmd_lib;

/**
 * Listener for import events: clearing, lazy loading with a result flag, saving, confirmed taps,
 * gyro state and projection type changes.
 */
public interface CallbackInterfaceImport {

	/** Called when panorama clearing finished */
	abstract void onFinishClearing();
	/** Called when panorama lazy loading finished */
	abstract void onFinishLoading(boolean result);
	/** Called when panorama saving finished */
	abstract void onFinishSaving();
	/** triggers when single tap has been confirmed */
	abstract void onSingleTapConfirmed();
	/** notifies that gyro and sensors state is changed.*/
	abstract void onGyroStatusChanged(boolean status);
	/** triggers when projection type is changed. */
	abstract void onTypeChanged(char pType);
	/** triggers when changing projection type  finished */
	abstract void onFinishChangingType();
}
