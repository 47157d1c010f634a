/*
 * On client start, creates the shared LAZConfig and LAZPointCloudManager in static fields,
 * registers two key bindings (U and K) through KeyBindingHelper, and hooks Fabric's client-tick
 * and world-render events. At the end of every client tick both bindings are polled: one opens
 * CaltaTiaScreen and the other flips the config's enabled flag. The extraction callback hands the
 * current frustum to SimplePointRenderer, which the before-translucent callback then uses while
 * drawing the manager's points. A JVM shutdown hook calls the manager's shutdown.
 */
package com.caltatia;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod class for LAZ Viewer
 */
public class CaltaTiaMod implements ClientModInitializer {
    /**
     * MOD_ID also serves as the logger name.
     */
    public static final String MOD_ID = "caltatia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Both bindings are assigned once in onInitializeClient and are read only by the tick callback
     * registered after them.
     */
    private static class_304 openGuiKey;
    private static class_304 toggleRenderingKey;
    
    /**
     * These public statics are null until onInitializeClient runs, and the render and tick
     * callbacks read them without null checks.
     */
    public static LAZPointCloudManager pointCloudManager;
    public static LAZConfig config;
    
    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing LAZ Viewer Mod");
        
        // Initialize configuration
        config = new LAZConfig();
        
        // Initialize point cloud manager
        pointCloudManager = new LAZPointCloudManager();
        
        // Register keybindings
        openGuiKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.caltatia.open_gui",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_U,
            class_304.class_11900.field_62556
        ));
        
        toggleRenderingKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.caltatia.toggle_rendering",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_K,
            class_304.class_11900.field_62556
        ));
        
        // Register client tick event for keybind handling
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop repeats while method_1436 keeps returning true, so several true results
            // within one tick each run the body; when field_1724 is null nothing is done, but the
            // loop still continues.
            while (openGuiKey.method_1436()) {
                if (client.field_1724 != null) {
                    client.method_1507(new CaltaTiaScreen());
                }
            }
            
            while (toggleRenderingKey.method_1436()) {
                if (client.field_1724 != null) {
                    // The flag is flipped first and then read again, so the message key names the
                    // new state, e.g. "message.caltatia.rendering_disabled" right after turning it
                    // off.
                    config.setEnabled(!config.isEnabled());
                    String status = config.isEnabled() ? "enabled" : "disabled";
                    client.field_1724.method_7353(
                        class_2561.method_43471("message.caltatia.rendering_" + status),
                        true
                    );
                }
            }
        });
        
        // Capture frustum from Fabric's event
        WorldRenderEvents.END_EXTRACTION.register(extractionContext -> {
            // A null frustum leaves the previously stored one in place instead of clearing it.
            if (extractionContext.frustum() != null) {
                SimplePointRenderer.updateFrustum(extractionContext.frustum());
            }
        });
        
        // Use BEFORE_TRANSLUCENT to render directly into the world
        WorldRenderEvents.BEFORE_TRANSLUCENT.register(context -> {
            // The manager is asked for points only when rendering is on and it reports having
            // points.
            if (config.isEnabled() && pointCloudManager.hasPoints()) {
                List<LAZPoint> points = pointCloudManager.getPoints();
                SimplePointRenderer.renderPointCloud(context, points, config);
            }
        });
        
        // Add shutdown hook to cleanup threads properly
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down LAZ Viewer Mod...");
            if (pointCloudManager != null) {
                pointCloudManager.shutdown();
            }
        }, "LAZ-Shutdown-Hook"));
        
        LOGGER.info("LAZ Viewer Mod initialized successfully");
    }
}
