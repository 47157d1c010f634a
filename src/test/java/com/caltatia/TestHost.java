package com.caltatia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;

/**
 * Starts the mod once per test JVM through the example host (stubs/), on a clean config/ and
 * lidar/, and drives its screen as a user would.
 */
final class TestHost {
    private TestHost() {}

    static class_310 start() throws Exception {
        // Cleared before the mod starts, so the mod writes its defaults and creates lidar/ itself.
        deleteTree(Path.of("config"));
        deleteTree(Path.of("lidar"));
        Main.startClientMods();
        Main.createWindow();
        class_310 client = class_310.method_1551();
        // U opens the screen only when there is a player.
        client.field_1724 = new class_746();
        return client;
    }

    static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Deepest paths come first, so each folder is empty by the time it is deleted. A
                // failed delete goes unreported.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static String text(String key) {
        return class_2561.method_43471(key).getString();
    }

    static class_437 openScreen() {
        Main.pressKey(GLFW.GLFW_KEY_U);
        // The tick consumes the press and opens the screen.
        class_310.method_1551().tick();
        class_437 screen = class_310.method_1551().field_1755;
        Main.renderScreen(screen);
        return screen;
    }

    static class_339 widget(class_437 screen, String label) {
        Main.renderScreen(screen);
        class_339 widget = Main.widgetLabelled(screen, label);
        if (widget == null) {
            // A missing label fails the test, so a bare widget call works as an assertion.
            throw new AssertionError("No widget labelled " + label);
        }
        return widget;
    }

    static void click(class_437 screen, String label) {
        Main.click(screen, widget(screen, label), 0);
    }

    /** Picks a file on the list page and waits for its details page. */
    static void pick(class_437 screen, String file) throws InterruptedException {
        click(screen, file);
        // The scan may finish on a later tick, so this waits until the details page shows Load.
        Main.tickUntil(() -> Main.widgetLabelled(screen, text("gui.caltatia.load_selected")) != null);
    }

    /** Presses Load on the details page and waits for the file list with the file marked. */
    static void load(class_437 screen, String file) throws InterruptedException {
        click(screen, text("gui.caltatia.load_selected"));
        Main.tickUntil(() -> Main.widgetLabelled(screen, "▶ " + file + " ◀") != null);
    }
}
