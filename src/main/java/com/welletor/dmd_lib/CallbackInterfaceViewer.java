package com.welletor.dmd_lib;

/**
 * Listener for viewer events: panorama loaded, tap confirmed, equirectangular data generated and
 * complete release.
 */
public interface CallbackInterfaceViewer{

	/** triggers when uncropped crop image of panorama has been made ready */
	abstract void onFinishLoadingPanorama();
	/** triggers when single tap has been confirmed */
	abstract void onSingleTapConfirmed();
	/** Called when the viewer is finish generating Equi data*/
	abstract void onFinishGeneratingEqui();
	/** Called when the viewer released completely*/
	abstract void onFinishRelease();
}
