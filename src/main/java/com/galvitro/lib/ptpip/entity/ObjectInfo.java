package com.galvitro.lib.ptpip.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PTP ObjectInfo dataset. Only the format, file name and capture date are kept.
 */
public class ObjectInfo {
    /**
     * Byte offset of Filename: the dataset's fixed-size fields come before it.
     */
    private static final int FILENAME_OFFSET = 52;

    private final int objectFormat;
    private final String filename;
    private final String captureDate;

    public ObjectInfo(final byte[] dataset) {
        ByteBuffer b = ByteBuffer.wrap(dataset).order(ByteOrder.LITTLE_ENDIAN);
        b.getInt(); // StorageID
        objectFormat = b.getShort() & 0xFFFF;
        b.position(FILENAME_OFFSET);
        filename = readString(b);
        captureDate = readString(b);
    }

    /**
     * Reads a PTP string: a count of UTF-16LE characters including the closing null (0 for an
     * empty string), then the characters.
     */
    static String readString(final ByteBuffer b) {
        int count = b.get() & 0xFF;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char c = b.getChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * @return PTP object format code, e.g. 0x3801 for EXIF/JPEG
     */
    public int getObjectFormat() {
        return objectFormat;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * @return capture date as PTP gives it, "YYYYMMDDThhmmss"
     */
    public String getCaptureDate() {
        return captureDate;
    }
}
