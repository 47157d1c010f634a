package com.caltatia;

import com.caltatia.projection.GeographicProjection;
import com.caltatia.projection.OutOfProjectionBoundsException;
import com.caltatia.projection.dymaxion.BTEDymaxionProjection;
import com.caltatia.projection.transform.FlipVerticalProjectionTransform;
import com.caltatia.projection.transform.ScaleProjectionTransform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts point coordinates from a source CRS to WGS84 and then into scaled, vertically flipped
 * dymaxion coordinates. Results come back as {x, elevation, z}, so the source northing or latitude
 * lands in index 2.
 */
public class BTEProjection {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("BTEProjection");

	/**
	 * Shared by all instances; built once in the static block below, and any failure there
	 * surfaces as a RuntimeException on first use of the class.
	 */
	private static final GeographicProjection bteProjection;
	private static final double BTE_SCALE = 7318261.522857145;
	
	// Cache for EPSG codes loaded from epsg.io
	private static final Map<String, String> epsgCache = new ConcurrentHashMap<>();
	private static final String WGS84_PROJ = "+proj=longlat +datum=WGS84 +no_defs";

	private static final String LAMBERT_93_PROJ = "+proj=lcc +lat_1=49 +lat_2=44 +lat_0=46.5 +lon_0=3 +x_0=700000 +y_0=6600000 +ellps=GRS80 +units=m +no_defs";
	private static final String WEB_MERCATOR_PROJ = "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs";
	
	// Proj4 definition for a UTM zone
	private static String getUTMProj(int zone, boolean south) {
		return "+proj=utm +zone=" + zone + (south ? " +south" : "") + " +datum=WGS84 +units=m +no_defs";
	}
	
	static {
		try {
			GeographicProjection bteDymaxion = new BTEDymaxionProjection();
			GeographicProjection flipped = new FlipVerticalProjectionTransform(bteDymaxion);
			// The order of wrapping matters: the vertical flip runs on the raw dymaxion output and
			// the scale is applied last, equally on both axes.
			bteProjection = new ScaleProjectionTransform(flipped, BTE_SCALE, BTE_SCALE);
			LOGGER.info("BTE dymaxion projection initialized successfully");
		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize BTE projection", e);
		}
	}

	private final CRSFactory crsFactory;
	private final CoordinateTransformFactory ctFactory;
	
	/**
	 * Instances are not synchronized, so setSourceProjection and convertToBTE should not run
	 * concurrently on one object.
	 */
	private CoordinateReferenceSystem wgs84CRS;
	private CoordinateReferenceSystem sourceCRS;
	private CoordinateTransform toWGS84;
	private String currentSourceEPSG;
	
	private boolean initialized = false;

	public BTEProjection() {
		this.crsFactory = new CRSFactory();
		this.ctFactory = new CoordinateTransformFactory();
		
		try {
			wgs84CRS = crsFactory.createFromParameters("WGS84", WGS84_PROJ);
			
			initialized = true;
			LOGGER.info("BTEProjection coordinate system initialized");
		} catch (Exception e) {
			LOGGER.error("Failed to initialize projection system", e);
			initialized = false;
		}
	}

	/**
	 * A null code throws inside the try block, gets logged, and resets the state to WGS84.
	 * Repeating the current code returns at once, so the transform is not rebuilt.
	 */
	public void setSourceProjection(String epsgCode) {
		if (!initialized) {
			LOGGER.error("Projection system not initialized");
			return;
		}
		
		try {
			// Skip if already set to this projection
			if (epsgCode.equals(currentSourceEPSG)) {
				return;
			}
			
			LOGGER.info("Setting source projection to: {}", epsgCode);
			
			// Handle common EPSG codes
			if (epsgCode.equals("4326") || epsgCode.equals("EPSG:4326")) {
				sourceCRS = wgs84CRS;
				
			} else if (epsgCode.equals("2154") || epsgCode.equals("EPSG:2154")) {
				// Lambert 93
				sourceCRS = crsFactory.createFromParameters("Lambert93", LAMBERT_93_PROJ);
				
			} else if (epsgCode.equals("3857") || epsgCode.equals("EPSG:3857")) {
				// Web Mercator
				sourceCRS = crsFactory.createFromParameters("WebMercator", WEB_MERCATOR_PROJ);
				
			} else if (epsgCode.matches("EPSG:326\\d{2}") || epsgCode.matches("326\\d{2}")) {
				// Northern hemisphere UTM
				int zone = Integer.parseInt(epsgCode.replaceAll("EPSG:", "").substring(3));
				String utmProj = getUTMProj(zone, false);
				sourceCRS = crsFactory.createFromParameters("UTM" + zone + "N", utmProj);
				LOGGER.info("Using UTM Zone {}N", zone);
				
			} else if (epsgCode.matches("EPSG:327\\d{2}") || epsgCode.matches("327\\d{2}")) {
				// Southern hemisphere UTM
				int zone = Integer.parseInt(epsgCode.replaceAll("EPSG:", "").substring(3));
				String utmProj = getUTMProj(zone, true);
				sourceCRS = crsFactory.createFromParameters("UTM" + zone + "S", utmProj);
				LOGGER.info("Using UTM Zone {}S", zone);
				
			} else if (epsgCode.equals("2975") || epsgCode.equals("EPSG:2975")) {
				sourceCRS = crsFactory.createFromParameters("UTM40S", getUTMProj(40, true));
				
			} else if (epsgCode.equals("2972") || epsgCode.equals("EPSG:2972")) {
				sourceCRS = crsFactory.createFromParameters("UTM22N", getUTMProj(22, false));
				
			} else if (epsgCode.equals("5490") || epsgCode.equals("EPSG:5490")) {
				sourceCRS = crsFactory.createFromParameters("UTM20N", getUTMProj(20, false));
				
			} else if (epsgCode.equals("5489") || epsgCode.equals("EPSG:5489")) {
				// RGAF09 in degrees, not a UTM grid; its datum matches WGS84 within centimetres
				sourceCRS = wgs84CRS;
				
			} else if (epsgCode.equals("3297") || epsgCode.equals("EPSG:3297")) {
				sourceCRS = crsFactory.createFromParameters("UTM6S", getUTMProj(6, true));
				
			} else if (epsgCode.equals("4471") || epsgCode.equals("EPSG:4471")) {
				sourceCRS = crsFactory.createFromParameters("UTM38S", getUTMProj(38, true));
				
			} else if (epsgCode.startsWith("AUTO:UTM:")) {
				// Auto-detected UTM zone
				// Format: AUTO:UTM:zone:hemisphere (e.g., AUTO:UTM:21:N)
				String[] parts = epsgCode.split(":");
				// Expects at least four colon-separated parts. A shorter code throws here and
				// falls back to WGS84 through the outer catch.
				int zone = Integer.parseInt(parts[2]);
				boolean south = parts[3].equalsIgnoreCase("S");
				String utmProj = getUTMProj(zone, south);
				sourceCRS = crsFactory.createFromParameters("UTM" + zone + (south ? "S" : "N"), utmProj);
				LOGGER.info("Using auto-detected UTM Zone {}{}", zone, south ? "S" : "N");
				
			} else {
				// Try to load from built-in registry first
				String cleanCode = epsgCode.replace("EPSG:", "");
				LOGGER.info("Attempting to load EPSG:{} from epsg.io registry", cleanCode);
				
				try {
					// Try built-in registry first
					sourceCRS = crsFactory.createFromName("EPSG:" + cleanCode);
					LOGGER.info("Successfully loaded EPSG:{} from built-in registry", cleanCode);
				} catch (Exception e1) {
					// Not in built-in registry, try fetching from epsg.io
					LOGGER.warn("EPSG:{} not in built-in registry, fetching from epsg.io...", cleanCode);
					// If the fetch fails, WGS84 is used silently, and the code is still recorded
					// as current below, so later calls with it skip the retry.
					String proj4String = fetchProj4FromEPSGIO(cleanCode);
					
					if (proj4String != null) {
						// Create CRS from fetched proj4 string
						sourceCRS = crsFactory.createFromParameters("EPSG" + cleanCode, proj4String);
						LOGGER.info("Successfully loaded EPSG:{} from epsg.io", cleanCode);
					} else {
						// Fall back to WGS84
						LOGGER.warn("Failed to fetch EPSG:{}, falling back to WGS84", cleanCode);
						sourceCRS = wgs84CRS;
					}
				}
			}
			
			// This is set before the transform is built. If createTransform throws, the catch
			// overwrites it with "4326".
			currentSourceEPSG = epsgCode;
			
			// Create transform from source to WGS84
			if (sourceCRS != wgs84CRS) {
				toWGS84 = ctFactory.createTransform(sourceCRS, wgs84CRS);
			} else {
				toWGS84 = null;
			}
			
		} catch (Exception e) {
			LOGGER.error("Failed to set source projection: {}", epsgCode, e);
			sourceCRS = wgs84CRS;
			toWGS84 = null;
			// After any failure the state is consistent with plain WGS84 input.
			currentSourceEPSG = "4326";
		}
	}
	
	public String getCurrentSourceEPSG() {
		return currentSourceEPSG != null ? currentSourceEPSG : "NONE";
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public double[] convertToBTE(double sourceX, double sourceY, double elevation) {
		double[] result = new double[3];
		convertToBTE(sourceX, sourceY, elevation, result);
		return result;
	}

	/**
	 * result must hold at least 3 elements. When uninitialized or on an exception, the source
	 * coordinates pass through unprojected, with y moved to index 2.
	 */
	public void convertToBTE(double sourceX, double sourceY, double elevation, double[] result) {
		if (!initialized) {
			result[0] = sourceX;
			result[1] = elevation;
			result[2] = sourceY;
			return;
		}
		
		try {
			ProjCoordinate src = new ProjCoordinate(sourceX, sourceY);
			ProjCoordinate wgs = new ProjCoordinate();
			
			// Transform to WGS84
			if (toWGS84 != null) {
				// Plain 2D coordinates are used; elevation never goes through the transform.
				toWGS84.transform(src, wgs);
			} else {
				// Already WGS84
				wgs = src;
			}
			
			double lon = wgs.x;
			double lat = wgs.y;
			
			// Validate lat/lon bounds
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
				LOGGER.error("Invalid lat/lon from conversion: lat={}, lon={}", lat, lon);
				result[0] = 0;
				result[1] = elevation;
				result[2] = 0;
				return;
			}
			
			double[] bteCoords = fromGeo(lon, lat);
			result[0] = bteCoords[0];
			result[1] = elevation;
			result[2] = bteCoords[1];
			
		} catch (Exception e) {
			LOGGER.error("Conversion failed for ({}, {})", sourceX, sourceY, e);
			result[0] = sourceX;
			result[1] = elevation;
			result[2] = sourceY;
		}
	}

	public double[] latLonToBTE(double latitude, double longitude, double elevation) {
		if (!initialized) {
			// Rough equirectangular fallback at about 111320 m per degree, e.g. 1.5° longitude
			// gives 166980.
			return new double[] { longitude * 111320, elevation, latitude * 111320 };
		}
		
		try {
			double[] bteCoords = fromGeo(longitude, latitude);
			return new double[] { bteCoords[0], elevation, bteCoords[1] };
		} catch (Exception e) {
			LOGGER.error("Lat/Lon conversion failed for ({}, {})", latitude, longitude, e);
			return new double[] { longitude * 111320, elevation, latitude * 111320 };
		}
	}

	/**
	 * Out-of-bounds input maps to {0, 0}, so a stray point collapses onto the origin rather than
	 * failing the whole load.
	 */
	private double[] fromGeo(double longitude, double latitude) {
		try {
			return bteProjection.fromGeo(longitude, latitude);
		} catch (OutOfProjectionBoundsException e) {
			LOGGER.error("Coordinates out of projection bounds: lon={}, lat={}", longitude, latitude);
			return new double[] { 0, 0 };
		}
	}

	/**
	 * Checks run from the most specific to the least specific. Any box that fits the degree ranges
	 * is treated as WGS84, even if it is really small projected values.
	 */
	public String detectProjection(double minX, double maxX, double minY, double maxY) {
		// Check if already in lat/lon (most specific check)
		if (minX >= -180 && maxX <= 180 && minY >= -90 && maxY <= 90) {
			return "4326"; // WGS84 lat/lon
		}
		
		// Check for UTM (meter-based coordinates, 500km false easting); northings in Lambert-93's
		// range are left to the Lambert-93 check below, as its eastings in western and central
		// France fall inside this band too.
		boolean lambert93Northings = minY > 6000000 && maxY < 7500000;
		if (minX >= 160000 && maxX <= 840000 && !lambert93Northings) {
			// This looks like UTM
			// Rough zone estimate from the average easting
			double avgEasting = (minX + maxX) / 2.0;
			
			int estimatedZone;
			// The zone comes only from how far the average easting sits from 500 km and is always
			// one of 38, 40 or 42. The real longitude is not known from eastings alone.
			if (avgEasting < 400000) {
				// West of center
				estimatedZone = 38;
			} else if (avgEasting > 600000) {
				// East of center
				estimatedZone = 42;
			} else {
				// Center
				estimatedZone = 40;
			}
			
			// Southern northings count down from 10,000 km at the equator, so a northing alone does
			// not show the hemisphere; only one above about 9,330 km (84°N, where northern UTM
			// ends) must be southern.
			boolean isSouthern = minY > 9330000;
			
			LOGGER.info("Auto-detected UTM-like coordinates");
			LOGGER.info("  Easting range: {}-{} (avg: {})", (int)minX, (int)maxX, (int)avgEasting);
			LOGGER.info("  Northing range: {}-{}", (int)minY, (int)maxY);
			LOGGER.info("  Estimated Zone {}{}",estimatedZone, isSouthern ? "S" : "N");
			LOGGER.warn("⚠️  UTM zone estimation is approximate!");
			LOGGER.warn("⚠️  If points appear in wrong location, check your file metadata");
			LOGGER.warn("⚠️  Common issue: Files labeled as Lambert-93 but actually in local UTM");
			
			// Return a custom marker that tells setSourceProjection to create UTM
			return "AUTO:UTM:" + estimatedZone + ":" + (isSouthern ? "S" : "N");
		}
		
		// France Lambert 93 (metropolitan France bounds only)
		if (minX > 0 && minX < 2000000 && maxX < 2000000 && lambert93Northings) {
			LOGGER.info("Detected Lambert-93 coordinates (France Metropolitan)");
			return "2154";
		}
		
		// Web Mercator
		if (Math.abs(minX) < 20037509 && Math.abs(maxX) < 20037509 && 
		    Math.abs(minY) < 20037509 && Math.abs(maxY) < 20037509) {
			return "3857";
		}
		
		// Default to WGS84 for unknown
		LOGGER.warn("Could not detect projection from bounds [{}, {}] x [{}, {}], using WGS84", 
			minX, maxX, minY, maxY);
		return "4326";
	}
	
	private double calculateApproximateLongitude(double minX, double maxX) {
		// Offset of the average easting from the 500km false easting, in degrees at the equator
		double avgEasting = (minX + maxX) / 2.0;
		// Example: an average easting of 611320 gives +1.0.
		return (avgEasting - 500000) / 111320;
	}
	
	/**
	 * Fetches proj4 definition from epsg.io
	 * @param epsgCode The EPSG code (without "EPSG:" prefix)
	 * @return Proj4 string or null if fetch failed
	 */
	private String fetchProj4FromEPSGIO(String epsgCode) {
		// Check cache first
		if (epsgCache.containsKey(epsgCode)) {
			LOGGER.info("Using cached proj4 definition for EPSG:{}", epsgCode);
			return epsgCache.get(epsgCode);
		}
		
		try {
			// The code is placed into the URL as given, without escaping.
			String url = System.getProperty("caltatia.epsgUrl", "https://epsg.io/") + epsgCode + ".proj4";
			URL epsgUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) epsgUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			
			int responseCode = conn.getResponseCode();
			if (responseCode != 200) {
				LOGGER.warn("epsg.io returned HTTP {}", responseCode);
				return null;
			}
			
			// Only the first line of the response is used. An empty body returns null and is not
			// cached, so the next call retries the fetch.
			String proj4String;
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(conn.getInputStream()))) {
				proj4String = reader.readLine();
			}
			
			if (proj4String != null && !proj4String.isEmpty()) {
				// Remove problematic parameters
				proj4String = proj4String.replaceAll("\\+type=\\S+\\s*", "");
				proj4String = proj4String.replaceAll("\\+nadgrids=\\S+\\s*", "");
				proj4String = proj4String.trim();
				
				LOGGER.info("Fetched and cleaned proj4 definition: {}", proj4String);
				
				// Cache it
				epsgCache.put(epsgCode, proj4String);
				return proj4String;
			}
			
		} catch (Exception e) {
			LOGGER.warn("Failed to fetch EPSG:{} from epsg.io: {}", epsgCode, e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Calculate the correct UTM zone EPSG code for a given longitude and hemisphere
	 * @param latitude Latitude in degrees
	 * @param longitude Longitude in degrees
	 * @return EPSG code as string (e.g., "32640" for zone 40N, "32740" for zone 40S)
	 */
	public static String getUTMZoneForLatLon(double latitude, double longitude) {
		// Calculate UTM zone (1-60)
		int zone = (int)Math.floor((longitude + 180) / 6) + 1;
		zone = Math.max(1, Math.min(60, zone)); // Clamp to 1-60
		
		// Determine hemisphere
		boolean south = latitude < 0;
		
		// UTM Northern hemisphere: 326XX
		// UTM Southern hemisphere: 327XX
		int epsgBase = south ? 32700 : 32600;
		int epsgCode = epsgBase + zone;
		
		return String.valueOf(epsgCode);
	}
	
	/**
	 * Get UTM zone description for a latitude and longitude
	 */
	public static String getUTMZoneDescription(double latitude, double longitude) {
		int zone = (int)Math.floor((longitude + 180) / 6) + 1;
		zone = Math.max(1, Math.min(60, zone));
		char hemisphere = latitude < 0 ? 'S' : 'N';
		return "UTM Zone " + zone + hemisphere;
	}
}
