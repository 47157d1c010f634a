package com.caltatia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point cloud renderer with grid-based rendering.
 * Uses spatial partitioning for efficient rendering of large point clouds.
 */
public class SimplePointRenderer {
    private static final Logger LOG = LoggerFactory.getLogger("SimplePointRenderer");
    private static long lastDebugLog = 0;
    private static class_4604 fabricFrustum = null;

    /** Returns the render layer used for the point quads. */
    private static class_1921 getLidarRenderLayer() {
        return class_1921.method_49042();
    }

    // Grid size in blocks for spatial partitioning
    private static final int GRID_SIZE = 128;

    // Spatial grid: cell key -> points in that cell
    private static Map<GridKey, List<LAZPoint>> spatialGrid = new HashMap<>();
    private static boolean gridBuilt = false;
    private static int totalPoints = 0;

    /**
     * Integer cell coordinates used as a hash key; equals and hashCode must stay consistent so
     * lookups in spatialGrid find the same cell.
     */
    private static class GridKey {
        final int x, y, z;
        GridKey(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GridKey)) return false;
            GridKey k = (GridKey) o;
            return x == k.x && y == k.y && z == k.z;
        }
        @Override
        public int hashCode() { return 31 * (31 * x + y) + z; }
    }

    /**
     * Math.floor makes negative coordinates round downward; x = -1 gives cell -1, not 0. Plain
     * integer division would merge cells -1 and 0.
     */
    private static GridKey getGridKey(double x, double y, double z) {
        return new GridKey(
            (int) Math.floor(x / GRID_SIZE),
            (int) Math.floor(y / GRID_SIZE),
            (int) Math.floor(z / GRID_SIZE)
        );
    }

    // Helper to get points at a grid cell
    private static List<LAZPoint> getPointsAtCell(int gx, int gy, int gz) {
        GridKey key = new GridKey(gx, gy, gz);
        return spatialGrid.get(key);
    }

    /**
     * Builds a spatial grid for efficient rendering. Called when points are loaded.
     */
    public static synchronized void buildSpatialGrid(List<LAZPoint> points) {
        // Rebuild from scratch; gridBuilt stays false until the loop finishes, so an interrupted
        // build is seen as not built.
        spatialGrid.clear();
        gridBuilt = false;
        // The size is recorded so renderPointCloud can notice a change in point count and rebuild;
        // a change that keeps the same count is not noticed.
        totalPoints = points.size();

        LOG.info("Building spatial grid for {} points...", totalPoints);
        long start = System.currentTimeMillis();

        // Copy points to avoid concurrent modification if list changes during rebuild
        List<LAZPoint> pointsCopy = new ArrayList<>(points);

        for (LAZPoint pt : pointsCopy) {
            GridKey key = getGridKey(pt.x(), pt.y(), pt.z());
            // Empty cells never get an entry, so a null lookup later means there are no points in
            // that cell.
            spatialGrid.computeIfAbsent(key, k -> new ArrayList<>()).add(pt);
        }

        gridBuilt = true;
        LOG.info("Spatial grid built: {} cells in {}ms", spatialGrid.size(), System.currentTimeMillis() - start);
    }

    /**
     * Clears the spatial grid when points are unloaded.
     */
    public static synchronized void clearGrid() {
        spatialGrid.clear();
        gridBuilt = false;
        totalPoints = 0;
    }

    /** Store frustum from Fabric events - called from CaltaTiaMod */
    public static void updateFrustum(class_4604 frustum) {
        // Written from the extraction event and read during rendering without locking; a null
        // value turns culling off.
        fabricFrustum = frustum;
    }

    public static void renderPointCloud(WorldRenderContext ctx, List<LAZPoint> points, LAZConfig cfg) {
        // An empty list returns early, so the grid is not rebuilt or cleared for it and keeps the
        // old cells.
        if (points == null || points.isEmpty() || !cfg.isEnabled()) return;

        // Build spatial grid if needed, or rebuild if point count changed
        // IMPORTANT: synchronize to prevent race with async clearGrid()
        synchronized (SimplePointRenderer.class) {
            // Rebuild check and build share the class lock with clearGrid, so a clear cannot run
            // between the check and the rebuild.
            if (!gridBuilt || totalPoints != points.size()) {
                buildSpatialGrid(points);
            }
        }

        // Camera position
        class_243 cam = ctx.worldState().field_63082.field_63078;
        double camX = cam.field_1352;
        double camY = cam.field_1351;
        double camZ = cam.field_1350;

        // Get camera orientation
        class_310 client = class_310.method_1551();
        class_4184 camera = client.field_1773.method_19418();
        float pitch = camera.method_19329();
        float yaw = camera.method_19330();

        // Convert degrees to radians
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);

        // Forward vector
        double forwardX = -Math.sin(yawRad) * Math.cos(pitchRad);
        double forwardY = -Math.sin(pitchRad);
        double forwardZ = Math.cos(yawRad) * Math.cos(pitchRad);

        // Right vector (perpendicular to forward, horizontal)
        double rightX = -Math.sin(yawRad - Math.PI / 2);
        double rightY = 0;
        double rightZ = Math.cos(yawRad - Math.PI / 2);

        // Up vector = cross(right, forward)
        double upX = rightY * forwardZ - rightZ * forwardY;
        double upY = rightZ * forwardX - rightX * forwardZ;
        double upZ = rightX * forwardY - rightY * forwardX;

        // Normalize up vector
        double upLen = Math.sqrt(upX*upX + upY*upY + upZ*upZ);
        upX /= upLen; upY /= upLen; upZ /= upLen;

        // Frustum culling state
        class_4604 frustum = fabricFrustum;
        boolean useFrustumCulling = frustum != null;

        double maxDistSq = cfg.getRenderRadius() * cfg.getRenderRadius();
        // Truncated to whole blocks only for the cell-range calculation; the per-point test uses
        // the exact squared radius.
        int renderRadius = (int) cfg.getRenderRadius();

        // Camera grid cell
        GridKey camKey = getGridKey(camX, camY, camZ);
        // The extra cell of padding covers the camera's offset inside its own cell; radius 200
        // gives 200/128 + 1 = 2 cells on each side.
        int gridRadius = renderRadius / GRID_SIZE + 1;

        // Render statistics
        int drawnPoints = 0;
        int skippedByLOD = 0;
        int skippedByFrustum = 0;
        int checkedCells = 0;
        int skippedCells = 0;

        // === LOD THRESHOLDS (squared distances) ===
        // Quality preset affects LOD thresholds: higher quality = render more detail at distance
        // Quality: 1=Low, 2=Medium, 4=Ultra, 5=Extreme, anything else=High
        int quality = cfg.getQualityLevel();
        double LOD_NEAR_SQ, LOD_MID_SQ, LOD_FAR_SQ;
        int nearSkip, midSkip, farSkip;
        
        // Points guaranteed to render regardless of frustum and LOD
        final double GUARANTEED_RADIUS_SQ = 10 * 10;

        // Point size in world units; frustum test box is padded by twice that
        float pointSize = cfg.getPointSize() * 0.05f;
        float frustumMargin = pointSize * 2.0f;
        
        // Each skip factor keeps one point out of every N in its band; farther bands skip more.
        switch (quality) {
            case 1: // LOW - most aggressive LOD
                LOD_NEAR_SQ = 30 * 30;
                LOD_MID_SQ = 60 * 60;
                LOD_FAR_SQ = 100 * 100;
                nearSkip = 4; midSkip = 8; farSkip = 16;
                break;
            case 2: // MEDIUM
                LOD_NEAR_SQ = 40 * 40;
                LOD_MID_SQ = 80 * 80;
                LOD_FAR_SQ = 150 * 150;
                nearSkip = 3; midSkip = 6; farSkip = 12;
                break;
            case 4: // ULTRA
                LOD_NEAR_SQ = 100 * 100;
                LOD_MID_SQ = 200 * 200;
                LOD_FAR_SQ = 400 * 400;
                nearSkip = 1; midSkip = 2; farSkip = 3;
                break;
            case 5: // EXTREME - no LOD at all
                // MAX_VALUE thresholds mean no squared distance ever exceeds them, so every skip
                // factor stays at 1.
                LOD_NEAR_SQ = Double.MAX_VALUE;
                LOD_MID_SQ = Double.MAX_VALUE;
                LOD_FAR_SQ = Double.MAX_VALUE;
                nearSkip = 1; midSkip = 1; farSkip = 1;  // Render EVERY point
                break;
            default: // HIGH - balanced
                LOD_NEAR_SQ = 50 * 50;
                LOD_MID_SQ = 100 * 100;
                LOD_FAR_SQ = 200 * 200;
                nearSkip = 2; midSkip = 4; farSkip = 8;
                break;
        }

        class_4587 matrices = ctx.matrices();
        // Pushes the matrix stack; it must be popped at the end even when no points are drawn.
        matrices.method_22903();

        // Get buffer source
        class_4597.class_4598 immediate = (class_4597.class_4598) ctx.consumers();
        class_1921 renderLayer = getLidarRenderLayer();
        class_4588 buffer = immediate.method_73477(renderLayer);
        Matrix4f positionMatrix = matrices.method_23760().method_23761();

        // DISABLE DEPTH TEST for always-on-top rendering
        if (cfg.isAlwaysOnTop()) {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }

        // A cell can hold points within the radius while its centre lies up to half a cell
        // diagonal (128 * sqrt(3) / 2, about 111 blocks) farther away; radius 200 gives about 311.
        double cellReach = cfg.getRenderRadius() + GRID_SIZE * Math.sqrt(3) / 2;
        double gridRadiusSq = cellReach * cellReach;

        for (int gx = camKey.x - gridRadius; gx <= camKey.x + gridRadius; gx++) {
            for (int gy = camKey.y - gridRadius; gy <= camKey.y + gridRadius; gy++) {
                for (int gz = camKey.z - gridRadius; gz <= camKey.z + gridRadius; gz++) {

                    // Skip if cell center is way beyond render radius
                    double cellCenterX = (gx + 0.5) * GRID_SIZE;
                    double cellCenterY = (gy + 0.5) * GRID_SIZE;
                    double cellCenterZ = (gz + 0.5) * GRID_SIZE;
                    double cellDx = cellCenterX - camX;
                    double cellDy = cellCenterY - camY;
                    double cellDz = cellCenterZ - camZ;
                    double cellDistSq = cellDx * cellDx + cellDy * cellDy + cellDz * cellDz;

                    if (cellDistSq > gridRadiusSq) {
                        skippedCells++;
                        continue;
                    }

                    List<LAZPoint> cellPoints = getPointsAtCell(gx, gy, gz);
                    if (cellPoints == null) {
                        skippedCells++;
                        continue; // Empty cell
                    }

                    checkedCells++;
                    // Counts only points that pass the distance and frustum tests, so LOD thinning
                    // depends on the order of points within the cell.
                    int pointIndex = 0;

                    for (LAZPoint pt : cellPoints) {
                        // Distance from camera
                        double dx = pt.x() - camX;
                        double dy = pt.y() - camY;
                        double dz = pt.z() - camZ;
                        double distSq = dx * dx + dy * dy + dz * dz;

                        // Skip if way beyond render radius
                        if (distSq > maxDistSq) continue;
                        
                        // === FRUSTUM CULLING ===
                        // Without a frustum, render everything
                        // Points within guaranteed radius always render
                        boolean shouldRender = (!useFrustumCulling) ||
                                               (distSq <= GUARANTEED_RADIUS_SQ);
                        
                        if (!shouldRender) {
                            // camX + dx gives back the point's world coordinate for the box test.
                            double px = camX + dx;
                            double py = camY + dy;
                            double pz = camZ + dz;
                            class_238 pointBox = new class_238(
                                px - frustumMargin, py - frustumMargin, pz - frustumMargin,
                                px + frustumMargin, py + frustumMargin, pz + frustumMargin
                            );
                            shouldRender = frustum.method_23093(pointBox);
                            if (!shouldRender) {
                                skippedByFrustum++;
                                continue; // Point is outside view frustum - skip
                            }
                        }

                        // === LOD CHECK (only for points beyond guaranteed radius) ===
                        if (distSq > GUARANTEED_RADIUS_SQ) {
                            int skipFactor = 1;

                            if (distSq > LOD_FAR_SQ) {
                                skipFactor = farSkip;
                            } else if (distSq > LOD_MID_SQ) {
                                skipFactor = midSkip;
                            } else if (distSq > LOD_NEAR_SQ) {
                                skipFactor = nearSkip;
                            }

                            // The index is advanced even for skipped points so the modulo selects
                            // every Nth point that passes culling.
                            if (skipFactor > 1 && (pointIndex % skipFactor) != 0) {
                                pointIndex++;
                                skippedByLOD++;
                                continue;
                            }
                        }
                        pointIndex++;

                        // Classification check
                        int classification = pt.classification();
                        // The filter runs after the LOD step, so points hidden by class still take
                        // up LOD slots.
                        if (!cfg.areAllClassificationsEnabled() && !cfg.isClassificationEnabled(classification)) continue;

                        // Color by classification
                        float[] rgb = cfg.getClassificationColorRGB(classification);
                        float r = rgb[0];
                        float g = rgb[1];
                        float b = rgb[2];

                        // Generate camera-aligned quad
                        float ux = (float) rightX * pointSize;
                        float uy = (float) rightY * pointSize;
                        float uz = (float) rightZ * pointSize;
                        float vx = (float) upX * pointSize;
                        float vy = (float) upY * pointSize;
                        float vz = (float) upZ * pointSize;

                        // 4 corners relative to point center
                        float cx = (float)(dx);
                        float cy = (float)(dy);
                        float cz = (float)(dz);

                        // Corners: C1(-u-v), C2(+u-v), C3(+u+v), C4(-u+v)
                        float c1x = cx - ux - vx, c1y = cy - uy - vy, c1z = cz - uz - vz;
                        float c2x = cx + ux - vx, c2y = cy + uy - vy, c2z = cz + uz - vz;
                        float c3x = cx + ux + vx, c3y = cy + uy + vy, c3z = cz + uz + vz;
                        float c4x = cx - ux + vx, c4y = cy - uy + vy, c4z = cz - uz + vz;

                        // Normal for lighting (pointing toward camera)
                        float len = (float)(1.0 / Math.sqrt(distSq));
                        float nx = (float)(-dx * len);
                        float ny = (float)(-dy * len);
                        float nz = (float)(-dz * len);

                        // Emit quad: 4 vertices
                        buffer.method_22918(positionMatrix, c1x, c1y, c1z).method_22915(r, g, b, 1f).method_22914(nx, ny, nz);
                        buffer.method_22918(positionMatrix, c2x, c2y, c2z).method_22915(r, g, b, 1f).method_22914(nx, ny, nz);
                        buffer.method_22918(positionMatrix, c3x, c3y, c3z).method_22915(r, g, b, 1f).method_22914(nx, ny, nz);
                        buffer.method_22918(positionMatrix, c4x, c4y, c4z).method_22915(r, g, b, 1f).method_22914(nx, ny, nz);

                        drawnPoints++;
                    }
                }
            }
        }

        // Render and flush the buffer
        immediate.method_22994(renderLayer);

        // RE-ENABLE DEPTH TEST
        if (cfg.isAlwaysOnTop()) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
        }

        matrices.method_22909();

        // Debug log (at most once per 3 seconds)
        debugLog(String.format("Rendered %d points, skipped %d by LOD, %d by frustum (Cells: %d/%d, Radius: %.0f)",
            drawnPoints, skippedByLOD, skippedByFrustum, checkedCells, spatialGrid.size(), cfg.getRenderRadius()));
    }

    private static void debugLog(String msg) {
        long now = System.currentTimeMillis();
        // Throttles output to at most one line every 3 seconds.
        if (now - lastDebugLog > 3000) {
            LOG.info("[SimplePointRenderer] " + msg);
            lastDebugLog = now;
        }
    }
}
