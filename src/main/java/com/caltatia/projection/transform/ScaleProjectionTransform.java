/*
 * Wraps another projection and multiplies each output coordinate by its own fixed factor, so x and
 * y can be stretched separately or, with a negative factor, mirrored.
 */
package com.caltatia.projection.transform;

import com.caltatia.projection.GeographicProjection;
import com.caltatia.projection.OutOfProjectionBoundsException;

/**
 * Scales another projection's output by a factor on each axis.
 */
public class ScaleProjectionTransform implements GeographicProjection {
    private final GeographicProjection delegate;
    private final double scaleX;
    private final double scaleY;

    public ScaleProjectionTransform(GeographicProjection delegate, double scaleX, double scaleY) {
        this.delegate = delegate;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public double[] fromGeo(double longitude, double latitude) throws OutOfProjectionBoundsException {
        double[] p = delegate.fromGeo(longitude, latitude);
        // Scaling happens after the delegate projects, so a point the delegate rejects throws
        // before any factor is applied.
        return new double[] { p[0] * scaleX, p[1] * scaleY };
    }
}
