/*
 * Checks LAZConfig's value clamping and what it writes to and reads from config/caltatia.json. The
 * file is deleted before each test, so every new LAZConfig starts from the defaults or from what
 * that same test wrote.
 */
package com.caltatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LAZConfigTest {
    private static final Path FILE = Path.of("config/caltatia.json");

    @BeforeEach
    void noConfigFile() throws Exception {
        // The path is relative to the working directory; without this, a file left by an earlier
        // test would change the defaults seen here.
        Files.deleteIfExists(FILE);
    }

    @Test
    void settersClampTheirRanges() {
        LAZConfig config = new LAZConfig();
        // Clamping ranges that these values trace: quality 1 to 5, subsample rate 0 to 10, point
        // size 1 to 4.
        config.setQualityLevel(0);
        config.setSubsampleRate(11);
        config.setPointSize(9);
        assertEquals(1, config.getQualityLevel());
        assertEquals(10, config.getSubsampleRate());
        assertEquals(4, config.getPointSize());
        config.setQualityLevel(6);
        config.setSubsampleRate(-1);
        config.setPointSize(0);
        assertEquals(5, config.getQualityLevel());
        assertEquals(0, config.getSubsampleRate());
        assertEquals(1, config.getPointSize());
    }

    @Test
    void saveWritesTheSettingsButNotTheSessionState() throws Exception {
        LAZConfig config = new LAZConfig();
        config.setSelectedFile("a.las");
        config.setEnabled(true);
        config.setRenderRadius(320);
        // No save call is made: the setters alone are expected to have written the file by this
        // point.
        JsonObject json = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals(320f, json.get("renderRadius").getAsFloat());
        assertEquals(0x8B4513, json.getAsJsonObject("classificationColors").get("2").getAsInt());
        assertFalse(json.has("enabled") || json.has("selectedFile"));

        // A second instance reads the saved radius back, but enabled and selectedFile return to
        // their defaults because they are never written.
        LAZConfig next = new LAZConfig();
        assertEquals(320f, next.getRenderRadius());
        assertFalse(next.isEnabled());
        assertEquals("", next.getSelectedFile());
    }

    @Test
    void malformedFileLeavesTheDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Truncated JSON must not throw; the constructor is expected to keep all defaults, such as
        // radius 100 and quality 3.
        Files.writeString(FILE, "{\"renderRadius\": ");
        LAZConfig config = new LAZConfig();
        assertEquals(100f, config.getRenderRadius());
        assertEquals(3, config.getQualityLevel());
        assertTrue(config.areAllClassificationsEnabled());
    }
}
