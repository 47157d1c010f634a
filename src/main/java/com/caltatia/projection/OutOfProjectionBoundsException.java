package com.caltatia.projection;

/**
 * Thrown when a point lies outside the area a projection can map.
 */
public class OutOfProjectionBoundsException extends Exception {
    public OutOfProjectionBoundsException(double longitude, double latitude) {
        super("Out of projection bounds: lon=" + longitude + ", lat=" + latitude);
    }

    /**
     * Rejects longitudes beyond ±180 and latitudes beyond ±90 degrees.
     */
    public static void checkLongitudeLatitude(double longitude, double latitude) throws OutOfProjectionBoundsException {
        // Bounds are inclusive: longitude exactly ±180 and latitude exactly ±90 pass, and anything
        // beyond throws with both values in the message.
        if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90) {
            throw new OutOfProjectionBoundsException(longitude, latitude);
        }
    }
}
