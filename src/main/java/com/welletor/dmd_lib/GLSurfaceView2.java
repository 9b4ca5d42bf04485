package com.welletor.dmd_lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A GLSurfaceView whose Renderer also hears willDestroy, on the GL thread with its context still
 * current, before the surface goes. disableBufferSwap makes it stop presenting frames: it is for
 * the hidden views that only lend the engine a GL context.
 */
public class GLSurfaceView2 extends GLSurfaceView {

	public interface Renderer extends GLSurfaceView.Renderer {
		/** called on the GL thread before the surface is destroyed */
		void willDestroy();
	}

	private Renderer mRenderer = null;
	private volatile boolean mIsBufferSwapDisabled = false;

	public GLSurfaceView2(Context context) {
		super(context);
		setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory() {
			@Override
			public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
					EGLConfig config, Object nativeWindow) {
				// Without buffer swap the GL thread draws into a 1x1 offscreen surface, whose
				// swap shows nothing; the window surface is the fallback if the config allows
				// no offscreen surface.
				if (mIsBufferSwapDisabled) {
					final EGLSurface surface = egl.eglCreatePbufferSurface(display, config,
							new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
					if (surface != null && surface != EGL10.EGL_NO_SURFACE)
						return surface;
				}
				try {
					return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
				} catch (IllegalArgumentException e) {
					// The window is gone already; GLSurfaceView handles the null
					return null;
				}
			}

			@Override
			public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
				egl.eglDestroySurface(display, surface);
			}
		});
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(renderer);
	}

	/**
	 * Takes effect on the next surface the GL thread creates, so it is called before the view is
	 * shown.
	 */
	public void disableBufferSwap() {
		mIsBufferSwapDisabled = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The GL thread runs queued events before it handles the surface loss
		if (mRenderer != null) {
			final Renderer renderer = mRenderer;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.willDestroy();
				}
			});
		}
		super.surfaceDestroyed(holder);
	}
}
