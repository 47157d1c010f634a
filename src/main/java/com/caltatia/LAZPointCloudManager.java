package com.caltatia;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;
import com.github.mreutegg.laszip4j.LASVariableLengthRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages loading of LAZ point cloud files.
 * Converts points to absolute BTE world coordinates.
 */
public class LAZPointCloudManager {
    private static final String AUTO_DETECT_PROJECTION = "AUTO";
    /**
     * Unused here. Note that the name suggests a factor, but the value is 100.
     */
    private static final double CENTIMETERS_TO_METERS = 100.0;
    private static final int SUBSAMPLE_RATE_5_THRESHOLD = 10000000;
    private static final int SUBSAMPLE_RATE_3_THRESHOLD = 5000000;
    private static final int SUBSAMPLE_RATE_2_THRESHOLD = 2000000;
    
    // LAS Classification Codes (ASPRS Standard)
    public static class Classification {
        public static final int NEVER_CLASSIFIED = 0;
        public static final int UNCLASSIFIED = 1;
        public static final int GROUND = 2;
        public static final int LOW_VEGETATION = 3;
        public static final int MEDIUM_VEGETATION = 4;
        public static final int HIGH_VEGETATION = 5;
        public static final int BUILDING = 6;
        public static final int LOW_POINT = 7;
        public static final int MODEL_KEY_POINT = 8;
        public static final int WATER = 9;
        public static final int RAIL = 10;
        public static final int ROAD_SURFACE = 11;
        public static final int WIRE_GUARD = 13;
        public static final int WIRE_CONDUCTOR = 14;
        public static final int TRANSMISSION_TOWER = 15;
        public static final int BRIDGE_DECK = 17;
        public static final int PERENNIAL_OVERGROWTH = 64;
        public static final int ARTIFACTS = 65;
        public static final int VIRTUAL_POINTS = 66;
        public static final int MISCELLANEOUS_BUILDINGS = 67;
        
        public static String getName(int code) {
            return switch (code) {
                case NEVER_CLASSIFIED -> "Never Classified";
                case UNCLASSIFIED -> "Unclassified";
                case GROUND -> "Ground";
                case LOW_VEGETATION -> "Low Vegetation";
                case MEDIUM_VEGETATION -> "Medium Vegetation";
                case HIGH_VEGETATION -> "High Vegetation";
                case BUILDING -> "Building";
                case LOW_POINT -> "Low Point (Noise)";
                case MODEL_KEY_POINT -> "Model Key-point";
                case WATER -> "Water";
                case RAIL -> "Rail";
                case ROAD_SURFACE -> "Road Surface";
                case WIRE_GUARD -> "Wire Guard";
                case WIRE_CONDUCTOR -> "Wire Conductor";
                case TRANSMISSION_TOWER -> "Transmission Tower";
                case BRIDGE_DECK -> "Bridge Deck";
                case PERENNIAL_OVERGROWTH -> "Perennial Overgrowth";
                case ARTIFACTS -> "Artifacts";
                case VIRTUAL_POINTS -> "Virtual Points";
                case MISCELLANEOUS_BUILDINGS -> "Miscellaneous Buildings";
                default -> "Class " + code;
            };
        }
        
        /**
         * Get translation key for a classification code
         */
        public static String getTranslationKey(int code) {
            return "classification.caltatia.class_" + code;
        }
    }
    
    private final List<LAZPoint> points = new ArrayList<>();
    private final File lidarFolder;
    private final BTEProjection projection;
    private String sourceEPSG = AUTO_DETECT_PROJECTION;
    private String loadedFilename = null; // Track what's currently loaded
    private int loadedSubsampleRate = -1; // Track what subsample rate was used
    
    public LAZPointCloudManager() {
        this.lidarFolder = new File("lidar");
        
        // Create lidar folder if it doesn't exist
        if (!lidarFolder.exists()) {
            lidarFolder.mkdirs();
        }
        
        this.projection = new BTEProjection();
        
        // Validate projection system initialized properly
        if (!projection.isInitialized()) {
            CaltaTiaMod.LOGGER.error("Failed to initialize BTE projection system!");
        } else {
            CaltaTiaMod.LOGGER.info("BTE projection system initialized successfully");
        }
    }
    
    /**
     * Get list of available LAZ files in the lidar folder
     */
    public List<String> getAvailableFiles() {
        if (!lidarFolder.exists() || !lidarFolder.isDirectory()) {
            lidarFolder.mkdirs();
            // The folder is created when it is missing, but an empty list is returned even if
            // creation succeeded.
            return List.of();
        }
        
        // Extensions match case-insensitively, so ".LAZ" and ".Las" are listed.
        File[] files = lidarFolder.listFiles((dir, name) -> 
            name.toLowerCase().endsWith(".laz") || name.toLowerCase().endsWith(".las"));
        
        if (files == null) {
            return List.of();
        }
        
        return Arrays.stream(files)
            .map(File::getName)
            .sorted(String::compareToIgnoreCase)
            .toList();
    }
    
    /**
     * Scan a file to see what classifications it contains
     * Returns a map of classification code -> point count
     */
    public Map<Integer, Long> scanFileClassifications(String filename) {
        Map<Integer, Long> classifications = new HashMap<>();
        File file = new File(lidarFolder, filename);
        
        // A name that does not refer to a regular file yields an empty map, not an exception.
        if (!file.isFile()) {
            CaltaTiaMod.LOGGER.error("File not found: {}", filename);
            return classifications;
        }
        
        // Check file size to warn about large files
        long fileSizeMB = file.length() / (1024 * 1024);
        if (fileSizeMB > 100) {
            CaltaTiaMod.LOGGER.warn("Large file detected: {}MB - This may take a while to scan", fileSizeMB);
        }
        if (fileSizeMB > 500) {
            CaltaTiaMod.LOGGER.warn("Very large file ({}MB) - Consider using a higher subsample rate for better performance", fileSizeMB);
        }
        
        LASReader reader = null;
        try {
            reader = new LASReader(file);
            LASHeader header = reader.getHeader();
            long total = header.getNumberOfPointRecords();
            
            // Get configured subsample rate
            int subsampleRate = CaltaTiaMod.config.getSubsampleRate();
            if (subsampleRate == 0) {
                // This uses the same auto rule as loadFile, so the logged estimate matches what a
                // load would keep.
                subsampleRate = calculateAutoSubsampleRate((int)total);
            }
            
            // Integer division rounds down. For example, 7M points at rate 3 is estimated as
            // 2333333, while the loader actually keeps 2333334, because index 0 is always kept.
            long estimatedLoaded = subsampleRate == 1 ? total : total / subsampleRate;
            
            CaltaTiaMod.LOGGER.info("Scanning {} for classifications...", filename);
            CaltaTiaMod.LOGGER.info("Total points in file: {} | Will load: {} (subsample: {})", 
                total, estimatedLoaded, subsampleRate == 1 ? "none" : "1/" + subsampleRate);
            
            long count = 0;
            for (LASPoint p : reader.getPoints()) {
                int classification = p.getClassification();
                // Every record is counted here, with no subsampling, unlike the counts gathered
                // during a load.
                classifications.merge(classification, 1L, Long::sum);
                
                count++;
                // The progress fraction divides by total. If the header reports 0 points this line
                // is never reached, because a count of 0 never reaches 1M.
                if (count % 1000000 == 0) {
                    CaltaTiaMod.LOGGER.info("  Scanned {}M points...", count / 1000000);
                    // Update loading screen progress
                    LoadingOverlay.updateProgress((float)count / total, 
                        String.format("Scanned %dM / %dM points", count / 1_000_000, total / 1_000_000));
                }
            }
            
            CaltaTiaMod.LOGGER.info("Found {} classification types in {}", classifications.size(), filename);
            for (var entry : classifications.entrySet()) {
                CaltaTiaMod.LOGGER.info("  - {}: {} points", Classification.getName(entry.getKey()), entry.getValue());
            }
            CaltaTiaMod.LOGGER.info("Ready to load - estimated {} points will be loaded", estimatedLoaded);
            
        } catch (Exception e) {
            CaltaTiaMod.LOGGER.error("Failed to scan file '{}': {} - {}", 
                filename, e.getClass().getSimpleName(), e.getMessage());
            CaltaTiaMod.LOGGER.error("This may indicate a corrupted or unsupported LAZ/LAS file format");
        }
        
        return classifications;
    }
    
    /**
     * Load a LAZ file into memory, converting points to BTE coordinates
     * Updates the loading screen progress during load
     */
    public void loadFile(String filename) {
        // Check if file is already loaded with same subsample rate - skip reload
        int currentSubsampleRate = CaltaTiaMod.config.getSubsampleRate();
        // The reload is skipped only when the filename, the configured rate and a non-empty point
        // list all match. The comparison uses the raw config value, so 0 (auto) is compared as 0
        // and not as the rate that was computed from it.
        if (filename.equals(loadedFilename) && !points.isEmpty() 
                && currentSubsampleRate == loadedSubsampleRate) {
            CaltaTiaMod.LOGGER.info("{} is already loaded with same subsample rate, skipping reload", filename);
            return;
        }
        
        // File is different or subsample changed - clear old points and reset state
        points.clear();
        // The render grid is cleared together with the points, so it never shows points from an
        // earlier file.
        SimplePointRenderer.clearGrid();
        loadedFilename = null; // Clear loaded filename so we don't skip reload    
        loadedSubsampleRate = -1; // Reset subsample rate tracking
        
        // Reset sourceEPSG to AUTO for new file
        sourceEPSG = AUTO_DETECT_PROJECTION;
        
        File file = new File(lidarFolder, filename);
        if (!file.isFile()) {
            CaltaTiaMod.LOGGER.error("File not found or not readable: {} - Check that file exists in 'lidar' folder", filename);
            return;
        }
        
        // Check file size and warn about memory usage
        long fileSizeMB = file.length() / (1024 * 1024);
        CaltaTiaMod.LOGGER.info("Loading file: {} ({}MB)", filename, fileSizeMB);
        
        if (fileSizeMB > 100) {
            CaltaTiaMod.LOGGER.warn("Large file ({}MB) - Loading may take several minutes", fileSizeMB);
        }
        if (fileSizeMB > 500) {
            CaltaTiaMod.LOGGER.warn("Very large file ({}MB) - Consider using higher subsample rate or splitting the file", fileSizeMB);
        }
        
        // Validate projection system is ready
        if (!projection.isInitialized()) {
            // This check comes after the earlier state has been cleared, so an aborted load still
            // leaves nothing loaded.
            CaltaTiaMod.LOGGER.error("Projection system not initialized - cannot load file. Check that projection files are present.");
            return;
        }
        
        long startTime = System.currentTimeMillis();
        
        LASReader reader = null;
        try {
            reader = new LASReader(file);
            LASHeader header = reader.getHeader();
            
            // Get bounding box from header
            double minX = header.getMinX();
            double maxX = header.getMaxX();
            double minY = header.getMinY();
            double maxY = header.getMaxY();
            double minZ = header.getMinZ();
            double maxZ = header.getMaxZ();
            
            long total = header.getNumberOfPointRecords();
            
            CaltaTiaMod.LOGGER.info("=== Loading LAZ File ===");
            CaltaTiaMod.LOGGER.info("File: {}", filename);
            CaltaTiaMod.LOGGER.info("Total points: {}", total);
            CaltaTiaMod.LOGGER.info("File bounds: X=[{} to {}], Y=[{} to {}], Z=[{} to {}]",
                minX, maxX, minY, maxY, minZ, maxZ);
            CaltaTiaMod.LOGGER.info("Scale factors: X={}, Y={}, Z={}",
                header.getXScaleFactor(), header.getYScaleFactor(), header.getZScaleFactor());
            
            // Raw point values are integers that must be scaled and offset
            double xScale = header.getXScaleFactor();
            double yScale = header.getYScaleFactor();
            double zScale = header.getZScaleFactor();
            double xOffset = header.getXOffset();
            double yOffset = header.getYOffset();
            double zOffset = header.getZOffset();
            
            // Try to extract EPSG from WKT metadata in VLRs
            String wkt = extractWKTFromHeader(header);
            if (wkt != null && !wkt.isEmpty()) {
                CaltaTiaMod.LOGGER.info("File contains WKT metadata:");
                // Log first 200 chars of WKT
                CaltaTiaMod.LOGGER.info("  {}", wkt.length() > 200 ? wkt.substring(0, 200) + "..." : wkt);
                
                String epsgFromWkt = extractEPSGFromWKT(wkt);
                if (epsgFromWkt != null) {
                    CaltaTiaMod.LOGGER.info("  Extracted EPSG:{} from WKT metadata", epsgFromWkt);
                    sourceEPSG = epsgFromWkt;
                }
            }
            
            // AUTO-DETECT projection from coordinate ranges (if not taken from metadata)
            CaltaTiaMod.LOGGER.info("Current sourceEPSG before detection: {}", sourceEPSG);
            // Range-based detection runs only when no EPSG code, or UTM zone name, was found in
            // the WKT metadata.
            if (sourceEPSG.equals(AUTO_DETECT_PROJECTION)) {
                sourceEPSG = projection.detectProjection(minX, maxX, minY, maxY);
                CaltaTiaMod.LOGGER.info("Auto-detected projection: {}", sourceEPSG);
            } else {
                CaltaTiaMod.LOGGER.info("Using manually set projection: {}", sourceEPSG);
            }
            
            // Set the projection we'll use for this load
            CaltaTiaMod.LOGGER.info("Setting projection to: {}", sourceEPSG);
            // The source projection must be set before any convertToBTE call, including the center
            // conversion below.
            projection.setSourceProjection(sourceEPSG);
            
            // Validate projection was set successfully
            if (!projection.isInitialized()) {
                CaltaTiaMod.LOGGER.error("Failed to set source projection - aborting load");
                return;
            }
            
            CaltaTiaMod.LOGGER.info("Active projection: {}", projection.getCurrentSourceEPSG());
            
            // Calculate center of source data
            double centerX = (minX + maxX) / 2.0;
            double centerY = (minY + maxY) / 2.0;
            double centerZ = (minZ + maxZ) / 2.0;
            
            CaltaTiaMod.LOGGER.info("Data center (source): X={}, Y={}, Z={}",
                centerX, centerY, centerZ);
            
            // Convert center to BTE for info
            double[] bteCenter = projection.convertToBTE(centerX, centerY, centerZ);
            CaltaTiaMod.LOGGER.info("Data center (BTE): X={}, Y={}, Z={}",
                bteCenter[0], bteCenter[1], bteCenter[2]);
            
            // Calculate subsample rate from config
            int subsampleRate = CaltaTiaMod.config.getSubsampleRate();
            if (subsampleRate == 0) {
                // The cast to int overflows for counts above Integer.MAX_VALUE and may then pick
                // rate 1. The same rule is used in scanFileClassifications, so the estimate there
                // matches this load.
                subsampleRate = calculateAutoSubsampleRate((int)total);
            }
            
            CaltaTiaMod.LOGGER.info("=== Starting Point Conversion ===");
            CaltaTiaMod.LOGGER.info("Loading with subsample rate: {} (estimated {} final points)",
                subsampleRate == 1 ? "none" : "1/" + subsampleRate,
                total / subsampleRate);
            
            // Pre-allocate ArrayList with estimated capacity
            int estimatedCapacity = (int)(total / subsampleRate);
            List<LAZPoint> tempPoints = new ArrayList<>(estimatedCapacity);
            
            // Track classification during load instead of second scan
            Map<Integer, Long> classificationCounts = new HashMap<>();
            
            long errorCount = 0;
            long pointIndex = 0;
            int BATCH_SIZE = 100000;
            List<LAZPoint> batch = new ArrayList<>(BATCH_SIZE);
            
            // Pre-allocate coordinate array to reuse
            double[] bteCoords = new double[3];
            
            // Read ALL points
            for (LASPoint p : reader.getPoints()) {
                // SUBSAMPLING: Skip points based on configured rate
                if (subsampleRate > 1) {
                    // Only every subsampleRate-th record in file order is kept, meaning indices 0,
                    // n, 2n and so on. pointIndex counts every record read, both kept and skipped.
                    // With rate 3 and 10 records, indices 0, 3, 6 and 9 are kept, which is 4
                    // points.
                    if (pointIndex % subsampleRate != 0) {
                        pointIndex++;
                        continue;
                    }
                }
                pointIndex++;
                
                // Get classification
                int classification = p.getClassification();
                
                // Track classification stats during load
                classificationCounts.merge(classification, 1L, Long::sum);
                
                // LOAD ALL POINTS - no filtering
                
                // Apply scale and offset
                double x = p.getX() * xScale + xOffset;
                // Stored integer values are scaled and offset into source units. For example, raw
                // 12345 at scale 0.01 and offset 500000 gives 500123.45.
                double y = p.getY() * yScale + yOffset;
                double z = p.getZ() * zScale + zOffset;
                
                // Use pre-allocated array to avoid allocation per point
                projection.convertToBTE(x, y, z, bteCoords);
                // A point is dropped and counted as an error when X or Z is NaN. Y is not checked,
                // so a NaN Y would still be stored.
                if (!Double.isNaN(bteCoords[0]) && !Double.isNaN(bteCoords[2])) {
                    
                    // Store ABSOLUTE Minecraft world coordinates
                    batch.add(new LAZPoint(
                        bteCoords[0],
                        bteCoords[1],
                        bteCoords[2],
                        classification
                    ));
                    
                    // Commit batch when full
                    if (batch.size() >= BATCH_SIZE) {
                        tempPoints.addAll(batch);
                        batch.clear();
                        
                        // Progress every 1M points
                        if (tempPoints.size() % 1_000_000 == 0) {
                            CaltaTiaMod.LOGGER.info("   → Loaded {}M points (scanned {}M)...",
                                tempPoints.size() / 1_000_000,
                                pointIndex / 1_000_000);
                            
                            // Update loading screen
                            LoadingOverlay.updateProgress((float)pointIndex / total,
                                String.format("Loaded %dM / %dM points", 
                                    tempPoints.size() / 1_000_000,
                                    (total / subsampleRate) / 1_000_000));
                        }
                    }
                } else {
                    errorCount++;
                }
            }
            
            // Add final batch
            if (!batch.isEmpty()) {
                tempPoints.addAll(batch);
            }
            
            // Points go into the live list only after the whole file has been read. If an
            // exception is thrown part-way through, points stays empty, because it was cleared at
            // the start of the load.
            points.addAll(tempPoints);
            
            double totalSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
            
            CaltaTiaMod.LOGGER.info("=== Load Complete ===");
            CaltaTiaMod.LOGGER.info("Final dataset: {} points from {} in {}s (scanned {}, subsample: {})",
                points.size(), filename, String.format("%.1f", totalSeconds), pointIndex,
                subsampleRate == 1 ? "none" : "1/" + subsampleRate);
            
            // Log classification stats (already tracked during load)
            logClassificationBreakdown(classificationCounts);
            
            if (errorCount > 0) {
                CaltaTiaMod.LOGGER.warn("{} points failed conversion (NaN coordinates)", errorCount);
            }
            
            // loadedFilename and loadedSubsampleRate are set only when at least one point
            // survives. A load that yields nothing therefore is never treated as already loaded.
            if (!points.isEmpty()) {
                logPointCloudBounds();
                
                // Build spatial grid for efficient rendering
                CaltaTiaMod.LOGGER.info("Building spatial grid for rendering...");
                LoadingOverlay.updateProgress(0.95f, "Building spatial grid...");
                SimplePointRenderer.buildSpatialGrid(points);
                
                // Mark as loaded
                loadedFilename = filename;
                // This stores the rate that was actually used. When the config is 0, that can
                // differ from the config value the skip check compares against on the next call,
                // so a later load with config 0 will read the file again.
                loadedSubsampleRate = subsampleRate;
            }
            
        } catch (OutOfMemoryError e) {
            CaltaTiaMod.LOGGER.error("Out of memory while loading '{}' - Increase JVM memory or use higher subsample rate", filename);
            CaltaTiaMod.LOGGER.error("Try: 1) Close and restart Minecraft, 2) Use subsample rate 3-5, 3) Allocate more RAM to Minecraft");
        } catch (Exception e) {
            CaltaTiaMod.LOGGER.error("Failed to load point cloud '{}': {} - {}", 
                filename, e.getClass().getSimpleName(), e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("format")) {
                CaltaTiaMod.LOGGER.error("File may be corrupted or using an unsupported LAZ/LAS format version");
            } else {
                CaltaTiaMod.LOGGER.error("Check file integrity and ensure it's a valid LAZ/LAS file");
            }
        }
    }
    
    /**
     * Get loaded points
     */
    public List<LAZPoint> getPoints() {
        // The live internal list is returned, so callers see later clears and loads.
        return points;
    }
    
    /**
     * Check if points are loaded
     */
    public boolean hasPoints() {
        return !points.isEmpty();
    }
    
    /**
     * Get the filename that was last successfully loaded
     */
    public String getLoadedFilename() {
        return loadedFilename;
    }
    
    /**
     * Get the subsample rate that was used for current load
     */
    public int getLoadedSubsampleRate() {
        return loadedSubsampleRate;
    }
    
    /**
     * Clear loaded points
     */
    public void clear() {
        points.clear();
        SimplePointRenderer.clearGrid();
        loadedFilename = null; // Clear loaded filename
        loadedSubsampleRate = -1; // Reset rate
    }
    
    /**
     * Shutdown the manager and clean up resources
     */
    public void shutdown() {
        CaltaTiaMod.LOGGER.info("Shutting down LAZ Point Cloud Manager...");
        // Clearing also drops the render grid and the loaded-file tracking.
        clear(); // Clear all loaded points and grid
        CaltaTiaMod.LOGGER.info("LAZ Point Cloud Manager shutdown complete");
    }
    
    /**
     * Convert a LAS point to absolute world coordinates
     */
    public double[] convertPoint(LASPoint point, double xScale, double xOffset, 
                                 double yScale, double yOffset, double zScale, double zOffset) {
        // Apply scale and offset
        double x = point.getX() * xScale + xOffset;
        double y = point.getY() * yScale + yOffset;
        double z = point.getZ() * zScale + zOffset;
        
        // Convert to BTE absolute coordinates
        return projection.convertToBTE(x, y, z);
    }
    
    /**
     * Calculate automatic subsampling rate based on point count
     */
    private int calculateAutoSubsampleRate(int pointCount) {
        if (pointCount > SUBSAMPLE_RATE_5_THRESHOLD) {
            return 5;
        } else if (pointCount > SUBSAMPLE_RATE_3_THRESHOLD) {
            return 3;
        } else if (pointCount > SUBSAMPLE_RATE_2_THRESHOLD) {
            return 2;
        }
        return 1;
    }
    
    
    /**
     * Extract WKT projection string from LAS header VLRs
     * Looks for LASF_Projection records 2112 and 34737
     */
    private String extractWKTFromHeader(LASHeader header) {
        try {
            // Get variable length records
            Iterable<LASVariableLengthRecord> vlrs = header.getVariableLengthRecords();
            
            for (LASVariableLengthRecord vlr : vlrs) {
                String userId = vlr.getUserID();
                int recordId = vlr.getRecordID();
                
                // Only LASF_Projection records 2112 and 34737 are read. The first one with
                // non-empty text wins.
                if ("LASF_Projection".equals(userId) && (recordId == 2112 || recordId == 34737)) {
                    // WKT is stored as text data
                    String wkt = vlr.getDataAsString();
                    if (wkt != null && !wkt.isEmpty()) {
                        return wkt;
                    }
                }
            }
            
            return null; // No WKT metadata found
            
        } catch (Exception e) {
            // Any failure while reading the records is treated as having no metadata, so the load
            // goes on to range-based detection.
            CaltaTiaMod.LOGGER.warn("Failed to extract WKT from VLRs: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Extract EPSG code from WKT projection string
     * Looks for the main projected CRS EPSG code (not datum/ellipsoid codes)
     */
    private String extractEPSGFromWKT(String wkt) {
        if (wkt == null || wkt.isEmpty()) {
            return null;
        }
        
        // Strategy: Find the top-level PROJCRS (projected coordinate reference system)
        // and extract the ID[EPSG,code] that belongs to it, not sub-components
        
        // First, look for PROJCRS ... ID[EPSG,xxxx]
        int projCrsStart = wkt.indexOf("PROJCRS[");
        if (projCrsStart >= 0) {
            // Find the matching closing bracket for PROJCRS by counting brackets
            int bracketCount = 1;
            int projCrsEnd = -1;
            // The scan starts just past "PROJCRS[" (8 characters) with a depth of 1. If the
            // brackets never balance, projCrsEnd stays -1 and this strategy is skipped.
            for (int i = projCrsStart + 8; i < wkt.length(); i++) {
                char c = wkt.charAt(i);
                if (c == '[') bracketCount++;
                else if (c == ']') {
                    bracketCount--;
                    if (bracketCount == 0) {
                        projCrsEnd = i;
                        break;
                    }
                }
            }
            
            if (projCrsEnd > projCrsStart) {
                String projCrsSection = wkt.substring(projCrsStart, projCrsEnd + 1);
                
                // Look for ALL ID[EPSG,xxxx] in this section and use the LAST one
                // (sub-components come first, so last ID is the real CRS)
                String lastProjEpsg = null;
                int searchStart = 0;
                while (true) {
                    // Matches only the quoted form ID["EPSG",code], and the code starts 10
                    // characters past the match, right after the comma. The code then runs to the
                    // next ']'. For example, ID["EPSG",32633] yields "32633".
                    int epsgIdx = projCrsSection.indexOf("ID[\"EPSG\",", searchStart);
                    if (epsgIdx < 0) break;
                    
                    int codeStart = epsgIdx + 10;
                    int codeEnd = projCrsSection.indexOf("]", codeStart);
                    if (codeEnd > codeStart) {
                        String code = projCrsSection.substring(codeStart, codeEnd).trim();
                        if (code.matches("\\d+")) {
                            int codeNum = Integer.parseInt(code);
                            // Only accept codes in the 2000-32999 range
                            if (codeNum >= 2000 && codeNum < 33000) {
                                lastProjEpsg = code; // Keep updating - last one wins
                            }
                        }
                    }
                    
                    // The search moves past the current match so the loop always advances and
                    // ends. The last accepted code inside the PROJCRS block wins.
                    searchStart = epsgIdx + 10;
                }
                
                if (lastProjEpsg != null) {
                    return lastProjEpsg;
                }
            }
        }
        
        // Strategy 2: Look for final AUTHORITY["EPSG",xxxx] (usually the main CRS); in a WKT1
        // compound CRS the height system's VERT_CS comes last, so the search ends before it
        int vertIdx = wkt.indexOf("VERT_CS[");
        int authIdx = wkt.lastIndexOf("AUTHORITY[\"EPSG\"", vertIdx >= 0 ? vertIdx : wkt.length());
        if (authIdx >= 0) {
            int codeStart = wkt.indexOf(",", authIdx);
            if (codeStart >= 0) {
                codeStart = wkt.indexOf("\"", codeStart) + 1;
                int codeEnd = wkt.indexOf("\"", codeStart);
                if (codeEnd > codeStart) {
                    return wkt.substring(codeStart, codeEnd);
                }
            }
        }
        
        // Strategy 3: Look for final ID["EPSG",xxxx] (OGC/ISO format)
        int epsgIdx = wkt.lastIndexOf("ID[\"EPSG\",");
        if (epsgIdx >= 0) {
            int codeStart = epsgIdx + 10;
            int codeEnd = wkt.indexOf("]", codeStart);
            if (codeEnd > codeStart) {
                String code = wkt.substring(codeStart, codeEnd).trim();
                if (code.matches("\\d+")) {
                    return code;
                }
            }
        }
        
        // Strategy 4: Look for EPSG: or EPSG code in any format
        Pattern pattern = Pattern.compile("EPSG[:\\s]+(\\d+)");
        Matcher matcher = pattern.matcher(wkt);
        String epsgCode = null;
        while (matcher.find()) {
            epsgCode = matcher.group(1); // Keep last match
        }
        
        if (epsgCode != null) {
            return epsgCode;
        }
        
        // Strategy 5: Try to detect UTM projections by name
        // Pattern: "UTM zone XXN" or "UTM zone XXS"
        Pattern utmPattern = Pattern.compile("UTM\\s+zone\\s+(\\d+)([NS])", Pattern.CASE_INSENSITIVE);
        Matcher utmMatcher = utmPattern.matcher(wkt);
        if (utmMatcher.find()) {
            int zone = Integer.parseInt(utmMatcher.group(1));
            boolean isSouth = utmMatcher.group(2).equalsIgnoreCase("S");
            
            CaltaTiaMod.LOGGER.info("  Parsed UTM zone {} from WKT projection name", 
                zone + (isSouth ? "S" : "N"));
            
            // Return AUTO:UTM format carrying zone and hemisphere
            return "AUTO:UTM:" + zone + ":" + (isSouth ? "S" : "N");
        }
        
        return null;
    }
    
    /**
     * Log classification breakdown (uses pre-tracked counts)
     */
    private void logClassificationBreakdown(Map<Integer, Long> classificationCounts) {
        CaltaTiaMod.LOGGER.info("Classification breakdown:");
        for (var entry : classificationCounts.entrySet()) {
            CaltaTiaMod.LOGGER.info("  - {}: {} points", 
                Classification.getName(entry.getKey()), 
                entry.getValue());
        }
    }
    
    /**
     * Log point cloud bounding box (absolute BTE coordinates)
     */
    private void logPointCloudBounds() {
        // Only called when points is non-empty, so the MAX_VALUE starting values are always
        // replaced.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        
        for (LAZPoint pt : points) {
            if (pt.x() < minX) minX = pt.x();
            if (pt.x() > maxX) maxX = pt.x();
            if (pt.y() < minY) minY = pt.y();
            if (pt.y() > maxY) maxY = pt.y();
            if (pt.z() < minZ) minZ = pt.z();
            if (pt.z() > maxZ) maxZ = pt.z();
        }
        
        CaltaTiaMod.LOGGER.info("Point cloud range (absolute BTE): X=[{} to {}], Y=[{} to {}], Z=[{} to {}]",
            minX, maxX, minY, maxY, minZ, maxZ);
        CaltaTiaMod.LOGGER.info("Point cloud size: X={}, Y={}, Z={}",
            maxX - minX, maxY - minY, maxZ - minZ);
    }
}
