package com.galvitro.lib.ptpip.eventlistener;

import java.util.EventListener;

/**
 * Event Listener, called when various Ptpip events are triggered.
 */
public class PtpipEventListener implements EventListener {

    /**
     * Every callback is an empty default, so a subclass overrides only the events it needs.
     */
    public void onObjectAdded(int objectHandle) {
        //implemented optionally
    }

    public void onCaptureComplete(int transactionId) {
        //implemented optionally
    }

    public void onDevicePropChanged(int devicePropCode) {
        //implemented optionally
    }

    public void onStoreFull(int storageId) {
        //implemented optionally
    }

    public void onEventListenerInterrupted() {
        //implemented optionally
    }

}
