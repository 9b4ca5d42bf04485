/*
 * Exposes a PTP/IP camera to a Titanium app as a Kroll module. JavaScript calls connect, which
 * builds the shared camera object on a background task over a Wi-Fi-bound socket factory; most
 * other methods forward to that object. Camera events from the library listener and results of the
 * background save tasks come back to JavaScript through fireEvent, since those tasks return
 * nothing. The shared state is the static application set in onAppCreate, plus the camera,
 * isConnected and ip fields. onAppCreate must run before any save, and connect must finish before
 * any camera call.
 */
package com.garlalor.ricoh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.galvitro.lib.PtpipInitiator;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ptpip.entity.ObjectHandles;
import com.galvitro.lib.ptpip.entity.ObjectInfo;
import com.galvitro.lib.ptpip.entity.PtpObject;
import com.galvitro.lib.ptpip.eventlistener.DataReceivedListener;
import com.galvitro.lib.ptpip.eventlistener.PtpipEventListener;
import com.galvitro.lib.ptpip.settingvalue.ISOSpeed;
import com.galvitro.lib.ptpip.settingvalue.ShutterSpeed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;

/**
 * Kroll builds this module. Methods that return a value answer synchronously, while connecting,
 * saving in the background and capture progress are reported only as named events on the module.
 */
@Kroll.module(name = "RicohAndroidModule", id = "com.garlalor.ricoh")
public class RicohAndroidModuleModule extends KrollModule {
	/**
	 * Shutter speed codes passed from JavaScript to setShutterSpeed and mapped by resolveSpeed.
	 * The values run 1 to 29 in declaration order, not in speed order, so 1/3200 is 28 and 1/2000
	 * is 29.
	 */
	@Kroll.constant
	public static final int SPEED1_8000 = 1;
	@Kroll.constant
	public static final int SPEED1_6400 = 2;
	@Kroll.constant
	public static final int SPEED1_5000 = 3;
	@Kroll.constant
	public static final int SPEED1_4000 = 4;
	@Kroll.constant
	public static final int SPEED1_2500 = 5;
	@Kroll.constant
	public static final int SPEED1_1600 = 6;
	@Kroll.constant
	public static final int SPEED1_1250 = 7;
	@Kroll.constant
	public static final int SPEED1_1000 = 8;
	@Kroll.constant
	public static final int SPEED1_800 = 9;
	@Kroll.constant
	public static final int SPEED1_640 = 10;
	@Kroll.constant
	public static final int SPEED1_500 = 11;
	@Kroll.constant
	public static final int SPEED1_400 = 12;
	@Kroll.constant
	public static final int SPEED1_320 = 13;
	@Kroll.constant
	public static final int SPEED1_250 = 14;
	@Kroll.constant
	public static final int SPEED1_200 = 15;
	@Kroll.constant
	public static final int SPEED1_160 = 16;
	@Kroll.constant
	public static final int SPEED1_125 = 17;
	@Kroll.constant
	public static final int SPEED1_100 = 18;
	@Kroll.constant
	public static final int SPEED1_80 = 19;
	@Kroll.constant
	public static final int SPEED1_60 = 20;
	@Kroll.constant
	public static final int SPEED1_50 = 21;
	@Kroll.constant
	public static final int SPEED1_40 = 22;
	@Kroll.constant
	public static final int SPEED1_30 = 23;
	@Kroll.constant
	public static final int SPEED1_25 = 24;
	@Kroll.constant
	public static final int SPEED1_13 = 25;
	@Kroll.constant
	public static final int SPEED1_10 = 26;
	@Kroll.constant
	public static final int SPEED10_75 = 27;
	@Kroll.constant
	public static final int SPEED1_3200 = 28;
	@Kroll.constant
	public static final int SPEED1_2000 = 29;

	
	// Standard Debugging variables
	private static final String LCAT = "RicohAndroidModuleModule";
	private static final boolean DBG = TiConfig.LOGD;
	/**
	 * Set once by onAppCreate and used for the package name, broadcasts and the connectivity
	 * service. Every save path and getWifiSocketFactory depend on it being set.
	 */
	private static TiApplication _app;
	/**
	 * Null until connectTask succeeds, and set back to null when the listener reports an
	 * interruption. It is assigned on the background thread and read from module calls.
	 */
	PtpipInitiator camera;
	/**
	 * The one listener instance, created with the module and registered in the constructor.
	 */
	CaptureListener listener = new CaptureListener();
	/**
	 * Becomes true only after the camera constructor returns without throwing. close and an
	 * interruption set it back to false.
	 */
	boolean isConnected; 
	/**
	 * Stored by connect so that connectTask can read the address when it runs later.
	 */
	String ip;
	
	public RicohAndroidModuleModule()
	{
		super();
		// The listener is registered through a static call before any connection exists, so it is
		// already in place when connectTask creates the camera.
		PtpipInitiator.setPtpipEventListener(listener);
		isConnected = false;
	}
	
	/**
	 * Runs at application start and keeps the application for later path, broadcast and system
	 * service calls.
	 */
	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		_app = app;
		Log.d(LCAT, "inside onAppCreate");
	}
	
	  /**
	   * Turns camera library callbacks into module events. It pairs objectAdded with the
	   * captureComplete that follows, using its two fields as per-capture state.
	   */
	  private class CaptureListener extends PtpipEventListener {
	    /**
	     * True between an objectAdded callback and the next captureComplete.
	     */
	    private boolean objectAdd = false;
	    /**
	     * Handle from the last objectAdded, reported with captureComplete and then reset to 0.
	     */
	    private int latestCapturedObjectHandle;

	    /**
	     * Passes the changed property code on unchanged as devicePropCode.
	     */
	    @Override
	    public void onDevicePropChanged(int propcode) {
	    	HashMap<String,Object> e = new HashMap<String,Object>();
	   		e.put("devicePropCode", propcode);
	   		fireEvent("devicePropChanged", e);
	    }

	    @Override
	    public void onEventListenerInterrupted() {
	    	// With camera null, every later method that uses it throws NullPointerException until
	    	// connect succeeds again, so isConnected answers false as after close.
	    	camera = null;
	    	isConnected = false;
	      	fireEvent("eventListenerInterrupted",null);
	    }

	    /**
	     * Records the handle so the following captureComplete can report which object the capture
	     * produced.
	     */
	    @Override
	    public void onObjectAdded(int objectHandle) {
	      objectAdd = true;
	      latestCapturedObjectHandle = objectHandle;
	      HashMap<String,Object> e = new HashMap<String,Object>();
	   		e.put("objectHandle", latestCapturedObjectHandle);
	   		fireEvent("objectAdded", e);
	    }
	    
	    /**
	     * Example: objectAdded(42) then onCaptureComplete(7) fires captureComplete with
	     * transactionId 7 and objectHandle 42. A second onCaptureComplete with no objectAdded
	     * between fires captureNotComplete. Both fields are reset either way, so each capture
	     * starts clean.
	     */
	    public void onCaptureComplete(int transactionId) {
	    	if (objectAdd) {
		   		HashMap<String,Object> e = new HashMap<String,Object>();
		    	e.put("transactionId", transactionId);
		    	e.put("objectHandle", latestCapturedObjectHandle);
		   		fireEvent("captureComplete", e);
	    		
	    	} else {
		    	fireEvent("captureNotComplete",null);
	    	}
	    	objectAdd = false;
	    	latestCapturedObjectHandle = 0;
	    }
	    
	    /**
	     * The storage id is sent under the key transactionId, so JavaScript listeners must read it
	     * from that key.
	     */
	    @Override
	    public void onStoreFull(int storageId) {
		   	HashMap<String,Object> e = new HashMap<String,Object>();
	    	e.put("transactionId", storageId);
		   	fireEvent("storeFull", e);
	    }
	}
	
	/**
	 * Decodes the whole byte array into a bitmap and wraps it as a Titanium image blob.
	 */
	private TiBlob tiblobFromData(byte data[]) {
		Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return TiBlob.blobFromImage(bMap);
	}
	
	/**
	 * Returns the full image only when the object format is 0x3801, the code marked as JPEG; any
	 * other format gives null. A ThetaException also gives null. It needs a connection: with
	 * camera null, the NullPointerException is not caught here.
	 */
	@Kroll.method
	public TiBlob getImage(int objectHandle) {
		TiBlob blob = null;
		ObjectInfo oInfo;
		try {
			oInfo = camera.getObjectInfo(objectHandle);
			if (oInfo.getObjectFormat() == 0x3801) { // jpeg
				byte[] data = camera.getObject(objectHandle);
				blob = tiblobFromData(data);
			}
		} catch (ThetaException e) {
		}
			return blob;
	}
	
	
	/**
	 * Same checks as getImage, but it fetches the camera's thumbnail object and decodes its data
	 * bytes instead of the full object.
	 */
	@Kroll.method
	public TiBlob getImageThumb(int objectHandle) {
		TiBlob blob = null;
		ObjectInfo oInfo;
		try {
			oInfo = camera.getObjectInfo(objectHandle);
			if (oInfo.getObjectFormat() == 0x3801) { // jpeg
				PtpObject data = camera.getThumb(objectHandle);
				byte[] dataBytes = data.getDataObject();
				blob = tiblobFromData(dataBytes);
			}
		} catch (ThetaException e) {
		}
			return blob;
	}
	
	/**
	 * Downloads the object, decodes it and re-encodes it as JPEG at quality 100 into the
	 * package-named folder on external storage. It returns the folder path, not the file path. Any
	 * failure, including a missing connection, is rethrown as an Exception whose only message is
	 * saving.
	 */
	@Kroll.method
	public String savePreview(String fname, int objectHandle) throws Exception 
	{
		// generate the path...
		String path = Environment.getExternalStorageDirectory().toString() + "/" + _app.getPackageName();
		File file = new File(path + "/" , fname);
		File myDir = new File(path + "");
		// The folder must exist before FileOutputStream opens the file inside it.
		myDir.mkdirs();
		
		// A file that already exists is removed first, so the new image replaces it.
		if (file.exists()) file.delete();
		
		try {
			byte data[] = camera.getObject(objectHandle);
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
			FileOutputStream out = new FileOutputStream(file);
			// The finally block closes the stream even when compress or flush throws.
			try {
				bMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
				
			// Announces the whole folder with ACTION_MEDIA_MOUNTED, unlike saveImage, which asks
			// for a scan of the single file.
			_app.sendBroadcast(new Intent(
	                Intent.ACTION_MEDIA_MOUNTED,
	                Uri.parse("file://" + path)));
			
			return path;
			
		} catch (Exception e) {
			throw new Exception("saving");
		}
		
	}
	
	/*
	 * Save resized image as new JPEG image
	 */
	@Kroll.method
	public void saveResizedImage(String filename, int objectHandle) {
		// Returns at once. The result arrives as an imageResizedSaved or imageResizedFailed event,
		// and the handle is boxed because the task takes Object arguments.
		new SaveResizedImageTask().execute(filename, new Integer(objectHandle));
	}

	/*
	 * Save image in background as new JPEG image
	 */
	@Kroll.method
	public void saveImageAsync(String filename, int objectHandle, String previewFilename) throws Exception {
		// Pass an empty previewFilename to skip the preview. It must not be null, because the task
		// calls length() on it.
		new SaveImageTask().execute(filename, new Integer(objectHandle), previewFilename);
	}
	
	/**
	 * Works like savePreview: same folder, delete, decode and JPEG re-encode. It then asks the
	 * media scanner to scan the single saved file and returns the folder path.
	 */
	@Kroll.method
	public String saveImage(String fname, int objectHandle) throws Exception 
	{
		// generate the path...
		String path = Environment.getExternalStorageDirectory().toString() + "/" + _app.getPackageName();
		File file = new File(path + "/" , fname);
		File myDir = new File(path + "");
		myDir.mkdirs();
		
		if (file.exists()) file.delete();
		
		try {
			byte data[] = camera.getObject(objectHandle);
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
			FileOutputStream out = new FileOutputStream(file);
			try {
				bMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
				
			_app.sendBroadcast(new Intent(
	                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	                Uri.parse("file://" + path + "/" + fname)));
			
			return path;
			
		} catch (Exception e) {
			// The stack trace is printed here because the rethrown exception carries only the
			// message saving.
			e.printStackTrace();
			throw new Exception("saving");
		}
		
	}
	
	@Kroll.method
	public void deleteImage(int objectHandle) throws Exception {
		Log.d(LCAT, "deleteImage: " + objectHandle);
		try {
			// The second argument 0 is passed to the library as is. A ThetaException is logged and
			// then rethrown to the caller unchanged.
			camera.deleteObject(objectHandle, 0);
		} catch (ThetaException e) {
			e.printStackTrace();
			Log.d(LCAT, "deleteImage error: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns a map of handle, filename and capture date for JPEG objects, and null otherwise.
	 * Every Exception, including a missing connection, also gives null.
	 */
	@Kroll.method
	public Object getImageInfo(int objectHandle) {
		HashMap<String,Object> obj = null;
		try {
			ObjectInfo oInfo = camera.getObjectInfo(objectHandle);
			if (oInfo.getObjectFormat() == 0x3801) { // jpeg
				obj = new HashMap<String,Object>();
				obj.put("objectHandle", objectHandle);
				obj.put("filename", oInfo.getFilename());
				obj.put("timestamp", oInfo.getCaptureDate());
			}
		} catch (Exception e) {
			
		}
		return obj;
	}
	
	@Kroll.method
	public Object[] getImageList() throws Exception {
		List<Object> theList = new ArrayList<Object>();
		try {
			// The three -1 arguments are passed to the library as is, and each returned handle is
			// then filtered through getImageInfo.
			ObjectHandles handles = camera.getObjectHandles(-1,-1,-1);
			int count = handles.size();

			// Example: with 5 handles of which 3 are JPEG, the result has 3 maps. A handle whose
			// info lookup fails is skipped, because getImageInfo swallows the error, and the list
			// still completes.
			for (int i=0;i<count;i++) {
				Object obj = getImageInfo(handles.getObjectHandle(i));
				if (obj != null) {
					theList.add(obj);
				}
			}
		} catch (ThetaException e) {
			// Library errors and any other Throwable become plain Exceptions with the messages
			// theta and exception, which is all JavaScript sees.
			throw new Exception("theta");
		} catch (java.lang.Throwable t) {
			throw new Exception("exception");
		}
		return theList.toArray();
	}

	/**
	 * Only starts the capture. Its outcome arrives later through the listener as objectAdded and
	 * then captureComplete or captureNotComplete.
	 */
	@Kroll.method
	public void initiateCapture() throws Exception 
	{
		Log.d(LCAT, "initiateCapture");
		try {
				camera.initiateCapture();
		} catch (ThetaException e) {
			throw new Exception("theta");
		} catch (java.lang.Throwable t) {
			throw new Exception("exception");
		}
	}
	
	@Kroll.method
	public void initiateIntervalCapture() throws Exception {
		Log.d(LCAT, "initiateIntervalCapture");
		// Sets the interval, shot count and still capture mode to fixed values, in that order,
		// before starting open capture, so the camera has the settings when the capture begins.
		try {
			camera.setTimeLapseInterval(1000);
			camera.setTimeLapseNumber(3);
			camera.setStillCaptureMode((short) 3);
			camera.initiateOpenCapture();
		} catch (ThetaException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@Kroll.method
	public void triggerEvent(){
		HashMap<String,Object> sampleHashMap = new HashMap<String,Object>();
		sampleHashMap.put("value",5);
		this.fireEvent("evnttriggered",sampleHashMap);
		listener.onObjectAdded(123);
	}
	
	@Kroll.method
	public boolean isConnected(){
		return isConnected;
	}
	
	@Kroll.method
	public String connect(String ip)
	{
		Log.d(LCAT, "[INFO] connect");
		close();
		this.ip = ip;
		new connectTask().execute();
		return "connect";
	}
	
	/**
	 * Builds the camera off the calling thread, because the constructor opens network sockets.
	 */
	private class connectTask extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	Log.d(LCAT, "Starting ricoh connection");
	    	HashMap<String,Object> sampleHashMap;
	    	
	        try {
	        	// Sockets come from getWifiSocketFactory, so the camera connection goes over Wi-Fi
	        	// when such a network is found.
	        	camera = new PtpipInitiator(getWifiSocketFactory(), ip);
	        	isConnected = true;
	        	fireEvent("connected", null);
	        } catch (java.io.IOException e) {
	        	// An IOException message is sent as a map under both message and value.
	        	sampleHashMap = new HashMap<String,Object>();
        		sampleHashMap.put("message", e.getMessage());
        		sampleHashMap.put("value", e.getMessage());
	        	fireEvent("connectionError",sampleHashMap);
	        } catch (ThetaException e) {
	        	Log.d(LCAT, e.getMessage());
	        	// A ThetaException sends its message as a plain string payload, not a map, so
	        	// JavaScript handlers must accept both forms.
	        	fireEvent("connectionError",e.getMessage());
	        }
	        return null;
	    }
	    
	}
	
	@Kroll.method
	public void close()
	{
		Log.d(LCAT, "close");
		this.isConnected = false;
	    try {
			PtpipInitiator.close();
		} catch (ThetaException e) {
			Log.d(LCAT, "ThetaException on disconnect");
		}
	}
	
	@Kroll.method
	public void setSleepDelay(short time) throws ThetaException
	{
		Log.d(LCAT, "setSleepDelay");
		// Passes the value straight to the camera. A ThetaException reaches JavaScript as thrown.
		camera.setSleepDelay(time);
	}
	
	@Kroll.method
	public void setAutoPowerOffDelay(int minute) throws ThetaException
	{
		Log.d(LCAT, "setAutoPowerOffDelay");
		camera.setAutoPowerOffDelay(minute);
	}
	
	@Kroll.method
	public void setISO() throws ThetaException
	{
		Log.d(LCAT, "setISO");
		// Always sets ISO 100. The method takes no argument.
		camera.setExposureIndex(ISOSpeed.ISO100);
	}
	
	/**
	 * Maps a module shutter code to the library enum. Example: 28 gives SPEED1_3200, and any
	 * unknown code such as 0 or 30 falls back to SPEED1_50 instead of failing.
	 */
	public ShutterSpeed resolveSpeed(int type) {
		ShutterSpeed speed;
		switch(type)
		{
			case SPEED1_8000: speed = ShutterSpeed.SPEED1_8000; 		break;
			case SPEED1_6400: speed = ShutterSpeed.SPEED1_6400; 		break;
			case SPEED1_5000: speed = ShutterSpeed.SPEED1_5000; 		break;
			case SPEED1_4000: speed = ShutterSpeed.SPEED1_4000; 		break;
			case SPEED1_2500: speed = ShutterSpeed.SPEED1_2500; 		break;
			case SPEED1_1600: speed = ShutterSpeed.SPEED1_1600; 		break;
			case SPEED1_1250: speed = ShutterSpeed.SPEED1_1250; 		break;
			case SPEED1_1000: speed = ShutterSpeed.SPEED1_1000; 		break;
			case SPEED1_800: speed = ShutterSpeed.SPEED1_800; 		break;
			case SPEED1_640: speed = ShutterSpeed.SPEED1_640; 		break;
			case SPEED1_500: speed = ShutterSpeed.SPEED1_500; 		break;
			case SPEED1_400: speed = ShutterSpeed.SPEED1_400; 		break;
			case SPEED1_320: speed = ShutterSpeed.SPEED1_320; 		break;
			case SPEED1_250: speed = ShutterSpeed.SPEED1_250; 		break;
			case SPEED1_200: speed = ShutterSpeed.SPEED1_200; 		break;
			case SPEED1_160: speed = ShutterSpeed.SPEED1_160; 		break;
			case SPEED1_125: speed = ShutterSpeed.SPEED1_125; 		break;
			case SPEED1_100: speed = ShutterSpeed.SPEED1_100; 		break;
			case SPEED1_80: speed = ShutterSpeed.SPEED1_80; 		break;
			case SPEED1_60: speed = ShutterSpeed.SPEED1_60; 		break;
			case SPEED1_50: speed = ShutterSpeed.SPEED1_50; 		break;
			case SPEED1_40: speed = ShutterSpeed.SPEED1_40; 		break;
			case SPEED1_30: speed = ShutterSpeed.SPEED1_30; 		break;
			case SPEED1_25: speed = ShutterSpeed.SPEED1_25; 		break;
			case SPEED1_13: speed = ShutterSpeed.SPEED1_13; 		break;
			case SPEED1_10: speed = ShutterSpeed.SPEED1_10; 		break;
			case SPEED10_75: speed = ShutterSpeed.SPEED10_75; 		break;
			case SPEED1_3200: speed = ShutterSpeed.SPEED1_3200; 		break;
			case SPEED1_2000: speed = ShutterSpeed.SPEED1_2000; 		break;
			default: speed = ShutterSpeed.SPEED1_50; 
		}
		return speed;
	}
	
	@Kroll.method
	public void setShutterSpeed(int speedType) throws ThetaException
	{
		Log.d(LCAT, "setShutterSpeed");
		camera.setShutterSpeed(resolveSpeed(speedType));
	}
	
	@Kroll.method
	public String getVersion() throws ThetaException
	{
		Log.d(LCAT, "getVersion");
		// Reads the version from a fresh device info request on each call.
		return camera.getDeviceInfo().getDeviceVersion();
	}
	
	@Kroll.method
	public void getBatteryLevel() throws ThetaException
	{
		Log.d(LCAT, "[INFO] getBatteryLevel in native");
		HashMap<String,Object> e = new HashMap<String,Object>();
		e.put("level", camera.getBatteryLevel().getValue());
	    fireEvent("batteryLevelReceived", e);
	}
	
	@Kroll.method
	public int getAutoPowerOffDelay() throws ThetaException
	{
		Log.d(LCAT, "getAutoPowerOffDelay");
		return camera.getAutoPowerOffDelay();
	}

	@Kroll.method
	public int getSleepDelay() throws ThetaException
	{
		Log.d(LCAT, "getSleepDelay");
		return camera.getSleepDelay();
	}
	
	@Kroll.getProperty @Kroll.method
	public String getExampleProp()
	{
        Log.d(LCAT, "get example property");
        return "hello world";
	}
	
	@Kroll.setProperty @Kroll.method
	public void setExampleProp(String value) {
        Log.d(LCAT, "set example property: " + value);
    }
    
    /**
     * Background form of the single-image save. The arguments are the filename and a boxed handle,
     * and the outcome is reported as an imageSaved or imageFailed event carrying the filename,
     * handle and folder path.
     */
    private class SavePreviewTask extends AsyncTask<Object, Integer, Void> {

	    @Override
	    protected Void doInBackground(Object... args) {
	        String filename = (String) args[0];
	        Integer objectHandle = (Integer) args[1];
	        
	    	HashMap<String,Object> message = new HashMap<String,Object>();
	        
	        // generate the path...
			String path = Environment.getExternalStorageDirectory().toString() + "/" + RicohAndroidModuleModule._app.getPackageName();
			File file = new File(path + "/" , filename);
			File myDir = new File(path + "");
			myDir.mkdirs();
			
			if (file.exists()) file.delete();
			
			message.put("filename", filename);
			message.put("objectHandle", objectHandle);
			message.put("path", path);
	
	
				try {
					byte data[] = camera.getObject(objectHandle);
					Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
					FileOutputStream out = new FileOutputStream(file);
					bMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
						
					_app.sendBroadcast(new Intent(
			                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
			                Uri.parse("file://" + path + "/" + filename)));
					
					fireEvent("imageSaved", message);
	
				} catch (Exception e) {
					Log.e(LCAT, e.getMessage());
					e.printStackTrace();
					// The error message is added to the same map that was prepared for success, so
					// imageFailed also carries the filename, handle and path.
					message.put("error", e.getMessage());
					fireEvent("imageFailed", message);
				}
			
	        return null;
	    }
	}

    /**
     * Asks the camera for a resized copy and writes its bytes to the file without re-encoding.
     * Each step has its own status code in imageResizedFailed and stops the task, so the code
     * shows how far the save got.
     */
    private class SaveResizedImageTask extends AsyncTask<Object, Integer, Void> {

	    @Override
	    protected Void doInBackground(Object... args) {
	        String filename = (String) args[0];
	        Integer objectHandle = (Integer) args[1];
	        
	    	HashMap<String,Object> message = new HashMap<String,Object>();
	    	
	        
	        // generate the path...
			String path = Environment.getExternalStorageDirectory().toString() + "/" + RicohAndroidModuleModule._app.getPackageName();
			File file = new File(path + "/" , filename);
			
			File myDir = new File(path + "");
			myDir.mkdirs();
			
			if (file.exists()) file.delete();
			
			message.put("filename", filename);
			message.put("objectHandle", objectHandle);
			message.put("path", path);
	
	
					PtpObject object;
			        int width = 2048;

			        // The library call takes a progress listener. Packet lengths are ignored here.
			        DataReceivedListener dataReceivedListener = new DataReceivedListener() {
			            @Override
			            public void onDataPacketReceived(int length) {}
			        };
			        try {
			        	// The requested size is 2048 wide and width/2, that is 1024, high, a fixed
			        	// 2:1 shape.
			        	object = camera.getResizedImageObject(objectHandle, width, width/2, dataReceivedListener);
			        } catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6137));
			        	fireEvent("imageResizedFailed", message);
						return null;
			        }

			        FileOutputStream out;
					byte data[];
					// read the object
			        try {
			        	data = object.getDataObject();
			        } catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6131));
			        	fireEvent("imageResizedFailed", message);
						return null;
			        }
			        
			        try {
			        	out = new FileOutputStream(file);
			        } catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6133));
			        	fireEvent("imageResizedFailed", message);
						return null;
			        }
			        
			        try {
						out.write(data);
			        } catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6136));
			        	fireEvent("imageResizedFailed", message);
			        	
						// After a failed write the stream is still flushed and closed. A failure
						// there ends the task with no further event.
						try {
						        out.flush();
						        out.close();
						} catch (Exception e2) {
				        	return null;
						}
						
						return null;
			        }
			        
					try {
			        	out.flush();
			            out.close();
			            
			        	// The saved event fires before the scan broadcast, so a broadcast failure
			        	// can follow a success event for the same file.
			        	fireEvent("imageResizedSaved", message);
			            
			        } catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6134));
			        	fireEvent("imageResizedFailed", message);
						return null;
			        } 
					
					try {
						_app.sendBroadcast(new Intent(
				                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				                Uri.parse("file://" + path + "/" + filename)));
					} catch (Exception e) {
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6135));
			        	fireEvent("imageResizedFailed", message);
					}
			
	        return null;
	    }
	}
    

    /**
     * Writes the camera object's bytes unchanged as the main file. When previewFilename is not
     * empty, it also writes a small re-encoded JPEG preview beside it. Each step has its own
     * status code, and any failure before the main file is saved stops the task.
     */
    private class SaveImageTask extends AsyncTask<Object, Integer, Void> {

	    @Override
	    protected Void doInBackground(Object... args) {
	        String filename = (String) args[0];
	        Integer objectHandle = (Integer) args[1];
	        String previewFilename = (String) args[2];

	        boolean isPreview = false;
	        
	        // An empty name turns the preview off. Any non-empty name makes the task write a
	        // preview file in the same folder.
	        if (previewFilename.length() > 0) {
	        	isPreview = true;
	        }
	        
	    	HashMap<String,Object> message = new HashMap<String,Object>();
	    	
	        
	        // generate the path...
			String path = Environment.getExternalStorageDirectory().toString() + "/" + RicohAndroidModuleModule._app.getPackageName();
			File file = new File(path + "/" , filename);
			File previewFile = null;
			
			if (isPreview) {
				previewFile = new File(path + "/" , previewFilename);
			}
			
			File myDir = new File(path + "");
			myDir.mkdirs();
			
			if (file.exists()) file.delete();
			// The preview file is replaced like the main file, but only when a preview is asked
			// for.
			if (isPreview) {
				if (previewFile.exists()) previewFile.delete();
			}
			
			message.put("filename", filename);
			message.put("objectHandle", objectHandle);
			message.put("path", path);
			
			if (isPreview) {
				message.put("previewFilename", previewFilename);
			}
	
			byte data[];
				try {
				// read the object
					data = camera.getObject(objectHandle);
				} catch (Exception e) {
		        	message.put("errorMessage", e.getMessage());
		        	message.put("status", new Integer(6031));
		        	fireEvent("imageFailed", message);
					return null;
				}
				
				Bitmap bMap, b;
				try {
					// The bitmap is decoded before writing even though the main file uses the raw
					// bytes, and only the preview uses it. A decode exception aborts before
					// anything is written.
					bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception e) {
					message.put("errorMessage", e.getMessage());
					message.put("status", new Integer(6032));
					fireEvent("imageFailed", message);
					return null;
				}
				
				FileOutputStream out;
				try {
					out = new FileOutputStream(file);
				} catch (Exception e) {
					message.put("errorMessage", e.getMessage());
					message.put("status", new Integer(6033));
					fireEvent("imageFailed", message);
					return null;
				}

				try {
	                // The file receives the camera's original bytes, so the main image is not
	                // re-encoded.
	                out.write(data);
				} catch (Exception e) {
					message.put("errorMessage", e.getMessage());
					message.put("status", new Integer(6036));
					fireEvent("imageFailed", message);
					
					try {
						out.close();
					} catch (Exception e2) {
						return null;
					}
					return null;
				} 
				
				try {
	              out.flush();
	              out.close();

	              // imageSaved fires before the preview and the scan, so previewSaved or
	              // previewFailed, and possibly imageFailed from the scan, can follow it.
	              fireEvent("imageSaved", message);
	            } catch (Exception e) {
					message.put("errorMessage", e.getMessage());
					message.put("status", new Integer(6034));
					fireEvent("imageFailed", message);
		            
					return null;
	            } 

				if (isPreview) {
					try {
						// Scales to a fixed 300 by 150 without filtering, whatever the source's
						// aspect ratio.
						b = Bitmap.createScaledBitmap(bMap, 300, 150, false);
						out	= new FileOutputStream(previewFile);
						b.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
			        	fireEvent("previewSaved", message);
			        } catch (Throwable e) {
			        	Log.e(LCAT, "Save preview error");
			        	Log.e(LCAT, e.getMessage());
			            e.printStackTrace();
			        	message.put("errorMessage", e.getMessage());
			        	message.put("status", new Integer(6100));
			        	fireEvent("previewFailed", message);
			        } 
				}
				
				try {
					// Only the main file is sent to the media scanner. The preview is not
					// announced.
					_app.sendBroadcast(new Intent(
			                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
			                Uri.parse("file://" + path + "/" + filename)));
				} catch (Exception e) {
					message.put("errorMessage", e.getMessage());
					message.put("status", new Integer(6035));
					fireEvent("imageFailed", message);
				}

			
	        return null;
	    }
	}

  /**
   * Starts from the default factory. On API level 21 and above, and when isGalaxyDevice is false,
   * it takes the socket factory of a network with Wi-Fi transport, which binds the camera sockets
   * to Wi-Fi even when another network is the default. If several networks have Wi-Fi transport,
   * the last one listed wins; if none do, the default stays.
   */
  private SocketFactory getWifiSocketFactory() {
    SocketFactory target = SocketFactory.getDefault();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isGalaxyDevice()) {
      ConnectivityManager cm = (ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network[] networks = cm.getAllNetworks();
      for (Network network : networks) {
        if (cm.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          target = network.getSocketFactory();
        }
      }
    }
    return target;
  }

  /**
   * True when either the brand or the manufacturer string, lowercased with the English locale so
   * that case mapping does not depend on the device language, contains the fixed text checked
   * here. Null fields count as no match.
   */
  private boolean isGalaxyDevice() {
    return ((Build.BRAND != null) && (Build.BRAND.toLowerCase(Locale.ENGLISH).contains("samsung"))) ||
        ((Build.MANUFACTURER != null) && (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")));
  }
	
	
}
