/*
 * Holds the point-cloud viewer settings in memory and mirrors part of them to a JSON file. The
 * constructor fills in default classification colors, derives their cached RGB floats, then calls
 * load() so stored values override the defaults key by key. Colors live in two maps kept in step
 * by setClassificationColor, which load also uses, so every color write refreshes the float cache.
 * save() rebuilds the whole JSON object from the current fields each time and overwrites the file.
 */
package com.caltatia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings persisted to config/caltatia.json. Setters for radius, on-top, quality, subsample and
 * point size save immediately. File selection, classifications and colors change only in memory
 * until save() is called, and enabled and the selected file are never written at all.
 */
public class LAZConfig {

	/**
	 * Relative path, resolved against the working directory; its parent folder is created on each
	 * save.
	 */
	private static final File CONFIG_FILE = new File("config/caltatia.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	private String selectedFile = "";
	private boolean enabled = false;
	private float renderRadius = 100.0f;
	private boolean alwaysOnTop = false;
	
	/**
	 * An empty set means every classification is shown, per areAllClassificationsEnabled.
	 */
	private Set<Integer> enabledClassifications = new HashSet<>();
	private Map<Integer, Integer> classificationColors = new HashMap<>();
	
	// Cached RGB values per classification
	private Map<Integer, float[]> classificationColorsRGB = new HashMap<>();
	
	/**
	 * Defaults lie inside the ranges the setters clamp to: quality 1 to 5, subsample 0 to 10,
	 * point size 1 to 4.
	 */
	private int qualityLevel = 3;
	private int subsampleRate = 0;
	private int pointSize = 4;

	public LAZConfig() {
		// Default colors
		classificationColors.put(0, 0x808080);    // Never classified: gray
		classificationColors.put(1, 0xFFFFFF);    // Unclassified: white
		classificationColors.put(2, 0x8B4513);    // Ground: brown
		classificationColors.put(3, 0x90EE90);    // Low vegetation: light green
		classificationColors.put(4, 0x228B22);    // Medium vegetation: forest green
		classificationColors.put(5, 0x006400);    // High vegetation: dark green
		classificationColors.put(6, 0xFF4500);    // Building: orange
		classificationColors.put(7, 0xFF0000);    // Low point: red
		classificationColors.put(9, 0x4169E1);    // Water: royal blue
		classificationColors.put(10, 0x696969);   // Rail: gray
		classificationColors.put(11, 0x2F4F4F);   // Road surface: dark gray
		classificationColors.put(13, 0xFFD700);   // Wire - guard: gold
		classificationColors.put(14, 0xFFA500);   // Wire - conductor: orange
		classificationColors.put(15, 0xDC143C);   // Transmission tower: crimson
		classificationColors.put(17, 0x708090);   // Bridge deck: slate gray
		classificationColors.put(66, 0xFFFF00);   // Yellow

		// Splits each 0xRRGGBB value into floats from 0 to 1; for ground, 0x8B4513 gives 139/255 ≈
		// 0.545, 69/255 ≈ 0.271 and 19/255 ≈ 0.075.
		for (Map.Entry<Integer, Integer> entry : classificationColors.entrySet()) {
			int color = entry.getValue();
			float r = ((color >> 16) & 0xFF) / 255f;
			float g = ((color >> 8) & 0xFF) / 255f;
			float b = (color & 0xFF) / 255f;
			classificationColorsRGB.put(entry.getKey(), new float[]{r, g, b});
		}

		// Runs after the defaults so file entries replace them, while classifications absent from
		// the file keep their default color.
		load();
	}

	public String getSelectedFile() { return selectedFile; }
	public void setSelectedFile(String file) { this.selectedFile = file; }
	
	public boolean isEnabled() { return enabled; }
	/**
	 * Saving here writes only the other settings, so enabled is back to false on the next
	 * construction.
	 */
	public void setEnabled(boolean enabled) { 
		this.enabled = enabled; 
		this.save();
	}
	
	public float getRenderRadius() { return renderRadius; }
	public void setRenderRadius(float radius) { 
		this.renderRadius = radius; 
		this.save();
	}
	
	public boolean isAlwaysOnTop() { return alwaysOnTop; }
	public void setAlwaysOnTop(boolean alwaysOnTop) { 
		this.alwaysOnTop = alwaysOnTop; 
		this.save();
	}
	// Classification management
	public void setEnabledClassifications(Set<Integer> classifications) { 
		this.enabledClassifications = new HashSet<>(classifications); 
	}
	
	/**
	 * Starting from the empty show-all set, toggling 2 gives {2}, so only class 2 then counts as
	 * enabled and areAllClassificationsEnabled turns false.
	 */
	public void toggleClassification(int classification) {
		if (enabledClassifications.contains(classification)) {
			enabledClassifications.remove(classification);
		} else {
			enabledClassifications.add(classification);
		}
	}
	
	/**
	 * Returns false for every class while the set is empty, so callers test
	 * areAllClassificationsEnabled first to honour show-all.
	 */
	public boolean isClassificationEnabled(int classification) {
		return enabledClassifications.contains(classification);
	}
	
	public Set<Integer> getEnabledClassifications() {
		return new HashSet<>(enabledClassifications);
	}
	
	public boolean areAllClassificationsEnabled() {
		return enabledClassifications.isEmpty(); // Empty means show all
	}
	
	// Color management
	public int getClassificationColor(int classification) {
		// Unknown classifications fall back to white, matching the RGB fallback below.
		return classificationColors.getOrDefault(classification, 0xFFFFFF);
	}

	public float[] getClassificationColorRGB(int classification) {
		// Returns the cached array itself for known classes, so writes by the caller change later
		// results; unknown classes get a fresh white array on each call.
		return classificationColorsRGB.getOrDefault(classification, new float[]{1.0f, 1.0f, 1.0f});
	}
	
	public void setClassificationColor(int classification, int color) {
		classificationColors.put(classification, color);

		// Update cached RGB values
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		classificationColorsRGB.put(classification, new float[]{r, g, b});
	}
	
	// Quality settings
	public int getQualityLevel() { return qualityLevel; }
	public void setQualityLevel(int level) { 
		// Out-of-range input is clamped before the file is rewritten, e.g. 9 becomes 5 and 0
		// becomes 1.
		this.qualityLevel = Math.max(1, Math.min(5, level));
		this.save();
	}
	
	public int getSubsampleRate() { return subsampleRate; }
	public void setSubsampleRate(int rate) { 
		this.subsampleRate = Math.max(0, Math.min(10, rate));
		this.save();
	}
	
	public int getPointSize() { return pointSize; }
	public void setPointSize(int size) { 
		this.pointSize = Math.max(1, Math.min(4, size));
		this.save();
	}
	
	public void save() {
		try {
			// The config directory may not exist yet; mkdirs does nothing when it already does.
			CONFIG_FILE.getParentFile().mkdirs();
			
			JsonObject json = new JsonObject();
			json.addProperty("renderRadius", renderRadius);
			json.addProperty("alwaysOnTop", alwaysOnTop);
			json.addProperty("qualityLevel", qualityLevel);
			json.addProperty("subsampleRate", subsampleRate);
			json.addProperty("pointSize", pointSize);
			
			// Save enabled classifications
			JsonArray classArray = new JsonArray();
			// The HashSet's iteration order decides the array order, so the order on disk carries
			// no meaning.
			for (Integer cls : enabledClassifications) {
				classArray.add(cls);
			}
			json.add("enabledClassifications", classArray);
			
			// Save custom colors
			JsonObject colorsObj = new JsonObject();
			for (Map.Entry<Integer, Integer> entry : classificationColors.entrySet()) {
				colorsObj.addProperty(entry.getKey().toString(), entry.getValue());
			}
			json.add("classificationColors", colorsObj);
			
			// Overwrites the whole file; an IOException here is logged and the in-memory settings
			// stay as they are.
			try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
				GSON.toJson(json, writer);
			}
		} catch (IOException e) {
			CaltaTiaMod.LOGGER.error("Failed to save config", e);
		}
	}
	
	private void load() {
		if (!CONFIG_FILE.exists()) return;
		
		try (FileReader reader = new FileReader(CONFIG_FILE)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			
			// Stored numbers are taken as they are, without the clamping the setters apply.
			if (json.has("renderRadius")) renderRadius = json.get("renderRadius").getAsFloat();
			if (json.has("alwaysOnTop")) alwaysOnTop = json.get("alwaysOnTop").getAsBoolean();
			if (json.has("qualityLevel")) qualityLevel = json.get("qualityLevel").getAsInt();
			if (json.has("subsampleRate")) subsampleRate = json.get("subsampleRate").getAsInt();
			if (json.has("pointSize")) pointSize = json.get("pointSize").getAsInt();
			
			// Load enabled classifications
			if (json.has("enabledClassifications")) {
				// Clearing first makes the stored list replace the in-memory set rather than merge
				// with it; a stored empty array restores show-all.
				enabledClassifications.clear();
				JsonArray classArray = json.getAsJsonArray("enabledClassifications");
				for (int i = 0; i < classArray.size(); i++) {
					enabledClassifications.add(classArray.get(i).getAsInt());
				}
			}
			
			// Load custom colors
			if (json.has("classificationColors")) {
				JsonObject colorsObj = json.getAsJsonObject("classificationColors");
				for (String key : colorsObj.keySet()) {
					// A non-numeric key throws here; the catch below logs it, and fields already
					// read before the failure keep their loaded values.
					int classification = Integer.parseInt(key);
					int color = colorsObj.get(key).getAsInt();
					setClassificationColor(classification, color);
				}
			}
			
			CaltaTiaMod.LOGGER.info("Loaded configuration from file");
		} catch (Exception e) {
			CaltaTiaMod.LOGGER.error("Failed to load config, using defaults", e);
		}
	}
}
