package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The shooting indicator, a translucent strip over the camera preview drawn from the
 * Globals.INDICATOR_* values each frame:
 * - a white target square in the middle, and the device's square, shifted sideways by the roll
 *   and up or down by the pitch (MAX_TILT degrees reach the strip's edge), turning from red to
 *   green as the percentage towards the next shot goes from 0 to 100;
 * - along the bottom, the panorama covered so far (fovx out of Globals.FOVX_MAX), filled from the
 *   side the shooting turns away from (Globals.CORE_DIRECTION_LEFT fills from the right).
 * Without a gyroscope (compass mode, noisy) the square's position is smoothed over frames.
 */
class YinYangGLView extends GLSurfaceView {
	private static final double MAX_TILT = 30.0;

	private volatile boolean mIsGyroscope = true;
	private int mWidth, mHeight;
	private double mX, mY;

	public YinYangGLView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES20.glViewport(0, 0, width, height);
				mWidth = width;
				mHeight = height;
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				drawIndicators();
			}
		});
	}

	public void setIsGyroscope(boolean isGyroscope) {
		mIsGyroscope = isGyroscope;
	}

	private void drawIndicators() {
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		// Panorama covered so far
		final int band = Math.max(2, mHeight / 10);
		final int covered = (int) (mWidth * clamp(
				(double) Globals.INDICATOR_FOVX / Globals.FOVX_MAX, 0, 1));
		fillRect(0, 0, mWidth, band, 0.2f, 0.2f, 0.2f, 0.5f);
		fillRect(Globals.INDICATOR_DIRECTION == Globals.CORE_DIRECTION_LEFT ? mWidth - covered : 0,
				0, covered, band, 1, 1, 1, 1);

		// Target, then the device's square over it
		final int side = mHeight / 3;
		final double x = clamp(Globals.INDICATOR_ROLL / MAX_TILT, -1, 1) * (mWidth - side) / 2;
		final double y = clamp(Globals.INDICATOR_PITCH / MAX_TILT, -1, 1) * (mHeight - side) / 2;
		final double keep = mIsGyroscope ? 0 : 0.8;
		mX = mX * keep + x * (1 - keep);
		mY = mY * keep + y * (1 - keep);
		final float p = (float) clamp(Globals.INDICATOR_PERCENTAGE / 100.0, 0, 1);
		fillRect((mWidth - side) / 2, (mHeight - side) / 2, side, side, 1, 1, 1, 0.6f);
		fillRect((int) ((mWidth - side) / 2 + mX), (int) ((mHeight - side) / 2 + mY),
				side, side, 1 - p, p, 0, 0.9f);
	}

	private static void fillRect(int x, int y, int width, int height, float r, float g, float b,
			float a) {
		GLES20.glScissor(x, y, width, height);
		GLES20.glClearColor(r, g, b, a);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
