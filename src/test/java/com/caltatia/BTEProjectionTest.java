/*
 * Checks BTEProjection against fixed reference coordinates. It covers the lat/lon path, source-CRS
 * conversions (Lambert-93, UTM, codes fetched over HTTP, fallback to WGS84) and CRS detection from
 * bounds. Each test builds its own BTEProjection, because setSourceProjection changes the instance
 * it is called on.
 */
package com.caltatia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import io.epsg.EpsgIoStandIn;

import org.junit.jupiter.api.Test;

class BTEProjectionTest {
    /** latitude, longitude, X, Z from ../shared/bte-reference.md. */
    private static final double[][] REFERENCE = {
        { 40.74843814459844, -73.98566440289457, -8525873.069135161, -6026164.9710848285 },
        { 48.8584, 2.2945, 2847560.4343485027, -5051343.058769573 },
        { -21.1151, 55.5364, 10643158.149005497, 3147182.5546771525 },
        { 0, 0, 837178.9628087971, 453805.5107738803 },
        { 35.6812, 139.7671, 12646771.82080794, -9001672.899897404 },
        { -33.8568, 151.2153, 20000324.312268253, -2225352.9788155914 },
        { 61.2176, -149.8997, -12992096.124039577, -9481173.449506 },
        { 64.1466, -21.9426, -7387703.8905852605, -10190217.155171096 },
        { -33.9249, 18.4241, 2704760.07269495, 4530196.185921178 },
        { 21.3069, -157.8583, -16694975.622663189, -5166197.555412014 },
        { 64.5011, -165.4064, -12980742.164497498, -10414609.941522717 },
        { 53.0452, 158.6483, 10450756.93492713, -10275376.414148455 },
    };

    @Test
    void latLonLandsOnTheBuildTheEarthReference() {
        BTEProjection projection = new BTEProjection();
        for (double[] row : REFERENCE) {
            // Results come back as {X, height, Z}, and the height argument is passed through
            // unchanged, so every row expects 12 in the middle.
            double[] bte = projection.latLonToBTE(row[0], row[1], 12);
            assertArrayEquals(new double[] { row[2], 12, row[3] }, bte, 0.01, "lat " + row[0] + ", lon " + row[1]);
        }
    }

    @Test
    void lambert93EiffelTowerLandsWithinABlock() {
        BTEProjection projection = new BTEProjection();
        projection.setSourceProjection("2154");
        // Eiffel Tower in EPSG:2154 (Lambert-93) metres; it must land within one block of the
        // reference row for lat 48.8584, lon 2.2945.
        double[] bte = projection.convertToBTE(648237.30, 6862271.68, 35);
        assertEquals(2847560.4343485027, bte[0], 1);
        assertEquals(35, bte[1]);
        assertEquals(-5051343.058769573, bte[2], 1);
    }

    @Test
    void outOfRangeLatitudeCollapsesOntoTheOrigin() {
        // Latitude 91 is out of range; the expected result is X and Z of 0 with the height 5 kept,
        // not an exception.
        assertArrayEquals(new double[] { 0, 5, 0 }, new BTEProjection().latLonToBTE(91, 0, 5));
    }

    @Test
    void codesUnknownToProj4jAreFetchedFromEpsgIoElseWgs84() throws Exception {
        // Port 0 lets the system pick a free port, which is then put into caltatia.epsgUrl so
        // BTEProjection fetches unknown codes from this local server.
        HttpServer server = EpsgIoStandIn.start(0);
        System.setProperty("caltatia.epsgUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            BTEProjection lambert = new BTEProjection();
            lambert.setSourceProjection("2154");
            BTEProjection fetched = new BTEProjection();
            fetched.setSourceProjection("9794");
            // Code 9794 is expected to be fetched and to give the same result as the built-in 2154
            // for the same input, to within 0.01.
            assertArrayEquals(lambert.convertToBTE(648237.30, 6862271.68, 35), fetched.convertToBTE(648237.30, 6862271.68, 35), 0.01);

            BTEProjection unknown = new BTEProjection();
            unknown.setSourceProjection("1234567");
            // An unresolvable code falls back to WGS84, where convertToBTE takes longitude first
            // and latitude second, the reverse of latLonToBTE.
            assertArrayEquals(unknown.latLonToBTE(48.8584, 2.2945, 35), unknown.convertToBTE(2.2945, 48.8584, 35), 1e-9);
        } finally {
            // Stopping the server and clearing the property in finally keeps later tests from
            // being sent to a server that no longer exists.
            server.stop(0);
            System.clearProperty("caltatia.epsgUrl");
        }
    }

    @Test
    void detectProjectionReadsTheBounds() {
        BTEProjection projection = new BTEProjection();
        // Arguments are min X, max X, min Y, max Y; small ranges like these read as degrees and
        // give 4326.
        assertEquals("4326", projection.detectProjection(2.29, 2.30, 48.85, 48.86));
        assertEquals("AUTO:UTM:38:N", projection.detectProjection(300000, 310000, 4000000, 4010000));
        // The eastings are the same as in the next line, and only the northing changes the
        // hemisphere: 9,500,000 gives S and 5,000,000 gives N.
        assertEquals("AUTO:UTM:40:S", projection.detectProjection(495000, 505000, 9500000, 9510000));
        assertEquals("AUTO:UTM:40:N", projection.detectProjection(495000, 505000, 5000000, 5010000));
        assertEquals("AUTO:UTM:42:N", projection.detectProjection(700000, 710000, 6000000, 6010000));
        assertEquals("2154", projection.detectProjection(900000, 910000, 6500000, 6510000));
        assertEquals("3857", projection.detectProjection(-8240000, -8230000, 4970000, 4980000));
        // An easting of 30,000,000 matches none of the expected cases, so the test expects the
        // 4326 default.
        assertEquals("4326", projection.detectProjection(3e7, 3.1e7, 0, 1));
    }

    @Test
    void namedUtmAndMalformedCodesPickTheirSourceCrs() {
        // Easting 500000 at northing 9000000 is a point in the middle of a UTM zone, on its
        // central meridian.
        double[] utm = { 500000, 9000000, 0 };
        double[] zone40South = converted("AUTO:UTM:40:S", utm);
        assertArrayEquals(zone40South, converted("32740", utm), 1e-6);
        assertArrayEquals(zone40South, converted("EPSG:2975", utm), 1e-6);
        assertArrayEquals(converted("AUTO:UTM:33:N", utm), converted("EPSG:32633", utm), 1e-6);
        assertArrayEquals(converted("AUTO:UTM:20:N", utm), converted("5490", utm), 1e-6);
        double[] degrees = { -61.5, 16.2, 0 };
        assertArrayEquals(converted("4326", degrees), converted("5489", degrees), 1e-9);

        BTEProjection malformed = new BTEProjection();
        // A UTM code without a hemisphere is rejected and leaves the source at 4326, with inputs
        // then read as longitude, latitude.
        malformed.setSourceProjection("AUTO:UTM:40");
        assertEquals("4326", malformed.getCurrentSourceEPSG());
        assertArrayEquals(malformed.latLonToBTE(-21, 55, 0), malformed.convertToBTE(55, -21, 0), 1e-9);
    }

    /**
     * Package-private so the point-cloud loading tests can compute the expected position for a
     * given source CRS.
     */
    static double[] converted(String code, double[] source) {
        BTEProjection projection = new BTEProjection();
        projection.setSourceProjection(code);
        return projection.convertToBTE(source[0], source[1], source[2]);
    }
}
