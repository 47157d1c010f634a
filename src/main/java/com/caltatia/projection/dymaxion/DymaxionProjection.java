package com.caltatia.projection.dymaxion;

import com.caltatia.projection.GeographicProjection;
import com.caltatia.projection.OutOfProjectionBoundsException;

/**
 * Fuller's Dymaxion projection: each point goes onto the icosahedron face whose centre is nearest,
 * is flattened with Fuller's triangle transform and placed at that face's spot in the unfolded net.
 */
public class DymaxionProjection implements GeographicProjection {
    protected static final double ROOT3 = Math.sqrt(3);
    /** Angle at the sphere's centre between two neighbouring vertices of the icosahedron. */
    protected static final double ARC = 2 * Math.asin(Math.sqrt(5 - Math.sqrt(5)) / Math.sqrt(10));

    /**
     * Constants of Fuller's transform, used only in triangleTransform.
     */
    private static final double Z = Math.sqrt(5 + 2 * Math.sqrt(5)) / Math.sqrt(15);
    private static final double EL6 = Math.sqrt(8) / Math.sqrt(5 + Math.sqrt(5)) / 6;
    private static final double DVE = Math.sqrt(3 + Math.sqrt(5)) / Math.sqrt(5 + Math.sqrt(5));

    /** Icosahedron vertices as {longitude, latitude} in degrees. */
    private static final double[][] VERTICES = {
        { 10.536199, 64.700000 }, { -5.245390, 2.300882 }, { 58.157706, 10.447378 },
        { 122.300000, 39.100000 }, { -143.478490, 50.103201 }, { -67.132330, 23.717925 },
        { 36.521510, -50.103200 }, { 112.867673, -23.717930 }, { 174.754610, -2.300882 },
        { -121.842290, -10.447350 }, { -57.700000, -39.100000 }, { -169.463800, -64.700000 }
    };

    /** The three vertices of each face; the first one fixes the face's orientation. */
    private static final int[][] FACES = {
        { 2, 1, 6 }, { 1, 0, 2 }, { 0, 1, 5 }, { 1, 5, 10 }, { 1, 6, 10 },
        { 7, 2, 6 }, { 2, 3, 7 }, { 3, 0, 2 }, { 0, 3, 4 }, { 4, 0, 5 },
        { 5, 4, 9 }, { 9, 5, 10 }, { 10, 9, 11 }, { 11, 6, 10 }, { 6, 7, 11 },
        { 8, 3, 7 }, { 8, 3, 4 }, { 8, 4, 9 }, { 9, 8, 11 }, { 7, 8, 11 }
    };

    /** Faces that lie upside down in the net. */
    private static final boolean[] FLIPPED = {
        true, false, true, false, false, true, false, true, false, true,
        false, true, false, true, false, true, true, true, false, false
    };

    /**
     * Centre of each face in the net, in half-edges across and twelfths of the face height up.
     * Entries 20 and 21 hold the split-off parts of faces 14 and 15.
     */
    private static final double[][] NET_CENTERS = {
        { -3, 7 }, { -2, 5 }, { -1, 7 }, { 2, 5 }, { 4, 5 }, { -4, 1 }, { -3, -1 }, { -2, 1 },
        { -1, -1 }, { 0, 1 }, { 1, -1 }, { 2, 1 }, { 3, -1 }, { 4, 1 }, { 5, -1 }, { -3, -5 },
        { -1, -5 }, { 1, -5 }, { 2, -7 }, { -4, -7 }, { -5, -5 }, { -2, -7 }
    };

    /**
     * Both arrays are indexed by face, like FACES, and are filled once by the static block below.
     */
    private static final double[][] CENTROIDS = new double[FACES.length][];
    private static final double[][][] ROTATIONS = new double[FACES.length][][];

    static {
        for (int face = 0; face < FACES.length; face++) {
            double[] centroid = new double[3];
            for (int vertex : FACES[face]) {
                double[] v = toCartesian(VERTICES[vertex][0], VERTICES[vertex][1]);
                for (int i = 0; i < 3; i++) centroid[i] += v[i];
            }
            // Normalised onto the unit sphere, so nearestFace compares points lying on the same
            // sphere.
            double length = Math.sqrt(dot(centroid, centroid));
            for (int i = 0; i < 3; i++) centroid[i] /= length;
            CENTROIDS[face] = centroid;

            // Turn the centroid onto the +z axis, then spin about z until the face's first vertex
            // points along +y.
            double lambda = Math.atan2(centroid[1], centroid[0]);
            // phi is the polar angle from +z, and lambda is the azimuth.
            double phi = Math.acos(centroid[2]);
            // Applied right to left: first the turn about z by -lambda, then the turn about y by
            // -phi.
            double[][] rotation = multiply(rotationY(-phi), rotationZ(-lambda));
            double[] first = apply(rotation, toCartesian(VERTICES[FACES[face][0]][0], VERTICES[FACES[face][0]][1]));
            ROTATIONS[face] = multiply(rotationZ(Math.PI / 2 - Math.atan2(first[1], first[0])), rotation);
        }
    }

    @Override
    public double[] fromGeo(double longitude, double latitude) throws OutOfProjectionBoundsException {
        // Out-of-range input throws here, before any work is done.
        OutOfProjectionBoundsException.checkLongitudeLatitude(longitude, latitude);
        double[] point = toCartesian(longitude, latitude);
        // On the unit sphere a smaller chord distance means a smaller angle, so the nearest
        // centroid is the face the point lies on.
        int face = nearestFace(point);

        double[] p = triangleTransform(apply(ROTATIONS[face], point));
        // Negating both coordinates is a 180° turn, which is how flipped faces lie in the net.
        double x = FLIPPED[face] ? -p[0] : p[0];
        double y = FLIPPED[face] ? -p[1] : p[1];

        // The right-hand half of face 14, and the part of face 15 right of its 60° line, are cut
        // off and turned by 60° to sit elsewhere in the net.
        if (x > 0 && (face == 14 || (face == 15 && x > y * ROOT3))) {
            double turnedX = 0.5 * x - 0.5 * ROOT3 * y;
            y = 0.5 * ROOT3 * x + 0.5 * y;
            x = turnedX;
            face += 6;
        }
        // A half edge is 0.5·ARC and a face is √3/2·ARC tall, so {-3, 7} shifts by -1.5·ARC and
        // 7√3/12·ARC.
        return new double[] {
            x + NET_CENTERS[face][0] * 0.5 * ARC,
            y + NET_CENTERS[face][1] * ARC * ROOT3 / 12
        };
    }

    /**
     * Flattens a point of the reference face (centred on +z) onto the plane triangle with Fuller's
     * transform, giving {x, y} in radians about the triangle's centre.
     */
    protected double[] triangleTransform(double[] v) {
        // Scales the point to the plane z = Z; v[2] stays positive because the point lies on the
        // face centred on +z.
        double s = Z / v[2];
        double xp = s * v[0];
        double yp = s * v[1];
        double a = Math.atan((2 * yp / ROOT3 - EL6) / DVE);
        double b = Math.atan((xp - yp / ROOT3 - EL6) / DVE);
        double c = Math.atan((-xp - yp / ROOT3 - EL6) / DVE);
        return new double[] { 0.5 * (b - c), (2 * a - b - c) / (2 * ROOT3) };
    }

    /**
     * Ties go to the lower face index because the comparison is strict.
     */
    private static int nearestFace(double[] point) {
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int face = 0; face < CENTROIDS.length; face++) {
            double dx = CENTROIDS[face][0] - point[0];
            double dy = CENTROIDS[face][1] - point[1];
            double dz = CENTROIDS[face][2] - point[2];
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < best) {
                best = distSq;
                nearest = face;
            }
        }
        return nearest;
    }

    private static double[] toCartesian(double longitude, double latitude) {
        double lambda = Math.toRadians(longitude);
        // Colatitude: latitude 90 gives (0, 0, 1), latitude 0 lies on the equator.
        double phi = Math.toRadians(90 - latitude);
        return new double[] { Math.sin(phi) * Math.cos(lambda), Math.sin(phi) * Math.sin(lambda), Math.cos(phi) };
    }

    private static double[][] rotationZ(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[][] { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } };
    }

    private static double[][] rotationY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[][] { { c, 0, s }, { 0, 1, 0 }, { -s, 0, c } };
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        // Row i of a·b is row i of a taken against each column of b.
        double[][] columns = { { b[0][0], b[1][0], b[2][0] }, { b[0][1], b[1][1], b[2][1] }, { b[0][2], b[1][2], b[2][2] } };
        return new double[][] { apply(columns, a[0]), apply(columns, a[1]), apply(columns, a[2]) };
    }

    private static double[] apply(double[][] m, double[] v) {
        return new double[] { dot(m[0], v), dot(m[1], v), dot(m[2], v) };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
