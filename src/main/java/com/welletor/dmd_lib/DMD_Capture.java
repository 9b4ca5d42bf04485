/*
 * Runs a panorama-shooting session on Android. It builds the preview layout, opens the camera
 * through DMD_Capture2, feeds sensor readings into the native Core engine, and uses Core's
 * indicators to decide when to take each picture. Each JPEG is queued in Globals.mListImageItems
 * and later loaded into Core on the GL thread of ViewerGLView. Most entry points only set a
 * boolean flag (mIsInit, mIsStitch, mIsReset, mIsRelease, mIsGenEqui...) and request a render;
 * onDrawFrame handles the flag and posts a runnable back to mHandler. The expected order is
 * initShooter, then startCamera, then startShooting once the device is vertical, then
 * finishShooting or stopShooting, stopCamera and releaseShooter. Rotator mode drives a Bluetooth
 * turntable and feeds Core simulated gyroscope data from timers.
 */
package com.welletor.dmd_lib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nativesystem.Core;
import com.nativesystem.DMDHDR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Much of the session state lives in static Globals fields rather than here: the image queue, shot
 * counters, location, indicators and resolution flags. Those fields are shared by every instance
 * of this class.
 */
public class DMD_Capture {
	/**
	 * View ids given to the exposure icon and to the icon bar, so the views can be told apart
	 * inside the RelativeLayout.
	 */
	private static final int mImageViewExposureID = 11;
	private static final int mLinearLayoutIconsID = 18;

	static {
		// Static initializer, so the native library is loaded before this class makes any Core
		// call.
		System.loadLibrary("corenew");
	}

	/**
	 * Receives the full path of each original shot once SaveOriAsyncTask has written it. The call
	 * arrives on the UI thread, through onPostExecute.
	 */
	public static interface PhotoSavedCallback {
		public void onPhotoSaved(String file_path);
	}

	/**
	 * Key names of the map built by getIndicators. The orientation key carries
	 * Globals.INDICATOR_DIRECTION.
	 */
	public static enum ShootingIndicatorsEnum {
		pitch, roll, percentage, orientation, fovx
	}

	/**
	 * The only key of the map passed to stitchingCompleted. Its value is the final Globals.mFovX
	 * read back from Core.
	 */
	public static enum FinishShootingEnum {
		fovx
	}

	/**
	 * Key of the map sent to compassEvent. refreshStatus sends it at most once per shooting
	 * session.
	 */
	public static enum CompassActionEnum {
		kDMDCompassInterference
	}

	/**
	 * Values reported through onExposureChanged, one for each Globals exposure id; unknown ids are
	 * reported as AUTO.
	 */
	public static enum ExposureMode {
		AUTO, LOCKED, LOCKED_START, HDR
	}

	/**
	 * Handed straight to Core.circleCallback by setCircleDetectionCallback.
	 */
	public static interface CircleDetectionCallback {
		void onCircleDetectionFinished(int circlesCount);
	}

	/**
	 * Reverse-geocodes a latitude/longitude pair (params[0] latitude, params[1] longitude, the
	 * order both location listeners pass them) into a short place name and a broader description.
	 * The result is published to Globals on the UI thread.
	 */
	private class GetLocationName extends AsyncTask<Double, Void, Void> {
		Context context;
		Geocoder geoCoder;
		String name = "";
		String description = "";

		GetLocationName(final Context _context) {
			context = _context;
		}

		boolean isNullOrEmpty(String x) {
			return x == null || x.isEmpty();
		}

		@Override
		protected void onPreExecute() {
			// The Geocoder is built in onPreExecute, on the UI thread, with the device's default
			// locale; the network lookup itself runs in doInBackground.
			geoCoder = new Geocoder(context, Locale.getDefault());
		}

		@Override
		protected Void doInBackground(final Double... params) {
			try {
				// Asks for at most one address; an empty list leaves name and description as empty
				// strings.
				List<Address> addresses = geoCoder.getFromLocation(
						params[0].doubleValue(), params[1].doubleValue(), 1);

				// The name takes the most specific non-empty part, and the description takes the
				// broader parts. Example: locality empty, admin area "X", country "Y" gives name
				// "X" and description "Y". With a locality present the description becomes "admin,
				// country".
				if (addresses.size() > 0) {
					String locality = addresses.get(0).getLocality();
					String admin = addresses.get(0).getAdminArea();
					String country = addresses.get(0).getCountryName();

					if (!isNullOrEmpty(locality)) {
						name = locality;
						description = (isNullOrEmpty(admin) ? 
								"" : admin + ", ") + 
								(isNullOrEmpty(country) ? "" : country);
					} else if (!isNullOrEmpty(admin)) {
						name = admin;
						description = isNullOrEmpty(country) ? "" : country;
					} else if (!isNullOrEmpty(country)) {
						name = country;
					}
				}
			} catch (IOException e) {
				// An IOException from the geocoder leaves both fields empty, and they are still
				// published in onPostExecute.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs even after a failed lookup, so empty strings then replace the previous place
			// name.
			Globals.LOCATION_NAME = name;
			Globals.LOCATION_DESCRIPTION = description;
		}
	}

	/**
	 * Equi-generation requests read by onDrawFrame. The genEquiAt and genEquiRect methods set
	 * them; the GL thread clears each one as it starts the job.
	 */
	public boolean mIsGenEqui = false, mIsGenEquiRect = false,
			mIsGenEquiRectNonHDR = false;

	/**
	 * Set at the end of the mIsInit block in onDrawFrame and cleared by the release branch. Until
	 * it is true, both sensor callbacks store nothing in Core.
	 */
	public boolean mIsCoreInitialized; // if Core.Init2 called it is true

	/**
	 * Starts true so nothing is reported before a session exists. startCapturing clears it, and
	 * refreshStatus sets it again after the first report.
	 */
	private boolean mIsNotifiedCompassInterference = true; // if compass
															// interference was already reported

	// Camera preview size
	private int mCameraPreviewSizeWidth, mCameraPreviewSizeHeight;
	// Camera picture size
	private int mCameraPictureSizeWidth, mCameraPictureSizeHeight;
	// Camera preview format
	private int mCameraPreviewFormat;
	// Camera picture format
	private int mCameraPictureFormat;

	private LocationListener mLocationListenerNetwork;
	private LocationManager mLocationManager;
	private LocationListener mLocationListenerGPS;
	private Display mDisplay = null;
	private DisplayMetrics mDisplayMetrics = null;

	/**
	 * Exposure pop-up menu. Its action items, radio buttons and containers are read as parallel
	 * lists, all indexed by the same position.
	 */
	private QuickAction mQuickActionExp = null;

	private LinearLayout mLinearLayoutIcons;

	/**
	 * Supplies the exposure EffectItems from which initializeExposureControl rebuilds the menu.
	 */
	private ExposureManager mExposureManager = null;
	private ImageView mImageViewExposure = null;

	// Selection identifiers
	private int mSelectedExpModeID = Globals.EXPOSURE_NONE;

	// Camera UI size
	private int mWidthCamera, mHeightCamera;

	// If it is front camera
	private boolean mIsFrontCamera = false;

	// Name of folder to store original images.
	private String mOriFolderName = null;

	// If store original images or not.
	private boolean mIsExportOri;

	/**
	 * Shown over the preview during final stitching. switchView adds it; mFinishedStitching,
	 * prepareFlipMode or stopCamera remove it.
	 */
	private ProgressBar mProgressBar;

	/**
	 * Parameters of the next equi job, copied from a genEquiAt or genEquiRectAt call. An
	 * mEquiCenter of -1 selects Core.genEqui, and any other value selects genEqui1.
	 */
	private boolean mLogoZenith = true, mLogoNadir = true;
	private float mEquiCenter;
	private int mEquiMaxWidth;
	private int mEquiHeight, mEquiWidth;

	// Equi path
	private String mEquiPath;

	// Activity
	private Context mContext;
	/**
	 * 1x1 GL view whose render thread runs every Core call made in onDrawFrame.
	 */
	private ViewerGLView mViewerGLView;
	/**
	 * Overlay view whose visibility follows mIsYinYangShown. updateCameraUI resizes it to the
	 * fitted preview width.
	 */
	private YinYangGLView mYinYangGLView;
	private SensorService mSensorService;
	/**
	 * Camera wrapper created in initShooter. Much of this class must not run before then.
	 */
	private DMD_Capture2 dmdCapture2;

	// Private variables
	private Handler mHandler;
	/**
	 * mIsCanUseCamera is decided in mRunnableStartCamera2. mWasShootingHD remembers an HD choice
	 * while the front camera forces SD, so HD can be restored when the back camera returns.
	 */
	private boolean mIsCanUseCamera,
			// If back camera shooting HD or not
			mIsShootingHD,
			// If back camera shooting HDR or not
			mIsShootingHDR,
			// If front camera shooting HD or not
			mWasShootingHD,
			// If front camera shooting HDR or not
			mWasShootingHDR,
			mIsCapturing, mIsDeviceVertical, mIsReportDeviceVertical,
			// If yin-yang icon is showing or not
			mIsYinYangShown,
			// If camera controls (HD, HDR, EXP) are showing or not.
			mIsCameraControlsShown;
	/**
	 * Read from the package manager in initShooter. It decides whether the first shot of a session
	 * is preceded by an autofocus.
	 */
	private boolean mIsAutoFocusSupported;

	private RelativeLayout mRelativeLayoutPreview;
	/**
	 * Flags set on the main thread and consumed, then cleared, by onDrawFrame: Core init, release,
	 * reset, final stitch, focal-length push, stitching one queued image, and beginStitching.
	 */
	public boolean mIsInit, mIsRelease, mIsReset, mIsStitch, mIsUpdateF35,
			mIsStitchCurrentImage, mIsTellEngineToStartStitching;
	/**
	 * mIsFirstShot makes the first picture of a session record the heading and possibly autofocus.
	 * mIsFocusing spans the time between autoFocus and its callback; stop and reset cancel the
	 * focus while it is set.
	 */
	private boolean mIsFirstShot, mIsFocusing;

	// true while the device is vertical and not capturing
	private boolean mIsCanStartShooting;

	// compass info

	private float mDirection;
	/**
	 * Created once by setRotatorSub and shared by all instances, like the device and
	 * currentController.
	 */
	private static VRkitRotatorManager rotator = null;
	static int nb_brackets = 4;
	/**
	 * Last rotator found by a scan. Later connections reuse it instead of scanning again.
	 */
	private static BluetoothDevice device = null;

	/**
	 * With false, a finished equi keeps mContext and puts the shooter straight back into shooting
	 * state; switchView also skips its viewer-only steps.
	 */
	private boolean hasViewer = true;
	/**
	 * Asks the GL thread to start startFakingGyro on the first frame at which Core is initialized.
	 */
	private boolean mIsInitFakingGyro = false;
	/**
	 * Set by stopShooting and cleared by startShooting. Late picture, focus and rotation callbacks
	 * check it so they do not continue a stopped session.
	 */
	private boolean shootingStopped = false;
	private VRkitRotatorManager.VRkitSpeed speed = VRkitRotatorManager.VRkitSpeed.VRkitSpeed20s;

	/**
	 * The exposure icon is highlighted on touch down and un-highlighted when the finger leaves its
	 * bounds. The menu opens on touch up only if the finger never left. Returning true consumes
	 * every event, which keeps ACTION_UP coming to this listener.
	 */
	private View.OnTouchListener mOnTouchListenerExposure = new View.OnTouchListener() {
		boolean isTouchInsideView;

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouchInsideView = true;
				v.setBackgroundColor(mContext.getResources().getColor(
						Globals.getResourseIdByName(mContext.getPackageName(),
								"color", "color_wb_button_touched")));
				break;
			case MotionEvent.ACTION_UP:
				if (isTouchInsideView) {
					v.setBackgroundColor(0);
					mQuickActionExp.show(v);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				// Touch left the view bounds
				if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
					v.setBackgroundColor(0);
					isTouchInsideView = false;
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Same press/cancel pattern as the exposure listener, but a tap toggles between SD and HD.
	 * setResolutionSD and setResolutionHD already update mIsShootingHD.
	 */
	private View.OnTouchListener mOnTouchListenerHD = new View.OnTouchListener() {
		boolean isTouchInsideView;

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouchInsideView = true;
				v.setBackgroundColor(mContext.getResources().getColor(
						Globals.getResourseIdByName(mContext.getPackageName(),
								"color", "color_wb_button_touched")));
				break;
			case MotionEvent.ACTION_UP:
				if (isTouchInsideView) {
					v.setBackgroundColor(0);
					if (mIsShootingHD) {
						setResolutionSD();
						mIsShootingHD = false;
					} else if (canShootHD()) {
						setResolutionHD();
						mIsShootingHD = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				// Touch left the view bounds
				if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
					v.setBackgroundColor(0);
					isTouchInsideView = false;
				}
				break;
			}
			return true;
		}
	};
	
	/**
	 * Default shooter with a viewer. The flag changes what happens after stitching and after equi
	 * generation.
	 */
	public DMD_Capture() {
		hasViewer = true;
	}
	public DMD_Capture(boolean _hasViewer) {
		hasViewer = _hasViewer;
	}
	
	/**
	 * Stores the rotator flag globally and drops HDR when handheld HDR is unavailable. It then
	 * corrects the exposure menu: an HDR selection falls back to AUTO and the HDR entry is
	 * disabled where it cannot work. Finally it re-applies the HDR status and informs Core.
	 */
	public void setRotatorMode(boolean isRotator)
	{
		Globals.isRotatorMode = isRotator;
		// The empty branch keeps mIsShootingHDR unchanged when in rotator mode with HDR supported.
		if (Globals.isRotatorMode == true && DMDHDR.isHDRSupported()) {
			
		} else {
			
			// Example: handheld mode without handheld HDR forces mIsShootingHDR to false, whatever
			// it was before.
			mIsShootingHDR = mIsShootingHDR && DMDHDR.handheldHDR();
			
		}
		
		
		// The menu exists only after initShooter; before that only the HDR flag and Core are
		// updated.
		if(mQuickActionExp != null){
			
				
		int pos = 0;
		// Saves the selection before the loop may replace it with AUTO, so the checks further down
		// still see the original HDR choice.
		int selectedModeID = mSelectedExpModeID;
			for (final ActionItem iExpItem : mQuickActionExp
					.getListActionItems()) {
				
				// The condition does not change during the loop. Once HDR is unusable while
				// selected, the selection becomes AUTO before any item is compared.
				if ((DMDHDR.isHDRSupported() == false
						|| (Globals.isRotatorMode == false && DMDHDR.handheldHDR() == false))
						&& selectedModeID == Globals.EXPOSURE_HDR) {
					mSelectedExpModeID = Globals.EXPOSURE_AUTO;
				}
				
					// Marks the item matching the current, possibly replaced, selection. Other
					// items are not unselected here.
					if (iExpItem.getActionId() == mSelectedExpModeID) {
						// Set item icon
						mImageViewExposure.setImageDrawable(iExpItem.getImage());
		
						// Update checked state
						iExpItem.setSelected(true);
		
					}
				
					// Handheld without handheld HDR while HDR was chosen: the AUTO radio is
					// checked and every other radio is unchecked.
					if(selectedModeID == Globals.EXPOSURE_HDR && Globals.isRotatorMode == false && DMDHDR.handheldHDR() == false)
					{
						if (iExpItem.getActionId() == Globals.EXPOSURE_AUTO) {
						iExpItem.setSelected(true);
						mQuickActionExp.getListRadioButtons()
								.get(pos).setChecked(true);
						// Set item icon
						mImageViewExposure.setImageDrawable(iExpItem.getImage());
						} else {
							iExpItem.setSelected(false);
							mQuickActionExp.getListRadioButtons()
									.get(pos).setChecked(false);
						}
						
					}
					
				
				
				// Greys out the HDR row while it cannot be used and re-enables it otherwise. pos
				// indexes the menu's parallel lists.
				if(iExpItem.getActionId() == Globals.EXPOSURE_HDR && Globals.isRotatorMode == false && DMDHDR.handheldHDR() == false)
				{
					mQuickActionExp.getListContainers().get(pos).setEnabled(false);
					mQuickActionExp
							.getListRadioButtons().get(pos).setEnabled(false);
				} else {
					if(iExpItem.getActionId() == Globals.EXPOSURE_HDR)
					{
						mQuickActionExp.getListContainers().get(pos).setEnabled(true);
						mQuickActionExp
								.getListRadioButtons().get(pos).setEnabled(true);						
					}
				}
				
				pos++;
			}
		}
		
		// setHDRStatus turns any non-HDR selection, including LOCKED, into AUTO. It then
		// re-selects the menu item and reports the mode through the callback.
		setHDRStatus(mIsShootingHDR);
		Core.setRotatorMode(Globals.isRotatorMode);
	}
	
	
	private CallbackInterfaceShooter mCallbackInterface;
	/**
	 * Called when DMD_Capture2 has opened the camera. Posting the start runnable, rather than
	 * running it, lets stopCamera cancel it with removeCallbacks; isStoppedCam drops a ready event
	 * that arrives after stopCamera.
	 */
	private DMDCamera2Callback mCamera2Callback = new DMDCamera2Callback() {
		@Override
		public void onCameraReady(final boolean success) {
			// continue initializing UI
			if (isStoppedCam == false) {

				mHandler.postDelayed(mRunnableStartCamera2, 0);
			}
		}
	};
	/**
	 * Finishes bringing the camera up on the main thread. It sizes the UI, reads the focal length,
	 * rebuilds the exposure menu, switches HD for the front camera, limits HDR, re-applies the
	 * exposure lock, reports onCameraStarted and replays a pending exposure choice.
	 */
	private Runnable mRunnableStartCamera2 = new DebugRunnable(1){
		public void run() {
			// Try to initialize Camera
			try {
				// Any exception, including the missing-camera case, marks the camera unusable and
				// clears it. onCameraStarted is still reported below.
				if (!dmdCapture2.hasCamera())
					throw new IllegalStateException("Camera returned null");

				mIsCanUseCamera = true;
			} catch (final Exception e) {
				mIsCanUseCamera = false;
				dmdCapture2.setCam(null);
			}

			// If there is available camera
			if (mIsCanUseCamera) {
				// If camera controls (HD, HDR, EXP) are showing
				if (mIsCameraControlsShown)
					mLinearLayoutIcons.setVisibility(View.VISIBLE);
				initCamera();
				updateCameraUI(mWidthCamera, mHeightCamera);
				dmdCapture2.calculateDefaultFocalLength();

				FocalLengthReader.readFocalLength(mIsFrontCamera);
				// Only sets a request; the GL thread pushes the new focal length to Core on its
				// next frame.
				mIsUpdateF35 = true;

				initializeExposureControl(mContext);

				// If it is front camera
				if (mIsFrontCamera) {
					// If HD is selected for back camera
					if (mIsShootingHD) {
						setResolutionSD();
						mWasShootingHD = true;
					}
				} else {
					// Then set HD if it was selected
					if (mWasShootingHD) {
						setResolutionHD();
						mWasShootingHD = false;
					}

					// Set back camera HDR if it was selected
					final boolean canUseHDR = (Globals.isRotatorMode || DMDHDR
							.handheldHDR()) && DMDHDR.isHDRSupported();
					mIsShootingHDR = mIsShootingHDR && canUseHDR;
					dmdCapture2.setHDRStatus(mIsShootingHDR);
				}

				// If exposure is locked
				if (mSelectedExpModeID == Globals.EXPOSURE_LOCKED)
					dmdCapture2.setAutoExposureLockStatus(true);
			}

			// report on started
			if (mCallbackInterface != null)
				mCallbackInterface.onCameraStarted();
			
			// Globals.EXPOSURE_USERCHOISE holds a choice made through a setExposure method.
			// onExposureItemClicked resets it to NONE once applied, so a choice made while the
			// menu had no matching item is applied here after the menu is rebuilt.
			if(Globals.EXPOSURE_USERCHOISE != Globals.EXPOSURE_NONE)
			{
				if(Globals.EXPOSURE_USERCHOISE==Globals.EXPOSURE_AUTO)
				{
					setExposureAuto();
				} else {
					if(Globals.EXPOSURE_USERCHOISE==Globals.EXPOSURE_LOCKED)
					{
						setExposureLocked();
					} else {
						if(Globals.EXPOSURE_USERCHOISE==Globals.EXPOSURE_LOCKED_START)
						{
							setExposureLockedOnFirst();
						}else{
							if(Globals.EXPOSURE_USERCHOISE==Globals.EXPOSURE_HDR)
							{
								setExposureHDR();
							}
						}
					}
				}
				
			}
		
		}
	};

	/**
	 * Makes refreshStatus post the stop-and-stitch runnable only once per session; startCapturing
	 * clears it.
	 */
	private boolean mHasCalledFinishShooting = false;
	/**
	 * reset reason: 0 (stop shooting), 3 (reset), 4 (restart shooting)
	 */
	private int mResetReason = 0;

	/**
	 * True from a picture request until its JPEG arrives. While set, refreshStatus takes no new
	 * picture but keeps the session going.
	 */
	private boolean mIsTakingPicture = false;
	/**
	 * Handles each JPEG. It reads the exposure, tells Core the photo is ready, snapshots Core's
	 * angles into an ImageItem that is queued for stitching, and reports the shot. In rotator mode
	 * it then starts the next rotation.
	 */
	private JPEGPictureCallback2 mJPEGPictureCallback2 = new JPEGPictureCallback2() {

		@Override
		public void onPictureTaken(final byte[] data) {
			// If user pressed stop
			if (shootingStopped)
				dmdCapture2.forceStopShooting(null, null);
			else {
				if (!dmdCapture2.getIsDMDHDREnabled()) {

					try {
						File.createTempFile("IMG_", "_captured.jpeg", mContext.getExternalCacheDir());
					} catch (final Exception e) {
					}

				}
				// Core reads the exposure from the JPEG bytes before photoReady, so photoReady
				// sees this shot's exposure.
				Core.readExposure(data);

				// Continuous shooting passes an exposure time of 0, rotator mode passes the forced
				// exposure time, and handheld mode uses plain photoReady.
				if (mIsContinuousShooting)
					Core.photoReady1(mIsFrontCamera, 0);
				else if (Globals.isRotatorMode)
				{
					Core.photoReady1(mIsFrontCamera, Globals.getForcedExposureTime());
				} else {
					Core.photoReady(mIsFrontCamera);
				}
				// getr, getp, gety1 and gety2 are read right after photoReady, so the queued image
				// carries Core's values for this shot.
				final ImageItem imageItem = new ImageItem(data,
						mCameraPictureFormat, mCameraPictureSizeWidth,
						mCameraPictureSizeHeight, Core.getr(), Core.getp(),
						Core.gety1(), Core.gety2());
				// ConcurrentLinkedQueue, because this callback offers items and the GL thread
				// polls them.
				Globals.mListImageItems.offer(imageItem);

				// With stitching while shooting, the GL thread is asked to load a queued image on
				// its next frame instead of waiting for the final stitch.
				if (Globals.IS_STITCH_WHILE_SHOOTING && mIsCapturing) {
					mIsStitchCurrentImage = true;
					mViewerGLView.requestRender();
				}

				// Cleared before reporting so the next refreshStatus may request another picture.
				mIsTakingPicture = false;

				// Delegate call
				if (mCallbackInterface != null) {
					UIHandler.post(new DebugRunnable(2){
						public void run() {
							mCallbackInterface.photoTaken();

						}
					});

					// Rotator mode: while fewer than nbShots pictures exist, a new session id is
					// drawn and the turntable turns one more step of rotationAngle. This happens
					// only when a callback interface is set.
					if (Globals.isRotatorMode && Globals.mNumberShotImages < Globals.nbShots)
					{
						sessionID = UUID.randomUUID();
						rotator.rotateHack(true, speed, Globals.rotationAngle, sessionID); // in degrees

					}
				}
				// SERIAL_EXECUTOR writes originals one at a time, in capture order.
				if (mIsExportOri) {
					final SaveOriAsyncTask saveOriAsyncTask = new SaveOriAsyncTask();
					saveOriAsyncTask.executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR, imageItem);

				}
				
			}

		}

	};

	/**
	 * Latest Core.deviceVertical reading. mIsDeviceVertical is the value last reported to the
	 * callback.
	 */
	private boolean mIsVertical = false;
	/**
	 * Both handlers post to the main looper. fakeSensorUIHandler carries refreshStatus calls from
	 * the fake-gyro timer thread.
	 */
	private Handler UIHandler = null;
	private Handler fakeSensorUIHandler = null;

	/**
	 * Converts decimal degrees to an EXIF-style rational string, truncating each part. Example:
	 * 48.8566 gives 48, then 0.8566*60 = 51.396, so 51, then 0.396*60 = 23.76, so 23, giving
	 * "48/1,51/1,23/1". For negative input only the degrees keep the sign.
	 */
	private String decimalToDMS(final double coord) {
		final double mod1 = coord % 1;
		int intPart = (int) coord;
		final String degrees = String.valueOf(intPart);

		final double tempMinutes = mod1 * 60;
		final double mod2 = tempMinutes % 1;
		intPart = (int) tempMinutes;
		if (intPart < 0)
			intPart *= -1;
		final String minutes = String.valueOf(intPart);

		final double tempSeconds = mod2 * 60;
		intPart = (int) tempSeconds;
		if (intPart < 0)
			intPart *= -1;
		final String seconds = String.valueOf(intPart);

		return degrees + "/1," + minutes + "/1," + seconds + "/1";
	}

	// auto focus callback
	private AutoFocusCallback2 mAutoFocusCallback2 = new AutoFocusCallback2() {
		@Override
		public void onAutoFocus(final boolean isSuccess) {
			if (shootingStopped == true)
				return;

			mIsFocusing = false;
			if (mIsVertical) {
				// Delegate call

				if (mCallbackInterface != null)
					UIHandler.post(new DebugRunnable(3){
						public void run() {
							mCallbackInterface.takingPhoto();
						}
					});

				// Auto focus result
				// So capture image
				dmdCapture2.takePicture(mJPEGPictureCallback2);
			} else
				finishShooting();
		}
	};

	/**
	 * Posted by refreshStatus, so finishShooting runs on mHandler's thread and not inside the
	 * sensor callback.
	 */
	private Runnable mStopCapturingAndStitchRunnable = new DebugRunnable(4){
		public void run() {
			finishShooting();
		}
	};

	/**
	 * Posted by the GL thread after Core.finishStitching. It reports the final fovx, removes the
	 * progress bar and merges location and shot metadata into other.txt in the panorama folder.
	 */
	private Runnable mFinishedStitching = new DebugRunnable(5){
		public void run() {
			// Report stitching is completed (just to dismiss any
			// loading indicator)
			if (mCallbackInterface != null) {
				final HashMap<String, Object> dict = new HashMap<String, Object>();
				dict.put(FinishShootingEnum.fovx.name(), Globals.mFovX);
				mCallbackInterface.stitchingCompleted(dict);
			}

			// Remove the stitching progress bar when finished
			if (mProgressBar.getParent() != null)
				mRelativeLayoutPreview.removeView(mProgressBar);

			// Save the coordinates and shot properties into the
			// panorama folder
			final LinkedHashMap<String, String> other = loadLinkedHashMap();
			other.put("longitude", Globals.LOCATION_LONGITUDE + "");
			other.put("latitude", Globals.LOCATION_LATITUDE + "");
			other.put("altitude", Globals.LOCATION_ALTITUDE + "");
			// Seconds since the epoch, stored as a string.
			other.put("ctime", System.currentTimeMillis() / 1000 + "");
			other.put("heading", Globals.LOCATION_FIRST_SHOT_HEADING + "");
			other.put("loc_name", Globals.LOCATION_NAME);
			other.put("loc_desc", Globals.LOCATION_DESCRIPTION);

			// If it is shooting HDR
			if (mIsShootingHDR) {
				other.put("loc_tags", "HDR");
				other.put("HDR", "True");
			}

			// If it is shooting HD
			if (mIsShootingHD)
				other.put("HD", "True");

			saveLinkedHashMap(other);

		}
	};

	/**
	 * Runs after the GL thread reset Core. The panorama folder is deleted on the thread pool, or
	 * here first on a restart (reason 4), which starts shooting into the same path.
	 */
	private Runnable mFinishedReset = new DebugRunnable(6){
		public void run() {
			// Delete temp stitching folder
			final DeletePanoFolderAsyncTask deletePanoFolderAsyncTask = new DeletePanoFolderAsyncTask();
			if (mResetReason == Globals.RESET_RESTART)
				deletePanoFolderAsyncTask.doInBackground(mPanoramaPath);
			else
				deletePanoFolderAsyncTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mPanoramaPath);

			// Only a restart does more than delete the folder. It reshoots into the same path, and
			// startShooting still requires mIsCanStartShooting.
			switch (mResetReason) {
			// restart shooting
			case Globals.RESET_RESTART:
				startShooting(mPanoramaPath);
				break;
			}

			// reset reason already handled
			mResetReason = 0;
		};
	};

	/**
	 * Posted once the GL thread has cleared Core. The GL view is always paused and released. The
	 * camera, sensors and layout are released, and onFinishRelease reported, only when a callback
	 * interface is set.
	 */
	private Runnable mFinishedReleasing = new DebugRunnable(7){
		public void run() {
			mViewerGLView.onPause();
			mViewerGLView.release();
			// report on finished release
			if (mCallbackInterface != null) {
				mSensorService.releaseResources();
				mViewerGLView.releaseResources();
				dmdCapture2.releaseResources();
				mRelativeLayoutPreview.removeAllViews();

				mCallbackInterface.onFinishRelease();

			}

		};
	};

	/**
	 * Delivers the verticality as 1 or 0. refreshStatus posts it only on a change or after a
	 * forced report.
	 */
	private Runnable mRunnableUpdateIsVerticalDelegate = new DebugRunnable(8){
		public void run() {
			if (mCallbackInterface != null)
				mCallbackInterface.deviceVerticalityChanged(mIsDeviceVertical ? 1
						: 0);
		}
	};

	private Runnable mRunnableReportCompassInterferenceToDelegate = new DebugRunnable(9){
		public void run() {

			if (mCallbackInterface != null) {
				final HashMap<String, Object> dict = new HashMap<String, Object>();
				dict.put(CompassActionEnum.kDMDCompassInterference.name(),
						Boolean.valueOf(true));
				mCallbackInterface.compassEvent(dict);
			}
		};
	};

	/**
	 * Posted on every refreshStatus. In rotator mode mDirection is -1, set by the fake-gyro timer.
	 */
	private Runnable mRunnableUpdateDirection = new DebugRunnable(10){
		public void run() {

			if (mCallbackInterface != null)
				mCallbackInterface.onDirectionUpdated(mDirection);

		};
	};

	/**
	 * Builds the file names of exported originals. It is created in initShooter, so
	 * SaveOriAsyncTask needs initShooter first.
	 */
	private SimpleDateFormat mSimpleDateFormat;

	/**
	 * Overload that keeps the HD/HDR/EXP camera controls hidden.
	 */
	public ViewGroup initShooter(final Context context,
			final CallbackInterfaceShooter callbackInterface,
			final int displayRotation, final boolean showYinYang) {
		return initShooter(context, callbackInterface, displayRotation,
				showYinYang, false);
	}

	/**
	 * Builds everything a session needs and returns the root view for the caller to add to its
	 * layout. context must be an Activity, because of the cast below. The camera itself is opened
	 * later by startCamera, and Core is initialized on the GL thread's first frame.
	 */
	public ViewGroup initShooter(final Context context,
			final CallbackInterfaceShooter callbackInterface,
			final int displayRotation, final boolean showYinYang,
			final boolean showCameraControls) {
		mContext = context;
		mCallbackInterface = callbackInterface;

		// Folder used by the engine
		final File engineDir = new File(Environment.getExternalStorageDirectory()
				+ "/.dmddata/" + mContext.getPackageName());
		boolean isEngineDirExist;
		if (!engineDir.exists())
			isEngineDirExist = engineDir.mkdirs();
		else
			isEngineDirExist = true;
		engineFolder = isEngineDirExist ? Environment.getExternalStorageDirectory()
				+ "/.dmddata/" + mContext.getPackageName() : null;

		// In rotator mode the rotator delegate is installed now, before the views exist.
		if (Globals.isRotatorMode)
			setRotatorSub();

		// Store HD mode selected before the shooter was initialized
		if (updateHDSharedPref) {
			final SharedPreferences settings = mContext.getSharedPreferences(
					"DMDPref_Library", Context.MODE_PRIVATE);
			final SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putBoolean("HD_MODE", mIsShootingHD);
			settingsEditor.commit();
		}
		updateHDSharedPref = false;

		dmdCapture2 = new DMD_Capture2(mContext, mCamera2Callback);
		UIHandler = new Handler(mContext.getMainLooper());
		fakeSensorUIHandler = new Handler(mContext.getMainLooper());

		// dmdCapture2 exists by now, so these calls no longer set updateHDSharedPref.
		if (!Globals.IS_HD2)
			setResolutionSD();
		else
			setResolutionHD();

		Core.mContext = mContext.getApplicationContext();
		mCallbackInterface = callbackInterface;
		// The yin-yang view is hidden only when Core reports white-labeling and the caller asked
		// not to show it.
		mIsYinYangShown = showYinYang || !Core.isWhiteLabeled();
		mIsCameraControlsShown = showCameraControls;
		mIsCapturing = false;

		loadSettings();

		dmdCapture2.setCamType(1);
		mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss_SSS");

		mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mDisplayMetrics);

		mIsAutoFocusSupported = context.getPackageManager().hasSystemFeature(
				"android.hardware.camera.autofocus");

		// Screen size in portrait orientation
		if (displayRotation != 0 && displayRotation != 2) {
			Globals.SCREEN_WIDTH = mDisplayMetrics.heightPixels;
			Globals.SCREEN_HEIGHT = mDisplayMetrics.widthPixels;
		} else {
			Globals.SCREEN_WIDTH = mDisplayMetrics.widthPixels;
			Globals.SCREEN_HEIGHT = mDisplayMetrics.heightPixels;
		}
		Globals.SCREEN_ASPECT_RATIO = (double) Globals.SCREEN_HEIGHT
				/ Globals.SCREEN_WIDTH;

		mSensorService = new SensorService(context, mSensorServiceCallback);

		mRelativeLayoutPreview = new RelativeLayout(context);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mRelativeLayoutPreview.setLayoutParams(params);

		mLinearLayoutIcons = new LinearLayout(context);
		mLinearLayoutIcons.setId(mLinearLayoutIconsID);
		if (Globals.isTablet()) {
			mLinearLayoutIcons.setOrientation(LinearLayout.VERTICAL);
			final RelativeLayout.LayoutParams paramsLL = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mLinearLayoutIcons.setLayoutParams(paramsLL);
		} else {
			mLinearLayoutIcons.setOrientation(LinearLayout.HORIZONTAL);
			final RelativeLayout.LayoutParams paramsLL = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mLinearLayoutIcons.setLayoutParams(paramsLL);
		}

		// Camera preview keeps a 16:9 ratio
		final FrameLayout frameLayout = new FrameLayout(mContext);
		final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		// Screens taller than 16:9 fill the height, and the wider preview is cropped by centring.
		// Example: 1080x2400 gives a 1350x2400 preview. A 1080x1920 screen fills the width, giving
		// 1080x1920.
		final boolean useHeight = screenWidth < screenHeight * 9.0 / 16.0
				&& screenHeight > screenWidth * 16.0 / 9.0;
		final FrameLayout.LayoutParams paramsPreview;
		if (useHeight)
			paramsPreview = new FrameLayout.LayoutParams(
					(int) (screenHeight * 9.0 / 16.0), screenHeight);
		else
			paramsPreview = new FrameLayout.LayoutParams(screenWidth,
					(int) (screenWidth * 16.0 / 9.0));
		dmdCapture2.getCameraPreview().setLayoutParams(paramsPreview);
		frameLayout.addView(dmdCapture2.getCameraPreview());
		final RelativeLayout.LayoutParams paramsFrame = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.setLayoutParams(paramsFrame);
		paramsFrame.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsFrame.addRule(RelativeLayout.CENTER_VERTICAL);
		mRelativeLayoutPreview.addView(frameLayout);

		dmdCapture2.initHDRStuff(mContext, mRelativeLayoutPreview);

		// The 1x1 view at the bottom-right gives Core a GL context and render thread. With buffer
		// swap disabled, nothing it draws is shown.
		mViewerGLView = new ViewerGLView(context, mRenderer);
		final RelativeLayout.LayoutParams paramsGL = new RelativeLayout.LayoutParams(1, 1);
		paramsGL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsGL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mViewerGLView.setLayoutParams(paramsGL);
		// render when dirty
		mViewerGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mViewerGLView.disableBufferSwap();
		if (mViewerGLView.getParent() == null)
			mRelativeLayoutPreview.addView(mViewerGLView);

		// The focal length is read here so the first-frame Core init can pass it to Core.setF35.
		FocalLengthReader.readFocalLength(mIsFrontCamera);
		// Consumed by the first onDrawFrame, which initializes Core.
		mIsInit = true;
		mIsRelease = false;

		mYinYangGLView = new YinYangGLView(context);
		mYinYangGLView.setIsGyroscope(mSensorService.hasGyroscope());
		// Z-order on top keeps the overlay surface drawn above the camera preview.
		mYinYangGLView.setZOrderOnTop(true);
		mYinYangGLView.setVisibility(mIsYinYangShown ? View.VISIBLE : View.GONE);
		// Sizing example: with SCREEN_WIDTH 1080 and a margin percentage of 0.1, the margin is
		// 108. The view is then 864 wide and 864 times the yin-yang ratio high.
		final int _yinYangLeftRightMargin = (int) Math.round(Globals.SCREEN_WIDTH
				* Globals.YIN_YANG_LEFT_RIGHT_MARGIN_PERCENTAGE);
		final double _yinYangRatio = Globals.isTablet() ? Globals.YIN_YANG_RATIO_TABLET
				: Globals.YIN_YANG_RATIO;
		final int _yinYangHeight = (int) Math
				.round((Globals.SCREEN_WIDTH - (_yinYangLeftRightMargin * 2))
						* _yinYangRatio);
		final RelativeLayout.LayoutParams paramsYinYang = new RelativeLayout.LayoutParams(
				Globals.SCREEN_WIDTH - (_yinYangLeftRightMargin * 2), _yinYangHeight);
		paramsYinYang.topMargin = (int) (Globals.SCREEN_HEIGHT * Globals.YIN_YANG_TOP_MARGIN_PERCENTAGE);
		paramsYinYang.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsYinYang.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mYinYangGLView.setLayoutParams(paramsYinYang);
		mRelativeLayoutPreview.addView(mYinYangGLView);

		mRelativeLayoutPreview.addView(mLinearLayoutIcons);
		mLinearLayoutIcons.setFocusable(false);
		mLinearLayoutIcons.setVisibility(mIsCameraControlsShown ? View.VISIBLE
				: View.GONE);

		// With HDR loaded from the settings, auto white balance and auto exposure are left
		// unlocked.
		if (mIsShootingHDR)
			dmdCapture2.setAutoWhiteBalanceLockStatus(false);

		// Exposure control
		mExposureManager = new ExposureManager(context);
		mQuickActionExp = new QuickAction(context);
		mQuickActionExp.setTitle(context.getResources().getString(
				Globals.getResourseIdByName(context.getPackageName(), "string", "exp")));
		mQuickActionExp.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);

		mImageViewExposure = new ImageView(context);
		mImageViewExposure.setOnTouchListener(mOnTouchListenerExposure);
		mImageViewExposure.setId(mImageViewExposureID);
		final LinearLayout.LayoutParams paramsExp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (!Globals.isTablet())
			paramsExp.weight = 1.0f;
		else
			paramsExp.bottomMargin = 10;
		mImageViewExposure.setImageDrawable(context.getResources().getDrawable(
				Globals.getResourseIdByName(context.getPackageName(), "drawable", "exp_auto")));
		mImageViewExposure.setLayoutParams(paramsExp);

		mQuickActionExp.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(final QuickAction source, final int pos,
					final int actionId) {
				final ActionItem actionItem = source.getActionItem(pos);
				onExposureItemClicked(actionItem, pos);
			}
		});

		if (mIsShootingHDR)
			dmdCapture2.setAutoExposureLockStatus(false);

		// Index 0 here; initializeExposureControl re-adds it there if it was removed.
		mLinearLayoutIcons.addView(mImageViewExposure, 0);

		// Default sub-folder for exported originals, taken from the app label.
		Globals.ORI_FOLDER_NAME = context.getString(context.getApplicationInfo().labelRes);

		// Bound to the looper of the thread calling initShooter. The GL thread and the sensor
		// callbacks post their results here.
		mHandler = new Handler();

		// Created once and shared through Globals across shooter instances.
		if (Globals.mListImageItems == null)
			Globals.mListImageItems = new ConcurrentLinkedQueue<ImageItem>();

		// Stitching progress bar
		mProgressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		final RelativeLayout.LayoutParams paramsProgress = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsProgress.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsProgress.addRule(RelativeLayout.CENTER_VERTICAL);
		mProgressBar.setLayoutParams(paramsProgress);

		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// A GPS fix always replaces the stored location, marks it as GPS and starts a name lookup
		// on the thread pool.
		mLocationListenerGPS = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				Globals.LOCATION_LONGITUDE = location.getLongitude();
				Globals.LOCATION_LATITUDE = location.getLatitude();
				Globals.LOCATION_ALTITUDE = location.getAltitude();
				Globals.LOCATION_TIME = location.getTime();
				Globals.LOCATION_IS_GPS = true;

				final GetLocationName getLocationName = new GetLocationName(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getLocationName.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							Globals.LOCATION_LATITUDE, Globals.LOCATION_LONGITUDE);
				else
					getLocationName.execute(Globals.LOCATION_LATITUDE,
							Globals.LOCATION_LONGITUDE);
			}

			@Override
			public void onStatusChanged(final String provider, final int status,
					final Bundle extras) {
			}

			@Override
			public void onProviderEnabled(final String provider) {
			}

			@Override
			public void onProviderDisabled(final String provider) {
			}
		};

		mLocationListenerNetwork = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				// Network location is used only if there is no recent GPS location
				boolean isUpdate = false;
				// Example: a GPS fix at time T blocks network fixes until T+120000 ms. A network
				// fix at T+150000 replaces it and clears LOCATION_IS_GPS, and after that every
				// network fix is taken until GPS reports again.
				if (!Globals.LOCATION_IS_GPS)
					isUpdate = true;
				else if (Globals.LOCATION_TIME == 0
						|| location.getTime() - Globals.LOCATION_TIME > 120000)
					isUpdate = true;

				if (isUpdate) {
					Globals.LOCATION_LONGITUDE = location.getLongitude();
					Globals.LOCATION_LATITUDE = location.getLatitude();
					Globals.LOCATION_ALTITUDE = location.getAltitude();
					Globals.LOCATION_TIME = location.getTime();
					Globals.LOCATION_IS_GPS = false;

					final GetLocationName getLocationName = new GetLocationName(context);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						getLocationName.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								Globals.LOCATION_LATITUDE, Globals.LOCATION_LONGITUDE);
					else
						getLocationName.execute(Globals.LOCATION_LATITUDE,
								Globals.LOCATION_LONGITUDE);
				}
			}

			@Override
			public void onStatusChanged(final String provider, final int status,
					final Bundle extras) {
			}

			@Override
			public void onProviderEnabled(final String provider) {
			}

			@Override
			public void onProviderDisabled(final String provider) {
			}
		};

		// This only turns stitching while shooting on. On a single core the flag keeps its earlier
		// value, which setStitchingAfterShooting can also set.
		if (Globals.getNumCores() > 1)
			Globals.IS_STITCH_WHILE_SHOOTING = true;

		return mRelativeLayoutPreview;
	}

	/**
	 * Applies a menu choice. HDR is refused where unusable, with false returned. Otherwise the
	 * choice is reported, radio states are updated, the lock or HDR is applied to the camera, the
	 * choice is saved and any pending choice is cleared.
	 */
	private boolean onExposureItemClicked(final ActionItem actionItem, final int pos) {
		// HDR can not be selected in handheld mode without handheld HDR
		if (!Globals.isRotatorMode && !DMDHDR.handheldHDR()
				&& actionItem.getActionId() == Globals.EXPOSURE_HDR) {
			mQuickActionExp.getListRadioButtons().get(pos)
					.setChecked(false);
			return false;
		}

		if (mCallbackInterface != null) {
			switch (actionItem.getActionId()) {
			case Globals.EXPOSURE_AUTO:
				mCallbackInterface
						.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
				break;
			case Globals.EXPOSURE_LOCKED:
				mCallbackInterface
						.onExposureChanged(DMD_Capture.ExposureMode.LOCKED);
				break;
			case Globals.EXPOSURE_LOCKED_START:
				mCallbackInterface
						.onExposureChanged(DMD_Capture.ExposureMode.LOCKED_START);
				break;
			case Globals.EXPOSURE_HDR:
				mCallbackInterface
						.onExposureChanged(DMD_Capture.ExposureMode.HDR);
				break;
			default:
				mCallbackInterface
						.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
				break;
			}
		}

		// Update checked state
		int itemPos = 0;
		for (final ActionItem iExpItem : mQuickActionExp.getListActionItems()) {
			if (iExpItem.getActionId() != actionItem.getActionId()) {
				iExpItem.setSelected(false);
				mQuickActionExp.getListRadioButtons().get(itemPos)
						.setChecked(false);
			} else {
				iExpItem.setSelected(true);
				mQuickActionExp.getListRadioButtons().get(itemPos)
						.setChecked(true);
			}
			itemPos++;
		}

		// HDR is switched off first and re-enabled only for the HDR choice, so any other choice
		// ends HDR shooting.
		if (dmdCapture2.hasPreview()) {
			mIsShootingHDR = false;
			dmdCapture2.setHDRStatus(mIsShootingHDR);
			if (actionItem.getActionId() == Globals.EXPOSURE_LOCKED) {
				dmdCapture2.setAutoExposureLockStatus(true);
			} else if (actionItem.getActionId() == Globals.EXPOSURE_HDR) {
				dmdCapture2.setAutoExposureLockStatus(false);
				mIsShootingHDR = isHDRSupported();
				dmdCapture2.setHDRStatus(mIsShootingHDR);
			}
		}

		// Set item icon
		mImageViewExposure.setImageDrawable(actionItem.getImage());
		mSelectedExpModeID = actionItem.getActionId();
		// Only LOCKED locks exposure at this point. LOCKED_START stays unlocked until
		// startCapturing locks it at the first shot.
		dmdCapture2.setAutoExposureLockStatus(mSelectedExpModeID == Globals.EXPOSURE_LOCKED);

		saveSettings();
		// Clearing the pending choice stops mRunnableStartCamera2 from replaying it.
		Globals.EXPOSURE_USERCHOISE = Globals.EXPOSURE_NONE;
		return true;
	}

	/**
	 * Creates the shared rotator once and sets this instance as its controller and delegate.
	 * Protocol: startShooting turns once with isFirstRotation true, and capture starts when that
	 * rotation finishes. Each later rotation, started from the JPEG callback, sends simulated gyro
	 * motion while turning and forces a shot when it stops.
	 */
	private void setRotatorSub()
	{
		if(rotator == null)
		{
			rotator = new VRkitRotatorManager();
			
			rotator.initBluetooth(mContext);
		
		}
		VRkitRotatorManager.currentController = this;
		
		
		final DMD_Capture capture = this;
		
		rotator.setDelegate(new VRkitRotatorManagerDelegate() {

			@Override
			public void VRkitRotatorManagerConnectedToRotator() {

				mCallbackInterface.onRotatorConnected();
			}

			@Override
			public void VRkitRotatorManagerDisconnectedFromRotator() {

				mCallbackInterface.onRotatorDisconnected();

				// if disconnected try to reconnect
				if (allowRescan == true)
					UIHandler.postDelayed(new DebugRunnable(12){
						public void run() {
							if (Globals.isRotatorMode && allowRescan) {
								rotator.startBluetoothConnection(device, mContext);
							}
						}
					}, 1000);

			}

			@Override
			public void VRkitRotatorManagerFoundDevice(BluetoothDevice _device) {

				// Remembered so later connections skip the scan.
				device = _device;
				rotator.startBluetoothConnection(device, mContext);
			}

			@Override
			public DMD_Capture VRkitRotatorManagerController() {
				return capture;
			}

			@Override
			public void VRkitRotatorManagerStartedRotating(UUID sessionID) {

				mCallbackInterface.onStartedRotating();
				// The first rotation only positions the device, so no simulated motion is sent for
				// it.
				if (isFirstRotation == false)
				{
					startFakingRotateGyro();
				}
			}

			@Override
			public void VRkitRotatorManagerFinishedRotating(UUID _sessionID) {
				if (isFirstRotation == false)
				{
					stopFakingRotateGyro();
				}
				mCallbackInterface.onFinishedRotating();

				// Capture starts only after the first rotation and only if its session id is the
				// one set by startShooting. stopShooting sets sessionID to null, so a stopped
				// session does not start.
				if(_sessionID == sessionID && isFirstRotation == true)
				{
					UIHandler.post(new DebugRunnable(13){
						public void run() {
							if(shootingStopped == false)
								startShootingSub();
						}
					});
				}
			
				// Every later rotation counts as a shooting rotation.
				isFirstRotation = false;
				
			}

		});	
	}
	
	/**
	 * Returns 0 while the controls are hidden, even though the bar still exists.
	 */
	public int getControlsHeight() {
		return mIsCameraControlsShown ? mLinearLayoutIcons.getHeight() : 0;
	}
	/**
	 * In rotator mode this installs the delegate and allows reconnects. It scans when no device is
	 * known and reconnects otherwise, then asks the GL thread to start the simulated gyroscope.
	 */
	public void setRotator()
	{
		if(Globals.isRotatorMode == true)
		{

			setRotatorSub();
			allowRescan = true;
			
			
			if(device == null)
			{
				rotator.startScanForNearbyRotators();
			} else {
				rotator.startBluetoothConnection(device, mContext);
			}
			
			mIsInitFakingGyro = true;
			mViewerGLView.requestRender();

		}
	}
	private boolean isFirstRotation = true;
	/**
	 * Defaults: AUTO exposure, HD on, HDR off. The WAS_ flags restore selections made for the back
	 * camera.
	 */
	private void loadSettings() {
		// Read saved settings
		final SharedPreferences settings = mContext.getSharedPreferences(
				"DMDPref_Library", Context.MODE_PRIVATE);
		mSelectedExpModeID = settings.getInt("EXP_MODE",
				Globals.EXPOSURE_AUTO);
		mIsShootingHD = settings.getBoolean("HD_MODE", true);
		mIsShootingHDR = settings.getBoolean("HDR_MODE", false);
		mWasShootingHDR = settings.getBoolean("WAS_HDR_MODE", false);
		mWasShootingHD = settings.getBoolean("WAS_HD_MODE", false);
	}

	/**
	 * Skipped while mContext is null, which happens after an equi has been generated with a
	 * viewer.
	 */
	private void saveSettings() {
		if (mContext != null) {

			// Read saved settings
			final SharedPreferences settings = mContext.getSharedPreferences(
					"DMDPref_Library", Context.MODE_PRIVATE);

			// Edit settings
			final SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putInt("EXP_MODE",
					mSelectedExpModeID);
			settingsEditor.putBoolean("HD_MODE", mIsShootingHD);
			settingsEditor.putBoolean("HDR_MODE", mIsShootingHDR);
			settingsEditor.putBoolean("WAS_HDR_MODE", mWasShootingHDR);
			settingsEditor.putBoolean("WAS_HD_MODE", mWasShootingHD);

			settingsEditor.commit();
		}
	}

	private void initCamera() {
		// If camera exist
		if (dmdCapture2.hasCamera()) {
			dmdCapture2.setBackgroundColor(0);
			// Set preview camera
			dmdCapture2.setPreviewCamera(dmdCapture2.getCam());
		}

	}

	/**
	 * Fits the camera preview ratio into the given layout size and sizes the yin-yang view to the
	 * fitted width. Example (phone): a 1920x1080 preview gives ratio 1.78 and a 1080x2400 layout
	 * gives 2.22. Because 1.78 < 2.22, the fitted height is 1080*1.78, about 1920, and the width
	 * stays 1080.
	 */
	public void updateCameraUI(final int width, final int height) {
		mWidthCamera = width;
		mHeightCamera = height;

		// If camera exist
		if (dmdCapture2.hasCamera()) {
			mCameraPreviewSizeWidth = dmdCapture2.getPreviewSize()
					.getWidth();
			mCameraPreviewSizeHeight = dmdCapture2.getPreviewSize()
					.getHeight();
			mCameraPreviewFormat = ImageFormat.JPEG;

			mCameraPictureFormat = ImageFormat.JPEG;

			// Tablets shoot landscape, so the preview ratio is inverted there.
			final double _previewRatio = Globals.isTablet() ? (double) mCameraPreviewSizeHeight
					/ mCameraPreviewSizeWidth
					: (double) mCameraPreviewSizeWidth
							/ mCameraPreviewSizeHeight;
			final double _layoutRatio = (double) height / width;
			int _width = width;
			int _height = height;

			if (_previewRatio < _layoutRatio)
				_height = (int) (_width * _previewRatio);
			else if (_previewRatio > _layoutRatio)
				_width = (int) (_height * (1.0 / _previewRatio));

			// The root layout itself fills its parent; only the yin-yang view uses the fitted
			// size.
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mRelativeLayoutPreview.setLayoutParams(params);

			final int _yinYangLeftRightMargin = (int) Math.round(_width
					* Globals.YIN_YANG_LEFT_RIGHT_MARGIN_PERCENTAGE);

			final int _yinYangHeight = (int) Math
					.round((_width - (_yinYangLeftRightMargin * 2))
							* (Globals.isTablet() ? Globals.YIN_YANG_RATIO_TABLET
									: Globals.YIN_YANG_RATIO));

			final RelativeLayout.LayoutParams paramsYinYang = new RelativeLayout.LayoutParams(
					_width - (_yinYangLeftRightMargin * 2), _yinYangHeight);
			paramsYinYang.topMargin = (int) (_height * Globals.YIN_YANG_TOP_MARGIN_PERCENTAGE);
			paramsYinYang.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			paramsYinYang.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mYinYangGLView.setLayoutParams(paramsYinYang);
		}
	}

	/**
	 * Call on resume, after initShooter. It reconnects the rotator, asks for GPS and network fixes
	 * every 3 s and seeds the location from the last GPS fix. When no camera is open it resumes
	 * the GL view, sensors and yin-yang rendering. dmdCapture2.onResume opens the camera, and
	 * mCamera2Callback continues from there.
	 */
	public void startCamera(final Context _context, final int _widthCamera,
			final int _heightCamera) {
		mContext = _context;
		
		// Rotator mode relies on rotator having been created by setRotatorSub.
		if(Globals.isRotatorMode == true)
		{
			allowRescan = true;
			
			
			if(device == null)
			{
				rotator.startScanForNearbyRotators();
			} else {
				rotator.startBluetoothConnection(device, mContext);
			}
			
			mIsInitFakingGyro = true;
			mViewerGLView.requestRender();

		}
		
		// Cleared so the coming onCameraReady is not ignored.
		isStoppedCam = false;
		mWidthCamera = _widthCamera;
		mHeightCamera = _heightCamera;

		try {

			// Any exception, such as a missing permission or provider, is ignored, and shooting
			// goes on without location.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0,
					mLocationListenerGPS);
		} catch (Exception e) {

		}

		// try to update location do help GPS sooner
		try {

			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 3000, 0, mLocationListenerNetwork);
		} catch (Exception e) {

		}

		Location lastKnownLocation = null;
		try {

			lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {

		}

		// The last GPS fix is handled as if it had just arrived, which also starts the name
		// lookup.
		if (lastKnownLocation != null)
			mLocationListenerGPS.onLocationChanged(lastKnownLocation);

		// Check if camera exist
		if (!dmdCapture2.hasCamera()) {
			mIsRelease = false;
			// Core is re-initialized on the next frame only after a release has cleared
			// mIsCoreInitialized.
			if (!mIsCoreInitialized)
				mIsInit = true;

			mViewerGLView.onResume();

			// Forces the next refreshStatus to report the verticality even if it has not changed.
			mIsReportDeviceVertical = true;
			mSensorService.startService();

			// render continuously
			mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			mYinYangGLView.onResume();

		}

		// Open camera
		dmdCapture2.onResume();

	}

	
	/**
	 * Switches between rotator and handheld use. It disconnects any rotator and stops the
	 * simulated gyroscope, then discards a running session or a pending after-shooting stitch.
	 * Finally it applies the new mode and, in rotator mode, reconnects.
	 */
	public void prepareFlipMode(boolean isSDKRotator)
	{

		if (Globals.isRotatorMode == true) {
			allowRescan = false;
			if (rotator.hasRotator())
			{
				
				try {
					
					rotator.stopScanForNearbyRotators();
					rotator.stopBluetoothConnection();
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
			}
			
			stopFakingGyro();
			
			
		}
		
		// While not capturing, only a stitch still pending in after-shooting mode is cancelled. A
		// running session is always reset with reason 3.
		if (mIsCapturing == false) {
			if (mIsStitch == true && !Globals.IS_STITCH_WHILE_SHOOTING) {
				mIsStitch = false;

				resetCapturing(3);

				// Remove the stitching progress bar if exist
				if (mProgressBar.getParent() != null)
					mRelativeLayoutPreview.removeView(mProgressBar);
			}
		} else {

			// reset
			resetCapturing(3);

		}
		setRotatorMode(isSDKRotator);
		setRotator();
		
	}
	
	/**
	 * Call on pause. Order: disconnect the rotator, cancel a queued camera start, save settings,
	 * stop location and sensors, pause yin-yang, reset any session, release the camera and report
	 * onCameraStopped.
	 */
	public void stopCamera() {
		if (Globals.isRotatorMode == true) {
			if (rotator.hasRotator())
			{
				try {
					allowRescan = false;
					rotator.stopScanForNearbyRotators();
					rotator.stopBluetoothConnection();
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
			
			stopFakingGyro();
			
			
		}
		
		
		// isStoppedCam drops a late onCameraReady, and removeCallbacks cancels a start already
		// posted.
		isStoppedCam = true;

		// Should cancel if there is Runnable struck in camera resume
		mHandler.removeCallbacks(mRunnableStartCamera2);

		// Store the settings
		saveSettings();

		mLocationManager.removeUpdates(mLocationListenerGPS);
		mLocationManager.removeUpdates(mLocationListenerNetwork);

		// Pause compass
		mSensorService.stopService();

		mYinYangGLView.onPause();

		if (mIsCapturing == false) {
			if (mIsStitch == true && !Globals.IS_STITCH_WHILE_SHOOTING) {
				mIsStitch = false;

				resetCapturing(3);

				// Remove the stitching progress bar if exist
				if (mProgressBar.getParent() != null)
					mRelativeLayoutPreview.removeView(mProgressBar);
			}
		} else {

			// reset
			resetCapturing(3);

		}

		// Stops the preview before the camera is locked, detached from the preview and released.
		if (dmdCapture2.hasCamera()) {
			dmdCapture2.stopPreview();
			dmdCapture2.lockCam();
			dmdCapture2.setPreviewCamera(null);
			dmdCapture2.releaseCam();
			dmdCapture2.setCam(null);

		}
		// report on paused
		if (mCallbackInterface != null) {

			mCallbackInterface.onCameraStopped();

		}

	}

	/**
	 * Queues an EquiRect job for the GL thread. Width, max width and logos are unused, and
	 * completion is reported through mRunnableFinishedGeneratingImage.
	 */
	public void genEquiRectAt(final String directory, final int height) {
		mEquiPath = directory;
		mEquiHeight = height;
		mEquiWidth = 0;
		mEquiMaxWidth = 0;
		mEquiCenter = -1;
		mLogoZenith = false;
		mLogoNadir = false;
		mIsGenEquiRect = true;
		equiSpherical = false;
		mViewerGLView.requestRender();
	}

	/**
	 * Same as genEquiRectAt but with the NonHDR flag. If both flags are set, onDrawFrame runs only
	 * the NonHDR job and clears both.
	 */
	public void genEquiRectNonHDRAt(final String directory, final int height) {
		mEquiPath = directory;
		mEquiHeight = height;
		mEquiWidth = 0;
		mEquiMaxWidth = 0;
		mEquiCenter = -1;
		mLogoZenith = false;
		mLogoNadir = false;
		mIsGenEquiRectNonHDR = true;
		equiSpherical = false;
		mViewerGLView.requestRender();
	}
	private boolean equiSpherical = false;
	/**
	 * Queues an equi job with no centre (-1 selects Core.genEqui). Completion is reported through
	 * onFinishGeneratingEqui.
	 */
	public void genEquiAt(final String directory, final int height,
			final int width, final int maxwidth, final boolean logoZenith,
			final boolean logoNadir,boolean _equiSpherical) {
		mEquiPath = directory;
		mEquiHeight = height;
		mEquiWidth = width;
		mEquiMaxWidth = maxwidth;
		mEquiCenter = -1;
		mLogoZenith = logoZenith;
		mLogoNadir = logoNadir;
		mIsGenEqui = true;
		equiSpherical = _equiSpherical;
		mViewerGLView.requestRender();
	}
	public void genEquiAt(final String directory, final int height,
			final int width, final int maxwidth, final boolean logoZenith,
			final boolean logoNadir) {
		mEquiPath = directory;
		mEquiHeight = height;
		mEquiWidth = width;
		mEquiMaxWidth = maxwidth;
		mEquiCenter = -1;
		mLogoZenith = logoZenith;
		mLogoNadir = logoNadir;
		mIsGenEqui = true;
		equiSpherical = false;
		mViewerGLView.requestRender();
	}

	/**
	 * With a centre in degrees, Core.genEqui1 is used. A centre of exactly -1 behaves like the
	 * overloads without one.
	 */
	public void genEquiAt(final String directory, final int height,
			final int width, final int maxwidth, final float centerDegrees,
			final boolean logoZenith, final boolean logoNadir, boolean _equiSpherical) {
		mEquiPath = directory;
		mEquiHeight = height;
		mEquiWidth = width;
		mEquiMaxWidth = maxwidth;
		mEquiCenter = centerDegrees;
		mLogoZenith = logoZenith;
		mLogoNadir = logoNadir;
		mIsGenEqui = true;
		equiSpherical = _equiSpherical;
		mViewerGLView.requestRender();
	}
	
	/**
	 * False until a preview exists.
	 */
	public boolean canShootHDR() {
		return dmdCapture2.hasPreview() ? dmdCapture2
				.isHDRSupported() : false;
	}

	public boolean isShootingHDR() {
		return mIsShootingHDR;
	}

	public boolean canShootHD() {
		return Globals.getNumCores() >= 2;
	}

	/**
	 * Reads Globals.IS_HD2, not mIsShootingHD, so a preference loaded at init is not reflected
	 * here.
	 */
	public boolean isShootingHD() {
		return Globals.IS_HD2;
	}

	/**
	 * Has no effect on a single-core device. Called before initShooter, it marks the choice to be
	 * written to the preferences there.
	 */
	public void setResolutionHD() {
		if (canShootHD()) {
			Globals.IS_HD2 = true;
			Globals.IS_HD = false;
			if (mViewerGLView != null)
				mViewerGLView.requestRender();

			mIsShootingHD = true;
			if(dmdCapture2 == null)
				updateHDSharedPref = true;
		}
	}

	boolean updateHDSharedPref = false;
	/**
	 * On multi-core devices SD sets IS_HD and clears IS_HD2; on a single core both are false.
	 */
	public void setResolutionSD() {

		if (canShootHD() == false) {
			Globals.IS_HD2 = false;
			Globals.IS_HD = false;
		} else {
			Globals.IS_HD2 = false;
			Globals.IS_HD = true;
		}

		if (mViewerGLView != null)
		mViewerGLView.requestRender();
		
		mIsShootingHD = false;
		if(dmdCapture2 == null)
			updateHDSharedPref = true;
	}

	public void setSafeZoneBounds(double lower_bound, double upper_bound) {
		Core.setSafeZoneBounds(lower_bound, upper_bound);
	}

	public void resetSafeZone() {
		Core.resetSafeZones();
	}

	public void setReducedShots(int mode) {
		Core.setReducedShots(mode);
	}
	/**
	 * Saved by startShooting and copied to mPanoramaPath in startShootingSub, which in rotator
	 * mode runs only after the first rotation.
	 */
	private String mDataFolderPath = "";
	private String engineFolder = null;

	/**
	 * @param dataFolderPath
	 *            Folder where intermediate stitched images and final equi (if
	 *            generated) is saved
	 * @return Boolean indicating if that particular shooting method was
	 *         triggered.
	 */
	public boolean startShooting(String dataFolderPath) {
		// Returns false and starts nothing while the device is not vertical, and also when in
		// rotator mode without a connected rotator, which shows a toast. Handheld, capture starts
		// at once. In rotator mode it returns true after starting the positioning rotation, and
		// capture starts when that rotation finishes.
		shootingStopped = false;

		// If we can start shooting
		if (mIsCanStartShooting)
		{
			
			if((rotator == null && Globals.isRotatorMode == true) || (rotator != null && rotator.isRotatorConnected() == false && Globals.isRotatorMode == true)) 
			{
				Toast.makeText(mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
			} else {
				
				// A full turn is the default maximum horizontal field of view.
				mFovX = Globals.FOVX_360;
				
				Globals.mNumberCarriedImages = 0;
				Globals.mNumberShotImages = 0; 
				mDataFolderPath = dataFolderPath;
				if(Globals.isRotatorMode == false)
				{
					return startShootingSub();
				} else {
					isFirstRotation = true;
					sessionID = UUID.randomUUID();
					rotator.rotateHack(true, speed, Globals.rotationAngle, sessionID); // in degrees
					return true;
				}
				
			}
		}

		return false;

	}
	private boolean startShootingSub()
	{
		mPanoramaPath = mDataFolderPath;
		// Core turns the requested field of view into the FOVX_MAX that beginStitching uses.
		Globals.FOVX_MAX = Core.getMaxFovX(mFovX);
		
		if (dmdCapture2 != null)
		{
		// Each session gets a debug folder named by System.nanoTime under the app's external files
		// directory.
		String debugPath = mContext.getExternalFilesDir(null) + "/" + (System.nanoTime()) + "/";
		dmdCapture2.setDebugPath(debugPath);
		}

		startCapturing();
		
		return true;
	}

	/**
	 * @param dataFolderPath
	 *            Folder where intermediate stitched images and final equi (if
	 *            generated) is saved
	 * @param fovX
	 *            Max fovx (0~360) for this particular capture
	 * @return Boolean indicating if that particular shooting method was
	 *         triggered.
	 */
	public boolean startShootingWithMaxFovX(String dataFolderPath , int fovX) {
		// Same as startShooting, but Core limits the panorama to fovX degrees.
		shootingStopped = false;

		// If we can start shooting
		if (mIsCanStartShooting)
		{
			if((rotator == null && Globals.isRotatorMode == true) || (rotator != null && rotator.isRotatorConnected() == false && Globals.isRotatorMode == true)) 
			{
				Toast.makeText(mContext, "Rotator not connected", Toast.LENGTH_SHORT).show();
			} else {
				mFovX = fovX;
				
				Globals.mNumberCarriedImages = 0;
				Globals.mNumberShotImages = 0;
				mDataFolderPath = dataFolderPath;			
				if(Globals.isRotatorMode == false)
				{
					return startShootingSub();
				} else {
					isFirstRotation = true;
					sessionID = UUID.randomUUID();
					rotator.rotateHack(true, speed, Globals.rotationAngle, sessionID); // in degrees
					return true;
				}

			}
		}
		return false;
	}

	

	/**
	 * Resets with RESET_RESTART. mFinishedReset then deletes the folder on the main thread and
	 * calls startShooting with the same path.
	 */
	public void restart() {
		// restart current
		resetCapturing(Globals.RESET_RESTART);
	}

	public boolean isTablet() {
		return Globals.isTablet();
	}

	/**
	 * Discards the session with reason 0: the GL thread resets Core and the folder is deleted on
	 * the thread pool. Callbacks still in flight see shootingStopped.
	 */
	public void stopShooting() {
		if(dmdCapture2 != null)
			if(dmdCapture2.getIsDMDHDREnabled())
			{
				dmdCapture2.forceStopShooting(null, null);
			}
		shootingStopped = true;
		sessionID = null;
		isCaptureInProgress = false;
		resetCapturing(0);
	}

	/**
	 * Ends the session. It returns true only if enough shots exist for stitching to start;
	 * otherwise the session is reset.
	 */
	public boolean finishShooting() {
		sessionID = null;
		isCaptureInProgress = false;
		
		return stopCapturingAndStitch();
	
	}

	public HashMap<String, Object> getIndicators() {
		final HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put(ShootingIndicatorsEnum.pitch.name(),
				Globals.INDICATOR_PITCH);
		dict.put(ShootingIndicatorsEnum.roll.name(),
				Globals.INDICATOR_ROLL);
		dict.put(ShootingIndicatorsEnum.percentage.name(),
				Globals.INDICATOR_PERCENTAGE);
		dict.put(ShootingIndicatorsEnum.orientation.name(),
				Globals.INDICATOR_DIRECTION);
		dict.put(ShootingIndicatorsEnum.fovx.name(),
				Globals.INDICATOR_FOVX);
		return dict;
	}

	public boolean isHDRSupported() {
		return dmdCapture2 == null ? false : dmdCapture2.isHDRSupported();
	}

	/**
	 * Recomputes the default focal length and reads it for the back camera before returning it.
	 */
	public double getFL() {
		if (dmdCapture2 != null)
			dmdCapture2.calculateDefaultFocalLength();
		FocalLengthReader.readFocalLength(false);
		return Globals.FOCAL_LENGTH;
	}

	/**
	 * Enables HDR only when requested and supported. It rewrites the exposure selection to HDR or
	 * AUTO, syncs the menu and reports the mode. A LOCKED or LOCKED_START selection therefore
	 * becomes AUTO whenever HDR is off.
	 */
	private void setHDRStatus(boolean HDREnabled) {
		// HDR only if supported

		HDREnabled = HDREnabled && isHDRSupported();

		if (dmdCapture2 != null) {
			if (HDREnabled == false) {

				mSelectedExpModeID = Globals.EXPOSURE_AUTO;
				dmdCapture2.setAutoExposureLockStatus(false);
				mIsShootingHDR = false;

				dmdCapture2.setHDRStatus(mIsShootingHDR);
			} else {
				// Initialize HDR mode
				mSelectedExpModeID = Globals.EXPOSURE_HDR;
				dmdCapture2.setAutoExposureLockStatus(false);
				mIsShootingHDR = true;

				dmdCapture2.setHDRStatus(mIsShootingHDR);
			}

			// Only the item matching the new selection is checked and reported through
			// onExposureChanged; all others are unchecked.
			for (int i = 0; i < mQuickActionExp.getListActionItems().size(); i++) {
				final ActionItem iExpItem = mQuickActionExp.getListActionItems()
						.get(i);
				if (iExpItem.getActionId() == mSelectedExpModeID) {
					// Set item icon
					mImageViewExposure.setImageDrawable(iExpItem.getImage());

					// Update checked state
					iExpItem.setSelected(true);
					mQuickActionExp.getListRadioButtons().get(i)
							.setChecked(true);
					
					switch (mSelectedExpModeID) {
					case Globals.EXPOSURE_AUTO:
						mCallbackInterface
								.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
						break;
					case Globals.EXPOSURE_LOCKED:
						mCallbackInterface
								.onExposureChanged(DMD_Capture.ExposureMode.LOCKED);
						break;
					case Globals.EXPOSURE_LOCKED_START:
						mCallbackInterface
								.onExposureChanged(DMD_Capture.ExposureMode.LOCKED_START);
						break;
					case Globals.EXPOSURE_HDR:
						mCallbackInterface
								.onExposureChanged(DMD_Capture.ExposureMode.HDR);
						break;
					default:
						mCallbackInterface
								.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
						break;
					}
				} else {
					iExpItem.setSelected(false);
					mQuickActionExp.getListRadioButtons().get(i)
							.setChecked(false);
				}
			}
		}

	}

	public boolean isExposureSupported() {
		return dmdCapture2.hasPreview() && dmdCapture2.isAutoExposureLockSupported();
	}
	private boolean mIsContinuousShooting;

	/**
	 * When set, the JPEG callback uses photoReady1 with an exposure time of 0.
	 */
	public void setContinuousShooting(boolean isCont) {
		mIsContinuousShooting = isCont;
	}

	/**
	 * True means stitching waits until the end of the session.
	 */
	public void setStitchingAfterShooting(boolean after) {
		Globals.IS_STITCH_WHILE_SHOOTING = after == false;
	}

	/**
	 * Stores the choice as pending, then applies it through the matching menu item. If the menu
	 * has no such item yet, the choice stays pending and is applied when the camera starts.
	 */
	public void setExposureAuto() {
		Globals.EXPOSURE_USERCHOISE = Globals.EXPOSURE_AUTO;
		int pos = 0;
		for (final ActionItem expItem : mQuickActionExp.getListActionItems()) {

			if (expItem.getActionId() == Globals.EXPOSURE_AUTO)
				onExposureItemClicked(expItem, pos);
			pos++;

		}
	}

	public void setExposureLocked() {
		Globals.EXPOSURE_USERCHOISE = Globals.EXPOSURE_LOCKED;
		int pos = 0;
		for (final ActionItem expItem : mQuickActionExp.getListActionItems()) {
			if (expItem.getActionId() == Globals.EXPOSURE_LOCKED)
				onExposureItemClicked(expItem, pos);
			pos++;

		}
	}

	public void setExposureLockedOnFirst() {
		Globals.EXPOSURE_USERCHOISE = Globals.EXPOSURE_LOCKED_START;
		int pos = 0;
		for (final ActionItem expItem : mQuickActionExp.getListActionItems()) {

			if (expItem.getActionId() == Globals.EXPOSURE_LOCKED_START)
				onExposureItemClicked(expItem, pos);
			pos++;

		}
	}

	public void setExposureHDR() {
		Globals.EXPOSURE_USERCHOISE = Globals.EXPOSURE_HDR;
		int pos = 0;
		for (final ActionItem expItem : mQuickActionExp.getListActionItems()) {

			if (expItem.getActionId() == Globals.EXPOSURE_HDR)
				onExposureItemClicked(expItem, pos);
			pos++;

		}
	}

	public void setExportOriOn() {
		mIsExportOri = true;
	}

	public void setExportOriOff() {
		mIsExportOri = false;
	}

	/**
	 * Accepts a path that does not exist yet, which SaveOriAsyncTask creates, or an existing
	 * directory. An existing plain file falls back to the default Pictures folder.
	 */
	public void setExportOriFolder(final String foldername) {
		final File folder = new File(foldername);
		boolean success = false;
		if (!folder.exists()) {
			success = true;
		}

		if (success == true || folder.isDirectory()) {
			mOriFolderName = foldername;
		} else {
			mOriFolderName = null;
		}
	}

	private boolean allowRescan = true;
	/**
	 * The GL thread clears Core, stops the renderer and chains to mFinishedReleasing. The rotator
	 * delegate is detached at once.
	 */
	public void releaseShooter() {

		mIsRelease = true;
		mViewerGLView.requestRender();
		
		if (Globals.isRotatorMode && rotator != null)
		{
			rotator.setDelegate(null);

		}

	}

	/**
	 * 8 shots with a lens selected, otherwise 20, so each rotation step is 45 or 18 degrees.
	 * lensid itself only goes to Core.
	 */
	public void setLens(int lensid) {
		if (Globals.isLensSelected)
			Globals.nbShots = 8;
		else
			Globals.nbShots = 20;
		Globals.rotationAngle = 360.0f / Globals.nbShots;

		Core.setLens(lensid, Globals.nbShots);
	}

	public void setCircleDetectionCallback(CircleDetectionCallback callback) {
		Core.circleCallback = callback;
	}

	public void setPhotoSavedCallback(PhotoSavedCallback callback) {
		photoSavedCallback = callback;
	}
	
	/**
	 * Rotator mode only. Every 10 ms it pushes the stored gyro, matrix and quaternion arrays into
	 * Core and posts refreshStatus to the main thread. It stops any previous timer first, so only
	 * one runs. mDirection -1 marks that there is no compass heading.
	 */
	public void startFakingGyro()
	{
		stopFakingGyro();
		gyroUpdate = new Timer();
		gyroUpdate.schedule(new TimerTask() {

			@Override
			public void run() {
				Core.updateGyro(gyroData, rotMatrixData, quatData);
				fakeSensorUIHandler.post(new DebugRunnable(11){
					public void run() {
						refreshStatus();
					}
				});
				mDirection = -1;
			}
		}, 0, 10);
	}
	public void stopFakingGyro()
	{
		if(gyroUpdate != null)
		{
			gyroUpdate.cancel();
			gyroUpdate = null;
			
		}
	}
	/**
	 * Reset in startFakingRotateGyro. yaw accumulates the simulated turn of one rotation.
	 */
	double roll =  0, pitch = 0, yaw = 0;
	float[] m = new float[16];
	/**
	 * Runs during each shooting rotation. It sets a constant negative rate in gyroData[1] and
	 * integrates yaw every 10 ms until one rotationAngle is covered. Example: at 18 degrees the
	 * step is 18*0.01/2.5 = 0.072 degrees, so the target is reached after 250 ticks, about 2.5 s.
	 */
	public void startFakingRotateGyro()
	{
		MatrixOperations.applyIdentity(m);
		gyroData[2] = 0;
		gyroData[1] = -0.3141592741012573;
		gyroData[0] = 0;
		roll = 0;
		pitch = 0;
		yaw = 0;
		final double step = (Math.PI / 180.0) * (Globals.rotationAngle * 0.01 / 2.5);

		mTimerGyro = new Timer();
		mTimerGyro.schedule(new TimerTask() {

			@Override
			public void run() {
				if (Globals.isRotatorMode)
				{
					// The check runs before stepping, so yaw never passes -rotationAngle. When the
					// next step would pass it, the rates are zeroed and the timer cancels itself.
					if((yaw + step * -1) * 180.0 / Math.PI >= -1 * Globals.rotationAngle)
					{
						yaw += step*-1;
					} else {
						gyroData[0] = 0;
						gyroData[1] = 0;
						gyroData[2] = 0;
						if (mTimerGyro != null)
							mTimerGyro.cancel();
						mTimerGyro = null;
					}
				}
			}
		}, 0, 10);

		
	}
	/**
	 * Called when a rotation finishes. It zeroes the simulated rates, stops the timer and makes
	 * Core shoot at the new position.
	 */
	void stopFakingRotateGyro()
	{
		gyroData[0] = 0;
		gyroData[1] = 0;
		gyroData[2] = 0;
		if (mTimerGyro != null)
			mTimerGyro.cancel();
		mTimerGyro = null;
		Core.forceShoot();
		
	}
	/**
	 * Two timers: gyroUpdate feeds Core with data, and mTimerGyro changes that data during a
	 * rotation.
	 */
	Timer mTimerGyro = null, gyroUpdate = null;
	/**
	 * Latest real sensor arrays. The fake-gyro timer keeps sending the last real matrix and
	 * quaternion.
	 */
	double[] rotMatrixData = new double[9];
	double[] gyroData = new double[3];
	double[] quatData = new double[4];
	private double truePitch = 0, trueRoll = 0;
	/**
	 * Every reading is copied into dmdCapture2 as floats. Once Core is initialized the arrays are
	 * stored; handheld, they also go to Core, followed by refreshStatus. In rotator mode only the
	 * timer feeds Core's gyro.
	 */
	private SensorService.SensorServiceCallback mSensorServiceCallback = new SensorService.SensorServiceCallback() {

		@Override
		public void onGyroscopeValueUpdated(final double[] _gyroData,final double[] _rotMatrixData,
				final double[] _quatData, final double[] accel, final float direction) {
			if(dmdCapture2 != null)
			{
				dmdCapture2.lastMatrix33 = new float[] { (float) _rotMatrixData[0], (float) _rotMatrixData[1], (float) _rotMatrixData[2],
								(float) _rotMatrixData[3], (float) _rotMatrixData[4], (float) _rotMatrixData[5],
								(float) _rotMatrixData[6], (float) _rotMatrixData[7], (float) _rotMatrixData[8]};
				dmdCapture2.lastAccel3 = new float[] {(float) accel[0], (float) accel[1], (float) accel[2]};
			}
			if (mIsCoreInitialized) {
				
				trueRoll = Math.atan2(_rotMatrixData[2], _rotMatrixData[5]);
				truePitch = Math.asin(-_rotMatrixData[8]);
				
				// Copies, so later sensor updates do not change the arrays the fake-gyro timer is
				// passing to Core.
				rotMatrixData = _rotMatrixData.clone();
				quatData = _quatData.clone();
				if(Globals.isRotatorMode == false)
				{
					Core.updateGyro(_gyroData, _rotMatrixData, _quatData);
					refreshStatus();
					mDirection = direction;
				}
				
			}
		};

		@Override
		public void onCompassValueUpdated(final double[] accelData, final double[] magFieldData,
				final float direction) {
			if(dmdCapture2 != null)
			{
				dmdCapture2.lastAccel3 = new float[] {(float) accelData[0], (float) accelData[1], (float) accelData[2]};
			}
			// Compass data reaches Core in both modes once Core is initialized.
			if (mIsCoreInitialized) {
				Core.updateCompass(accelData, magFieldData, 1);
				refreshStatus();
				mDirection = direction;
			}
		};
	};

	public void setLensSelected(final boolean isLensSelected) {
		Globals.isLensSelected = isLensSelected;
	}

	public boolean setIndicatorsLimit(final double perfectMax,
			final double goodMax, final double stopLimit) {
		return Core.setIndicatorsLimit(perfectMax, goodMax, stopLimit);
	}

	public void printSDKLog() {
		Core.printSDKLog();
	}

	public void setRotatorExtendedTimeoutMode(final boolean mode) {
		Globals.APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = mode;
	}

	public void setHDRLegacyMode(final boolean mode) {
		Globals.APPLY_HDR_LEGACY_MODE = mode;
	}

	public void setHDRProgressiveMode(final boolean mode) {
		Globals.APPLY_HDR_PROGRESSIVE_MODE = mode;
	}

	public void setUseDefaultFocalLengthMode(final boolean mode) {
		Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE = mode;
	}

	public void setReducedGyroFilteringMode(final boolean mode) {
		Globals.APPLY_GYRO_REDUCED_FILTERING_MODE = mode;
	}

	public void StopRenderer() {
		mViewerGLView.stopRenderer();

	}

	/**
	 * Maps Core's result to 1 for any non-zero value and -1 for zero.
	 */
	public int setLogo(byte[] logoData, float minZenith, float minNadir) {

		int res = Core.setLogo(logoData, minZenith, minNadir);
		return res != 0 ? 1 : -1;
	}

	boolean requestStop = false;
	/**
	 * Starts true, because no camera has been started yet.
	 */
	private boolean isStoppedCam = true;
	/**
	 * onDrawFrame is the only place where Core is initialized, generates equis, resets, stitches
	 * and is released. Each frame runs at most one of the equi, reset or stitch/release branches,
	 * in that priority order, so a pending reset waits for a running equi job.
	 */
	private GLSurfaceView2.Renderer mRenderer = new GLSurfaceView2.Renderer() {

		@Override
		public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {

		}

		@Override
		public void onSurfaceChanged(final GL10 gl, final int width, final int height) {

		}

		@Override
		public void willDestroy() {

		}

		public void onDrawFrame(final GL10 gl) {
			// True on the first frame after initShooter, and again after release when startCamera
			// sets it.
			if (mIsInit) {
				mIsInit = false;

				try {
					
					final int[] MAX_TEXTURE = new int[1];
					// The texture limit is read once a GL context is current; 2048 is used if the
					// call throws.
					GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, MAX_TEXTURE, 0);
					Globals.MAX_TEXTURE = MAX_TEXTURE[0];
				} catch (final Exception e) {
					Globals.MAX_TEXTURE = 2048;
				}

				// Setup core parts
				Core.setRotatorMode(Globals.isRotatorMode);
				// engineFolder is null when the engine folder could not be created.
				Core.init2(Globals.getNCCLevel(),engineFolder,Globals.is8KAllowed());
				Core.setF35(Globals.FOCAL_LENGTH);
				Core.setIsLandscapeShot(Globals.isTablet());
				Core.set();

				mIsCoreInitialized = true;
			}
			
			// Simulated gyro data can reach Core only once Core exists, so the request from
			// setRotator or startCamera waits for this frame.
			if(mIsCoreInitialized && Globals.isRotatorMode && mIsInitFakingGyro)
			{
				mIsInitFakingGyro = false;
				 
				gyroData[2] = 0;
				gyroData[1] = 0;
				gyroData[0] = 0;
				startFakingGyro();
			}

			if (mIsUpdateF35) {
				mIsUpdateF35 = false;

				if (mIsCoreInitialized)
					Core.setF35(Globals.FOCAL_LENGTH);
			}

			if (mIsGenEqui) {

				mIsGenEqui = false;

				// -1 is the "no centre" value set by the overloads without one.
				if (mEquiCenter == -1)
					Core.genEqui(mEquiPath, mEquiHeight, mEquiWidth,
							mEquiMaxWidth, mLogoZenith, mLogoNadir,equiSpherical);
				else
					Core.genEqui1(mEquiPath, mEquiHeight, mEquiWidth,
							mEquiMaxWidth, mEquiCenter, mLogoZenith,
							mLogoNadir, equiSpherical);

				// Core.set follows every equi job, and it alone performs the reset below.
				Core.set();

				mHandler.post(mRunnableFinishedGeneratingImage);
			} else if (mIsGenEquiRect || mIsGenEquiRectNonHDR) {
				mIsGenEquiRect = false;
				// When both EquiRect flags are set, only the NonHDR job runs and both flags are
				// cleared.
				if (mIsGenEquiRectNonHDR) {
					mIsGenEquiRectNonHDR = false;
					Core.genEquiRectNonHDR(mEquiPath, mEquiHeight);
				} else {
					Core.disableReset();
					Core.genEquiRect(mEquiPath, mEquiHeight);
				}
				Core.set();

				mHandler.post(mRunnableFinishedGeneratingImage);
			} else if (mIsReset) {
				mIsReset = false;

				// reset previous generated panorama
				Core.set();

				// reporting that reset is finished
				mHandler.post(mFinishedReset);
			} else {
				// Runs once per session, set by startCapturing. When Core allows it, the save path
				// is set before stitching begins with the pano height and FOVX_MAX.
				if (mIsTellEngineToStartStitching) {
					mIsTellEngineToStartStitching = false;

					// Send to Core the path to store *raw and *png
					// images
					if (Core.canUseSavePath())
						Core.setSavePath(mPanoramaPath);

					Core.beginStitching(Globals.getPanoHeight(), Globals.FOVX_MAX);
				}

				// Incremental stitching loads one image per frame and requests another render
				// while images remain queued. The return keeps this frame from also running the
				// final stitch or the release.
				if (mIsStitchCurrentImage) {
					mIsStitchCurrentImage = false;

					if (Globals.mListImageItems != null
							&& Globals.mListImageItems.size() > 0
							&& Globals.mNumberCarriedImages > 0) {
						final ImageItem imageItem = Globals.mListImageItems
								.poll();
						Globals.mNumberCarriedImages--;

						// NV21 images pass width and height; JPEG images pass their byte length
						// and 0. Images of other formats are counted but not loaded.
						if (imageItem != null && imageItem.getImageFormat() == ImageFormat.NV21)
							Core.loadImage(imageItem.getData(),
									imageItem.getWidth(), imageItem.getHeight(),
									imageItem.getRoll(), imageItem.getPitch(),
									imageItem.getYaw1(), imageItem.getYaw2());
						else if (imageItem != null && imageItem.getImageFormat() == ImageFormat.JPEG)
							Core.loadImage(imageItem.getData(),
									imageItem.getData().length, 0,
									imageItem.getRoll(), imageItem.getPitch(),
									imageItem.getYaw1(), imageItem.getYaw2());
					}

					// stitch the next image on the next frame
					if (Globals.mListImageItems.size() > 0) {
						mIsStitchCurrentImage = true;
						mViewerGLView.requestRender();
						return;
					}
				}

				if (mIsStitch) {
					// Final stitch: every remaining carried image is loaded, stitching is finished
					// and the first shot's heading is computed. The queue is then cleared.
					while (Globals.mNumberCarriedImages > 0) {
						if (Globals.mListImageItems.size() > 0) {
							final ImageItem imageItem = Globals.mListImageItems
									.poll();
							Globals.mNumberCarriedImages--;

							if (imageItem != null && imageItem.getImageFormat() == ImageFormat.NV21)
								Core.loadImage(imageItem.getData(),
										imageItem.getWidth(), imageItem.getHeight(),
										imageItem.getRoll(), imageItem.getPitch(),
										imageItem.getYaw1(), imageItem.getYaw2());
							else if (imageItem != null && imageItem.getImageFormat() == ImageFormat.JPEG)
								Core.loadImage(imageItem.getData(),
										imageItem.getData().length, 0,
										imageItem.getRoll(), imageItem.getPitch(),
										imageItem.getYaw1(), imageItem.getYaw2());

						}

					}

					Core.finishStitching();
					Globals.LOCATION_FIRST_SHOT_HEADING = Core
							.getHeading(Globals.LOCATION_FIRST_SHOT_DIRECTION);

					Globals.mListImageItems.clear();

					Globals.mNumberCarriedImages = 0;

					// The final field of view read back from Core is what mFinishedStitching
					// reports.
					Globals.mFovX = Core.getFx();
					mIsStitch = false;

					if (Core.canUseSavePath()) {
						// Start background processing for PNG and RAW
						Core.initMak(mPanoramaPath, false);

					}

					mHandler.post(mFinishedStitching);

				} else if (mIsRelease) {
					// Core is cleared and the renderer stopped before mFinishedReleasing runs.
					// With DMD HDR enabled, the runnable is passed to forceStopShooting instead of
					// being posted directly.
					mIsRelease = false;

					// Reset isCoreInitialized
					mIsCoreInitialized = false;

					// Try to clear resources
					Core.clear();
					StopRenderer();
					
					if (dmdCapture2.getIsDMDHDREnabled()) {
						
						dmdCapture2.forceStopShooting(mHandler,
								mFinishedReleasing);
					} else {
						mHandler.post(mFinishedReleasing);
					}

				}
			}

			
		}

	};
	private boolean isCaptureInProgress = false;

	/**
	 * Rebuilds the exposure menu from ExposureManager items when the camera supports exposure
	 * lock, and removes the icon otherwise. It reports the selected mode and disables the HDR
	 * entry where HDR is unusable.
	 */
	private void initializeExposureControl(final Context context) {
		if (mQuickActionExp != null)
			mQuickActionExp.clearAll();
		
		final boolean hasExpLock = dmdCapture2.isAutoExposureLockSupported();

		if (hasExpLock) {

			// If add to view not exist yet
			if (mImageViewExposure.getParent() == null)
				mLinearLayoutIcons.addView(mImageViewExposure, 0);

			// Create array for storing exposure actions
			final List<ActionItem> listExpActionItems = new ArrayList<ActionItem>();

			// Get exposure effects items
			final List<EffectItem> listExpEffectItems = mExposureManager.getListExposureItems();

			// Process items and create compatible action items
			for (int i = 0; i < listExpEffectItems.size(); i++) {
				final EffectItem eItem = listExpEffectItems.get(i);
				final ActionItem aItem = new ActionItem(eItem.getID(),
						eItem.getKey(), eItem.getText(), eItem.getIcon(),
						eItem.getImage());

				aItem.setPriority(eItem.getPriority());

				// Checked before the match test, so the HDR item is never marked selected when HDR
				// cannot be used, whatever its list position.
				if ((DMDHDR.isHDRSupported() == false
						|| (Globals.isRotatorMode == false && DMDHDR.handheldHDR() == false))
						&& mSelectedExpModeID == Globals.EXPOSURE_HDR) {
					mSelectedExpModeID = Globals.EXPOSURE_AUTO;
					
				}
				
				// If selected effect should be applied to it
				if (aItem.getActionId() == mSelectedExpModeID) {
					// Set item icon
					mImageViewExposure.setImageDrawable(aItem.getImage());

					// Update checked state
					aItem.setSelected(true);
					
					if (mCallbackInterface != null)
						
					{
						switch (aItem.getActionId()) {
						case Globals.EXPOSURE_AUTO:
							mCallbackInterface
									.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
							break;
						case Globals.EXPOSURE_LOCKED:
							mCallbackInterface
									.onExposureChanged(DMD_Capture.ExposureMode.LOCKED);
							break;
						case Globals.EXPOSURE_LOCKED_START:
							mCallbackInterface
									.onExposureChanged(DMD_Capture.ExposureMode.LOCKED_START);
							break;
						case Globals.EXPOSURE_HDR:
							mCallbackInterface
									.onExposureChanged(DMD_Capture.ExposureMode.HDR);
							break;
						default:
							mCallbackInterface
									.onExposureChanged(DMD_Capture.ExposureMode.AUTO);
							break;
						}
						
					}
				}

				// Add action item to array
				listExpActionItems.add(aItem);
			}

			// Then sort array items
			Collections.sort(listExpActionItems);

			// Now add the sorted array
			int ind = 0;
			// ind counts items in the order they are added, matching the index of the menu's
			// container and radio-button lists.
			for (final ActionItem iExpActionItem : listExpActionItems) {
				mQuickActionExp.addActionItem(iExpActionItem);
				if(iExpActionItem.getActionId() == Globals.EXPOSURE_HDR && Globals.isRotatorMode == false && DMDHDR.handheldHDR() == false)
				{
					mQuickActionExp.getListContainers().get(ind).setEnabled(false);
					mQuickActionExp
							.getListRadioButtons().get(ind).setEnabled(false);
				} else {
					if(iExpActionItem.getActionId() == Globals.EXPOSURE_HDR)
					{
						mQuickActionExp.getListContainers().get(ind).setEnabled(true);
						mQuickActionExp
								.getListRadioButtons().get(ind).setEnabled(true);						
					}
				}
				ind++;
				
			}
		} else if (mImageViewExposure.getParent() != null)
			mLinearLayoutIcons.removeView(mImageViewExposure);

	}

	/**
	 * Hides the controls and applies the exposure mode: LOCKED_START locks now, and HDR turns HDR
	 * shooting on. It creates the panorama folder, resets the session flags and counters, tells
	 * Core, and asks the GL thread to begin stitching.
	 */
	private void startCapturing() {
		// If camera controls (HD, HDR, EXP) are showing
		if (mIsCameraControlsShown)
			mLinearLayoutIcons.setVisibility(View.GONE);
		
		// Check if there is exist camera or not
		final boolean isCamPrev = dmdCapture2.hasPreview();

		// Apply stored selected exposure mode if camera exists
		if (mSelectedExpModeID != Globals.EXPOSURE_NONE && isCamPrev)
			
			switch (mSelectedExpModeID) {
			
			case Globals.EXPOSURE_LOCKED_START:
				dmdCapture2.setAutoExposureLockStatus(true);
				break;

			case Globals.EXPOSURE_HDR:
				dmdCapture2.setAutoExposureLockStatus(false);
				mIsShootingHDR = isHDRSupported();
				dmdCapture2.setHDRStatus(mIsShootingHDR);

				break;
			}

		// Create directory to store panoramas if does not exist
		final File panoramasDirectory = new File(mPanoramaPath);
		if (!(panoramasDirectory.exists()))
			panoramasDirectory.mkdirs();

		mIsFirstShot = true;
		mIsCapturing = true;
		// Compass interference may be reported again, once, in this session.
		mIsNotifiedCompassInterference = false;

		// Make has finish shooting false
		mHasCalledFinishShooting = false;
		if (dmdCapture2 != null) {
			dmdCapture2.setShootingStopped(false);
		}
		
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;
		Core.startShooting(); // Report shooting started

		mIsTellEngineToStartStitching = true;
		mViewerGLView.requestRender();
	}

	/**
	 * Cancels a pending focus, unlocks LOCKED_START and returns to auto 3A. With at least
	 * MIN_IMAGES_TO_STITCH shots it switches to stitching; otherwise it resets with reason 3. The
	 * result goes to shootingCompleted and is returned.
	 */
	private boolean stopCapturingAndStitch() {
		if (mIsFocusing) {
			mIsFocusing = false;
			dmdCapture2.cancelAutoFocus();
		}

		// Check if there is exist camera or not
		final boolean isCamPrev = dmdCapture2.hasPreview();

		if (mSelectedExpModeID != Globals.EXPOSURE_NONE && isCamPrev) {

			if (mSelectedExpModeID == Globals.EXPOSURE_LOCKED_START)
				dmdCapture2.setAutoExposureLockStatus(false);

		}
		// After capture set to auto 3A
		dmdCapture2.setAuto3A();
		mIsCapturing = false;

		boolean stitchingCompleted = false;

		// If user has shoot more than one picture
		if (Globals.mNumberShotImages >= Globals.MIN_IMAGES_TO_STITCH) {
			switchView();
			stitchingCompleted = true;
		} else {
			// Otherwise reset
			resetCapturing(3);
		}

		if (mCallbackInterface != null)
			mCallbackInterface.shootingCompleted(stitchingCompleted);
		return stitchingCompleted;
	}

	/**
	 * Returns the camera to its idle state and clears counters and the image queue. The reason is
	 * stored for mFinishedReset, which the GL thread posts after Core.set.
	 */
	private void resetCapturing(final int reason) {
		if (mIsFocusing) {
			mIsFocusing = false;
			dmdCapture2.cancelAutoFocus();
		}

		// Check if there is exist camera or not
		final boolean isCamPrev = dmdCapture2.hasPreview();

		if (mSelectedExpModeID != Globals.EXPOSURE_NONE && isCamPrev) {
			if (mSelectedExpModeID == Globals.EXPOSURE_LOCKED_START)
				dmdCapture2.setAutoExposureLockStatus(false);

		}

		mLinearLayoutIcons
				.setVisibility(mIsCameraControlsShown ? View.VISIBLE
						: View.GONE);

		// After capture set to auto 3A
		dmdCapture2.setAuto3A();

		// reset reason
		mResetReason = reason;

		mIsCapturing = false;
		mIsTakingPicture = false;
		// Forces a verticality report on the next status refresh.
		mIsReportDeviceVertical = true;
		
		Globals.mNumberCarriedImages = 0;
		Globals.mNumberShotImages = 0;
		Globals.mListImageItems.clear();

		// The reset will occur at glThread and then we will
		// finally reset and report finished reset
		mIsReset = true;
		mViewerGLView.requestRender();
	}

	/**
	 * Called per sensor reading or fake-gyro tick. It publishes Core's indicators, reports
	 * interference, direction and verticality through mHandler, and while capturing decides
	 * whether to request a picture or end the session.
	 */
	private void refreshStatus() {
		Globals.INDICATOR_ROLL = Core.getRoll();
		Globals.INDICATOR_PITCH = Core.getPitch();
		Globals.INDICATOR_PERCENTAGE = Core.getPercentage();
		Globals.INDICATOR_DIRECTION = Core.getDirection();
		// Core's angle is in radians; for example π/2 becomes 90.
		Globals.INDICATOR_FOVX = (int) Math.round(Core.getangle() * 180.0 / Math.PI);

		mIsVertical = Core.deviceVertical();

		final boolean isCompassInterference = Core.CompassInterference();
		// Report compass interference once per shooting
		if (isCompassInterference && !mIsNotifiedCompassInterference) {
			mIsNotifiedCompassInterference = true;
			mHandler.post(mRunnableReportCompassInterferenceToDelegate);
		}

		mHandler.post(mRunnableUpdateDirection);

		if (mIsReportDeviceVertical || mIsVertical != mIsDeviceVertical) {
			mIsReportDeviceVertical = false;
			mIsDeviceVertical = mIsVertical;
			mHandler.post(mRunnableUpdateIsVerticalDelegate);
		}

		// Outside a session, shooting may start only while the device is vertical.
		if (!mIsCapturing) {
			mIsCanStartShooting = mIsVertical;
		} else {
			if (Core.isPreparingToShoot() && mCallbackInterface != null)
				mCallbackInterface.preparingToShoot();

			if (Core.cancelPreparingToShoot() && mCallbackInterface != null)
				mCallbackInterface.canceledPreparingToShoot();

			// The session goes on while there is no interference and Core has not reached its
			// maximum field of view, and either a picture is in flight, the device is not
			// horizontal, or there are still fewer than MIN_IMAGES_TO_STITCH shots. Example:
			// laying the device flat after enough shots ends the session; doing so after one shot
			// does not.
			if (!isCompassInterference && !Core.getMaxFxReached()
					&& (mIsTakingPicture || !Core.deviceHorizontal() || Globals.mNumberShotImages < Globals.MIN_IMAGES_TO_STITCH)) {
				if (Core.canTakePhoto() && !mIsTakingPicture) {
					mIsTakingPicture = true;

					if (Globals.IS_CAMERA_CAPTURE) {
						// The first shot stores the heading and focuses first when autofocus
						// exists. Without autofocus, a device that is no longer vertical ends the
						// session instead.
						if (mIsFirstShot) {
							mIsFirstShot = false;
							Globals.LOCATION_FIRST_SHOT_DIRECTION = mDirection;

							// Focus before the first shot
							if (mIsAutoFocusSupported) {
								mIsFocusing = true;
								if (dmdCapture2.hasCamera())
									dmdCapture2.autoFocus(mAutoFocusCallback2);
							} else if (mIsVertical) {
								if (mCallbackInterface != null)
									UIHandler.post(new DebugRunnable(15){
										public void run() {
											mCallbackInterface.takingPhoto();
										}
									});
								dmdCapture2.takePicture(mJPEGPictureCallback2);
							} else
								finishShooting();
						} else if (dmdCapture2.hasCamera()) {
							if (mCallbackInterface != null)
								UIHandler.post(new DebugRunnable(16){
									public void run() {
										mCallbackInterface.takingPhoto();
									}
								});
							dmdCapture2.takePicture(mJPEGPictureCallback2);
						}
					} else {
						// Here Core is told a photo is being taken, and that it is ready, before
						// the picture is requested.
						Core.takingPhoto();
						if (Globals.isRotatorMode)
							Core.photoReady1(false, Globals.getForcedExposureTime());
						else
							Core.photoReady(false);

						if (mCallbackInterface != null)
							UIHandler.post(new DebugRunnable(17){
								public void run() {
									mCallbackInterface.takingPhoto();
								}
							});
						dmdCapture2.takePicture(mJPEGPictureCallback2);
					}
				}
			} else if (!mHasCalledFinishShooting) {
				// Posted once; startCapturing re-arms it.
				mHasCalledFinishShooting = true;
				mHandler.post(mStopCapturingAndStitchRunnable);
			}
		}
	}

	/**
	 * Posted after an equi job. The gallery is told about the file and onFinishGeneratingEqui is
	 * reported. Without a viewer, sensors restart, the session is reset with reason 3 and the
	 * preview is shown again.
	 */
	private Runnable mRunnableFinishedGeneratingImage = new DebugRunnable(14){
		public void run() {
			if (mContext != null) {
				// Make the gallery aware of the equi
				new SingleMediaScanner(mContext, mEquiPath);
				// With a viewer, mContext is nulled after the first generated image, so saveSettings
				// and later location name lookups are skipped until startCamera sets it again.
				// Without one the shooter is made ready again below, and keeps it.
				if (hasViewer)
					mContext = null;
			}

			if (mCallbackInterface != null)
			{	mCallbackInterface.onFinishGeneratingEqui();
			
			if(!hasViewer)
			{
				
				mSensorService.startService();
				resetCapturing(3);
				
				
				dmdCapture2.setBackgroundColor(Color.TRANSPARENT);
			}
			
			}

		}
	};
	
	/**
	 * Set by setPhotoSavedCallback and read in SaveOriAsyncTask.onPostExecute.
	 */
	private PhotoSavedCallback photoSavedCallback = null;
		/**
		 * The file name has millisecond resolution and is fixed in onPreExecute on the UI thread.
		 * Phone shots get EXIF Orientation 6. A shot that could not be written is not reported.
		 */
		private class SaveOriAsyncTask extends
	AsyncTask<ImageItem, Void, Void> {

		private String folderPath;
		private String filename;

		@Override
		protected void onPreExecute() {
			// Timestamp pattern yyMMdd_HHmmss_SSS, fixed before the write starts.
			filename = "shot-"
					+ mSimpleDateFormat.format(new Date()) + ".jpg";

			// checking for using specific folder for export oris
			// defaulting to default folder path otherwise
			if (mOriFolderName != null)
				folderPath = mOriFolderName;

			else
				folderPath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getPath()
						+ "/" + Globals.ORI_FOLDER_NAME + "/";

			try {
				// Create a new folder if no one exists
				final File file = new File(folderPath);
				if (!file.exists())
					// Create a path
					file.mkdirs();
			} catch (final Exception e) {
			}
		}

		@Override
		protected Void doInBackground(final ImageItem... params) {
			final ImageItem imageItem = params[0];

			// Write the image data on the storage disk
			try {
				final FileOutputStream fos = new FileOutputStream(
						folderPath + "/" + filename);
				try {
					fos.write(imageItem.getData());
				} finally {
					fos.close();
				}

				// Phone shots are rotated by 90 degrees
				if (!Globals.isTablet()) {
					final ExifInterface exif = new ExifInterface(folderPath + "/" + filename);
					exif.setAttribute("Orientation", "6");
					exif.saveAttributes();
				}
			} catch (final Exception e) {
				filename = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (filename == null)
				return;

			// mContext can be null after equi generation, which skips the gallery scan; the
			// callback still fires.
			if (mContext != null) {
				// Make the gallery aware of the image
				new SingleMediaScanner(mContext, folderPath
						+ "/" + filename);
			}
			if(photoSavedCallback != null)
			{
				photoSavedCallback.onPhotoSaved(folderPath
						+ "/" + filename);
			}
		}
	}

	/**
	 * Deletes only the entries directly inside the folder, then the folder. File.delete leaves a
	 * non-empty subdirectory in place, and then the folder too.
	 */
	private class DeletePanoFolderAsyncTask extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {
			if (params == null || params[0] == null)
				return null;

			final File panoDir = new File(params[0]);
			if (panoDir == null || !panoDir.exists())
				return null;

			final File[] listFiles = panoDir.listFiles();
			if (listFiles != null)
				for (int i = 0; i < listFiles.length; i++)
					listFiles[i].delete();

			panoDir.delete();
			return null;
		}

	}

	/**
	 * Moves from shooting to stitching. It stops the sensors and, with a viewer, blocks new
	 * shooting and stops continuous yin-yang rendering. It then blackens the preview, shows the
	 * progress bar once and flags the final stitch for the GL thread.
	 */
	private void switchView() {
		// Stop listen to compass and accelerometer
		mSensorService.stopService();

		if (hasViewer) {

			// Disable VR init
			mIsCanStartShooting = false;

			// Stop yin-yang continuous rendering
			mYinYangGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			// Make sure no multiple show of the stitching progress
			if (mProgressBar.getParent() != null)
				mRelativeLayoutPreview.removeView(mProgressBar);
		}

		// Hide camera preview by making the color of background its
		// texture view black
		dmdCapture2.setBackgroundColor(Color.BLACK);

		if (mProgressBar.getParent() != null)
			mRelativeLayoutPreview.removeView(mProgressBar);

		// Show the stitching progress bar
		mRelativeLayoutPreview.addView(mProgressBar);

		mIsStitch = true;
		mViewerGLView.requestRender();
	
	}

	/**
	 * Overwrites other.txt with the map in Java serialization, the format loadLinkedHashMap reads.
	 * Write errors are ignored.
	 */
	private void saveLinkedHashMap(final LinkedHashMap<String, String> map) {
		final File fileLinks = new File(mPanoramaPath
				+ "/other.txt");

		try {
			final FileOutputStream fos = new FileOutputStream(fileLinks, false);
			try {
				final ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(map);
				oos.flush();
				oos.close();
			} finally {
				fos.close();
			}

		} catch (final Exception e) {
		}
	}

	/**
	 * Reads back the map written by saveLinkedHashMap. A missing, unreadable or wrongly typed file
	 * yields an empty map.
	 */
	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, String> loadLinkedHashMap() {
		LinkedHashMap<String, String> map = null;

		final File fileLinks = new File(mPanoramaPath
				+ "/other.txt");

		if (!fileLinks.exists()) { // If not exist, create new list
			map = new LinkedHashMap<String, String>();
		} else {
			try {
				final FileInputStream fis = new FileInputStream(fileLinks);
				try {
					final ObjectInputStream ois = new ObjectInputStream(fis);
					map = (LinkedHashMap<String, String>) ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			} catch (final Exception e) {
				map = new LinkedHashMap<String, String>();
			}
		}

		return map;
	}

	/**
	 * Updates the menu and HDR flag, then returns DMD_Capture2's result for the HDR mode.
	 */
	private boolean setHDRMode(final boolean enabled) {
		setHDRStatus(enabled);
		return dmdCapture2.setHDRMode(enabled);
	}

	/**
	 * The id only tags each runnable; subclasses supply run.
	 */
	private abstract class DebugRunnable implements Runnable {
		public int id = 0;
		DebugRunnable(int id)
		{
			this.id = id;
		}
		
	}

	/**
	 * Drawn for each rotation and compared when the rotation finishes. stopShooting and
	 * finishShooting set it to null.
	 */
	private UUID sessionID = null;

	/**
	 * Folder of the current session, used by the GL thread as the save path and for metadata and
	 * deletion.
	 */
	public String mPanoramaPath;
	/**
	 * Maximum horizontal field of view requested for the session, passed to Core.getMaxFovX.
	 */
	int mFovX = Globals.FOVX_360;
}
