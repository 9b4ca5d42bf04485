package com.galvitro.lib.ptpip.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PTP DeviceInfo dataset. Only the device (firmware) version is kept.
 */
public class DeviceInfo {
    private final String deviceVersion;

    public DeviceInfo(final byte[] dataset) {
        ByteBuffer b = ByteBuffer.wrap(dataset).order(ByteOrder.LITTLE_ENDIAN);
        b.getShort(); // StandardVersion
        b.getInt(); // VendorExtensionID
        b.getShort(); // VendorExtensionVersion
        ObjectInfo.readString(b); // VendorExtensionDesc
        b.getShort(); // FunctionalMode
        // OperationsSupported, EventsSupported, DevicePropertiesSupported, CaptureFormats,
        // ImageFormats: each a count of UINT16 codes, then the codes.
        for (int i = 0; i < 5; i++) {
            int count = b.getInt();
            b.position(b.position() + 2 * count);
        }
        ObjectInfo.readString(b); // Manufacturer
        ObjectInfo.readString(b); // Model
        deviceVersion = ObjectInfo.readString(b);
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
