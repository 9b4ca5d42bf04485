package com.galvitro.lib.rexif.entity;

/**
 * Class for holding orientation information for omni.
 */
public class OmniInfo {
    /**
     * Each angle stays null until its setter is called, and the setters also accept null, so
     * callers must treat null as "not present".
     */
    private Double horizontalAngle = null;
    private Double elevationAngle = null;
    private Double orientationAngle = null;

    /**
     * Get horizontal Angle.
     *
     * @return horizontal Angle
     */
    public Double getHorizontalAngle() {
        return horizontalAngle;
    }

    /**
     * Set horizontal Angle.
     *
     * @param horizontalAngle horizontal Angle
     */
    public void setHorizontalAngle(final Double horizontalAngle) {
        this.horizontalAngle = horizontalAngle;
    }

    /**
     * Get elevation Angle.
     *
     * @return elevation Angle
     */
    public Double getElevationAngle() {
        return elevationAngle;
    }

    /**
     * Set elevation Angle.
     *
     * @param elevationAngle elevation Angle
     */
    public void setElevationAngle(final Double elevationAngle) {
        this.elevationAngle = elevationAngle;
    }

    /**
     * Get orientation Angle.
     *
     * @return orientation Angle
     */
    public Double getOrientationAngle() {
        return orientationAngle;
    }

    /**
     * Set orientation Angle.
     *
     * @param orientationAngle orientation Angle
     */
    public void setOrientationAngle(final Double orientationAngle) {
        this.orientationAngle = orientationAngle;
    }
}
