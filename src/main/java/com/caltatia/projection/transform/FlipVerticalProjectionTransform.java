/*
 * Wraps another projection and negates the y value of each point it returns, keeping x;
 * out-of-bounds exceptions from the delegate pass straight through.
 */
package com.caltatia.projection.transform;

import com.caltatia.projection.GeographicProjection;
import com.caltatia.projection.OutOfProjectionBoundsException;

/**
 * Mirrors another projection's output across the x axis.
 */
public class FlipVerticalProjectionTransform implements GeographicProjection {
    private final GeographicProjection delegate;

    public FlipVerticalProjectionTransform(GeographicProjection delegate) {
        this.delegate = delegate;
    }

    @Override
    public double[] fromGeo(double longitude, double latitude) throws OutOfProjectionBoundsException {
        double[] p = delegate.fromGeo(longitude, latitude);
        // A new array is built here, so the array the delegate returned is left unchanged.
        return new double[] { p[0], -p[1] };
    }
}
