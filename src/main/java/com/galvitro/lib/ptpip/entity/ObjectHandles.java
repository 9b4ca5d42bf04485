/*
 * Decodes a GetObjectHandles dataset into an int array; size() is the exclusive upper bound for
 * the index that getObjectHandle takes.
 */
package com.galvitro.lib.ptpip.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Handles from GetObjectHandles (a PTP AUINT32: count, then the handles).
 */
public class ObjectHandles {
    private final int[] handles;

    public ObjectHandles(final byte[] dataset) {
        ByteBuffer b = ByteBuffer.wrap(dataset).order(ByteOrder.LITTLE_ENDIAN);
        // The leading little-endian count sizes the array: bytes 02 00 00 00 followed by two
        // handles give two entries, and a dataset shorter than that throws
        // BufferUnderflowException.
        handles = new int[b.getInt()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = b.getInt();
        }
    }

    public int size() {
        return handles.length;
    }

    public int getObjectHandle(final int index) {
        return handles[index];
    }
}
