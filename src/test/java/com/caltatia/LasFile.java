/*
 * Builds a LAS 1.4 file byte by byte in a zero-filled buffer and writes it under lidar/ in the
 * working directory. It fills in the header fields, then an optional WKT variable-length record,
 * then 20-byte point records. Fields it skips stay zero.
 */
package com.caltatia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small LAS 1.4 files (point format 0) for the tests: points as {x, y, z, classification}
 * and an optional WKT record (LASF_Projection 2112).
 */
final class LasFile {
    private LasFile() {}

    static File write(String name, double[][] points, String wkt) throws IOException {
        // The WKT gets a terminating NUL, and that byte counts in the record length.
        byte[] wktBytes = wkt == null ? new byte[0] : (wkt + "\0").getBytes(StandardCharsets.US_ASCII);
        int vlrLength = wkt == null ? 0 : 54 + wktBytes.length;
        // 375 is the LAS 1.4 header size and 54 the VLR header (2 reserved + 16 user ID + 2 record
        // ID + 2 length + 32 description).
        ByteBuffer b = ByteBuffer.allocate(375 + vlrLength + 20 * points.length).order(ByteOrder.LITTLE_ENDIAN);
        double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
        double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (double[] p : points) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        b.put("LASF".getBytes(StandardCharsets.US_ASCII));
        b.position(24);
        b.put((byte) 1).put((byte) 4);
        b.position(94);
        // Header size, offset to the point data (after any VLR) and VLR count, at offsets 94, 96
        // and 100.
        b.putShort((short) 375).putInt(375 + vlrLength).putInt(wkt == null ? 0 : 1);
        b.put((byte) 0).putShort((short) 20).putInt(points.length);
        b.position(131);
        b.putDouble(0.01).putDouble(0.01).putDouble(0.01);
        b.putDouble(min[0]).putDouble(min[1]).putDouble(min[2]);
        // LAS orders the bounds as max X, min X, max Y, min Y, max Z, min Z; the minima written
        // above also serve as the offsets.
        b.putDouble(max[0]).putDouble(min[0]).putDouble(max[1]).putDouble(min[1]).putDouble(max[2]).putDouble(min[2]);
        b.position(247);
        b.putLong(points.length);
        b.position(375);
        if (wkt != null) {
            b.putShort((short) 0);
            b.put(padded("LASF_Projection", 16)).putShort((short) 2112).putShort((short) wktBytes.length);
            b.put(padded("OGC WKT", 32)).put(wktBytes);
        }
        for (double[] p : points) {
            for (int i = 0; i < 3; i++) {
                // Stored integers are centimetres from each axis minimum, e.g. x 648239.30 with
                // min 648237.30 gives 200.
                b.putInt((int) Math.round((p[i] - min[i]) / 0.01));
            }
            // Intensity 0, then 0x09, which packs return number 1 and number of returns 1, then
            // the classification from p[3]. The scan angle, user data and point source ID that
            // follow are all zero.
            b.putShort((short) 0).put((byte) 0x09).put((byte) p[3]).put((byte) 0).put((byte) 0).putShort((short) 0);
        }
        // When there are no points, min and max keep their ±Double.MAX_VALUE starting values, and
        // those are what the header holds.
        File file = new File("lidar", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static byte[] padded(String text, int length) {
        byte[] out = new byte[length];
        byte[] in = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }
}
