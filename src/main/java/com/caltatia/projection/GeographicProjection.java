package com.caltatia.projection;

/**
 * A projection from geographic coordinates onto a flat plane.
 */
public interface GeographicProjection {
    /**
     * Projects a point given in degrees and returns its plane coordinates as {x, y}.
     */
    double[] fromGeo(double longitude, double latitude) throws OutOfProjectionBoundsException;
}
