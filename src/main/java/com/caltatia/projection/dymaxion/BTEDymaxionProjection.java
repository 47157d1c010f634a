package com.caltatia.projection.dymaxion;

import com.caltatia.projection.OutOfProjectionBoundsException;

/**
 * The Build The Earth variant of the conformal Dymaxion projection: the net is cut along a line
 * through the Bering strait and the Eurasian part is turned by -150° so that the continents join
 * up, then the whole map is turned a quarter turn.
 */
public class BTEDymaxionProjection extends ConformalDymaxionProjection {
    private static final double THETA = Math.toRadians(-150);
    private static final double SIN_THETA = Math.sin(THETA);
    private static final double COS_THETA = Math.cos(THETA);

    // Points of the cut line, in the net's coordinates.
    private static final double BERING_X = -0.3420420960118339;
    private static final double BERING_Y = -0.322211064085279;
    private static final double ARCTIC_Y = -0.2;
    private static final double ALEUTIAN_Y = -0.5000446805492526;
    private static final double ALEUTIAN_XL = -0.5149231279757507;
    private static final double ALEUTIAN_XR = -0.45;

    /**
     * Slope and intercept of the cut from (ALEUTIAN_XR, ALEUTIAN_Y) up to the Bering point.
     */
    private static final double ALEUTIAN_M = (BERING_Y - ALEUTIAN_Y) / (BERING_X - ALEUTIAN_XR);
    private static final double ALEUTIAN_B = BERING_Y - ALEUTIAN_M * BERING_X;
    /**
     * Slope and intercept of the cut from (BERING_X, ARCTIC_Y) to (-ARC/2, √3·ARC/4), the corner
     * where the Arctic test takes over.
     */
    private static final double ARCTIC_M = (ARCTIC_Y - ROOT3 * ARC / 4) / (BERING_X + 0.5 * ARC);
    private static final double ARCTIC_B = ARCTIC_Y - ARCTIC_M * BERING_X;

    @Override
    public double[] fromGeo(double longitude, double latitude) throws OutOfProjectionBoundsException {
        double[] p = super.fromGeo(longitude, latitude);
        // The side is chosen in the unshifted net coordinates, because the cut constants are given
        // in them.
        boolean eurasia = isEurasianPart(p[0], p[1]);
        double x = p[0];
        // Both parts move so that the -150° turn is about the net point (-ARC, 0.75·√3·ARC); the
        // other part only slides left by ARC.
        double y = p[1] - 0.75 * ARC * ROOT3;
        if (eurasia) {
            x += ARC;
            double turnedX = COS_THETA * x - SIN_THETA * y;
            y = SIN_THETA * x + COS_THETA * y;
            x = turnedX;
        } else {
            x -= ARC;
        }
        // The quarter turn: (x, y) becomes (y, -x).
        return new double[] { y, -x };
    }

    /**
     * Tells which side of the cut a point of the net lies on.
     */
    private static boolean isEurasianPart(double x, double y) {
        // The tests run in this order; each later one assumes the earlier ones failed, so -ARC/2
        // <= x <= 0 from here on.
        if (x > 0) {
            return false;
        }
        if (x < -0.5 * ARC) {
            return true;
        }
        if (y > ROOT3 * ARC / 4) {
            // Above the Arctic Ocean.
            return x < 0;
        }
        if (y < ALEUTIAN_Y) {
            // Below the Bering Sea.
            return y < (ALEUTIAN_Y + ALEUTIAN_XL) - x;
        }
        if (y > BERING_Y) {
            // Across the Arctic Ocean: first the strait itself, then the line above it.
            return y < ARCTIC_Y ? x < BERING_X : y < ARCTIC_M * x + ARCTIC_B;
        }
        // Between ALEUTIAN_Y and BERING_Y, points above the Aleutian line are Eurasian.
        return y > ALEUTIAN_M * x + ALEUTIAN_B;
    }
}
