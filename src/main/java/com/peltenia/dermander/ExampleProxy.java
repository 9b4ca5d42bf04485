/*
 * Embeds a DMD_Capture panorama camera in a Titanium view and exposes start, stop, restart, finish
 * and color methods to JavaScript. The nested ExampleView builds the layout and the capture engine
 * and sets the fields that the proxy methods and the capture callbacks rely on, so those methods
 * assume the view has been created first. A tap on the camera preview starts or ends a capture,
 * and the mIsCapturing and mIsStitching flags track that state. Engine callbacks update an
 * instruction label and, once stitching is done, write an equirectangular JPEG and fire a
 * "complete" event carrying its path and the panorama name.
 */
package com.peltenia.dermander;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.dmd_lib.CallbackInterfaceShooter;
import com.welletor.dmd_lib.DMD_Capture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiRHelper;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule = DermanderAndroidModule.class)
public class ExampleProxy extends TiViewProxy
{
    /** Property: preview color */
	private static final String PROPERTY_COLOR = "color";

	/**
	 * Capture engine created in the ExampleView constructor; every proxy method that touches it
	 * needs that constructor to have run.
	 */
	private DMD_Capture mDMDCapture;
    private ViewGroup mViewGroupCamera;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private RelativeLayout mRelativeLayoutRoot;
    private SimpleDateFormat mSimpleDateFormat;
    private String mPanoramaName;
    private String mEquiPath;
    private Handler mHandler;
    /**
     * Set true when a finish succeeds, either from a tap or from shootingCompleted; read by
     * isStitchingNow.
     */
    private boolean mIsStitching;
    /**
     * True from a successful startShooting until the shot is finished or stopped; it decides
     * whether a tap starts or ends a capture.
     */
    private boolean mIsCapturing;

    private ImageViewBordered mImageViewCameraCaptureEffect;
	private View mViewPreviewCaptureEffect;
	private AnimationSet mAnimationSetCameraCaptureEffect;
	private AlphaAnimation mAlphaAnimationCameraCaptureEffect;
	private Bitmap mBitmapCameraCaptureEffect;
	
	/**
	 * Counts photoTaken callbacks in the current capture so the first shot can show its own
	 * message; reset on each tap that starts a capture.
	 */
	private int mNumberTakenImages;
	private TextView mTextViewInstruction;
	/**
	 * Starts at -1, which no resource ID matches, so the first setInstructionMessage call always
	 * applies its layout and text.
	 */
	private int mCurrentInstructionMessageID = -1;
	
	/**
	 * Read when the proxy is constructed, so an activity must already be current; it names the
	 * folder under external storage used for temporary shots and output images.
	 */
	private final String APP_BUNDLE = TiApplication.getInstance().getCurrentActivity().getPackageName();

	private static final int MSG_SET_COLOR = 70000;
    private static final String LCAT = "ExampleProxy";

    /**
     * Looks up a string resource ID by name through TiRHelper; a missing name is logged and yields
     * 0 instead of throwing.
     */
    public static int getRString(String string) {
        int resourceId = 0;
        try {
            resourceId = TiRHelper.getResource("string." + string);
        } catch (TiRHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        return resourceId;
    }

	@Override
	public TiUIView createView(Activity activity) { 
		// The view's constructor also builds the capture engine, layout and animations, and sets
		// the shared fields.
		TiUIView view = new ExampleView(this);
		
		// Fill the height and the width
		view.getLayoutParams().autoFillsHeight = true; 
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}
	@Kroll.method
	public void setColor(final String color){
		// With no view yet, only the property is stored further down.
		if (view != null) {
			if (!TiApplication.isUIThread()) {
				// Off the UI thread, a blocking main-thread message runs the change there; the
				// caller stays blocked until the handler sets the AsyncResult.
				TiMessenger.sendBlockingMainMessage(new Handler(
                    TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							switch(msg.what) {
								case MSG_SET_COLOR : {
									AsyncResult result = (AsyncResult) msg.obj;
									ExampleView exampleView = (ExampleView)view;
									exampleView.setColor(color);
									// Setting the result releases the blocked caller; without it
									// sendBlockingMainMessage would not return.
									result.setResult(null);
									return true;
								}							
							}
							return false;
						}
				}).obtainMessage(MSG_SET_COLOR), color);
			} else {
				ExampleView exampleView = (ExampleView)view;
				exampleView.setColor(color);
			}
		}
		// Stored whether or not a view exists, so the value stays in the proxy's properties.
		setProperty(PROPERTY_COLOR, color);
	}
    /**
     *
     * This overrides handleCreationDict in TiViewProxy to support setting a message
     * during the creation of the view. It is not needed for the example to run, but
     * include to show you can handle the parameters (passed in as a property dictionary)
     * during creation.
     *
     */
	@Override
	public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        if (options.containsKey("message")) {
            Log.d(LCAT, "example created with message: " + options.get("message"));
        }
    }


    @Kroll.method
    public void stop(){

        Activity ac = TiApplication.getInstance().getCurrentActivity();
        // View and window changes must run on the UI thread, so all the work is posted there.
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an active capture needs the keep-screen-on flag cleared and the prompt
                // reset; the camera is stopped in either case.
                if (mIsCapturing) {
                    Activity ac = TiApplication.getInstance().getCurrentActivity();
                    ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mIsCapturing = false;
                    setInstructionMessage(getRString("welletorTapToStart"));
                }


                mDMDCapture.stopCamera();


            }
        });


    }

    /**
     * Takes a folder path as its first argument and, off the UI thread, deletes the folder's
     * direct children and then the folder itself; File.delete does not recurse, so a non-empty
     * subfolder stays in place.
     */
    private class DeletePanoFolderAsyncTask extends AsyncTask <String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            // A null array or null first path makes the task do nothing.
            if (params != null && params[0] != null) {
                File panoDir = new File(params[0]);
                if (panoDir != null && panoDir.exists()) {
                    File[] listFiles = panoDir.listFiles();
                    if (listFiles != null) {
                        for (int i = 0; i < listFiles.length; i++) {
                            listFiles[i].delete();
                        }
                    }
                    panoDir.delete();
                }
            }

        return null;

        }
    }

    @Kroll.method
    public void restart(){
        final Activity ac = TiApplication.getInstance().getCurrentActivity();
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarts the camera at the full display size in pixels, read in the view
                // constructor.
                mDMDCapture.startCamera(ac, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mTextViewInstruction.setVisibility(View.VISIBLE);

                DeletePanoFolderAsyncTask deletePanoFolderAsyncTask = new DeletePanoFolderAsyncTask();

                // Clears the temporary shot folder on the thread pool, so the delete does not
                // block the UI thread.
                deletePanoFolderAsyncTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, Environment.getExternalStorageDirectory() + "/" + APP_BUNDLE + "/.tempPano/");


            }
        });


    }

    @Kroll.method
    public void startShooting(){
        Activity ac = getActivity();
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Two-digit year, month and day, an underscore, then hours, minutes and seconds: a
                // 13-character name that also becomes the output file name.
                mPanoramaName = mSimpleDateFormat.format(new Date());
            }
        });

    }

    @Kroll.method
    public void finishShooting(){
        Activity ac = getActivity();
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDMDCapture.finishShooting();
            }
        });
    }


    @Kroll.method
    public Boolean isStitchingNow(){
        // Returns the flag as set by the tap handler or by shootingCompleted.
        return mIsStitching;
    }

    
    private class ExampleView extends TiUIView {


		/**
		 * A single listener both starts and ends a capture, depending on mIsCapturing.
		 */
		private View.OnClickListener mCameraOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Activity ac = TiApplication.getInstance().getCurrentActivity(); 
				if (mIsCapturing) {
					ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// The instruction label is hidden and stitching marked only when the engine
					// accepts the finish; the capture flag is cleared either way.
					if (mDMDCapture.finishShooting()) {
						mIsStitching = true;
						mTextViewInstruction.setVisibility(View.INVISIBLE);
					}//if
					mIsCapturing = false;
					setInstructionMessage(getRString("welletorTapToStart"));
				}//if
				else {
					// A new capture resets the shot count and takes a fresh timestamp name before
					// the engine starts writing into the temporary folder.
					mNumberTakenImages = 0;
					mPanoramaName = mSimpleDateFormat.format(new Date());
					boolean isCaptureStarted = mDMDCapture.startShooting(
							Environment.getExternalStorageDirectory() + "/" + APP_BUNDLE + "/.tempPano/");					
					// If the engine refuses to start, the screen flag and capture state stay
					// unchanged, so the next tap tries again.
					if (isCaptureStarted) {
						setInstructionMessage(getRString("welletorFocusing"));
						mIsCapturing = true;
						ac.getWindow().setFlags(
		                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}//if
				}//else
			}//onClick
		};


        public ExampleView(TiViewProxy proxy) {
            super(proxy);
			// Fills the shared display metrics that later size the camera and the instruction
			// label.
			mDisplay = proxy.getActivity().getWindowManager().getDefaultDisplay();			
			mDisplayMetrics = new DisplayMetrics();
			mDisplay.getMetrics(mDisplayMetrics);
			mHandler = new Handler();
			mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
            mRelativeLayoutRoot = new RelativeLayout(proxy.getActivity());            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
            mRelativeLayoutRoot.setLayoutParams(layoutParams);
            
            mDMDCapture = new DMD_Capture();
			// The engine builds the camera view group and reports events through
			// mCallbackInterface; the current display rotation is passed at creation.
			mViewGroupCamera = mDMDCapture.initShooter(
					proxy.getActivity(), mCallbackInterface,
					proxy.getActivity().getWindowManager().getDefaultDisplay().getRotation(),
                    true, true);
			mRelativeLayoutRoot.addView(mViewGroupCamera);
			mViewGroupCamera.setOnClickListener(mCameraOnClickListener);

            mTextViewInstruction = new TextView(proxy.getActivity());
            mTextViewInstruction.setTextSize(32);
            mTextViewInstruction.setGravity(Gravity.CENTER);
            // The color string has eight hex digits, so the first pair is alpha, which makes the
            // background half-transparent grey.
            mTextViewInstruction.setBackgroundColor(Color.parseColor("#80808080"));
            // mCurrentInstructionMessageID is still -1 here, so this first call always sets the
            // text and layout.
            setInstructionMessage(getRString("instruction_tap_start"));
            mRelativeLayoutRoot.addView(mTextViewInstruction);

            mViewPreviewCaptureEffect = new View(proxy.getActivity());
			mViewPreviewCaptureEffect.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
			mViewPreviewCaptureEffect.setBackgroundColor(Color.WHITE);
						
			mImageViewCameraCaptureEffect = new ImageViewBordered(proxy.getActivity());
			mImageViewCameraCaptureEffect.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
			mImageViewCameraCaptureEffect.setScaleType(ImageView.ScaleType.FIT_XY);			
			
			// Filled later by shotTakenPreviewReady; null means no preview bitmap is being held.
			mBitmapCameraCaptureEffect = null;
			
			//ANIMATIONS
			mAnimationSetCameraCaptureEffect = new AnimationSet(true);
			mAnimationSetCameraCaptureEffect.setInterpolator(new AccelerateInterpolator());
			// Fades from 65% opacity to fully transparent over 400 ms and, with fill-after, stays
			// transparent once done.
			mAlphaAnimationCameraCaptureEffect  = new AlphaAnimation(0.65f, 0);
			mAlphaAnimationCameraCaptureEffect.setDuration(400);
        	mAlphaAnimationCameraCaptureEffect.setStartOffset(0);
        	mAlphaAnimationCameraCaptureEffect.setRepeatCount(0);
        	mAlphaAnimationCameraCaptureEffect.setFillAfter(true);
        	mAlphaAnimationCameraCaptureEffect.setAnimationListener(new Animation.AnimationListener() {
				
        		@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Removal is posted to the handler and checked again when it runs, since the
					// view may have left its parent in between.
					if (mViewPreviewCaptureEffect.getParent()!=null) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (mViewPreviewCaptureEffect.getParent()!=null) {
									mViewGroupCamera.removeView(mViewPreviewCaptureEffect);
									mViewGroupCamera.invalidate();
								}
							}
						});						
					}
				}
			});
        
        	
        	// Relative to the parent, moves from the origin by a full parent width and height, so
        	// the image slides toward the bottom-right corner in 550 ms.
        	TranslateAnimation translateAnimationCameraCapture = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
	            		Animation.RELATIVE_TO_PARENT, 1.0f,
	            		Animation.RELATIVE_TO_PARENT, 0.0f,
	            		Animation.RELATIVE_TO_PARENT, 1.0f);        		
	            translateAnimationCameraCapture.setInterpolator(new AccelerateInterpolator());
	            translateAnimationCameraCapture.setDuration(550);
	            translateAnimationCameraCapture.setStartOffset(0);
	            translateAnimationCameraCapture.setFillAfter(true);
	            translateAnimationCameraCapture.setRepeatCount(0);
	            translateAnimationCameraCapture.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the slide ends, the image view is detached and cleared, and the
						// held preview bitmap is recycled and dropped.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (mImageViewCameraCaptureEffect.getParent()!=null) {
									mViewGroupCamera.removeView(mImageViewCameraCaptureEffect);
									mImageViewCameraCaptureEffect.setImageDrawable(null);
								}
								if (mBitmapCameraCaptureEffect!=null) {
									mBitmapCameraCaptureEffect.recycle();
									mBitmapCameraCaptureEffect = null;
								}
							}
						});
						
					}
				});
	            
	            // Shrinks to 1% of its size around the view's own bottom-right corner, over the
	            // same 550 ms as the slide.
	            ScaleAnimation scaleAnimationCameraCapture = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f,  
	            		Animation.RELATIVE_TO_SELF, 1.0f,
	            		Animation.RELATIVE_TO_SELF, 1.0f);  
	            scaleAnimationCameraCapture.setInterpolator(new AccelerateInterpolator());
	            scaleAnimationCameraCapture.setDuration(550);
	            scaleAnimationCameraCapture.setStartOffset(0);
	            scaleAnimationCameraCapture.setFillAfter(true);
	            scaleAnimationCameraCapture.setRepeatCount(0);
	            
	            // The set was created with true, so its accelerate interpolator is shared by both
	            // animations.
	            mAnimationSetCameraCaptureEffect.addAnimation(translateAnimationCameraCapture);
	            mAnimationSetCameraCaptureEffect.addAnimation(scaleAnimationCameraCapture);
	            			
			// Locks orientation from the engine's tablet check: landscape on tablets, portrait
			// otherwise.
			if (mDMDCapture.isTablet())
				proxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				proxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            setNativeView(mRelativeLayoutRoot);
        }


		/**
		 * Processes properties and sets the background color for the native view
		 */
		@Override
		public void processProperties(KrollDict d)
		{
			super.processProperties(d);
			// Applied only when the color key is present; otherwise just the base class handles
			// the dictionary.
			if (d.containsKey(PROPERTY_COLOR)){
				View square = getNativeView();
				square.setBackgroundColor(TiConvert.toColor(d, PROPERTY_COLOR));
				square.invalidate();
			}
		}



		public void setColor(String color){
			// Converts a color string through TiConvert and paints the root layout's background;
			// the caller must be on the UI thread.
			int newColor = TiConvert.toColor(color);
			View square = getNativeView();
			square.setBackgroundColor(newColor);
		}
    }

    private void setInstructionMessage(int msgID)
    {
        // Asking for the message already shown does nothing, so callbacks that fire often do not
        // rebuild the layout each time.
        if (mCurrentInstructionMessageID!=msgID)
        {
            // The label spans the full display width and wraps its height.
            RelativeLayout.LayoutParams layoutParamsTextView = new RelativeLayout.LayoutParams(
                    mDisplayMetrics.widthPixels,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The empty, hold-vertically, tap-to-start and focusing messages are centred
            // vertically; every other message sits at the bottom.
            if (msgID==getRString("instruction_empty") ||
                    msgID==getRString("welletorHoldVertically") ||
                    msgID==getRString("welletorTapToStart") ||
                    msgID==getRString("welletorFocusing"))
                layoutParamsTextView.addRule(RelativeLayout.CENTER_VERTICAL);
            else
                layoutParamsTextView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mTextViewInstruction.setLayoutParams(layoutParamsTextView);

            mTextViewInstruction.setText(msgID);

            mCurrentInstructionMessageID = msgID;
        }
    }

    /**
     * Launches an activity for a result and, unless the result is a cancel, fires "complete" with
     * the current path and panorama name; the activity support and intent fields must be set
     * before run.
     */
    protected class WelletorViewerResultHandler implements TiActivityResultHandler, Runnable {
        protected TiActivitySupport activitySupport;
        protected Intent intent;
        protected int code;

        public void run() {
            // A fresh request code is taken from the activity support each time it runs.
            code = activitySupport.getUniqueResultCode();
            activitySupport.launchActivityForResult(intent, code, this);
        }

        public void onError(Activity activity, int requestCode, Exception e) {
            Log.d(LCAT, "ZZZ ON ERROR");
        }

        public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Any result other than RESULT_CANCELED counts as success.
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(LCAT, "ZZZ ON RESULT CANCELED");
            } else {
                HashMap<String,Object> sampleHashMap = new HashMap<String,Object>();
                sampleHashMap.put("mEquiPath", mEquiPath);
                sampleHashMap.put("panoramaName", mPanoramaName);

                fireEvent("complete", sampleHashMap);
            }
        }

    }

    /**
     * Listener to catch Welletor events
     */
    private CallbackInterfaceShooter mCallbackInterface = new CallbackInterfaceShooter() {
		
		@Override
		public void preparingToShoot() {
			
		}
		
		@Override
		public void canceledPreparingToShoot() {
		}
		
		@Override
		public void takingPhoto() {
		}

		@Override
		public void photoTaken() {
			// The first photo of a capture shows the first-shot message; every later one shows the
			// finish message.
			if (mNumberTakenImages==0)
				setInstructionMessage(getRString("welletorFirstShot"));
			else
				setInstructionMessage(getRString("welletorFinishShot"));
			mNumberTakenImages++;
			// Plays the slide-and-shrink animation on the capture-effect image view for each photo
			// taken.
			mImageViewCameraCaptureEffect.startAnimation(mAnimationSetCameraCaptureEffect);
		}
		
		@Override
		public void shotTakenPreviewReady(Bitmap bitmapPreview) {
			// Recycles the bitmap still held from an earlier shot before keeping the new one, so
			// only one preview bitmap is held at a time.
			if (mBitmapCameraCaptureEffect!=null) {
				mBitmapCameraCaptureEffect.recycle();
				mBitmapCameraCaptureEffect = null;
			}
			mBitmapCameraCaptureEffect = bitmapPreview;
		}
		
		@Override
		public void stitchingCompleted(HashMap<String, Object> stitchingCompletedInfo) {
            // Generate the equirectangular image into the app folder on external storage
            File equiFolder = new File(Environment.getExternalStorageDirectory() + "/" + APP_BUNDLE + "/");
            if (!equiFolder.exists()) {
                equiFolder.mkdir();
            }

            // For example, a 13-character name gives the app folder, a slash, that name and
            // ".jpg".
            mEquiPath = equiFolder.getPath() + "/" + mPanoramaName + ".jpg";
            // Generation finishes asynchronously; onFinishGeneratingEqui reports completion.
            mDMDCapture.genEquiAt(mEquiPath, 1800, 0, 8000, true, true);
		}
		
		@Override
		public void shootingCompleted(boolean isCompleted) {
			Activity ac = TiApplication.getInstance().getCurrentActivity();
			ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Stitching is marked and the label hidden only when the capture completed; the screen
			// flag and capture state are cleared in every case.
			if (isCompleted) {
				mTextViewInstruction.setVisibility(View.INVISIBLE);
				mIsStitching = true;
			}
			mIsCapturing = false;
		}
		
		@Override
		public void deviceVerticalityChanged(int isVertical) {
			// Verticality prompts only show between captures; while capturing, the shot messages
			// stay on screen.
			if (!mIsCapturing) {
				// A value of 1 means the device is vertical, so the user may start; anything else
				// asks them to hold it vertically.
				if (isVertical==1)
					setInstructionMessage(getRString("welletorTapToStart"));
				else
					setInstructionMessage(getRString("welletorHoldVertically"));
			}
		}
		
		@Override
		public void onFinishRelease() {
			
		}
		
		@Override
		public void onCameraStopped() {
			
		}
		
		@Override
		public void onCameraStarted() {
		}
		
		@Override
		public void onFinishClear() {
			
		}

        @Override
        public void onFinishGeneratingEqui() {
            // The shooter is released before the event fires, so the engine must be rebuilt before
            // another capture.
            mDMDCapture.releaseShooter();

            HashMap<String,Object> sampleHashMap = new HashMap<String,Object>();
            sampleHashMap.put("mEquiPath", mEquiPath);
            sampleHashMap.put("panoramaName", mPanoramaName);

            fireEvent("complete", sampleHashMap);

        }
		
		@Override
		public void onFinishedRotating() {
			
		}
		
		@Override
		public void onDirectionUpdated(float direction) {
			
		}
		
		@Override
		public void onStartedRotating() {
			
		}
		
		@Override
		public void onExposureChanged(DMD_Capture.ExposureMode exposureMode) {
			
		}
		
		@Override
		public void onRotatorDisconnected() {
			
		}
		
		@Override
		public void onRotatorConnected() {
			
		}		

		@Override
		public void compassEvent(HashMap<String, Object> hashMap) {
			
			if (hashMap!=null) {
	            
	            // The interference entry is looked up by the enum constant's name.
	            Object object = hashMap.get((DMD_Capture.CompassActionEnum.kDMDCompassInterference.name()));
	            // The toast shows only when the value is a Boolean true; a missing or other value
	            // is ignored.
	            if (object!=null && object instanceof Boolean && ((Boolean) object).equals(true)) {
	            	Activity ac = TiApplication.getInstance().getCurrentActivity();	            	
	            	toastMessage(ac.getString(getRString("welletorCompassInterferenceMsg")));
	            }//if            
	        }//if
		}
	};
	
	/**
	 * Shows a short toast on the activity current at call time.
	 */
	private static void toastMessage(String msg) {
		Activity ac = TiApplication.getInstance().getCurrentActivity();
		Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
	}

    @Kroll.getProperty @Kroll.method
    public String getMessage()
    {
        // Returns a fixed string regardless of any value passed to setMessage.
        return "Hello World from my module";
    }
    
    @Kroll.setProperty @Kroll.method
    public void setMessage(String message)
    {
        // Only logs the value; nothing is stored.
        Log.d(LCAT, "Tried setting module message to: " + message);
    }
}
