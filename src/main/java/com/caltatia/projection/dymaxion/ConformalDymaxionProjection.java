package com.caltatia.projection.dymaxion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Dymaxion projection made nearly conformal: the flat triangle position is corrected through a
 * vector field sampled on a triangular grid, inverted with Newton's method.
 */
public class ConformalDymaxionProjection extends DymaxionProjection {
    private static final int SIDE = 256;
    private static final double VECTOR_SCALE = 1.0 / 1.1473979730192934;
    /**
     * A fixed number of steps with no convergence test; every call costs five field samples.
     */
    private static final int NEWTON_STEPS = 5;

    /**
     * Field values at grid vertex (u, v), u + v <= SIDE, as [u][v]; x components in FIELD_X and y
     * components in FIELD_Y, in the unit triangle's coordinates.
     */
    private static final double[][] FIELD_X = new double[SIDE + 1][];
    private static final double[][] FIELD_Y = new double[SIDE + 1][];
    private static final double[][][] FIELDS = { FIELD_X, FIELD_Y };

    static {
        // conformal.bin holds (x, y) pairs of little-endian doubles, row by row: v outer, u inner.
        try (InputStream in = ConformalDymaxionProjection.class.getResourceAsStream("conformal.bin")) {
            if (in == null) {
                throw new IOException("conformal.bin missing from the classpath");
            }
            // The file must hold (SIDE+1)(SIDE+2)/2 = 33153 pairs, 530448 bytes; a shorter file
            // makes getDouble throw BufferUnderflowException, which this catch does not wrap.
            ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            // Rows are jagged: row u has SIDE+1-u entries, so only u + v <= SIDE is stored.
            for (int u = 0; u <= SIDE; u++) {
                FIELD_X[u] = new double[SIDE + 1 - u];
                FIELD_Y[u] = new double[SIDE + 1 - u];
            }
            for (int v = 0; v <= SIDE; v++) {
                for (int u = 0; u <= SIDE - v; u++) {
                    FIELD_X[u][v] = data.getDouble() * VECTOR_SCALE;
                    FIELD_Y[u][v] = data.getDouble() * VECTOR_SCALE;
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked, so a missing or unreadable file makes the class fail to
            // initialise on first use.
            throw new UncheckedIOException("Failed to read the conformal vector field", e);
        }
    }

    @Override
    protected double[] triangleTransform(double[] v) {
        double[] target = super.triangleTransform(v);
        // Unit triangle coordinates, with the origin at the triangle's lower left corner.
        double x = target[0] / ARC + 0.5;
        double y = target[1] / ARC + ROOT3 / 6;

        // Find the point whose field value is the plain transform's result.
        for (int i = 0; i < NEWTON_STEPS; i++) {
            double[] f = sampleField(x, y);
            double errX = f[0] - target[0];
            double errY = f[1] - target[1];
            // One Newton step: solves J·Δ = err with the inverse of the 2×2 Jacobian from
            // sampleField.
            double det = f[2] * f[5] - f[3] * f[4];
            x -= (f[5] * errX - f[3] * errY) / det;
            y -= (f[2] * errY - f[4] * errX) / det;
        }
        return new double[] { (x - 0.5) * ARC, (y - ROOT3 / 6) * ARC };
    }

    /**
     * Interpolates the field linearly over the grid triangle holding (x, y) and returns {fx, fy,
     * dfx/dx, dfx/dy, dfy/dx, dfy/dy}. Points off the grid extrapolate from the nearest cell.
     */
    private static double[] sampleField(double x, double y) {
        // Maps the unit triangle to the grid: the apex (0.5, √3/2) gives v = 256 and u = 128 - 128
        // = 0.
        double v = 2 * y * SIDE / ROOT3;
        double u = x * SIDE - v / 2;
        // Clamping keeps u0 + v0 <= SIDE-1, so the indexes u0+1 and v0+1 below stay inside the
        // jagged rows.
        int u0 = Math.max(0, Math.min(SIDE - 1, (int) Math.floor(u)));
        int v0 = Math.max(0, Math.min(SIDE - 1 - u0, (int) Math.floor(v)));
        double fu = u - u0;
        double fv = v - v0;

        // Each cell splits along u + v = 1 into a lower and an upper triangle; the grid's last
        // diagonal row has only lower ones.
        boolean lower = fu + fv < 1 || v0 == SIDE - 1 - u0;
        double[] result = new double[6];
        for (int k = 0; k < 2; k++) {
            double[][] field = FIELDS[k];
            double value, dU, dV;
            if (lower) {
                double base = field[u0][v0];
                dU = field[u0 + 1][v0] - base;
                dV = field[u0][v0 + 1] - base;
                value = base + fu * dU + fv * dV;
            } else {
                double top = field[u0 + 1][v0 + 1];
                dU = top - field[u0][v0 + 1];
                dV = top - field[u0 + 1][v0];
                value = top - (1 - fu) * dU - (1 - fv) * dV;
            }
            // Chain rule with du/dx = SIDE, du/dy = -SIDE/√3, dv/dy = 2·SIDE/√3.
            result[k] = value;
            // The upper triangle's value is linear in fu and fv with the same dU and dV
            // coefficients, so both cases share these slopes.
            result[2 + k * 2] = dU * SIDE;
            result[3 + k * 2] = (2 * dV - dU) * SIDE / ROOT3;
        }
        return result;
    }
}
