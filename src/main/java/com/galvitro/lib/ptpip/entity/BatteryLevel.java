package com.galvitro.lib.ptpip.entity;

/**
 * Value of the BatteryLevel device property.
 */
public class BatteryLevel {
    private final int value;

    public BatteryLevel(final int value) {
        this.value = value;
    }

    /**
     * @return battery level in percent, 0 to 100
     */
    public int getValue() {
        return value;
    }
}
