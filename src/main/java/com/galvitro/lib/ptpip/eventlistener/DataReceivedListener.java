package com.galvitro.lib.ptpip.eventlistener;

import java.util.EventListener;

/**
 * Hears the data phase of a long transfer, one call per PTP/IP data packet received.
 */
public interface DataReceivedListener extends EventListener {

    /**
     * @param length number of data bytes in the packet just received
     */
    void onDataPacketReceived(int length);
}
