// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.common;

import java.util.concurrent.CountDownLatch;

/** Carries a blocking message's argument to the main thread and its result back to the waiting sender. */
public class AsyncResult {
    private final Object arg;
    private final CountDownLatch done = new CountDownLatch(1);
    private Object result;

    public AsyncResult(Object arg) {
        this.arg = arg;
    }

    public Object getArg() {
        return arg;
    }

    public void setResult(Object result) {
        this.result = result;
        done.countDown();
    }

    public Object getResult() throws InterruptedException {
        done.await();
        return result;
    }
}
