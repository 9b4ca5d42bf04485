/*
 * Gathers the library's process-wide configuration: fixed flags, preference keys, metadata tag
 * names and capture and animation constants. It also holds mutable static state that other classes
 * read and write directly, such as capture and screen sizes, location, indicator readings and mode
 * flags. Its helpers derive values from that state: panorama and equirectangular heights from the
 * HD flags, the lens flag and the height Core allows, and focus and exposure overrides from the
 * lens and rotator flags. Other helpers probe the device through Build, sysfs and /proc, convert
 * camera YUV frames to rotated ARGB pixels, and format numbers as numerator/denominator strings.
 * The core count is cached after the first probe.
 */
package com.welletor.dmd_lib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.WindowManager;

import com.nativesystem.Core;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.regex.Pattern;

class Globals {
	public static final String LOG_TAG = "DMD_Library";
	
	public static final boolean IS_RELEASE = true; // Only Modify here
	public static final boolean IS_DEBUGGING_NATIVE = false; // Only Modify here
	public static final boolean IS_VRKIT = false; // Only Modify here	
	public static final boolean IS_LITE  = false; // Only Modify here
	/**
	 * With the flags as set this is "DMDPref_Library"; clearing IS_RELEASE appends "-TESTING", and
	 * IS_VRKIT takes precedence over IS_LITE, so with both true only "-VRKIT" is added.
	 */
	public static final String PREFERENCE_NAME = "DMDPref_Library" + 
			(IS_RELEASE ? "" : "-TESTING") +
			(IS_VRKIT ? "-VRKIT" : (IS_LITE ? "-LITE" : ""));	
		
	public static final boolean isRTLrotation = true;
			
	public static final int rotatorDirection = -1;
	
	public static final double YIN_YANG_RATIO = 30.0 / 112.0; // yin yang ratio vs screen height	
	/**
	 * Half the phone ratio, about 0.134 of screen height against about 0.268.
	 */
	public static final double YIN_YANG_RATIO_TABLET = YIN_YANG_RATIO / 2;	
	public static final int YIN_YANG_VISIBILITY_DELAY = 250;	
	public static final int CAMERA_NEXUS4_PREVIEW_WIDTH = 640;
	public static final int CAMERA_NEXUS4_PREVIEW_HEIGHT = 480;
	public static final int CAMERA_FIXED_PREVIEW_WIDTH = 640;
	public static final int CAMERA_FIXED_PREVIEW_HEIGHT = 480;
	public static final int CAMERA_FIXED_PREVIEW_WIDTH_169 = 640;
	public static final int CAMERA_FIXED_PREVIEW_HEIGHT_169 = 480;
	public static final int CAMERA_FIXED_IMAGE_WIDTH = 512;	
	public static final int CAMERA_FIXED_IMAGE_HEIGHT = 512;
	public static final int CAMERA_FIXED_IMAGE_HD_WIDTH = 1024;
	public static final int CAMERA_FIXED_IMAGE_HD_HEIGHT = 1024;
	public static final int CAMERA_FIXED_IMAGE_HD2_WIDTH = 2048;
	public static final int CAMERA_FIXED_IMAGE_HD2_HEIGHT = 2048;	
	public static final double ASPECT_RATIO_4_3 = 4.0 / 3.0;
	public static final double ASPECT_RATIO_16_9 = 16.0 / 9.0;	
	public static final String EFFECT_WASHED = "washed";
	public static final String EFFECT_POINT_BLUE = "point-blue";
	public static final String EFFECT_POINT_GREEN = "point-green";
	public static final String EFFECT_POINT_RED_YELLOW = "point-red-yellow";	
	public static final String EFFECT_VINTAGE_WARM = "vintage-warm";
	public static final String EFFECT_VINTAGE_COLD = "vintage-cold";
	public static final String PREF_HDR_MODE = "HDR_MODE";
	public static final String PREF_HD_MODE = "HD_MODE";
	
	public static final String PREF_FOCAL_LENGTH = "DMDFL";	
	public static final String PREF_COLOR_MODE = "COLOR_MODE";
	public static final String PREF_WB_MODE = "WB_MODE";
	public static final String PREF_EXP_MODE = "EXP_MODE";
	public static final int EXPOSURE_NONE = -1;
	public static final int EXPOSURE_AUTO = 0;
	public static final int EXPOSURE_LOCKED = 1;
	public static final int EXPOSURE_LOCKED_START = 2;
	public static final int EXPOSURE_HDR = 3;	
	/**
	 * The only mutable exposure code; it starts at -1, the same value as EXPOSURE_NONE.
	 */
	public static int EXPOSURE_USERCHOISE = -1;
	public static final String PREF_FLASH_MODE = "FLASH_MODE";
	public static final String FLASH_OFF = "off";
	public static final String FLASH_TORCH = "torch";
	public static final String FLASH_ON = "on";
	public static final String FLASH_AUTO = "auto";	
	public static final String PREF_WAS_FLASH_ON = "WAS_FLASH_ON";
	public static final String PREF_WAS_HDR_MODE = "WAS_HDR_MODE";
	public static final String PREF_WAS_HD_MODE = "WAS_HD_MODE";
	public static final String PREF_NUMBER_SHOT_PANORAMAS = "NbPanos";
	public static final String PREF_PANO_NAME = "PANO_NAME";
	public static final String PREF_FRONT_CAM = "FRONT_CAM";
	public static final String PREF_FIRST_RUN = "FirstRun";
	public static final String PREF_APP_RATED = "DMDRated";
			
	public static final String LINK_FILE = "link.txt";
	public static final String OTHER_FILE = "other.txt";	
	public static final long SIZE_KB = 1024;
	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final long SIZE_MB = SIZE_KB * SIZE_KB;	
	public static final long SIZE_KB_PIC = 100;
	public static final long SIZE_KB_PIC_HD = 300;	
		
	public static final String TAG_TAGS = "loc_tags";
	public static final String TAG_LOCATION_DESCRIPTION = "loc_desc";
	public static final String TAG_LOCATION_NAME = "loc_name";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_ALTITUDE = "altitude";
	public static final String TAG_HEADING = "heading";
	public static final String TAG_HDR = "HDR";
	public static final String TAG_HD = "HD";
	public static final String TAG_CTIME = "ctime";
	public static final String TAG_IS_UPLOADED = "isUploaded";	
	
	public static final double YIN_YANG_TOP_MARGIN_PERCENTAGE = 0.25;		// yin yang top margin height: height/height
	public static final double YIN_YANG_LEFT_RIGHT_MARGIN_PERCENTAGE = 1.0 / 16.0;	// yin yang left/right margin: width/width	
	public static final int EXTRA_DRAW_STEPS_COUNT = 120;	// number of extra steps for animating preview images	
	public static final int PREVIEW_CAPTURE_ANIMATION_DURATION = 400;	// duration of image captured zoom out and fade animation	
	public static final int PICTURE_CAPTURE_ANIMATION_DURATION = 550;	// duration of picture capture zoom in and fade in animation	
	public static final int SAVE_ANIMATION_FADEOUT_DELAY = 400; // duration of fadeout for animation when saving to storage
	public static final double PREVIEW_MAX_VARIATION_PERCENTAGE= 0.25;
	public static final int MAX_TOLOAD_TO_ANIMATE = 20;	
	public static final int MENU_ITEM_DISCARD_INDEX = 1;	
	public static final int VIEW_CAMERA = 1;
	public static final int VIEW_GL = 2;
	public static final String EXTRA_IMAGES_LIST = "IMAGES_LIST";
	public static final String EXTRA_DEGREES_LIST = "DEGREES_LIST";
	public static final String EXTRA_IMAGE_INDEX = "IMAGE_INDEX";	
	public static final int SAVE_NONE = 0;
	public static final int SAVE_TAKE_ANOTHER = 1;
	public static final int SAVE_SHARE = 2;	
	public static final int RESET_NONE = 0;
	public static final int RESET_BACK_BUTTON = 1;
	public static final int RESET_ON_PAUSE = 2;
	public static final int RESET_CLICK = 3;
	public static final int RESET_RESTART = 4;	
	public static final int VIEWER_MENU_CLOSE_DELAY = 5000;	
	public static double SCREEN_ASPECT_RATIO;
	public static final int MIN_IMAGES_TO_STITCH = 2;
	
	public static final int FOVX_360 = 360;
	public static final int FOVX_180 = 180;
	/**
	 * Mutable upper bound on horizontal field of view, starting at the full-circle value.
	 */
	public static int FOVX_MAX = FOVX_360;
	
	public static int mFovX;
	/**
	 * Cache for getNumCores: -1 means not yet measured, and any positive value is returned at
	 * once.
	 */
	private static int mNumberCores = -1;
	
	/**
	 * Set once during class initialization by calling isCamera2, which returns false on every
	 * path, so this is false.
	 */
	public static final boolean ISCAMERA2API = isCamera2();	
	public static boolean isCamera2() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (isNexusDevice()) {
				// Camera2 API is not used
			}
		}
		return false;		
	}
	public static Queue<ImageItem> mListImageItems = null;
	public static String DATA_DIR = null;
	public static String THUMB_DIR = null;
	public static String ORI_FOLDER_NAME = null;
	public static float TEXT_VIEW_INSTRUCTION_TEXT_SIZE = 32.0f;
	/**
	 * BRIGHTNESS_OVERRIDE_NONE is negative, which the window manager treats as no override,
	 * leaving the user's brightness; BRIGHTNESS_FULL requests maximum.
	 */
	public static float BRIGHTNESS_AUTO = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	public static float BRIGHTNESS_FULL = 1.0f;		
	public static boolean mIsInitMakViewer = false;
	public static boolean mIsFirstDrawAfterStitch = false;
	public static boolean mIsClear;	
	public static boolean mIsUpdateNCC = false;
	public static int MAX_LOADED_IMAGE = 30;
	public static String mPanoramaPath = null;
	public static boolean mIsAutoPlay = false;	
	/**
	 * Reached only through getMyGLSurfaceView and setMyGLSurfaceView; it stays null until the
	 * setter runs.
	 */
	private static ViewerGLView mMyGLSurfaceView = null;	
	public static double LOCATION_LATITUDE = 0.0;
	public static double LOCATION_LONGITUDE = 0.0;
	public static double LOCATION_ALTITUDE = 0.0;
	public static float LOCATION_FIRST_SHOT_HEADING = 0.0f;
	public static float LOCATION_FIRST_SHOT_DIRECTION = 0.0f;
	public static String LOCATION_NAME;
	public static String LOCATION_DESCRIPTION;
	public static long LOCATION_TIME = 0;
	public static boolean LOCATION_IS_GPS = false;		
	public static double FOCAL_LENGTH = 32; 	
	public static double EXPOSURE_TIME = 0.043;	
	/**
	 * equiHeight caps the HD2 height at this texture limit.
	 */
	public static int MAX_TEXTURE = 2048;
	public static boolean HAS_FOCUS = true;
	public static boolean IS_HD2 = false;
	public static boolean IS_HD = false;
	public static boolean IS_CAMERA_CAPTURE = true;
	public static boolean IS_STITCH_WHILE_SHOOTING = false;
	public static boolean IS_ALLOWED_TO_DRAW = false;
	public static int mNumberShotImages = 0;
	public static int mNumberCarriedImages = 0;
	public static int CAMERA_IMAGE_WIDTH = 0;
	public static int CAMERA_IMAGE_HEIGHT = 0;	
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;	
	public static double INDICATOR_ROLL = 0.0; 
	public static double INDICATOR_PITCH = 0.0;
	public static double INDICATOR_PERCENTAGE = 0.0;
	public static int INDICATOR_DIRECTION = 0;
	public static int INDICATOR_FOVX = 0;
	
	public static final int CORE_DIRECTION_RIGHT = -1;
	public static final int CORE_DIRECTION_LEFT = 1;
		
	public static String MANUFACTURER_SAMSUNG = "SAMSUNG";
	public static String MANUFACTURER_LG = "LGE";	
	public static String DEVICE_NEXUS4 = "NEXUS 4";	
	public static String DEVICE_NEXUS5 = "NEXUS 5";	
	
	public static boolean isLensSelected = false;
	public static boolean isRotatorMode = false;
	
	public static float rotationAngle = 45;
	public static int nbShots = 0;
	public static boolean APPLY_ROTATOR_EXTENDED_TIMEOUT_MODE = false;
	public static boolean APPLY_HDR_LEGACY_MODE = false;
	public static boolean APPLY_HDR_PROGRESSIVE_MODE = false;
	public static boolean APPLY_GYRO_REDUCED_FILTERING_MODE = false;
	public static boolean APPLY_DEFAULT_FOCAL_LENGTH_MODE = false;
		
	/* Globals methods */	
	public static final float getForcedExposureTime() {
		// Rotator mode forces 0.156; otherwise 0.0 is returned.
		return (isRotatorMode) ?
									   0.156f :
									   0.0f;			//default
	}
	public static float getFocusDistance(float focusDistance) {
		// When the device has focus and a lens is selected, 0.0 replaces the requested distance;
		// otherwise the argument passes through unchanged.
		return (Globals.HAS_FOCUS  && Globals.isLensSelected) ?
					0.0f :
						focusDistance;
	}	 
    public static ViewerGLView getMyGLSurfaceView() {return mMyGLSurfaceView;}
    public static void setMyGLSurfaceView(ViewerGLView myGLSurfaceView) {mMyGLSurfaceView = myGLSurfaceView;}
    // Little-endian: b[0] is the least significant byte
    public static int byteArrayToInt(byte[] b) {
		// Masking each byte with 0xFF stops sign extension; b must hold at least four bytes.
		// Example: {0x10, 0x27, 0, 0} gives 0x2710 = 10000.
		return b[0] & 0xFF |
				(b[1] & 0xFF) << 8 |
				(b[2] & 0xFF) << 16 |
				(b[3] & 0xFF) << 24;
	}	
	public static int equiHeight() {
		// HD2 takes precedence over HD: with MAX_TEXTURE at 2048, HD2 yields 2048, HD alone 1300,
		// and neither 800.
		return (Globals.IS_HD2) ? 
						  Math.min(2500, Globals.MAX_TEXTURE) :
						  (Globals.IS_HD) ?
								  1300 :
								  800;								   
	}	
	public static int getPanoHeight()
	{
		// The height from Core is applied last, so it can lower but never raise the height chosen
		// below.
		int licensedHeight = Core.getPanoHeight(Globals.isLensSelected);
		int panoHeight;
		
		if (isLensSelected) {
			// With a lens, HD2 on a device reporting more than 2200 MB of RAM gives 4096; HD2
			// otherwise, or HD, gives 2048; anything else gives 1024.
			panoHeight = (Globals.IS_HD2 && is8KAllowed()) ? 
									  4096 : 									  
									  (Globals.IS_HD2 || Globals.IS_HD) ? 
											  2048 : 
											  1024;
		}
		else {
			// Without a lens each tier is half as tall: 2048, 1024 or 512.
			panoHeight = (Globals.IS_HD2) ?  // use HD2 setting?
								  2048 :
								  (Globals.IS_HD)  ?  // use HD setting?
										  1024 : 
										  512;
		}		
		// Example: lens selected, IS_HD true and Core returning 1500 gives min(1500, 2048) = 1500.
		panoHeight = Math.min(licensedHeight, panoHeight);		
		return panoHeight;
	}	
	public static boolean isTablet() {
		// True when the stored ratio is below 1; the field defaults to 0.0, so this reads true
		// until SCREEN_ASPECT_RATIO is assigned.
		return (SCREEN_ASPECT_RATIO < 1);
	}	
	public static int getNCCLevel() {
		// Two or fewer cores give level 3 and more give 2; a failed probe counts as one core, so
		// it also gets 3.
		return (getNumCores() <= 2) ? 3 : 2;		
	}	
	public static int getNumCores() {
	    if(mNumberCores > 0) return mNumberCores;
		
		try {
	        File dir = new File("/sys/devices/system/cpu/");	        
	        class CpuFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {	            
		            // matches needs the whole name to fit, so only cpu0 to cpu9 count; cpufreq,
		            // cpuidle or cpu10 do not.
		            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
		                return true;
		            }
		            return false;
	            }
	        }
	        // If the directory cannot be listed, listFiles returns null and reading length throws,
	        // which lands in the catch.
	        File[] files = dir.listFiles(new CpuFilter());
	        
	        mNumberCores = files.length;
	        return files.length;	        
		}
		catch(Exception e) {
	    	// The fallback is cached too, so the directory is not scanned again.
	    	mNumberCores = 1;
	    	return 1;
		}
	}	
    public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		// Reads a luma plane of width*height bytes, followed by chroma at half resolution both
		// ways, stored as V,U pairs. rgb must hold width*height entries.
		final int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			// Each chroma row serves two luma rows: rows 2k and 2k+1 both start at frameSize +
			// k*width.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				// Luma is offset by 16 and floored at 0; chroma is centred by subtracting 128.
				int y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0)
					y = 0;
				// Alternate between using previous and current UV values
				if ((i & 1) == 0) {
					// A V,U pair is read on each even column and reused for the following odd
					// column, so uvp advances two bytes per two pixels.
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Fixed-point math: each channel carries 10 fractional bits, and 262143 is 2^18 -
				// 1, the top of an 8-bit value with those bits.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				// The output is rotated a quarter turn clockwise into rows height pixels wide:
				// source (i, j) lands at row i, column height-1-j. With height 2, (0,0) goes to
				// index 1 and (0,1) to index 0.
				int index = ((i + 1) * height - (j + 1));
				// The shifts by 6, 2 and 10 drop the fractional bits and move each channel into
				// its ARGB byte; alpha is forced opaque.
				rgb[index] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}    
    public static double getFreeSpaceInKB()
    {
    	String path = Environment.getExternalStorageDirectory().getPath();	    	
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

    	// The block count is cast to double before multiplying, so the product is formed in
    	// floating point. For example, 1000 blocks of 4096 bytes give 4000.0 KB.
    	return (double)availableBlocks * blockSize / (double)Globals.SIZE_KB;
    }    
    public static boolean isNexus4Device(){
    	try {
            // Manufacturer and model must both match the constants after upper-casing; any
            // exception counts as no match.
            return Build.MANUFACTURER.toUpperCase().equals(MANUFACTURER_LG) &&
            		Build.MODEL.toUpperCase().equals(DEVICE_NEXUS4);
        }
    	catch (Exception e) {}
    	return false;
    }   
    public static boolean isNexus5Device(){
    	try {
            return Build.MODEL.toUpperCase().equals(DEVICE_NEXUS5);
        }
    	catch (Exception e) {}
    	return false;
    }   
    public static boolean isNexusDevice(){
    	// A case-insensitive substring test, so any model name containing nexus matches, unlike
    	// the exact checks around it.
    	return Build.MODEL.toLowerCase().contains("nexus");
    }    
	public static boolean isHTC() {
		try {
            return Build.MANUFACTURER.toUpperCase().equals("HTC");
        }
    	catch (Exception e) {}
    	return false;
	}
	public static boolean isHuawei() {
		try {
            return Build.MANUFACTURER.toUpperCase().equals("HUAWEI");
        }
    	catch (Exception e) {}
    	return false;
	}
	public static boolean isVivo() {
		try {
            return Build.MANUFACTURER.toUpperCase().equals("VIVO");
        }
    	catch (Exception e) {}
    	return false;
	}
	public static boolean isStabilizationNonDisableable() {
		boolean isOn = false;
		// Only the prefix tests sit inside the try; excludeHDR checks the same three prefixes.
		String devModel = Build.MODEL.toUpperCase();
		try {
			isOn = devModel.startsWith("SM-G960") || devModel.startsWith("SM-G965") || devModel.startsWith("SM-N960");
        }
    	catch (Exception e) {}
    	return isOn;
	}
	public static boolean excludeHDR() {
		boolean isOn = false;
		String devModel = Build.MODEL.toUpperCase();
		try {
			isOn = devModel.startsWith("SM-G960") || devModel.startsWith("SM-G965") || devModel.startsWith("SM-N960");
        }
    	catch (Exception e) {}
    	return isOn;
	}
	public static boolean isRatioAlmostEqual(double ratio1, double ratio2)
	{
		// Absolute tolerance of 0.05: 16/9 (about 1.778) against 1.75 differs by 0.028 and
		// matches; 4/3 against 16/9 differs by 0.444 and does not.
		return (Math.abs(ratio1 - ratio2) < .05);
	}
	public static int getResourseIdByName(String packageName, String className, String name) {
	    int id = 0;
	    try {
	      Class drawable = Class.forName(packageName + ".R");
	      Class[] classes = drawable.getClasses();
	      Class desireClass = null;

	      for (int i = 0; i < classes.length; ++i) {	    	
	        // Nested class names look like pkg.R$drawable; the part after $ is compared with
	        // className.
	        if (classes[i].getName().split("\\$")[1].equals(className)) {
	          desireClass = classes[i];
	          break;
	        }
	      }

	      // The object passed to getInt is ignored for a static field; id stays 0 when no nested
	      // class or field matches or one of the listed exceptions is caught.
	      if (desireClass != null) id = desireClass.getField(name).getInt(desireClass);
	    }
	    catch (ClassNotFoundException e) {e.printStackTrace();}
	    catch (IllegalArgumentException e) {e.printStackTrace();}
	    catch (SecurityException e) {e.printStackTrace();}
	    catch (IllegalAccessException e) {e.printStackTrace();}
	    catch (NoSuchFieldException e) {e.printStackTrace();}
	    
    	return id;
    }
	public static String decimalToDMS(double coord) {
	    String output, degrees, minutes, seconds;
	    // Example: 48.8583 gives degrees 48, then 0.8583*60 = 51.498 gives minutes 51, then
	    // 0.498*60 = 29.88 gives seconds 29, for "48/1,51/1,29/1".
	    double mod = coord % 1;
	    int intPart = (int)coord;
	    degrees = String.valueOf(intPart);
	    coord = mod * 60;
	    mod = coord % 1;
	    intPart = (int)coord;
	    // Java's % keeps the sign of the dividend, so negative input yields negative minutes and
	    // seconds, which are flipped here; only degrees keep the sign, as in "-48/1,51/1,29/1".
	    if (intPart < 0) {
	        // Use the absolute value
	        intPart *= -1;
	    }
	    minutes = String.valueOf(intPart);
	    coord = mod * 60;
	    // Seconds are truncated, not rounded, and no fractional part is kept.
	    intPart = (int)coord;
	    if (intPart < 0) {
	        // Use the absolute value
	        intPart *= -1;
	    }
	    seconds = String.valueOf(intPart);	    
	    output = degrees + "/1," + minutes + "/1," + seconds + "/1";
	    return output;
	}
	public static boolean is8KAllowed() {
		// A failed memory read returns 0, so this is then false.
		return (getTotalRAM() > 2200);		
	}	
	private static int getTotalRAM() {
	     String path = "/proc/meminfo";	     
	     int firstLine_MB = 0;
	     try 
	     {
	    	RandomAccessFile reader = new RandomAccessFile(path, "r");
	    	// The first line of /proc/meminfo is the MemTotal entry in kB; stripping every
	    	// non-digit leaves that number, which is divided by 1024 for MB.
	    	int firstLine = Integer.parseInt(reader.readLine().replaceAll("\\D+",""));
	    	firstLine_MB = firstLine / 1024;
	    	reader.close();
	     }
	     catch (IOException ex)  {ex.printStackTrace();}	        
    	 return firstLine_MB;
	}
	public static String getRationalRepresentation(double number) {
		// The count of digits after the point in the default string form sets the power of ten,
		// clamped to 2..5. Example: 12.5 gives "1250/100", and 3.14159265 gives "314159/100000".
		String imgDirectionStr = number + "";
		int x = imgDirectionStr.indexOf(".");
		int period = 2;
		// With no point the period stays 2; for an exponent form such as 1.0E-5 the characters
		// after the point, exponent included, are counted, giving "0/10000".
		if (x >= 0) {
			period = Math.min(Math.max(imgDirectionStr.length() - x - 1, 2), 5);			
		}
		double pow10 = 1;
		for (int i = 0; i < period; i++) {
			pow10 *= 10;
		}
		// The int cast truncates toward zero, dropping digits beyond the chosen precision.
		imgDirectionStr = (int) (number * pow10) + "/" + (int)pow10;
				
		return imgDirectionStr;
	}
}
