/*
 * Runs a camera2 preview on a CameraPreview2 texture view and delivers JPEG stills, singly or as
 * an exposure-bracketed set, to DMDCamera2Callbacks as byte arrays. The opening path is onResume,
 * which starts the handler threads, then openCamera, either directly or through the surface
 * listener. openCamera calls setUpCameraOutputs, which picks the camera, sizes and ImageReader;
 * the device state callback then calls createCameraPreviewSession, which starts the repeating
 * preview. Every preview result goes through mCaptureCallback, which advances the mState state
 * machine: lockFocus walks through locking, sampling and completion states, and takePicture arms a
 * capture that fires on a later result and returns to preview when it completes. Exposure time and
 * ISO sampled from results are kept in expValue and isoValue, and the still and bracketed builders
 * reuse them. createTextureView must run before onResume, and onPause closes the camera and then
 * stops the threads.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.nativesystem.Core;
import com.nativesystem.DMDHDR;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DMDCamera2 {
    private static final String TAG = "DMDCamera2";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Sizes wider than this are skipped by getBestSizeForRatio and getBestSizeForRatio1 when
     * choosing the preview size.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Values of mState that mCaptureCallback.process switches on. The lock path is
     * ALL_BEING_LOCKED, ALL_LOCKED, READ_GOOD_VALUES, TRIGGER_FOCUS_COMPLETED and then
     * KEEP_LOCKED. The capture path is PREPARE_TAKING_PHOTO, TAKING_PHOTO and then CAPTURING,
     * ending back at PREVIEW, and UNLOCK returns to PREVIEW after one result.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_ALL_BEING_LOCKED = 3;
    private static final int STATE_ALL_LOCKED = 4;
    private static final int STATE_PREPARE_TAKING_PHOTO = 5;
    private static final int STATE_TAKING_PHOTO = 7;
    private static final int STATE_CAPTURING = 8;
    private static final int STATE_KEEP_LOCKED = 9;
    private static final int STATE_UNLOCK = 10;
    private static final int STATE_READ_GOOD_VALUES = 11;
    private static final int STATE_TRIGGER_FOCUS_COMPLETED = 12;
    /**
     * Set by setUpCameraOutputs to the chosen camera and passed to CameraManager.openCamera;
     * isFlashModeAvailable reports false while it is still null.
     */
    public String mCameraId;
    /**
     * Updated by setFlashMode only after the repeating request carrying the new mode has been
     * submitted without an exception.
     */
    public int flashMode;
    public Size mPreviewSize;
    /**
     * Copied into the preview builder's CONTROL_AWB_MODE in onOpened. It defaults to 0 until
     * someone assigns it.
     */
    int WBMode;
    /**
     * Written by setAutoExposureLockStatus. While true, the PREVIEW, KEEP_LOCKED and CAPTURING
     * states stop sampling exposure and ISO, and the lock and still builders copy it into
     * CONTROL_AE_LOCK.
     */
    boolean isAutoExposureLocked;
    /**
     * setUpCameraOutputs takes the first camera whose LENS_FACING equals this value or whose
     * facing is not reported.
     */
    public int camType = CameraCharacteristics.LENS_FACING_BACK;
    private Context mContext;
    private CameraPreview2 mTextureView;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageReader mImageReader;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    /**
     * Read on the background handler thread by mCaptureCallback and written there, by runnables
     * posted to the main looper, and by the public methods, with no lock around it.
     */
    private int mState;
    /**
     * Single permit. openCamera takes it before asking the system to open the device, and the
     * device state callback gives it back. closeCamera blocks on the same permit, so a close waits
     * for an open that is still in progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private DMDCamera2Callbacks mCamera2Callbacks = null;
    private int mSensorOrientation = -1;
    private CameraCharacteristics mCameraCharacteristics = null;
    /**
     * Started together in startBackgroundThread. The CameraBackground handler receives preview
     * results, image-available events and BytesReader work, and the CaptureBackground handler
     * receives the still and bracketed capture callbacks.
     */
    private HandlerThread mImagesThread = null, mSaveThread = null, mCaptureThread = null;
    private Handler mImagesHandler = null, mSaveHandler = null, mCaptureHandler = null;
    /**
     * Set at the start of openCamera and cleared in closeCamera, so the surface listener and
     * onResume do not open the camera a second time while it is already opening or open.
     */
    private boolean mIsOpenCamera = false;

    boolean shouldLog = false;
    /**
     * Set to true by the ALL_BEING_LOCKED branch of process, or all at once by the one-second
     * timer in setLock3AState. setLock3AState is the only place that clears them.
     */
    boolean fcsConverged, expConverged, whbConverged;

    /**
     * Latest sensor exposure time (nanoseconds, as reported by SENSOR_EXPOSURE_TIME) and
     * sensitivity taken from capture results. createCaptureBuilderForStill clamps these fields in
     * place to the sensor ranges, and captureBracketedPictures uses them as the bracketing base.
     */
    private long expValue;
    private int isoValue;

    /**
     * Chosen in takePicture from isHDREnabled and read in the TAKING_PHOTO state to decide between
     * one still and a bracketed set.
     */
    private CaptureButtonState captureState = CaptureButtonState.CAPTURE_STILL;

    /**
     * Replaced in startBackgroundThread and set to null in stopBackgroundThread, so posting to it
     * is only possible between onResume and onPause.
     */
    private Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * When true, each place that reissues a request first stops the repeating request and aborts
     * the captures still in flight. It starts false and no method in this class assigns it.
     */
    private boolean stopAndAbort = false;
    private boolean isHDREnabled = false;
    Range<Float> focusRange = null;

    /**
     * Requests for the current bracketed set, rebuilt by captureBracketedPictures. Progressive
     * mode reads them one at a time by bracketedId.
     */
    private List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
    /**
     * NB_BRACKETED is read once from DMDHDR when the object is built. bracketedId counts completed
     * bracketed frames across callback calls and is reset to 0 after the last one.
     */
    private int NB_BRACKETED = DMDHDR.getBracketedCount(), bCntr = 0, bracketedId = 0;

    /**
     * Callback for bracketed frames, recreated by each captureAll call. The still capture uses a
     * separate local callback with the same name.
     */
    private CameraCaptureSession.CaptureCallback CaptureCallback = null;

    boolean readWB = true;

    /**
     * Only stores the context and callbacks and zeroes the sampled values. No camera work happens
     * until onResume.
     */
    public DMDCamera2(Context context, DMDCamera2Callbacks camera2Callbacks) {
        expValue = isoValue = 0;

        fcsConverged = expConverged = whbConverged = false;

        mContext = context;
        mCamera2Callbacks = camera2Callbacks;
    }

    /**
     * Starts the lock sequence on the repeating preview. It locks white balance, applies the
     * current AE-lock choice and starts an autofocus scan, then waits in ALL_BEING_LOCKED for
     * process to see convergence. Requires an open session, because mPreviewRequestBuilder and
     * mCaptureSession are used without null checks.
     */
    private void setLock3AState() {
        fcsConverged = expConverged = whbConverged = false;

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, isAutoExposureLocked);

        // AUTO mode makes the START trigger run one focus scan rather than acting on the
        // continuous mode that preview may have left in the builder.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

        captureBuilderSpecialSettings(mPreviewRequestBuilder);

        try {
            if (stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }

            // The state is set before the new repeating request is submitted, so the first result
            // of that request is already judged by the locking branch.
            mState = STATE_ALL_BEING_LOCKED;
            // After one second the three flags are forced true on the main looper. A camera that
            // never reports convergence still moves on at the next result processed in
            // ALL_BEING_LOCKED.
            UIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fcsConverged = whbConverged = expConverged = true;
                }
            }, 1000);

            // The START trigger stays in the builder, so each repeated frame carries it until
            // stopAllTriggers replaces it with IDLE.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted by process once focus, exposure and white balance all count as converged. It resets
     * the AF trigger to IDLE, keeps the AWB and AE lock values already in the builder, and enters
     * ALL_LOCKED so the next result is sampled once.
     */
    private void stopAllTriggers() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        captureBuilderSpecialSettings(mPreviewRequestBuilder);

        try {
            if (stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }
            mState = STATE_ALL_LOCKED;
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the choices that fit inside maxWidth by maxHeight and match the aspect ratio exactly
     * in integer arithmetic. It returns the smallest by area that covers the view, otherwise the
     * largest that does not, and otherwise choices[0].
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>(), notBigEnough = new ArrayList<>();

        int w = aspectRatio.getWidth(), h = aspectRatio.getHeight();

        for (Size option : choices) {
            // The ratio test uses integer division. With an aspect of 16 by 9, 1920x1080 passes
            // because 1920*9/16 = 1080.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        return bigEnough.size() > 0 ? Collections.min(bigEnough, new CompareSizesByArea()) : notBigEnough.size() > 0 ? Collections.max(notBigEnough, new CompareSizesByArea()) : choices[0];
    }

    /**
     * Must be called before onResume, because onResume and setUpCameraOutputs use mTextureView
     * without a null check.
     */
    public CameraPreview2 createTextureView() {
        mTextureView = new CameraPreview2(mContext);
        return mTextureView;
    }

    /**
     * Registered by onResume. A newly available surface opens the camera unless an open is already
     * under way, and a size change recomputes the preview transform. Returning true from
     * onSurfaceTextureDestroyed lets the view release the texture itself.
     */
    public final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (!mIsOpenCamera) {
                openCamera(width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    /**
     * Receives device events on the CameraBackground handler, because openCamera passes that
     * handler. onOpened, onDisconnected and onError return the permit taken in openCamera.
     * onClosed does not, because closeCamera releases the permit itself.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
            mCamera2Callbacks.onCameraOpened(cameraDevice);
            // The preview builder only exists once createCameraPreviewSession has run, so this
            // must come after that call. The value reaches the camera with the next request built
            // from the builder.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, WBMode);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            mCamera2Callbacks.onCameraClosed();
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            super.onClosed(camera);
            camera.close();
            mCameraDevice = null;
            mCamera2Callbacks.onCameraClosed();
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            mCamera2Callbacks.onCameraError(DMDCamera2Callbacks.DMDCAMERA2CALLBACKS_CAMERA_ERROR);
        }

    };

    /**
     * Copies plane 0 of a JPEG image, which holds the whole compressed file, into a new array and
     * passes it with the image size to onImageReady. It then closes the image so the reader gets
     * the buffer back.
     */
    private class BytesReader implements Runnable {
        private final Image mImage;
        private DMDCamera2Callbacks mCamera2Callbacks = null;

        public BytesReader(Image image, DMDCamera2Callbacks callbacks) {
            mImage = image;
            mCamera2Callbacks = callbacks;
        }

        @Override
        public void run() {
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            mCamera2Callbacks.onImageReady(bytes, mImage.getWidth(), mImage.getHeight());

            mImage.close();
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The image is acquired on the listener thread and the copy is queued on the
            // CameraBackground handler. The reader allows at most 15 open images.
            mBackgroundHandler.post(new BytesReader(reader.acquireNextImage(), mCamera2Callbacks));
        }

    };

    /**
     * Builds one still request for a bracketed frame. When the sensor reports both exposure and
     * ISO ranges and legacy HDR mode is off, AE is turned off and the frame uses the exposure and
     * ISO from the setting. Otherwise AE stays on and locked, and the setting's f value becomes an
     * exposure compensation. Returns null if the context or device is null.
     */
    private CaptureRequest.Builder createCaptureBuilderWith(CameraDevice camDevice, ImageReader reader, Range<Long> expRange, Range<Integer> isoRange, BracketedSettings setting) throws CameraAccessException {
        boolean canSetExpIso = (expRange != null && isoRange != null && !Globals.APPLY_HDR_LEGACY_MODE), canExposureCompensation = !canSetExpIso;

        CaptureRequest.Builder captureBuilder = null;

        if (mContext != null) {
            if (camDevice != null) {
                captureBuilder = camDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

                captureBuilder.addTarget(reader.getSurface());

                captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

                // Without manual exposure, AE is locked here whatever isAutoExposureLocked says,
                // so every frame of the set starts from the same metered exposure.
                if (!canSetExpIso) {
                    captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }

                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, canSetExpIso ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_ON);

                captureBuilderSpecialSettings(captureBuilder);

                if (canSetExpIso) {
                    captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, setting.iso);

                    captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, setting.exp);
                } else if (canExposureCompensation) {
                    Rational rat = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                    float aeStep = rat != null ? rat.floatValue() : 0;

                    Range<Integer> rg = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

                    // Converts the f value to stops with log base 2, then to compensation steps.
                    // With f = 4.0 and a step of 1/3: log2(4) = 2, and 2 / (1/3) = 6 steps. An f
                    // of 1.0 gives 0 steps.
                    int expComp = (int) Math.round(Log2(setting.f) / aeStep);
                    // The result is clamped to the reported range, and it is only written when
                    // that range is reported. Otherwise the template's compensation is used.
                    if (rg != null) {
                        if (expComp < rg.getLower()) {
                            expComp = rg.getLower();
                        }

                        if (expComp > rg.getUpper()) {
                            expComp = rg.getUpper();
                        }

                        captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, expComp);
                    }
                }

                // The display rotation passed here is a Surface.ROTATION index from 0 to 3.
                // getJpegOrientation rounds that to 0, so the tag depends only on the sensor: a
                // sensor at 90 gives (90 + 0 + 270) % 360 = 0.
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mCameraCharacteristics, ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()));
            }
        }

        return captureBuilder;
    }

    /**
     * Takes the permit, blocking until any open in progress has reported back. It then closes the
     * session, device and reader in that order and clears each field. The finally block returns
     * the permit and clears mIsOpenCamera even when the wait is interrupted.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();

            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
            mIsOpenCamera = false;
        }
    }

    /**
     * Among sizes whose width/height ratio is within 0.1 of aspect and whose width is at least
     * 640, keeps the smallest. A later size replaces the current one only when both its dimensions
     * are no larger. With aspect 1.78, both 1280x720 and 640x360 qualify and 640x360 ends up
     * chosen. Returns null when nothing qualifies.
     */
    public Size getSizeForLite(List<Size> listSize, double aspect) {
        if (listSize == null || listSize.size() == 0)
            return null;

        Size optsize = null;
        for (int i = 0; i < listSize.size(); ++i) {
            Size s = listSize.get(i);
            double a = ((double) s.getWidth()) / s.getHeight();

            if (aspect >= a - 0.1 && aspect < a + 0.1) {
                if (optsize == null && s.getWidth() >= 640) {
                    optsize = s;
                } else if (optsize != null && s.getWidth() >= 640 && s.getWidth() <= optsize.getWidth() && s.getHeight() <= optsize.getHeight()) {
                    optsize = s;
                }
            }
        }

        return optsize;
    }

    /**
     * Keeps the sizes whose chosen dimension (width when width is true, height otherwise) reaches
     * minSize. When aspect is not -1, the width/height ratio must also equal aspect exactly as a
     * double. A later match replaces the current one when either of its dimensions is smaller, so
     * with mixed shapes the result depends on list order.
     */
    public Size getSizeFirstBiggerThan(List<Size> listSize, int minSize, boolean width, double aspect) {
        if (listSize == null || listSize.size() == 0 || minSize <= 0)
            return null;

        Size optsize = null;
        for (int i = 0; i < listSize.size(); ++i) {
            Size s = listSize.get(i);

            int compare = width ? s.getWidth() : s.getHeight();
            if (compare >= minSize && (aspect == -1 || aspect == s.getWidth() * 1.0 / (s.getHeight() * 1.0))) {
                if (optsize == null) {
                    optsize = s;
                } else if (s.getWidth() < optsize.getWidth() || s.getHeight() < optsize.getHeight()) {
                    optsize = s;
                }
            }
        }

        return optsize;
    }

    /**
     * After the guard, minSize and width play no part. Each size is read as long side over short
     * side, and the first entry is the starting candidate. A later size replaces it only when its
     * ratio is no more than 0.01 further from asp and its long side is at least as long.
     */
    public Size getSizeFirstLowerThan(List<Size> listSize, int minSize, boolean width, double asp) {
        if (listSize == null || listSize.size() == 0 || minSize <= 0)
            return null;

        Size b = null;

        if (listSize == null || listSize.size() == 0) {
            return null;
        }

        b = listSize.get(0);
        float bw = (float) Math.max(b.getWidth(), b.getHeight()), bh = (float) Math.min(b.getWidth(), b.getHeight()), ba = bw / bh;

        for (int i = 1; i < listSize.size(); ++i) {
            Size s = listSize.get(i);
            float w = (float) Math.max(s.getWidth(), s.getHeight());
            float h = (float) Math.min(s.getWidth(), s.getHeight());
            float a = w / h;

            // The 0.01 slack lets near-equal ratios count as equally good. For example, with asp
            // 1.778 and the list starting with 4000x3000 (ratio 1.333), 1920x1080 has the exact
            // ratio but is not taken, because 4000 <= 1920 fails.
            if ((Math.abs(a - asp) - 0.01) <= Math.abs(ba - asp)) {
                if (bw <= w) {
                    ba = a;
                    bw = w;

                    b = s;
                }
            }
        }

        return b;
    }

    /**
     * Ignores sizes wider than MAX_PREVIEW_WIDTH and keeps the size whose ratio is closest to the
     * requested ratio. Tablets measure height/width, other devices width/height. On an exact tie,
     * the size whose area is closer to the screen's pixel count wins. Returns null for an empty
     * list or when every size is too wide.
     */
    public Size getBestSizeForRatio(List<Size> listSize, double ratio) {
        double rf;
        Size output = null;
        double optRatioDiff = Double.MAX_VALUE;

        for (Size size : listSize) {
            if (size.getWidth() > MAX_PREVIEW_WIDTH) {
                continue;
            }

            double sr = (Globals.isTablet() ? ((double) size.getHeight()) / size.getWidth() : (double) size.getWidth() / size.getHeight());

            rf = Math.abs(ratio - sr);

            if (optRatioDiff > rf) {
                optRatioDiff = rf;
                output = size;
            } else if (optRatioDiff == rf) {
                float screenSize = Globals.SCREEN_HEIGHT * Globals.SCREEN_WIDTH;
                float size1 = size.getWidth() * size.getHeight();
                float size2 = output.getWidth() * output.getHeight();
                if (size1 > screenSize && (size1 - screenSize) < Math.abs(size2 - screenSize)) {
                    output = size;
                } else if (Math.abs(size1 - screenSize) < Math.abs(size2 - screenSize)) {
                    output = size;
                }
            }
        }

        return output;
    }

    /**
     * Three XORs swap the two screen dimensions on non-tablets without a temporary variable. A
     * phone reporting 1080 by 1920 is then matched as 1920 by 1080, ratio about 1.78.
     */
    public Size getBestSizeForRatio1(List<Size> listSize, int pixelWidth, int pixelHeight) {
        if (!Globals.isTablet()) {
            pixelWidth = pixelWidth ^ pixelHeight;
            pixelHeight = pixelHeight ^ pixelWidth;
            pixelWidth = pixelWidth ^ pixelHeight;
        }

        Size output = null;
        double ratio = (double) pixelWidth / pixelHeight;
        for (Size size : listSize) {
            // A size is skipped only when both its width and its height differ from the screen
            // values, so matching either one is enough. Among the sizes left, the last one whose
            // ratio is within 0.1 is returned, and null if none is.
            if (size.getWidth() != pixelWidth && size.getHeight() != pixelHeight) {
                continue;
            }
            if (size.getWidth() > MAX_PREVIEW_WIDTH) {
                continue;
            }

            double sr = (Globals.isTablet() ? ((double) size.getHeight()) / size.getWidth() : (double) size.getWidth() / size.getHeight());
            if (Math.abs(ratio - sr) <= .1) {
                output = size;
            }
        }

        return output;
    }

    /**
     * Same closest-ratio search as getBestSizeForRatio but with no width cap, and exact ties go to
     * the larger area.
     */
    public Size getMaxSizeForRatio(List<Size> listSize, double ratio) {
        Size output = null;
        double optRatioDiff = Double.MAX_VALUE, rf;

        for (Size size : listSize) {
            double sr = (Globals.isTablet() ? ((double) size.getHeight()) / size.getWidth() : (double) size.getWidth() / size.getHeight());

            rf = Math.abs(ratio - sr);

            if (optRatioDiff > rf) {
                optRatioDiff = rf;
                output = size;
            } else if (optRatioDiff == rf && size.getWidth() * size.getHeight() > output.getWidth() * output.getHeight()) {
                output = size;
            }
        }

        return output;
    }

    /**
     * Configures the first camera that matches camType, or that reports no facing, and has a
     * stream configuration map, then returns at once without looking at later cameras. It picks
     * the JPEG capture size, creates the ImageReader, picks the preview size and view aspect, and
     * stores the id, characteristics and focus range. A NullPointerException anywhere in this
     * setup ends it silently.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer camFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (camFacing == null || camFacing == camType) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size sizeLarge = null;

                        // In the HD modes the JPEG size is the first one at least the pano height
                        // along the width on phones or the height on tablets, at the 16:9 value.
                        // If none is found, getSizeFirstLowerThan chooses one, and 640x480 is the
                        // last resort.
                        if (Globals.IS_HD || Globals.IS_HD2) {
                            sizeLarge = getSizeFirstBiggerThan(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), Globals.getPanoHeight(), !Globals.isTablet(), Globals.ASPECT_RATIO_16_9);
                            if (sizeLarge == null) {
                                sizeLarge = getSizeFirstLowerThan(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), Globals.getPanoHeight(), !Globals.isTablet(), Globals.ASPECT_RATIO_16_9);
                            }
                        }

                        if (sizeLarge == null) {
                            sizeLarge = new Size(640, 480);
                        }

                        // Up to 15 JPEG images can be open at once. BytesReader closes each after
                        // copying it, which keeps room for a full bracketed burst.
                        mImageReader = ImageReader.newInstance(sizeLarge.getWidth(), sizeLarge.getHeight(), ImageFormat.JPEG, 15);

                        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

                        int displayRotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                        // SENSOR_ORIENTATION is unboxed directly, so a camera that left it out
                        // would throw here and end the setup through the NullPointerException
                        // handler.
                        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                        boolean swappedDims = false;

                        switch (displayRotation) {
                            case Surface.ROTATION_0:
                            case Surface.ROTATION_180:
                                if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                                    swappedDims = true;
                                }

                                break;
                            case Surface.ROTATION_90:
                            case Surface.ROTATION_270:
                                if (mSensorOrientation == 0 || mSensorOrientation == 180) {
                                    swappedDims = true;
                                }

                                break;
                        }

                        Point displaySize = new Point();
                        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

                        int maxPreviewWidth = displaySize.x;
                        int maxPreviewHeight = displaySize.y;

                        if (swappedDims) {
                            maxPreviewWidth = displaySize.y;
                            maxPreviewHeight = displaySize.x;
                        }

                        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

                        ArrayList<Size> lstSizes = new ArrayList<Size>();
                        for (int i = 0; i < sizes.length; ++i) {
                            lstSizes.add(i, sizes[i]);
                        }

                        // Preview size cascade: an exact screen-dimension match first, then the
                        // closest 16:9 match, then 640x480.
                        mPreviewSize = getBestSizeForRatio1(lstSizes, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);

                        if (mPreviewSize == null) {
                            mPreviewSize = getBestSizeForRatio(lstSizes, Globals.ASPECT_RATIO_16_9);
                        }

                        if (mPreviewSize == null)
                            mPreviewSize = new Size(640, 480);

                        // In portrait the height and width are passed to the view the other way
                        // round, so the view's shape follows the rotated preview.
                        int orientation = mContext.getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        } else {
                            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                        }

                        mCameraId = cameraId;

                        mCameraCharacteristics = characteristics;

                        Float min = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE), max = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                        // Focus is reported only when both distances exist. Missing or negative
                        // values then become 0 in focusRange, and a fixed-focus lens (minimum
                        // distance 0) gets the hyperfocal distance at both ends.
                        Globals.HAS_FOCUS = min != null && max != null ? true : false;

                        min = min == null || min < 0 ? 0 : min;
                        max = max == null || max < 0 ? 0 : max;

                        focusRange = new Range<>(min, Math.max(min, max));
                        return;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Sets mIsOpenCamera first so surface callbacks arriving meanwhile do not start a second open.
     * setUpCameraOutputs runs before configureTransform because the transform needs mPreviewSize.
     * The permit wait is bounded at 2.5 seconds. The permit is returned by the device state
     * callback, or right away if the open call throws CameraAccessException.
     */
    public void openCamera(int width, int height) {
        mIsOpenCamera = true;

        setUpCameraOutputs(width, height);
        configureTransform(width, height);

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            mCameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Threads are started before opening because openCamera hands mBackgroundHandler to the camera
     * service. If the surface is not ready yet, the listener registered afterwards opens the
     * camera when it becomes available.
     */
    public void onResume() {
        startBackgroundThread();

        if (mTextureView.isAvailable()) {
            if (!mIsOpenCamera) {
                openCamera(mTextureView.getWidth(), mTextureView.getHeight());
            }
        }

        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    /**
     * Closes the camera before stopping the threads whose handlers its callbacks were posted to.
     */
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
    }

    /**
     * Creates fresh threads and handlers on each resume; stopBackgroundThread clears them again.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mImagesThread = new HandlerThread("ImagesBackground");
        mImagesThread.start();
        mImagesHandler = new Handler(mImagesThread.getLooper());

        mSaveThread = new HandlerThread("SaveBackground");
        mSaveThread.start();
        mSaveHandler = new Handler(mSaveThread.getLooper());

        mCaptureThread = new HandlerThread("CaptureBackground");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());

        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each thread finishes its queued messages (quitSafely) and is joined before its handler is
     * cleared. An interrupted join leaves that thread's fields set.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mImagesThread.quitSafely();
        try {
            mImagesThread.join();
            mImagesThread = null;
            mImagesHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mSaveThread.quitSafely();
        try {
            mSaveThread.join();
            mSaveThread = null;
            mSaveHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mCaptureThread.quitSafely();
        try {
            mCaptureThread.join();
            mCaptureThread = null;
            mCaptureHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        UIHandler = null;
    }

    /**
     * Applied to the preview builder and to every still builder. createCaptureBuilderForStill then
     * lowers the JPEG quality to 95 after calling it.
     */
    private void captureBuilderSpecialSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
    }

    /**
     * The texture buffer is sized to mPreviewSize before the Surface is made from it. The preview
     * builder targets only the texture, while the session is created with both the texture and the
     * ImageReader surface so later still requests can target the reader. With a null handler, the
     * session callbacks run on the calling thread's looper, which is the CameraBackground thread
     * when called from onOpened.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            assert texture != null;

            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            Surface surface = new Surface(texture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);

            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed or lost between asking for the session and
                    // its configuration; in that case the session is not kept.
                    if (null == mCameraDevice) {
                        return;
                    }

                    mCaptureSession = cameraCaptureSession;

                    try {
                        // AF mode preference is continuous-picture, then AUTO, then OFF, depending
                        // on what the camera lists.
                        if (isContinuousFocusSupported()) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        } else if (isAutoFocusSupported()) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        }

                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);

                        captureBuilderSpecialSettings(mPreviewRequestBuilder);

                        mPreviewRequest = mPreviewRequestBuilder.build();
                        if (mCaptureSession != null) {
                            mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                }

            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * For display rotations 90 and 270, maps the view onto the preview buffer with its sides
     * swapped, scales up so the buffer covers the view, and rotates by 90*(rotation-2): -90
     * degrees for ROTATION_90 and +90 for ROTATION_270. Rotation 180 just turns the image, and
     * rotation 0 keeps the identity matrix. Does nothing until the view, preview size and context
     * exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (null == mTextureView || null == mPreviewSize || null == mContext) {
            return;
        }

        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight), bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

        float centerX = viewRect.centerX(), centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // Taking the larger ratio fills the view and crops the overflow instead of leaving
            // bars. A 1920x1080 view with a 1920x1080 preview gives max(1080/1080, 1920/1920) = 1.
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(), (float) viewWidth / mPreviewSize.getWidth());

            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }

        mTextureView.setTransform(matrix);
    }

    /**
     * Builds the single-still request. With both sensor ranges reported and legacy mode off, it
     * uses manual exposure from the sampled exposure and ISO. Otherwise AE stays on, follows the
     * user's AE lock, and gets zero compensation. JPEG quality is then set to 95, overriding the
     * 100 from captureBuilderSpecialSettings.
     */
    private CaptureRequest.Builder createCaptureBuilderForStill(CameraDevice camDevice, ImageReader reader) throws CameraAccessException {
        Range<Long> expRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        Range<Integer> isoRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

        boolean canSetExpIso = (expRange != null && isoRange != null && !Globals.APPLY_HDR_LEGACY_MODE), canExposureCompensation = !canSetExpIso;
        CaptureRequest.Builder captureBuilder = null;

        if (camDevice != null) {
            captureBuilder = camDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureBuilder.addTarget(reader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

            if (!canSetExpIso) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, isAutoExposureLocked);
            }

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, canSetExpIso ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_ON);

            captureBuilderSpecialSettings(captureBuilder);

            if (canSetExpIso) {
                // The clamping writes back into the shared fields. An exposure of 0, left when no
                // result was ever sampled, becomes the sensor's shortest exposure here and stays
                // that way.
                if (isoValue < isoRange.getLower()) {
                    isoValue = isoRange.getLower();
                }

                if (isoValue > isoRange.getUpper()) {
                    isoValue = isoRange.getUpper();
                }

                if (expValue < expRange.getLower()) {
                    expValue = expRange.getLower();
                }

                if (expValue > expRange.getUpper()) {
                    expValue = expRange.getUpper();
                }

                captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, isoValue);
                captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, expValue);
            } else if (canExposureCompensation) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            }

            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mCameraCharacteristics, ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()));

            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);

            captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        }

        return captureBuilder;
    }

    /**
     * Called from process in TAKING_PHOTO on the CameraBackground thread. The single capture
     * reports to the CaptureBackground handler, and its completion restarts the repeating preview
     * in PREVIEW state through continuePreviewShot.
     */
    private void captureStillPicture() {
        try {
            if (mCameraDevice == null) {
                return;
            }

            final CaptureRequest.Builder captureBuilder = createCaptureBuilderForStill(mCameraDevice, mImageReader);

            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    continuePreviewShot();
                }
            };

            mCaptureSession.capture(captureBuilder.build(), CaptureCallback, mCaptureHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only arms the capture. The next preview result moves PREPARE_TAKING_PHOTO to TAKING_PHOTO,
     * and the one after that issues the capture, so a repeating request must be running. The image
     * counters are incremented and Core is notified even when no device is open and the state is
     * left unchanged.
     */
    public void takePicture() {
        captureState = isHDREnabled ? CaptureButtonState.CAPTURE_BRACKETED : CaptureButtonState.CAPTURE_STILL;

        try {
            ++Globals.mNumberCarriedImages;
            ++Globals.mNumberShotImages;

            Core.takingPhoto();

            if (mContext != null && mCameraDevice != null) {
                mState = STATE_PREPARE_TAKING_PHOTO;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns (sensor + rounded device orientation + 270) % 360, with the device orientation
     * negated for a front camera, and 0 for ORIENTATION_UNKNOWN. Example: a front sensor at 270
     * and a device orientation of 90 give (270 - 90 + 270) % 360 = 90.
     */
    private int getJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front camera
        boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            deviceOrientation = -deviceOrientation;

            ORIENTATIONS.clear();
            ORIENTATIONS.append(0, 90);
            ORIENTATIONS.append(90, 180);
            ORIENTATIONS.append(180, 270);
            ORIENTATIONS.append(270, 0);
        } else {
            ORIENTATIONS.clear();
            ORIENTATIONS.append(0, 90);
            ORIENTATIONS.append(90, 0);
            ORIENTATIONS.append(180, 270);
            ORIENTATIONS.append(270, 180);
        }

        // Calculate desired JPEG orientation relative to camera orientation
        return (sensorOrientation + deviceOrientation + 270) % 360;
    }

    /**
     * Natural-log ratio: Log2(8) = 3. Zero gives negative infinity and negative inputs give NaN.
     */
    private double Log2(double n) {
        return Math.log(n) / Math.log(2);
    }

    /**
     * Besides storing the flag, this drops mState back to PREVIEW, abandoning any lock sequence or
     * armed capture.
     */
    public void setHDRStatus(boolean enable) {
        isHDREnabled = enable;
        mState = STATE_PREVIEW;
    }

    /**
     * If a session exists, the new AE lock is applied to the repeating preview at once. The flag
     * is also stored for later builders, but only when no CameraAccessException occurred.
     */
    public void setAutoExposureLockStatus(boolean lockVal) {
        try {
            if (mCaptureSession != null && stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }

            if (mPreviewRequestBuilder != null) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lockVal);
                if (mCaptureSession != null) {
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
                }
            }

            isAutoExposureLocked = lockVal;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry to the lock sequence in setLock3AState; call it only after the preview session
     * is running.
     */
    public void lockFocus() {
        setLock3AState();
    }

    /**
     * Undoes the lock sequence. It restores the preferred AF mode, unlocks white balance and sets
     * it back to auto, and reapplies the user's AE lock. It then restarts the repeating preview
     * and enters UNLOCK, which process turns into PREVIEW at the next result.
     */
    public void continuePreview() {
        try {
            if (isContinuousFocusSupported()) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else if (isAutoFocusSupported()) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            }

            captureBuilderSpecialSettings(mPreviewRequestBuilder);

            // On devices whose manufacturer string matches this one, a single capture carrying
            // AF_TRIGGER_CANCEL is sent first. The CANCEL value stays in the builder, so the
            // repeating request restarted below also carries it.
            if (android.os.Build.MANUFACTURER.toUpperCase().equals("SONY")) {
                // Cancel any pending auto-focus trigger
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

                if (mCaptureSession != null) {
                    if (stopAndAbort) {
                        mCaptureSession.stopRepeating();
                        mCaptureSession.abortCaptures();
                    }

                    mCaptureSession.capture(mPreviewRequestBuilder.build(), null, null);
                }
            }

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, isAutoExposureLocked);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);

            if (mCaptureSession != null) {
                if (stopAndAbort) {
                    mCaptureSession.stopRepeating();
                    mCaptureSession.abortCaptures();
                }

                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            }

            mState = STATE_UNLOCK;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * process runs for every partial and total preview result on the CameraBackground thread. It
     * samples exposure and ISO in most states and makes the state transitions for the lock and
     * capture sequences.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result, boolean completed) {
            switch (mState) {
                case STATE_PREVIEW: {
                    // While AE is locked, the last exposure and ISO stay frozen and the still
                    // builder reuses them.
                    if (!isAutoExposureLocked) {
                        Long exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (exp != null) {
                            expValue = exp;
                        }

                        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        if (iso != null) {
                            isoValue = iso;
                        }
                    }

                    break;
                }
                // Reached only through the one-second timer started in ALL_LOCKED. It moves on to
                // KEEP_LOCKED and reports focus completion on the main looper.
                case STATE_TRIGGER_FOCUS_COMPLETED: {
                    mState = STATE_KEEP_LOCKED;
                    UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCamera2Callbacks.onFocusCompleted(true);
                        }
                    });
                    break;
                }
                // A flag that becomes true stays true until setLock3AState clears it. A missing
                // AWB or AE state counts as converged, but a missing AF state counts only on total
                // results. Each result that finds all three true posts another stopAllTriggers
                // until one of them has changed the state.
                case STATE_ALL_BEING_LOCKED: {
                    Integer awb = result.get(CaptureResult.CONTROL_AWB_STATE);
                    if (awb == null) {
                        whbConverged = true;
                    } else {
                        // Every AWB state except SEARCHING is accepted.
                        if (CaptureResult.CONTROL_AWB_STATE_CONVERGED == awb) {
                            whbConverged = true;
                        } else if (CaptureResult.CONTROL_AWB_STATE_LOCKED == awb) {
                            whbConverged = true;
                        } else if (awb == CaptureResult.CONTROL_AWB_STATE_INACTIVE) {
                            whbConverged = true;
                        }
                    }

                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (ae == null) {
                        expConverged = true;
                    } else {
                        // Every AE state except SEARCHING is accepted, including FLASH_REQUIRED
                        // and PRECAPTURE.
                        if (CaptureResult.CONTROL_AE_STATE_CONVERGED == ae || CaptureResult.CONTROL_AE_STATE_LOCKED == ae || CaptureResult.CONTROL_AE_STATE_INACTIVE == ae || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            expConverged = true;
                        }
                    }

                    Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (af == null) {
                        if (completed) {
                            fcsConverged = true;
                        }
                    } else {
                        // Every AF state except the two scanning states is accepted, so a passive
                        // or inactive result also lets the lock sequence finish.
                        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == af || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == af) {
                            fcsConverged = true;
                        } else if (af == CaptureResult.CONTROL_AF_STATE_INACTIVE || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                            fcsConverged = true;
                        }
                    }

                    if (fcsConverged == true && expConverged == true && whbConverged == true) {
                        mBackgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopAllTriggers();
                            }
                        });
                    }

                    break;
                }
                // Samples exposure and ISO from the first result after the triggers stop, whatever
                // the AE lock says, then waits one second in READ_GOOD_VALUES. The timer only
                // advances the state if nothing else has changed it meanwhile.
                case STATE_ALL_LOCKED: {
                    Long exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exp != null) {
                        expValue = exp;
                    }

                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (iso != null) {
                        isoValue = iso;
                    }

                    mState = STATE_READ_GOOD_VALUES;
                    UIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mState == STATE_READ_GOOD_VALUES)
                                mState = STATE_TRIGGER_FOCUS_COMPLETED;
                        }
                    }, 1000);

                    break;
                }
                // During the one-second wait each result overwrites the sampled values, so the
                // last frame before the timer fires wins.
                case STATE_READ_GOOD_VALUES:
                    Long exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exp != null) {
                        expValue = exp;
                    }

                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (iso != null) {
                        isoValue = iso;
                    }
                    break;
                case STATE_KEEP_LOCKED: {
                    if (!isAutoExposureLocked) {
                        Long expn = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (expn != null) {
                            expValue = expn;
                        }

                        Integer ison = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        if (ison != null) {
                            isoValue = ison;
                        }
                    }

                    break;
                }
                // Lets one result pass so the capture is issued from the following result rather
                // than from takePicture's caller.
                case STATE_PREPARE_TAKING_PHOTO: {
                    mState = STATE_TAKING_PHOTO;
                    break;
                }
                // The capture is issued before the state becomes CAPTURING. Its completion later
                // sets PREVIEW through continuePreviewShot on the capture thread.
                case STATE_TAKING_PHOTO: {
                    if (captureState == CaptureButtonState.CAPTURE_BRACKETED) {
                        captureBracketedPictures();
                    } else {
                        captureStillPicture();
                    }

                    mState = STATE_CAPTURING;

                    break;
                }
                case STATE_CAPTURING: {
                    if (!isAutoExposureLocked) {
                        Long exp2 = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (exp2 != null) {
                            expValue = exp2;
                        }

                        Integer iso2 = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        if (iso2 != null) {
                            isoValue = iso2;
                        }
                    }

                    break;
                }
                // One result after continuePreview, normal preview sampling resumes.
                case STATE_UNLOCK: {
                    mState = STATE_PREVIEW;

                    break;
                }

            }
        }

        // Partial results are marked incomplete, which only matters when the AF state is missing
        // in the locking branch.
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(partialResult, false);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result, true);
        }

    };

    /**
     * Builds one entry per bracket index reported by DMDHDR. With both ranges and legacy mode off,
     * DMDHDR supplies an exposure and ISO for each index from the ranges and the base values,
     * clamped to the ranges, and f is 0. Otherwise each entry keeps the base exposure and ISO, and
     * f = params[2] / 1,000,000. For example, 2,000,000 gives 2.0, which is 1 stop, or 3 steps at
     * a 1/3 step.
     */
    public List<BracketedSettings> getBracketedSettings(Range<Long> expRange, Range<Integer> isoRange, long baseExp, int baseIso) {
        List<BracketedSettings> settings = new ArrayList<BracketedSettings>();
        for (int i = 0; i < DMDHDR.getBracketedCount(); ++i) {
            boolean canSetExpIso = expRange != null && isoRange != null && !Globals.APPLY_HDR_LEGACY_MODE;
            if (canSetExpIso) {
                long[] params = DMDHDR.getExposureAndISO(expRange.getUpper(), expRange.getLower(), baseExp, isoRange.getUpper(), isoRange.getLower(), baseIso, i);

                settings.add(new BracketedSettings(Math.min(expRange.getUpper(), Math.max(params[0], expRange.getLower())), Math.min(isoRange.getUpper(), Math.max((int) params[1], isoRange.getLower())),
                        0f));
            } else {
                long[] params = DMDHDR.getExposureAndISO(0, 0, 0, 0, 0, 0, i);

                settings.add(new BracketedSettings(baseExp, baseIso, params[2] / 1000000f));
            }
        }

        return settings;
    }

    /**
     * Rebuilds the request list from the current sampled exposure and ISO. It takes NB_BRACKETED
     * entries from a settings list sized by DMDHDR.getBracketedCount at call time, so the two
     * counts must agree.
     */
    private void captureBracketedPictures() {
        try {
            if (mCameraDevice == null) {
                return;
            }

            bCntr = 0;
            requests.clear();

            Range<Long> expRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Range<Integer> isoRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            List<BracketedSettings> settings = getBracketedSettings(expRange, isoRange, expValue, isoValue);

            for (int i = 0; i < NB_BRACKETED; ++i) {
                requests.add(createCaptureBuilderWith(mCameraDevice, mImageReader, expRange, isoRange, settings.get(i)).build());
            }

            captureAll();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * In progressive mode each frame is sent alone, and the next one is sent from the previous
     * frame's completion callback. Otherwise the whole list goes out as one burst. Exceptions from
     * capturing are swallowed here.
     */
    private void captureAll() {
        CaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                bracketedId++;

                // With NB_BRACKETED = 3 in progressive mode, the first two completions send
                // requests 1 and 2. The third resets the counter to 0 and restarts the preview.
                if (bracketedId == NB_BRACKETED) {
                    bracketedId = 0;
                    continuePreviewShot();
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 0);
                } else {
                    if (Globals.APPLY_HDR_PROGRESSIVE_MODE) {
                        try {
                            if (stopAndAbort) {
                                mCaptureSession.stopRepeating();
                                mCaptureSession.abortCaptures();
                            }

                            mCaptureSession.capture(requests.get(bracketedId), CaptureCallback, mCaptureHandler);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        };

        try {
            if (stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }

            // Progressive mode starts at index bracketedId, which is 0 once the previous set has
            // completed.
            if (Globals.APPLY_HDR_PROGRESSIVE_MODE) {
                mCaptureSession.capture(requests.get(bracketedId), CaptureCallback, mCaptureHandler);
            } else {
                mCaptureSession.captureBurst(requests, CaptureCallback, mCaptureHandler);
            }
        } catch (Exception e) {

        }
    }

    private void runOnUIThread(Runnable runnable, int delay) {
        if (delay == 0) {
            UIHandler.post(runnable);
        } else {
            UIHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Returns to PREVIEW and restarts the repeating request from the preview builder, which still
     * carries the lock and trigger values last written to it.
     */
    private void continuePreviewShot() {
        try {
            if (stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }

            mState = STATE_PREVIEW;
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the JPEG and returns the original bytes when it is at most 640 wide. Otherwise it
     * halves n = ceil(width/640) - 1 times, and any step that would fall below 640 wide gives
     * exactly 640x360 instead. It then re-encodes at quality 98 and copies the EXIF from the
     * original. Example: 4000 wide gives n = 6, so 4000, 2000, 1000, and then 640x360 for the
     * remaining steps. Returns null if the EXIF copy throws.
     */
    private byte[] resizeJPEG(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap.getWidth() <= 640) {
            bitmap.recycle();
            bitmap = null;

            return data;
        }

        Bitmap tmp = bitmap;
        double n = Math.ceil((bitmap.getWidth() / 640.0)) - 1;
        for (int i = 0; i < n; ++i) {
            if (tmp.getWidth() / 2 < 640) {
                tmp = Bitmap.createScaledBitmap(tmp, 640, 360, true);
            } else {
                tmp = Bitmap.createScaledBitmap(tmp, tmp.getWidth() / 2, tmp.getHeight() / 2, true);
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tmp.compress(Bitmap.CompressFormat.JPEG, 98, stream);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (!tmp.isRecycled()) {
            tmp.recycle();
            tmp = null;
        }

        byte[] result = null;
        try {
            result = DMDExif.copyExif(mContext, data, stream.toByteArray());
            stream.close();
            stream = null;
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Chosen by takePicture and read when the capture fires.
     */
    enum CaptureButtonState {
        CAPTURE_BRACKETED, CAPTURE_STILL,
    }

    /**
     * Exposure in nanoseconds and ISO for manual-exposure frames. f is a brightness factor whose
     * log base 2 gives the compensation in stops when manual exposure is not available.
     */
    static class BracketedSettings {
        long exp;
        int iso;
        float f;

        BracketedSettings(long exp, int iso, float fStop) {
            this.exp = exp;
            this.iso = iso;
            f = fStop;
        }
    }

    /**
     * The products are computed as long so large sizes cannot overflow int, and signum keeps the
     * comparison result at -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    // --------------------------------------------------------
    public String getCamID() {
        // Null until setUpCameraOutputs has chosen a camera.
        return mCameraId;
    }

    // ----------------------- API Queries -----------------------
    public boolean isAWBLockSupported() {
        return true;
    }

    public int[] getListSupportedWhiteBalance() {
        // Reads the characteristics stored by setUpCameraOutputs, so call it only after the camera
        // has been set up.
        return mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    public void setWhiteBalance(int whiteBalance) {

    }

    public boolean isAutoExposureLockSupported() {
        return true;
    }

    public boolean isHDRSupported() {
        // Defers entirely to DMDHDR, independent of the chosen camera.
        return DMDHDR.isHDRSupported();
    }

    /**
     * Continuous-picture support counts as autofocus support; otherwise the camera must list AUTO.
     */
    public boolean isAutoFocusSupported() {
        if (isContinuousFocusSupported()) {
            return true;
        }

        int[] AF_MODES = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (int mode = 0; mode < AF_MODES.length; ++mode) {
            if (AF_MODES[mode] == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                return true;
            }
        }
        return false;
    }

    public boolean isContinuousFocusSupported() {
        // The AF mode list is read from the stored characteristics, so this also needs
        // setUpCameraOutputs to have run first.
        int[] AF_MODES = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (int mode = 0; mode < AF_MODES.length; ++mode) {
            if (AF_MODES[mode] == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the flash mode to the repeating preview. Camera2 only honours FLASH_MODE while
     * CONTROL_AE_MODE is ON or OFF. Requires an open session, because the builder and session are
     * used unchecked.
     */
    public void setFlashMode(int flash_mode) {
        try {
            if (stopAndAbort) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, flash_mode);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            flashMode = flash_mode;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public boolean isFlashModeAvailable() {
        // A null FLASH_INFO_AVAILABLE is treated as no flash.
        if (mCameraId == null)
            return false;

        Boolean flashAvailable = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return flashAvailable != null && flashAvailable ? true : false;
    }

    public int[] getListSupportedColorEffects() {
        // Returns the effect modes the camera lists, read from the stored characteristics.
        return mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    }

    public void setColorEffect(int value) {
    }
}
