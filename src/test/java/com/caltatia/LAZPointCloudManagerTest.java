package com.caltatia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules a load rests on: which source CRS a file gets, and which records are kept. */
class LAZPointCloudManagerTest {
    private static final double[] EIFFEL_L93 = { 648237.30, 6862271.68, 35 };

    @BeforeAll
    static void startMod() throws Exception {
        // Started once; CaltaTiaMod's config and manager are shared by every test, including the
        // subsample rate.
        TestHost.start();
    }

    /** Loads a one-point file and returns where its point landed. */
    private static double[] loadOnePoint(String name, double[] source, String wkt) throws Exception {
        // Classification 2. A one-point file keeps its point at any rate, since record 0 is always
        // kept.
        LasFile.write(name, new double[][] { { source[0], source[1], source[2], 2 } }, wkt);
        CaltaTiaMod.pointCloudManager.loadFile(name);
        LAZPoint p = CaltaTiaMod.pointCloudManager.getPoints().get(0);
        return new double[] { p.x(), p.y(), p.z() };
    }

    @Test
    void sourceCrsComesFromTheWktFormsInOrderElseFromTheBounds() throws Exception {
        double[] l93 = BTEProjectionTest.converted("2154", EIFFEL_L93);
        // The last in-range ID inside PROJCRS wins over its parts, out-of-range codes and a later outer ID.
        assertArrayEquals(l93, loadOnePoint("projcrs.las", EIFFEL_L93,
            "COMPOUNDCRS[\"x\",PROJCRS[\"RGF93 v1 / Lambert-93\",BASEGEOGCRS[\"RGF93 v1\",ID[\"EPSG\",4171]],"
                + "ID[\"EPSG\",2154],ID[\"EPSG\",1024]],ID[\"EPSG\",3857]]"), 1e-6);
        // A final AUTHORITY wins over an EPSG: mention.
        assertArrayEquals(l93, loadOnePoint("authority.las", EIFFEL_L93,
            "PROJCS[\"EPSG:3857\",GEOGCS[\"RGF93\",AUTHORITY[\"EPSG\",\"4171\"]],AUTHORITY[\"EPSG\",\"2154\"]]"), 1e-6);
        // In a WKT1 compound CRS the height system's AUTHORITY comes last and is passed over.
        assertArrayEquals(l93, loadOnePoint("compound.las", EIFFEL_L93, "COMPD_CS[\"x\",PROJCS[\"RGF93 / Lambert-93\","
            + "AUTHORITY[\"EPSG\",\"2154\"]],VERT_CS[\"NGF-IGN69 height\",AUTHORITY[\"EPSG\",\"5720\"]]]"), 1e-6);
        // A final ID outside any PROJCRS, then a plain EPSG: mention.
        assertArrayEquals(l93, loadOnePoint("id.las", EIFFEL_L93, "PROJCS[\"EPSG:3857\",ID[\"EPSG\",2154]]"), 1e-6);
        assertArrayEquals(l93, loadOnePoint("mention.las", EIFFEL_L93, "Lambert-93, EPSG:4326 or rather EPSG: 2154"), 1e-6);

        double[] utm31 = { 448252, 5411935, 35 };
        // The UTM zone named in the WKT alone must select 32631.
        assertArrayEquals(BTEProjectionTest.converted("32631", utm31), loadOnePoint("zone.las", utm31, "PROJCS[\"WGS 84 / UTM zone 31N\"]"), 1e-6);
        // Without a VLR the bounds decide: these are Lambert-93 ones.
        double[] east = { 900000, 6500000, 10 };
        // A null WKT writes no VLR, so the bounds choose the source CRS.
        assertArrayEquals(BTEProjectionTest.converted("2154", east), loadOnePoint("bounds.las", east, null), 1e-6);
        assertArrayEquals(l93, loadOnePoint("paris.las", EIFFEL_L93, null), 1e-6);
    }

    @Test
    void configuredRateKeepsEveryNthRecordAndTheSameLoadIsSkipped() throws Exception {
        double[][] points = new double[10][];
        for (int i = 0; i < 10; i++) {
            points[i] = new double[] { 648237.30 + i, 6862271.68, 35 + i, 2 };
        }
        LasFile.write("rate.las", points, ModJobsTest.LAMBERT_93);
        CaltaTiaMod.config.setSubsampleRate(3);
        CaltaTiaMod.pointCloudManager.loadFile("rate.las");
        List<Double> heights = CaltaTiaMod.pointCloudManager.getPoints().stream().map(LAZPoint::y).toList();
        // Rate 3 keeps records 0, 3, 6 and 9, whose heights are 35 + index.
        assertEquals(List.of(35.0, 38.0, 41.0, 44.0), heights);

        points[0][2] = 99;
        LasFile.write("rate.las", points, ModJobsTest.LAMBERT_93);
        CaltaTiaMod.pointCloudManager.loadFile("rate.las");
        // The file changed, but the same name and rate are not read again.
        assertEquals(35.0, CaltaTiaMod.pointCloudManager.getPoints().get(0).y(), "same file and rate: not read again");
        CaltaTiaMod.config.setSubsampleRate(2);
        CaltaTiaMod.pointCloudManager.loadFile("rate.las");
        // A new rate forces a reread: rate 2 keeps 5 of the 10 records.
        assertEquals(99.0, CaltaTiaMod.pointCloudManager.getPoints().get(0).y(), 1e-9);
        assertEquals(5, CaltaTiaMod.pointCloudManager.getPoints().size());
    }

    @Test
    void autoRateHalvesFilesAboveTwoMillionPoints() throws Exception {
        double[][] points = new double[2_000_001][];
        double[] point = { 648237.30, 6862271.68, 35, 2 };
        // Every row is the same array, which LasFile.write only reads.
        java.util.Arrays.fill(points, point);
        LasFile.write("large.las", points, ModJobsTest.LAMBERT_93);
        CaltaTiaMod.config.setSubsampleRate(0);
        CaltaTiaMod.pointCloudManager.loadFile("large.las");
        // Rate 0 means automatic; 2,000,001 records keep every second one, ceil(2000001 / 2) =
        // 1,000,001.
        assertEquals(1_000_001, CaltaTiaMod.pointCloudManager.getPoints().size());
    }
}
