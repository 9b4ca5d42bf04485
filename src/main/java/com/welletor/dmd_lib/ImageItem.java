/*
 * Holds one captured frame as a value fixed at construction: raw bytes with a format code and
 * size, plus roll, pitch and two yaw readings. Globals keeps a static queue of these items.
 */
package com.welletor.dmd_lib;

class ImageItem {
	private byte[] mData;
	private int mImageFormat;
	private int mWidth;
	private int mHeight;
	private double mRoll;
	private double mPitch;
	private double mYaw1;
	private double mYaw2;
	
	public ImageItem(byte[] data, int imageFormat, int width, int height, 
					 double roll, double pitch, double yaw1, double yaw2) {
		// The array reference is kept, not copied, so later writes to the caller's buffer show
		// through getData.
		this.mData = data;
		this.mImageFormat = imageFormat;
		this.mWidth = width;
		this.mHeight = height;
		this.mRoll = roll;
		this.mPitch = pitch;
		this.mYaw1 = yaw1;
		this.mYaw2 = yaw2;
	}
	
	public byte[] getData() {
		return mData;
	}
	
	public int getImageFormat() {
		return mImageFormat;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public double getRoll() {
		return mRoll;
	}
	
	public double getPitch() {
		return mPitch;
	}
	
	public double getYaw1() {
		return mYaw1;
	}
	
	public double getYaw2() {
		return mYaw2;
	}
}
