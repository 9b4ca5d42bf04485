// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Sends work to the main thread. */
public final class TiMessenger {
    private static final TiMessenger mainMessenger = new TiMessenger(Looper.getMainLooper());
    private final Looper looper;

    private TiMessenger(Looper looper) {
        this.looper = looper;
    }

    public static TiMessenger getMainMessenger() {
        return mainMessenger;
    }

    public Looper getLooper() {
        return looper;
    }

    /**
     * Hands msg, with arg wrapped in an AsyncResult as msg.obj, to its handler and waits until the handler sets the
     * result. On the main thread the handler runs at once.
     */
    public static Object sendBlockingMainMessage(Message msg, Object arg) {
        AsyncResult result = new AsyncResult(arg);
        msg.obj = result;
        Handler handler = msg.getTarget();
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        } else {
            msg.sendToTarget();
        }
        try {
            return result.getResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
