package com.galvitro.lib.ptpip.settingvalue;

/**
 * ISO sensitivities, sent as PTP's ExposureIndex.
 */
public enum ISOSpeed {
    ISO100(100);

    private final int value;

    ISOSpeed(final int value) {
        this.value = value;
    }

    /**
     * @return the ExposureIndex value sent to the camera
     */
    public int getValue() {
        return value;
    }
}
