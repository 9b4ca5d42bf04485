package com.welletor.dmd_lib;

import android.content.Context;
import android.view.TextureView;

/**
 * The camera preview. Once an aspect ratio is given it measures itself to the largest size of that
 * ratio within the space offered; before that it takes the space as it is.
 */
public class CameraPreview2 extends TextureView {
	private int mRatioWidth = 0;
	private int mRatioHeight = 0;

	public CameraPreview2(Context context) {
		super(context);
	}

	/**
	 * Only the proportion of width to height counts (1920, 1080 is the same as 16, 9).
	 */
	public void setAspectRatio(int width, int height) {
		mRatioWidth = width;
		mRatioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mRatioWidth == 0 || mRatioHeight == 0)
			setMeasuredDimension(width, height);
		else if (width < (long) height * mRatioWidth / mRatioHeight)
			setMeasuredDimension(width, (int) ((long) width * mRatioHeight / mRatioWidth));
		else
			setMeasuredDimension((int) ((long) height * mRatioWidth / mRatioHeight), height);
	}
}
