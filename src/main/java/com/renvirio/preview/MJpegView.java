package com.renvirio.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.appcelerator.kroll.common.Log;

/**
 * Shows the frames of an MJPEG stream as they arrive, stretched over the whole view. From play()
 * to stopPlay() its drawing loop runs on its own thread: it waits for a source, reads the source's
 * frames one by one and redraws the view with each.
 */
public class MJpegView extends View {

    private static final String LCAT = "MJpegView";

    // How long the loop sleeps while it has no source.
    private static final long WAIT_MS = 100;

    private final AtomicReference<MJpegInputStream> mSource = new AtomicReference<MJpegInputStream>();
    private final Rect mBounds = new Rect();
    private volatile Bitmap mFrame;
    private volatile Thread mThread;

    public MJpegView(Context context) {
        super(context);
    }

    /** Starts the drawing loop unless it is running already. */
    public void play() {
        if (mThread == null) {
            mThread = new Thread(mLoop, LCAT);
            mThread.start();
        }
    }

    /** Feeds the loop from now on; a source given before is closed. */
    public void setSource(MJpegInputStream source) {
        close(mSource.getAndSet(source));
    }

    /** Stops the drawing loop and closes the source. The last frame stays shown. */
    public void stopPlay() {
        Thread thread = mThread;
        mThread = null;
        close(mSource.getAndSet(null));
        if (thread != null) {
            thread.interrupt();
        }
    }

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            while (mThread == Thread.currentThread()) {
                MJpegInputStream source = mSource.get();
                try {
                    if (source == null) {
                        Thread.sleep(WAIT_MS);
                        continue;
                    }
                    mFrame = source.readMJpegFrame();
                    postInvalidate();
                } catch (IOException e) {
                    // The stream ended or was closed: wait for the next source.
                    Log.d(LCAT, "stream ended: " + e);
                    mSource.compareAndSet(source, null);
                } catch (InterruptedException e) {
                    Log.d(LCAT, "interrupted");
                }
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        if (frame != null) {
            mBounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, mBounds, null);
        }
    }

    private static void close(MJpegInputStream source) {
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                Log.d(LCAT, "close failed: " + e);
            }
        }
    }
}
