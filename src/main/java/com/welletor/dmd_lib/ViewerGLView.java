package com.welletor.dmd_lib;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The hidden GL view (1x1, OpenGL ES 2) whose render thread drives the engine: every
 * requestRender runs the shooter's renderer once there. stopRenderer stops it for good, from
 * any thread including the GL thread itself; releaseResources lets go of it.
 */
class ViewerGLView extends GLSurfaceView2 {
	private volatile GLSurfaceView2.Renderer mShooterRenderer;
	private volatile boolean mIsRendererStopped = false;

	public ViewerGLView(Context context, GLSurfaceView2.Renderer renderer) {
		super(context);
		mShooterRenderer = renderer;
		setEGLContextClientVersion(2);
		setRenderer(new GLSurfaceView2.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				final GLSurfaceView2.Renderer r = getLiveRenderer();
				if (r != null)
					r.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				final GLSurfaceView2.Renderer r = getLiveRenderer();
				if (r != null)
					r.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				final GLSurfaceView2.Renderer r = getLiveRenderer();
				if (r != null)
					r.onDrawFrame(gl);
			}

			@Override
			public void willDestroy() {
				final GLSurfaceView2.Renderer r = getLiveRenderer();
				if (r != null)
					r.willDestroy();
			}
		});
	}

	private GLSurfaceView2.Renderer getLiveRenderer() {
		return mIsRendererStopped ? null : mShooterRenderer;
	}

	/** Stops the renderer: it gets no more calls. */
	public void stopRenderer() {
		mIsRendererStopped = true;
	}

	/** Called once the view is paused for the last time: the renderer gets no more calls. */
	public void release() {
		stopRenderer();
	}

	/** Lets go of the renderer, and with it of the shooter it belongs to. */
	public void releaseResources() {
		mShooterRenderer = null;
	}
}
