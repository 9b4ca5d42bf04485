/*
 * Wraps a DMDCamera2 object to drive preview, focus, flash, white balance, colour effects and
 * capture, and forwards its events to a DMDCamera2Callback and to per-request callbacks. With HDR
 * off, each delivered JPEG goes straight to the picture callback. With HDR on, each delivered JPEG
 * is queued together with copies of the latest rotation matrix and accelerometer values. A 1x1 GL
 * view's renderer then takes one queued image per frame and feeds it to DMDHDR. Once
 * NB_SHOTS_BRACKETED images are processed, it merges them into a file, copies EXIF from a
 * reference frame, and hands the file's bytes to the picture callback. initHDRStuff must run
 * before any HDR capture or forceStopShooting, because both use the GL view it creates.
 */
package com.welletor.dmd_lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nativesystem.Core;
import com.nativesystem.DMDHDR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class is used to manage the camera and the shooting
 * Allows to provide a camera preview and specific camera configuration
 *
 */
public class DMD_Capture2 {
	/**
	 * Set when DMDCamera2 reports the camera opened and cleared when it reports it closed; the
	 * size and focal-length queries return early while it is null.
	 */
	private CameraDevice mCameraDevice; //handle to the android camera object
	/**
	 * While true, HDR images that arrive are dropped and the burst counters and queue are reset
	 * instead of being processed.
	 */
	private boolean shootingStopped = false;
	/**
	 * Stored by forceStopShooting; the renderer posts this runnable to this handler once DMDHDR
	 * has been uninitialised.
	 */
	private Handler handler = null;
	private Runnable runnable = null;
    /**
     * Set from outside; each queued image takes a clone, so later updates do not change frames
     * already queued.
     */
    public float[] lastAccel3 = null;
    public float[] lastMatrix33 = null;
	public Context mContext = null;
    /**
     * Count of images already passed to DMDHDR.processInput in the current burst; it is also the
     * index handed to processInput and returns to 0 after a merge.
     */
    private int processedImages = 0;
    /**
     * When true, the next rendered frame calls DMDHDR.init before processing; set by takePicture
     * and after each uninit.
     */
    private boolean mShouldInitHDR = false;
    /**
     * Counts enqueued images and wraps to 0 on reaching NB_SHOTS_BRACKETED; with 3 shots it runs
     * 0,1,2,0.
     */
    private int mImageID = 0;

    /**
     * One bracketed JPEG plus the sensor snapshot taken when it was queued; either float array may
     * be null if no sensor value was set yet.
     */
    private static class BracketedImageItem {
        byte[] image = null;
        float[] accel = null;
        float[] rotmat = null;

        public BracketedImageItem(byte[] img,float[] rotation, float[] accelerometer) {
            image = img;
            accel = accelerometer;
            rotmat = rotation;
        }
    }

    /**
     * The queue links the image callback, which adds items, to the renderer, which polls them one
     * per frame.
     */
    private ConcurrentLinkedQueue<BracketedImageItem> imagesQueue = new ConcurrentLinkedQueue<BracketedImageItem>();

	/**
	 * Null until initHDRStuff runs.
	 */
	private GLSurfaceView2 mGLView = null;
    DMDCamera2Callback camera2Callback;
    /**
     * The callback passed in only receives camera ready and not-ready events; picture and focus
     * results go to the callbacks given to takePicture and autoFocus.
     */
    public DMD_Capture2(Context context,DMDCamera2Callback callback) {
		mContext = context;
		shootingStopped = false;
        camera2Callback=callback;
        mDMDCamera2 = new DMDCamera2(mContext, new DMDCamera2Callbacks() {
            @Override
            public void onCameraError(int error) {

            }

            @Override
            public void onCameraOpened(CameraDevice cameraDevice) {
                mCameraDevice=cameraDevice;
                camera2Callback.onCameraReady(true);

            }

            @Override
            public void onCameraClosed() {
            mCameraDevice=null;
            camera2Callback.onCameraReady(false);
            }

            @Override
            public void onImageReady(byte[] bytes, int width, int height) {

                if(isDMDHDREnabled ) {

                    if (shootingStopped) {
                        mImageID = 0;
                        processedImages = 0;
                        imagesQueue.clear();
                    } else {
                    // Copies are queued so the item does not share arrays with the caller or with
                    // later sensor updates.
                    imagesQueue.add(new BracketedImageItem(bytes.clone(), (lastMatrix33!=null)?lastMatrix33.clone():null  ,(lastAccel3!=null)?lastAccel3.clone():null));
            // The view renders only when dirty, so this request is what makes the renderer process
            // the new image.
            mGLView.requestRender();
            mImageID++;
            if (mImageID == NB_SHOTS_BRACKETED) {
                mImageID=0;
            }
                }
        }
        else
        {
            // Requires takePicture to have stored the callback before the image arrives.
            mJPEGPictureCallback2.onPictureTaken(bytes);
        }


            }

            @Override
            public void onFocusCompleted(boolean status) {

                // A cancelAutoFocus between lockFocus and completion suppresses exactly this one
                // result; the flag is cleared afterwards either way.
                if(!cancelFocus) {
                    mAutoFocusCallback.onAutoFocus(status);
                }
                cancelFocus=false;

            }

            @Override
            public void onExposureCompleted(boolean status) {

            }

            @Override
            public void onWhiteBalanceCompleted(boolean status) {

            }
        });
        // The preview view comes from DMDCamera2; hasPreview, flipCam and openCam depend on it.
        mTextureView=mDMDCamera2.createTextureView();
    }

    /**
     * Overwritten by each size or focal-length query for the camera id current at that moment.
     */
    CameraCharacteristics characteristics;
    /**
     * Use this method to resume the camera when the Activity is resumed
     */
	public void onResume() {
        mDMDCamera2.onResume();
	}

    /**
     * Use this method to release the camera object when the Activity is paused
     */
	public void onPause() {
        mDMDCamera2.onPause();
	}
		
	/**
	 * Use this method to notify it that the shooting has or has not been stopped
	 * Note: this value is checked when a captured image is delivered
	 */
	void setShootingStopped(boolean stopped) {
		shootingStopped = stopped;
	}
		
	/**
	 * Call this method when the library is no more required (when closing the app for example) 
	 */
	public void releaseResources() {		
		// The thread is created in initHDRStuff, so this needs that method to have run.
		backgroundProcessThread.quitSafely();
	}
	
	/**
	 * Runs the HDR pipeline from the GL callbacks. Each frame first handles a pending stop, then
	 * one queued image, and when the queue is empty and the burst is complete, the merge.
	 */
	private GLSurfaceView2.Renderer glContext = new GLSurfaceView2.Renderer() {
		
	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	    	
	    }
	 
	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	    	// Context count comes from DMD_Capture.nb_brackets, not from NB_SHOTS_BRACKETED.
	    	DMDHDR.createOpenGLContexts(DMD_Capture.nb_brackets);


	    }
	 
	    @Override
	    public void onDrawFrame(GL10 gl) {
            // A stop request tears DMDHDR down, marks it for re-init, and signals the caller,
            // skipping any queued work this frame.
            if (mShouldStop) {
                DMDHDR.uninit();

                mShouldInitHDR = true;
                mShouldStop = false;
                if (handler != null && runnable != null) {
                    handler.post(runnable);
                }
                return;
            }
            if (mShouldInitHDR) {
                DMDHDR.init();
                mShouldInitHDR = false;
            }

            File tmpFile = null;
            File tmpFileOri = null;
            // Only one image is processed per frame; more frames are requested below until the
            // burst is drained.
            if (!imagesQueue.isEmpty()) {
	            BracketedImageItem image = imagesQueue.poll();
                // Picks the reference frame by index: with 5 shots it is (5/2)-1 = 1, the second
                // image; with 3 shots it is 0, the first.
                if (processedImages == (NB_SHOTS_BRACKETED / 2) - 1) {
	            	try {
	                    // The reference JPEG is written to a file so ExifInterface can read it;
	                    // its EXIF is kept in middleExif for the final copy and its orientation in
	                    // mExifOri.
	                    tmpFile = new File(mContext.getExternalFilesDir(null) + "/ref.jpg");
	                    if (tmpFile.exists()) {
	                        tmpFile.delete();
	                    }
	                    
	
	                    try {
	                    	FileOutputStream fos = new FileOutputStream(tmpFile);
	                    	try {
	                    		fos.write(image.image);
	                    		fos.flush();
	                    	} finally {
	                    		fos.close();
	                    	}
	                    	if (tmpFile.exists()) {
	                    		middleExif = new ExifInterface(tmpFile.getAbsolutePath());
	                    		String val = middleExif.getAttribute(ExifInterface.TAG_ORIENTATION);
	                    		// A missing or non-numeric orientation tag yields 0.
	                    		mExifOri = parseIntOrZero(val);
	                    	}
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	
	            	} catch (Exception e) {
	            		// Clearing tmpFile stops the cleanup below from touching a half-made
	            		// reference file.
	            		tmpFile = null;
	            	}
                }
	            DMDHDR.processInput(image.image, image.image.length, image.rotmat, image.accel, processedImages);
	            
	            try {
                    // The reference file exists only for the reference frame and is removed once
                    // that image has been processed.
                    if (tmpFile != null && tmpFile.exists()) {
                        tmpFile.delete();
                    }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
                processedImages++;
                // After the last image processedImages equals NB_SHOTS_BRACKETED, which still
                // passes this check. One more frame is therefore requested, finds the queue empty
                // and runs the merge; with 3 shots the count goes 1, 2, 3, then merges.
                if (processedImages <= NB_SHOTS_BRACKETED) {       		
            		mGLView.requestRender();

                }
            } else {

                // The merge runs only when the full count was processed and nothing is left
                // queued; the counter is reset first so a later empty frame does not merge again.
                if (processedImages == NB_SHOTS_BRACKETED) {
                    processedImages = 0;
                    // The device's total memory is passed to the native merge.
                    ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);
                    long totalMemory = memInfo.totalMem;
                    try {
                        // The merged output and the optional non-HDR output are temporary files in
                        // the external cache directory.
                        tmpFile = File.createTempFile("IMG_",
                                "_HDR.jpeg",
                                mContext.getExternalCacheDir());
                        if(Core.exportNonHDR()) {
                            tmpFileOri = File.createTempFile("IMG_",
                                    "_ORI.jpeg",
                                    mContext.getExternalCacheDir());
                        }
                        // With a debug path set, each merge gets its own sub-folder named by
                        // System.nanoTime.
                        if (debugPath != null) {
                            long nano = System.nanoTime();
                            File folder = new File(debugPath + "/" + nano);
                            folder.mkdirs();
                            DMDHDR.setDebugPath(debugPath + "/" + nano);
                        }
                        // The second path is null unless exportNonHDR is on; the reference
                        // orientation goes in as the last argument.
                        DMDHDR.HDR(tmpFile.getAbsolutePath(), (tmpFileOri != null) ? tmpFileOri.getAbsolutePath() : null, 0, 0, totalMemory, mExifOri);
                        if(tmpFileOri != null && tmpFileOri.exists()) {
                            tmpFileOri.delete();
                        }
                        
                        try {
                        	// If no reference EXIF was captured, this throws and is only logged,
                        	// so the picture is still delivered without the copied tags.
                        	copyExif(middleExif, tmpFile.getAbsolutePath());
                        	middleExif = null;
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                        // DMDHDR is torn down after every merge and flagged to be initialised
                        // again before the next burst.
                        DMDHDR.uninit();

                        mShouldInitHDR = true;
                        // The whole result file is read into memory, sized by available(), before
                        // the callback receives it.
                        FileInputStream fis = new FileInputStream(tmpFile);
                        byte [] picture = new byte [fis.available()];
                        fis.read(picture);
                        fis.close();
                        mJPEGPictureCallback2.onPictureTaken(picture);
                        if (tmpFile.exists())
                            tmpFile.delete();

                    } catch (Exception e) {
                        // Any failure while creating, merging, reading or delivering the result
                        // sends the callback a null picture instead.
                        mJPEGPictureCallback2.onPictureTaken(null);
                    }
                }
            }
	    }

        @Override
        public void willDestroy() {
            // Releases the same number of contexts that onSurfaceChanged created.
            DMDHDR.clearOpenGLContexts(DMD_Capture.nb_brackets);

        }
	};

	/**
	 * Set by takePicture and used both for direct JPEGs and for the merged HDR result.
	 */
	private JPEGPictureCallback2 mJPEGPictureCallback2;

    public void setDebugPath(String path) {
        this.debugPath = null;
    }
    
    Handler backgroundHandler=null;
    HandlerThread backgroundProcessThread =null;
    String debugPath = null;
	/**
	 * This method allows to initialize the GLSurfaceView and integrate it to the UI
	 * @param container is the parent view the 1x1 GL surface is added to
	 */
	public GLSurfaceView2 initHDRStuff(Context context, ViewGroup container) {
		// Replaces the context given to the constructor; later file paths and system services use
		// this one.
		mContext = context;
		// The thread is only quit in releaseResources.
		backgroundProcessThread=new HandlerThread("HDR_Handler");
		backgroundProcessThread.start();
		backgroundHandler=new Handler(backgroundProcessThread.getLooper());
		
		
		mGLView = new GLSurfaceView2 (context);

        // The renderer needs OpenGL ES 3. Rendering happens only on requestRender, which ties
        // frames to queued images and stop requests.
        mGLView.setEGLContextClientVersion(3);
        mGLView.setRenderer(glContext);
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLView.disableBufferSwap();
        

        // The view exists to host the GL context; 1x1 pixels keeps it from showing in the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
		mGLView.setLayoutParams(params);
		container.addView(mGLView);
		
		return mGLView;
	}

    
    public boolean hasPreview() {
    	return mTextureView != null;
    }

    public void setFlashMode(final int flashMode){
        mDMDCamera2.setFlashMode(flashMode);
    }
    
    public void setHDRStatus (boolean status) {
    	setHDRMode(status);
    }

    private boolean isDMDHDREnabled = false;
    public boolean setHDRMode (boolean status) {
    	// HDR becomes active only if it was requested, DMDHDR supports it, and either rotator mode
    	// or handheld HDR is available. The final value is pushed to DMDCamera2 and returned.
    	isDMDHDREnabled = status && DMDHDR.isHDRSupported() && (Globals.isRotatorMode || DMDHDR.handheldHDR()); // handheld HDR support

        mDMDCamera2.setHDRStatus(isDMDHDREnabled);
        return isDMDHDREnabled;
    	 
    }
    
    public void setAuto3A() {
        // Resumes the preview through DMDCamera2.continuePreview.
        mDMDCamera2.continuePreview();
    }

    public void setAutoExposureLockStatus (boolean status) {
        mDMDCamera2.setAutoExposureLockStatus(status);
    }

    public void setAutoWhiteBalanceLockStatus (boolean status) {
        return;
    }

    public void setColorEffect(String CEffect) {
        // The string must be a number; non-numeric input throws NumberFormatException.
        mDMDCamera2.setColorEffect(Integer.parseInt(CEffect));
    }

    public void flipCam(int camID) {

        // The camera type is stored even when no preview exists and the method returns early.
        mDMDCamera2.camType=camID;
        if (getCameraPreview() == null) {
            return;
        }
        stopPreview();
        // The camera is reopened only when the preview surface is ready; onResume runs in either
        // case.
        if(mTextureView.isAvailable())
            openCam(camID);

        onResume();

    }
    
    public void setCamType (int camID) {
        mDMDCamera2.camType=camID;
    }

    public void openCam (int camID) {
        mDMDCamera2.camType=camID;
        // Uses the preview view's current size for the camera open.
        mDMDCamera2.openCamera(mTextureView.getWidth(),mTextureView.getHeight());

    }

    public boolean hasCamera() {
    	return (mCameraDevice != null);
    }
    
    public void setCam (CameraDevice cam) {
        mCameraDevice = cam;
    }
    
    public void setPreviewCamera (CameraDevice cam) {
        return;
    }
    private DMDCamera2 mDMDCamera2;
    public Size getPreviewSize()
    {
        return mDMDCamera2.mPreviewSize;
    }
    
    /**
     * Returns null without an open camera or when the characteristics cannot be read.
     */
    public Size getCameraMaxShotSize() {
    	if (mCameraDevice == null) {
    		return null;
    	}
        CameraManager manager = (CameraManager) mContext.getSystemService(mContext.CAMERA_SERVICE);
        try {
			characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
		} catch (CameraAccessException e) {
			
			e.printStackTrace();
			return null;
		}
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        // Only sizes offered for SurfaceTexture output are considered.
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        List <Size> lstSizes=new ArrayList<Size>();
        for (int i = 0; i < sizes.length; i++) {
            lstSizes.add(i, sizes[i]);
        }
        return getMaxSize(lstSizes);
    }

    public Size getCameraMaxShotSize169() {
        if (mCameraDevice == null) {
            return null;
        }
        CameraManager manager = (CameraManager) mContext.getSystemService(mContext.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {

            e.printStackTrace();
            return null;
        }
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        List <Size> lstSizes=new ArrayList<Size>();
        for (int i = 0; i < sizes.length; i++) {
            lstSizes.add(i, sizes[i]);
        }
        // Unlike getCameraMaxShotSize, this keeps only sizes close to 16:9.
        return getMaxSize169(lstSizes);
    }
    
	/**
	 * A size replaces the current pick when either its width or height is larger, so the result
	 * can depend on list order. Starting at 4000x3000, a later 3000x4000 wins on height alone.
	 * Null or empty input returns null.
	 */
	public Size getMaxSize(List<Size> listSize) {
		
		if ((listSize == null) || listSize.size() == 0){
			return null;
		}
		Size maxSize = listSize.get(0);
		for (int i = 1; i < listSize.size(); i++) {
			Size temp = listSize.get(i);
			if (temp.getWidth() > maxSize.getWidth()
					|| temp.getHeight() > maxSize.getHeight())
				maxSize = temp;
		}
		return maxSize;
	}
    
	public Size getMaxSize169(List<Size> listSize) {
		
		if ((listSize == null) || listSize.size() == 0){
			return null;
		}
		// The search starts from 640x480, which is returned when no listed 16:9 size beats it in
		// width or height. For example, 1920x1080 replaces it because its width is larger.
		Size maxSize = new Size (640,480);
		for (int i = 0; i < listSize.size(); i++) {
			Size temp = listSize.get(i);
			if (Globals.isRatioAlmostEqual(((double)temp.getWidth())/temp.getHeight(), Globals.ASPECT_RATIO_16_9) && (temp.getWidth() > maxSize.getWidth()
					|| temp.getHeight() > maxSize.getHeight()))
				maxSize = temp;
		}
		return maxSize;
	}
	
	/**
	 * Picks the size whose ratio is nearest to requestedRatio, with ties going to the larger area.
	 * Tablets compare height/width and other devices width/height. For 16:9, 1920x1080 and
	 * 1280x720 tie exactly and 1920x1080 wins. An empty list returns null.
	 */
	public Size getBestSizeForRatio(List<Size> listSize, double requestedRatio) {
		
		Size bestSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Size s:listSize) {
			double currentRatio = 0;
			if (Globals.isTablet()) {				
				currentRatio = (double)s.getHeight() / s.getWidth();
			} else {
				currentRatio = (double)s.getWidth() / s.getHeight();
			}
			double diff = Math.abs(requestedRatio - currentRatio);
			if (minDiff > diff) {
				minDiff = diff;
				bestSize = s;
			} else if (minDiff == diff){
				if (s.getWidth() * s.getHeight() > bestSize.getWidth() * bestSize.getHeight()) {	//Choosing largest resolution
					bestSize = s;
				}
			}
		}
		return bestSize;
	}

    public boolean isAutoWhiteBalanceLockSupported() {
        return mDMDCamera2.isAWBLockSupported();
    }

    public List <String> getListSupportedWhiteBalance() {
        // The integer modes from DMDCamera2 are returned as decimal strings, matching what
        // setWhiteBalance parses.
        int whiteB[] = mDMDCamera2.getListSupportedWhiteBalance();
        List <String> lstWB = new ArrayList<String>();
        for (int i=0;i<whiteB.length;++i) {
            lstWB.add(String.valueOf(whiteB[i]));
        }
        return lstWB;
    }
    
    public boolean isAutoExposureLockSupported() {
        return mDMDCamera2.isAutoExposureLockSupported();
    }

    public List <String> getListSupportedColorEffects() {
        List <String> lstCE;
        // On Nexus 4 devices a fixed list of effect codes is returned in this order instead of
        // querying the camera.
        if (Globals.isNexus4Device()) {
            lstCE = new ArrayList<String>();
            lstCE.add("3");
            lstCE.add("4");
            lstCE.add("5");
            lstCE.add("2");
            lstCE.add("1");
            lstCE.add("0");
        } else {
            int[] colorEffects = mDMDCamera2.getListSupportedColorEffects();
            lstCE = new ArrayList<String>();
            for (int i = 0; i < colorEffects.length; ++i) {
                lstCE.add(String.valueOf(colorEffects[i]));
            }
        }
        return lstCE;
    }

    public boolean isFlashModeAvailable (String param) {
        return mDMDCamera2.isFlashModeAvailable();
    }

    boolean cancelFocus = false;
    public void cancelAutoFocus() {
    	// Only suppresses the next focus result; it does not stop the focus operation.
    	cancelFocus = true;
    }

    AutoFocusCallback2 mAutoFocusCallback;
    public void autoFocus(AutoFocusCallback2 callback) {
        // The callback is stored first so it also receives the immediate false result when
        // autofocus is unsupported.
        mAutoFocusCallback=callback;
        if(mDMDCamera2.isAutoFocusSupported()) {
            cancelFocus=false;
            mDMDCamera2.lockFocus();
        }
        else {
            mAutoFocusCallback.onAutoFocus(false);
        }

    }

    public void setBackgroundColor(int color) {
		return;
    }
    

    public boolean isHDRSupported() {
    	return mDMDCamera2.isHDRSupported();
    }
    
    public void calculateDefaultFocalLength() {
    	// Without an open camera or its characteristics, or when the default mode is forced, the
    	// focal length is 29.
    	if (mCameraDevice == null || Globals.APPLY_DEFAULT_FOCAL_LENGTH_MODE) {
    		Globals.FOCAL_LENGTH = 29.0;
    		return;
    	}
        CameraManager manager = (CameraManager) mContext.getSystemService(mContext.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(mDMDCamera2.getCamID());
        } catch (CameraAccessException e) {

            e.printStackTrace();
            Globals.FOCAL_LENGTH = 29.0;
            return;
        }

        // Both values come from the current camera's characteristics; only the first listed focal
        // length is used.
        SizeF s = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    	float[] fl = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

		// 35mm-equivalent focal length from the sensor width and the first focal length
		double halfWidthOverFocal = s.getWidth()/(2.0f*fl[0]);	
		// Since tan(atan(x)) is x, the result reduces to 36·f/w. A 6.17 mm wide sensor with a 4.0
		// mm lens gives 36·4.0/6.17 ≈ 23.3.
		double angleOfView = 2.0*Math.atan(halfWidthOverFocal);		
		double tanHalfAngle = Math.tan(angleOfView/2.0);			
		double focalLength35 = 18.0/tanHalfAngle;					
		
		Globals.FOCAL_LENGTH = focalLength35;
		// Results outside 10 to 50 fall back to 29.
		if (Globals.FOCAL_LENGTH < 10d || Globals.FOCAL_LENGTH > 50d) {
			Globals.FOCAL_LENGTH = 29.0;
		}
    }

    public CameraPreview2 getCameraPreview() {
            return mTextureView;
    }

    private CameraPreview2 mTextureView;

    public void setWhiteBalance(String param)
    {
        mDMDCamera2.setWhiteBalance(Integer.parseInt(param));


    }
    
    public void stopPreview() {
        // Same effect as onPause.
        mDMDCamera2.onPause();
    }

    public void lockCam() {
		return;
	}
	
	public void releaseCam() {
		return;
	}
	
	public CameraDevice getCam() {
		return mCameraDevice;
	}
	
	public void takePicture(JPEGPictureCallback2 pictureCallback)
	{
        // The HDR state at capture time decides whether DMDHDR is initialised on the next
        // processed frame.
        mShouldInitHDR = isDMDHDREnabled;
		mJPEGPictureCallback2=pictureCallback;
        mDMDCamera2.takePicture();


    }
	/**
	 * Read from DMDHDR once when the object is built; it sets the burst length, the wrap of
	 * mImageID, and the reference-frame index.
	 */
	private final int NB_SHOTS_BRACKETED = DMDHDR.getBracketedCount();

    
    public boolean getIsDMDHDREnabled() {
        // Requires both DMDCamera2 support and the mode chosen in setHDRMode.
        return (isHDRSupported() && isDMDHDREnabled);
    }
    
    private boolean mShouldStop = false;
	/**
	 * The stop is handled on the next rendered frame, which uninitialises DMDHDR and then posts
	 * the runnable to the handler. Images delivered after this are dropped while shootingStopped
	 * stays true.
	 */
	public void forceStopShooting(Handler handler, Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
        mShouldStop = true;
        mGLView.requestRender();
		shootingStopped = true;
        
	}
	
	/**
	 * Orientation and EXIF of the reference frame of the current burst, set when that frame is
	 * processed and consumed by the merge.
	 */
	private int mExifOri = 0;
	private ExifInterface middleExif = null;
    /**
     * Copies every listed tag that has a value in oldExif into the file at newFilePath and then
     * saves it. Tags absent from oldExif are left unchanged in the new file, and names listed
     * twice are simply set twice.
     */
    public  void copyExif(ExifInterface oldExif, String newFilePath) throws IOException {
        String[] attributes = new String[] {
        	"Artist",
        	"BitsPerSample",
        	"Compression",
        	"Copyright",
        	"ImageDescription",
        	"JPEGInterchangeFormat",
        	"JPEGInterchangeFormatLength",
        	"PhotometricInterpretation",
        	"PlanarConfiguration",
        	"PrimaryChromaticities",
        	"ReferenceBlackWhite",
        	"ResolutionUnit",
        	"RowsPerStrip",
        	"SamplesPerPixel",
        	"Software",
        	"StripByteCounts",
        	"StripOffsets",
        	"TransferFunction",
        	"WhitePoint",
        	"XResolution",
        	"YCbCrCoefficients",
        	"YCbCrPositioning",
        	"YCbCrSubSampling",
        	"YResolution",
        	"ApertureValue",
        	"BrightnessValue",
        	"CFAPattern",
        	"ColorSpace",
        	"ComponentsConfiguration",
        	"CompressedBitsPerPixel",
        	"Contrast",
        	"CustomRendered",
        	"DateTimeDigitized",
        	"DateTimeOriginal",
        	"DeviceSettingDescription",
        	"DigitalZoomRatio",
        	"ExifVersion",
        	"ExposureBiasValue",
        	"ExposureIndex",
        	"ExposureMode",
        	"ExposureProgram",
        	"FNumber",
        	"FileSource",
        	"FlashEnergy",
        	"FlashpixVersion",
        	"FocalLengthIn35mmFilm",
        	"FocalPlaneResolutionUnit",
        	"FocalPlaneXResolution",
        	"FocalPlaneYResolution",
        	"GainControl",
        	"ISOSpeedRatings",
        	"ImageUniqueID",
        	"LightSource",
        	"MakerNote",
        	"MaxApertureValue",
        	"MeteringMode",
        	"NewSubfileType",
        	"OECF",
        	"PixelXDimension",
        	"PixelYDimension",
        	"RelatedSoundFile",
        	"Saturation",
        	"SceneCaptureType",
        	"SceneType",
        	"SensingMethod",
        	"Sharpness",
        	"ShutterSpeedValue",
        	"SpatialFrequencyResponse",
        	"SpectralSensitivity",
        	"SubfileType",
        	"SubSecTime",
        	"SubSecTimeDigitized",
        	"SubSecTimeDigitized",
        	"SubSecTimeOriginal",
        	"SubSecTimeOriginal",
        	"SubjectArea",
        	"SubjectDistance",
        	"SubjectDistanceRange",
        	"SubjectLocation",
        	"UserComment",
        	
        	"GPSAreaInformation",
        	"GPSDOP",
        	"GPSDestBearing",
        	"GPSDestBearingRef",
        	"GPSDestDistance",
        	"GPSDestDistanceRef",
        	"GPSDestLatitude",
        	"GPSDestLatitudeRef",
        	"GPSDestLongitude",
        	"GPSDestLongitudeRef",
        	"GPSDifferential",
        	"GPSImgDirection",
        	"GPSImgDirectionRef",
        	"GPSMapDatum",
        	"GPSMeasureMode",
        	"GPSSatellites",
        	"GPSSpeed",
        	"GPSSpeedRef",
        	"GPSStatus",
        	"GPSTrack",
        	"GPSTrackRef",
        	"GPSVersionID",
        	
        	"InteroperabilityIndex",
        	
        	"ThumbnailImageLength",
        	"ThumbnailImageWidth",
        	
        	"DNGVersion",
        	"DefaultCropSize",
        	"ThumbnailImage",
        	"PreviewImageStart",
        	"PreviewImageLength",
        	"AspectFrame",
        	"SensorBottomBorder",
        	"SensorLeftBorder",
        	"SensorRightBorder",
        	"SensorTopBorder",
        	"ISO",
        	"JpgFromRaw",

        	"DateTime",
        	"ImageLength",
        	"ImageWidth",
        	"Make",
        	"Model",
        	"Orientation",
        	
        	"ExposureTime",
        	"FNumber",
        	"Flash",
        	"FocalLength",
        	"ISOSpeedRatings",
        	"WhiteBalance",
        	
        	"GPSAltitude",
        	"GPSAltitudeRef",
        	"GPSDateStamp",
        	"GPSLatitude",
        	"GPSLatitudeRef",
        	"GPSLongitude",
        	"GPSLongitudeRef",
        	"GPSProcessingMethod",
        	"GPSTimeStamp"

        };

        
        
        ExifInterface newExif = new ExifInterface(newFilePath);
        for (int i = 0; i < attributes.length; i++) {
            String value = oldExif.getAttribute(attributes[i]);
            if (value != null) {
                newExif.setAttribute(attributes[i], value);
            }
        }
        // The attributes are written to the file only by this save.
        newExif.saveAttributes();
    }

	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both return 0.
	 */
	private static int parseIntOrZero(String val) {
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
