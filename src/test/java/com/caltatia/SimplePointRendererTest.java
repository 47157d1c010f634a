/*
 * Checks which loaded points a single world frame draws, with the camera at the origin: by quality
 * preset, by view and radius limits, and by enabled class. Each test puts its points straight into
 * the manager's list and counts the quads drawn. defaults() turns rendering on with radius 100 and
 * an empty class set, under which class 2 points are still drawn.
 */
package com.caltatia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which points a frame draws; the camera sits at the origin looking along +Z. */
class SimplePointRendererTest {
    @BeforeAll
    static void startMod() throws Exception {
        TestHost.start();
    }

    @BeforeEach
    void defaults() {
        CaltaTiaMod.config.setEnabled(true);
        CaltaTiaMod.config.setRenderRadius(100);
        CaltaTiaMod.config.setEnabledClassifications(Set.of());
    }

    /** Shows these points, as a load leaves them in the manager, and renders one frame. */
    private static int drawn(List<LAZPoint> points) {
        return drawn(points, 0);
    }

    private static int drawn(List<LAZPoint> points, float yaw) {
        // The manager's own list is refilled in place, so the renderer sees exactly these points
        // without loading a file.
        List<LAZPoint> loaded = CaltaTiaMod.pointCloudManager.getPoints();
        loaded.clear();
        loaded.addAll(points);
        return Main.renderWorldFrame(0, 0, 0, yaw, 0).drawnQuads;
    }

    @Test
    void qualityPresetsThinDistantPointsAndNoLodDrawsAll() {
        List<LAZPoint> band = new ArrayList<>();
        // Forty points from 250 to 253.9 blocks ahead, all inside radius 300; qualities 1 to 5
        // must draw 3, 4, 5, 20 and all 40.
        for (int i = 0; i < 40; i++) {
            band.add(new LAZPoint(0, 0, 250 + i * 0.1, 2));
        }
        CaltaTiaMod.config.setRenderRadius(300);
        int[] expected = { 3, 4, 5, 20, 40 };
        for (int quality = 1; quality <= 5; quality++) {
            CaltaTiaMod.config.setQualityLevel(quality);
            assertEquals(expected[quality - 1], drawn(band), "quality " + quality);
        }
    }

    @Test
    void frustumCullsOnlyBeyondTenBlocksAndRadiusLimitsAll() {
        CaltaTiaMod.config.setQualityLevel(5);
        // Drawn: 9 behind (inside 10 blocks) and 99 ahead; not drawn: 11 behind, 11 to the side
        // and 101 ahead, past radius 100.
        assertEquals(2, drawn(List.of(new LAZPoint(0, 0, -9, 2), new LAZPoint(0, 0, -11, 2), new LAZPoint(11, 0, 0, 2),
            new LAZPoint(0, 0, 99, 2), new LAZPoint(0, 0, 101, 2))));
    }

    @Test
    void aDiagonalCellWhoseCentreIsBeyondTheRadiusStillDrawsItsNearPoints() {
        CaltaTiaMod.config.setQualityLevel(5);
        CaltaTiaMod.config.setRenderRadius(200);
        // Cell (1, 0, 1) has its centre about 279 blocks away; this point is about 184 away.
        assertEquals(1, drawn(List.of(new LAZPoint(130, 0, 130, 2)), -45));
    }

    @Test
    void classFilterDrawsOnlyEnabledClasses() {
        CaltaTiaMod.config.setQualityLevel(5);
        CaltaTiaMod.config.setEnabledClassifications(Set.of(6));
        // Only the class 6 point is drawn.
        assertEquals(1, drawn(List.of(new LAZPoint(0, 0, 3, 2), new LAZPoint(0, 0, 4, 6), new LAZPoint(0, 0, 5, 9))));
    }
}
