// Stand-in for Minecraft's main class: a short example that plays Minecraft's and Fabric Loader's
// part (no game, world or server). It starts the client entrypoints named in fabric.mod.json, opens
// a hidden GLFW window with an OpenGL context, joins a player, opens the mod's screen with U, picks
// the first file in lidar/, loads it, renders one world frame at its first point and presses K.
// The tests drive the mod through the same host methods.
package net.minecraft.client.main;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11658;
import net.minecraft.class_11909;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Main {
    private static boolean started;
    private static long window;

    /**
     * Ignores args, unlike Minecraft's main, which parses them and runs the game.
     */
    public static void main(String[] args) throws Exception {
        startClientMods();
        createWindow();
        class_310 client = class_310.method_1551();
        client.field_1724 = new class_746();

        String[] files = new File("lidar").list((dir, name) -> name.toLowerCase().endsWith(".laz") || name.toLowerCase().endsWith(".las"));
        if (files == null || files.length == 0) {
            System.out.println("Put a .las or .laz file into lidar/ first.");
            return;
        }
        Arrays.sort(files, String::compareToIgnoreCase);
        String file = files[0];

        pressKey(GLFW.GLFW_KEY_U);
        client.tick();
        class_437 screen = client.field_1755;
        screenshot(screen, "screenshots/1-file-list.png");

        click(screen, widgetLabelled(screen, file), 0);
        String load = class_2561.method_43471("gui.caltatia.load_selected").getString();
        tickUntil(() -> widgetLabelled(screen, load) != null);
        screenshot(screen, "screenshots/2-classifications.png");

        click(screen, widgetLabelled(screen, load), 0);
        tickUntil(() -> widgetLabelled(screen, "▶ " + file + " ◀") != null);
        screenshot(screen, "screenshots/3-loaded.png");

        // Teleport to the first point (as the server would) and put the camera there.
        click(screen, widgetLabelled(screen, class_2561.method_43471("gui.caltatia.tp_to_first").getString()), 0);
        String[] tp = client.field_1724.field_3944.sentCommands.get(0).split(" ");
        class_4597.class_4598 frame = renderWorldFrame(Double.parseDouble(tp[1]), Double.parseDouble(tp[2]), Double.parseDouble(tp[3]), 0, 0);
        System.out.println("Point quads drawn: " + frame.drawnQuads);

        pressKey(GLFW.GLFW_KEY_K);
        client.tick();
        System.out.println("Action bar: " + client.field_1724.lastActionBar);

        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    /** Calls every client entrypoint of fabric.mod.json, once, as Fabric Loader does. */
    public static synchronized void startClientMods() throws Exception {
        if (started) {
            return;
        }
        started = true;
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
            Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each entry must be a plain class name; Fabric Loader also accepts objects with an
        // adapter and Class::member references.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                .onInitializeClient();
        }
    }

    /** A hidden window with a current OpenGL context, as Minecraft creates before rendering. */
    public static synchronized void createWindow() {
        if (window != 0) {
            return;
        }
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display? try xvfb-run -a)");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(class_310.method_1551().windowWidth, class_310.method_1551().windowHeight, "Minecraft", 0, 0);
        if (window == 0) {
            throw new IllegalStateException("No OpenGL window could be created");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    public static void pressKey(int code) {
        class_304.onKeyPressed(code);
    }

    /** Ticks the client until the condition holds, for at most a minute. */
    public static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Timed out waiting for the client");
            }
            Thread.sleep(20);
            class_310.method_1551().tick();
        }
    }

    /** The visible widget of the screen whose message reads label, or null. */
    public static class_339 widgetLabelled(class_437 screen, String label) {
        for (class_339 widget : screen.method_25396()) {
            if (widget.field_22764 && widget.method_25369().getString().equals(label)) {
                return widget;
            }
        }
        return null;
    }

    /** Renders a frame, as the user sees it before clicking, then clicks the middle of a widget. */
    public static boolean click(class_437 screen, class_339 widget, int button) {
        renderScreen(screen);
        return screen.method_25402(new class_11909(widget.method_46426() + widget.method_25368() / 2.0,
            widget.method_46427() + widget.method_25364() / 2.0, button), false);
    }

    public static class_332 renderScreen(class_437 screen) {
        class_332 context = new class_332(screen.field_22789, screen.field_22790);
        screen.method_25394(context, -1, -1, 0);
        return context;
    }

    public static void screenshot(class_437 screen, String path) throws Exception {
        File out = new File(path);
        out.getParentFile().mkdirs();
        ImageIO.write(renderScreen(screen).image, "png", out);
        System.out.println("Screenshot: " + out.getPath());
    }

    /** One world frame with the camera at (x, y, z): END_EXTRACTION with a 70° frustum, then BEFORE_TRANSLUCENT. */
    public static class_4597.class_4598 renderWorldFrame(double x, double y, double z, float yaw, float pitch) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        camera.yaw = yaw;
        camera.pitch = pitch;
        class_243 position = new class_243(x, y, z);
        WorldRenderEvents.END_EXTRACTION.invoker().endExtraction(new WorldExtractionContext(new class_4604(position, yaw, pitch, 70)));
        class_11658 state = new class_11658();
        state.field_63082.field_63078 = position;
        class_4597.class_4598 immediate = new class_4597.class_4598();
        WorldRenderEvents.BEFORE_TRANSLUCENT.invoker().beforeTranslucent(new WorldRenderContext(state, new class_4587(), immediate));
        return immediate;
    }
}
