package com.galvitro.lib.ptpip.entity;

/**
 * An object's data as the camera sent it (a thumbnail or a resized image).
 */
public class PtpObject {
    private final byte[] dataObject;

    public PtpObject(final byte[] dataObject) {
        this.dataObject = dataObject;
    }

    public byte[] getDataObject() {
        return dataObject;
    }
}
