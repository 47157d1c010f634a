/*
 * Runs each of the mod's twelve jobs end to end: a test presses keys, opens the mod's screen,
 * clicks widgets by their label through TestHost, then checks the config, the loaded points, a
 * rendered screen image or the quads a world frame drew. One client, CaltaTiaMod's static config
 * and point manager, and the lidar and config folders on disk are shared by every test. reset()
 * clears the screen, player, loaded points, subsample rate and lidar folder before each test, but
 * other settings carry over, so job01 counts on sorting first under name ordering to see the
 * defaults TestHost.start leaves.
 */
package com.caltatia;

import static com.caltatia.TestHost.click;
import static com.caltatia.TestHost.load;
import static com.caltatia.TestHost.openScreen;
import static com.caltatia.TestHost.pick;
import static com.caltatia.TestHost.text;
import static com.caltatia.TestHost.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** One test per job of the mod (jobs 1 to 12), through the example host and the mod as Fabric starts it. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ModJobsTest {
    /**
     * Coordinate system written into every test LAS file; it names EPSG code 2154, the Lambert-93
     * grid that the base easting and northing in eiffelFile are given in.
     */
    static final String LAMBERT_93 = "PROJCS[\"RGF93 v1 / Lambert-93\",AUTHORITY[\"EPSG\",\"2154\"]]";
    private static class_310 client;

    @BeforeAll
    static void startMod() throws Exception {
        // Runs once for the class: the config and lidar folders are wiped before the mod starts,
        // so the first test sees built-in defaults.
        client = TestHost.start();
    }

    @BeforeEach
    void reset() throws Exception {
        // Closes whatever screen a previous test left open, so each test starts with no screen.
        client.method_1507(null);
        // A new player every time, since job02 sets it to null and job11 reads the first command
        // this player sent.
        client.field_1724 = new class_746();
        CaltaTiaMod.pointCloudManager.clear();
        // Back to 0 after job08 sets 2; at 0 the subsample slider is labelled auto, which job08
        // looks for.
        CaltaTiaMod.config.setSubsampleRate(0);
        // Deleting and recreating lidar leaves the file list with only the files the test itself
        // writes.
        TestHost.deleteTree(new File("lidar").toPath());
        new File("lidar").mkdirs();
    }

    /** Points near the Eiffel Tower in Lambert-93: {east offset, north offset, height, class}. */
    static File eiffelFile(String name, double[]... offsets) throws Exception {
        // Each row is {east, north, height, class}; the first three are added to a fixed point and
        // the class is kept, so {1, 0, 0, 6} becomes (648238.30, 6862271.68, 35, 6). The tests
        // then find the file in the lidar list under the given name.
        double[][] points = new double[offsets.length][];
        for (int i = 0; i < offsets.length; i++) {
            points[i] = new double[] { 648237.30 + offsets[i][0], 6862271.68 + offsets[i][1], 35 + offsets[i][2], offsets[i][3] };
        }
        return LasFile.write(name, points, LAMBERT_93);
    }

    @Test
    void job01_startLoadsDefaultsCreatesLidarAndRegistersKeys() {
        // These hold only because job01 sorts first, before any test changes the config.
        assertTrue(new File("lidar").isDirectory());
        // Two bindings, the U and K keys that later tests press.
        assertEquals(2, KeyBindingHelper.REGISTERED.size());
        assertEquals(100f, CaltaTiaMod.config.getRenderRadius());
        assertEquals(3, CaltaTiaMod.config.getQualityLevel());
        assertFalse(CaltaTiaMod.config.isEnabled());
    }

    @Test
    void job02_uOpensTheScreenOnlyWithAPlayer() {
        client.field_1724 = null;
        Main.pressKey(GLFW.GLFW_KEY_U);
        // With no player, this tick must leave the screen closed.
        client.tick();
        assertNull(client.field_1755);
        client.field_1724 = new class_746();
        client.tick();
        assertNull(client.field_1755, "a press without a player is dropped");
        // openScreen presses U again, so only a fresh press with a player opens the screen.
        assertInstanceOf(CaltaTiaScreen.class, openScreen());
    }

    @Test
    void job03_kTogglesRenderingSavesAndTellsTheActionBar() {
        boolean before = CaltaTiaMod.config.isEnabled();
        // Deleting the file first lets the check below prove that the toggle itself wrote it.
        new File("config/caltatia.json").delete();
        Main.pressKey(GLFW.GLFW_KEY_K);
        client.tick();
        assertEquals(!before, CaltaTiaMod.config.isEnabled());
        assertTrue(new File("config/caltatia.json").isFile());
        // The message follows the new state: if rendering was off before, the expected key is
        // rendering_enabled.
        assertEquals(text("message.caltatia.rendering_" + (before ? "disabled" : "enabled")), client.field_1724.lastActionBar);
    }

    @Test
    void job04_fileListSortsMarksScrollsAndShowsPlaceholder() throws Exception {
        class_437 empty = openScreen();
        // With lidar empty, a no_files placeholder row is shown and its field_22763 flag must be
        // false.
        assertFalse(widget(empty, text("gui.caltatia.no_files")).field_22763);
        var image = Main.renderScreen(empty).image;
        boolean yellowTitle = false;
        // Any pure yellow pixel, alpha masked off, in rows 10 to 24 at any x counts as the title.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 10; y < 25; y++) {
                yellowTitle |= (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00;
            }
        }
        assertTrue(yellowTitle, "the page title is drawn");

        // notes.txt must be left out; the rest sort ignoring case, so A.laz comes before b.las and
        // c.LAS. The z10 to z29 names share one length, so text order matches number order and
        // z29.las is last.
        for (String name : List.of("b.las", "A.laz", "c.LAS", "notes.txt")) {
            Files.createFile(new File("lidar", name).toPath());
        }
        for (int i = 10; i < 30; i++) {
            Files.createFile(new File("lidar", "z" + i + ".las").toPath());
        }
        // The selected file is expected wrapped as ▶ b.las ◀ in the list.
        CaltaTiaMod.config.setSelectedFile("b.las");
        class_437 screen = openScreen();
        List<String> labels = screen.method_25396().stream().map(w -> w.method_25369().getString()).toList();
        // Children 0 and 1 come before the file rows, so the first four files sit at indexes 2 to
        // 5.
        assertEquals(List.of("A.laz", "▶ b.las ◀", "c.LAS", "z10.las"), labels.subList(2, 6));
        assertFalse(labels.contains("notes.txt"));
        // widget throws when no such label exists, so this checks the open folder button is still
        // there with a long list.
        widget(screen, text("gui.caltatia.open_folder"));

        class_339 first = widget(screen, "A.laz");
        // A scroll of -30 over the first row must hide it and bring z29.las, the last file, into
        // the list.
        screen.method_25401(first.method_46426() + 10, first.method_46427() + 10, 0, -30);
        assertFalse(first.field_22764, "the first row scrolls out of view");
        widget(screen, "z29.las");
    }

    @Test
    void job05_pickScansClassesBehindTheOverlayAndCachesTheScan() throws Exception {
        // Classes 2, 6, 2 and 1, so the scan must report one class-1, two class-2 and one class-6
        // point, in rows ordered by class number.
        eiffelFile("scan.las", new double[] { 0, 0, 0, 2 }, new double[] { 1, 0, 0, 6 }, new double[] { 2, 0, 0, 2 },
            new double[] { 3, 0, 0, 1 });
        class_437 screen = openScreen();
        LoadingOverlay.startLoading("Scanning");
        LoadingOverlay.updateProgress(0.5f, "Half way");
        // Sample points on the bar: 50 px in falls in the filled left half at progress 0.5, 150 px
        // in falls in the empty right half.
        int[] bar = { screen.field_22789 / 2 - 100, screen.field_22790 / 2 + 5 };
        var image = Main.renderScreen(screen).image;
        LoadingOverlay.finishLoading();
        int left = image.getRGB(bar[0] + 50, bar[1]);
        // Red and blue bytes zero, green byte at least 0xAA.
        assertTrue((left & 0xFF00FF) == 0 && (left >> 8 & 0xFF) >= 0xAA, "the left half of the bar is green");
        assertEquals(0, image.getRGB(bar[0] + 150, bar[1]) & 0xFFFFFF, "the right half is empty");

        pick(screen, "scan.las");
        List<String> rows = screen.method_25396().stream().map(w -> w.method_25369().getString())
            .filter(s -> s.startsWith("☑")).toList();
        assertEquals(List.of("☑ Unclassified (1)", "☑ Ground (2)", "☑ Building (1)"), rows);

        // Back to the list, then a plain click rather than pick: the details page must appear
        // without waiting on ticks, which works only if the first scan was cached.
        click(screen, text("gui.caltatia.back"));
        click(screen, "scan.las");
        widget(screen, text("gui.caltatia.load_selected"));
    }

    @Test
    void job06_togglingAClassIsRememberedPerFile() throws Exception {
        eiffelFile("first.las", new double[] { 0, 0, 0, 2 }, new double[] { 1, 0, 0, 6 });
        eiffelFile("second.las", new double[] { 0, 0, 0, 2 });
        class_437 screen = openScreen();
        pick(screen, "first.las");
        // Unticking Ground leaves only class 6 enabled for first.las.
        click(screen, "☑ Ground (1)");
        assertEquals(Set.of(6), CaltaTiaMod.config.getEnabledClassifications());
        widget(screen, "☐ Ground (1)");

        click(screen, text("gui.caltatia.back"));
        // second.las starts with its own set, here its only class, 2.
        pick(screen, "second.las");
        assertEquals(Set.of(2), CaltaTiaMod.config.getEnabledClassifications());
        click(screen, text("gui.caltatia.back"));
        // Picking first.las again must bring back its saved set with Ground still off.
        pick(screen, "first.las");
        widget(screen, "☐ Ground (1)");
        assertEquals(Set.of(6), CaltaTiaMod.config.getEnabledClassifications());
    }

    @Test
    void job07_swatchStepsThroughPresetColoursAndTheRendererUsesThem() throws Exception {
        eiffelFile("colour.las", new double[] { 0, 0, 0, 2 });
        class_437 screen = openScreen();
        pick(screen, "colour.las");
        List<class_339> children = screen.method_25396();
        // The colour swatch is the child right after its class row.
        class_339 swatch = children.get(children.indexOf(widget(screen, "☑ Ground (1)")) + 1);
        // Two left clicks step forward twice through the presets; the right click below steps back
        // by one.
        Main.click(screen, swatch, 0);
        Main.click(screen, swatch, 0);
        assertEquals(0x4169E1, CaltaTiaMod.config.getClassificationColor(2));
        Main.click(screen, swatch, 1);
        assertEquals(0x006400, CaltaTiaMod.config.getClassificationColor(2));

        load(screen, "colour.las");
        LAZPoint p = CaltaTiaMod.pointCloudManager.getPoints().get(0);
        // Camera on the point with yaw and pitch 0; vertex floats 3 to 5 hold red, green and blue
        // from 0 to 1, so 0x006400 gives green 100/255 and zero red and blue.
        float[] vertex = Main.renderWorldFrame(p.x(), p.y(), p.z(), 0, 0).drawn.get(0);
        assertEquals(0x64 / 255f, vertex[4], 1e-6);
        assertEquals(0f, vertex[3] + vertex[5]);
    }

    @Test
    void job08_loadKeepsEveryNthPointInBuildTheEarthBlocksAndSkipsAReload() throws Exception {
        // Ten class-2 points one metre apart going east.
        double[][] offsets = new double[10][];
        for (int i = 0; i < 10; i++) {
            offsets[i] = new double[] { i, 0, 0, 2 };
        }
        eiffelFile("load.las", offsets);
        // Rendering off beforehand, so the check after loading proves the load turns it on.
        CaltaTiaMod.config.setEnabled(false);
        class_437 screen = openScreen();
        pick(screen, "load.las");
        class_339 slider = widget(screen, text("gui.caltatia.subsample").replace("%s", text("gui.caltatia.auto")));
        // A click a quarter of the way along the slider must set rate 2.
        screen.method_25402(new class_11909(slider.method_46426() + slider.method_25368() * 0.25, slider.method_46427() + 5, 0), false);
        assertEquals(2, CaltaTiaMod.config.getSubsampleRate());

        load(screen, "load.las");
        List<LAZPoint> points = CaltaTiaMod.pointCloudManager.getPoints();
        // Every 2nd of 10 points is kept, so 5 remain.
        assertEquals(5, points.size());
        // The first point in Build the Earth block coordinates: height 35 stays y 35 and the
        // northing becomes a negative z; x and z are checked to within one block.
        assertEquals(2847560.43, points.get(0).x(), 1);
        assertEquals(35, points.get(0).y(), 0.01);
        assertEquals(-5051343.06, points.get(0).z(), 1);
        assertTrue(CaltaTiaMod.config.isEnabled());

        // Picking and loading the already marked file must return straight to the list, with no
        // tick wait, and leave the same first point.
        pick(screen, "▶ load.las ◀");
        click(screen, text("gui.caltatia.load_selected"));
        widget(screen, "▶ load.las ◀");
        assertEquals(points.get(0), CaltaTiaMod.pointCloudManager.getPoints().get(0));
    }

    @Test
    void job09_worldFrameDrawsNearPointsInViewAlwaysOnTopWithoutDepthTest() throws Exception {
        // Here, behind at 5 and 50 m, ahead at 50 and 150 m (north, which BTE flips to -Z).
        eiffelFile("render.las", new double[] { 0, 0, 0, 2 }, new double[] { 0, -5, 0, 2 }, new double[] { 0, -50, 0, 2 },
            new double[] { 0, 50, 0, 2 }, new double[] { 0, 150, 0, 2 });
        class_437 screen = openScreen();
        pick(screen, "render.las");
        load(screen, "render.las");
        LAZConfig config = CaltaTiaMod.config;
        // Quality 5 draws every point, as SimplePointRendererTest shows, and radius 100 leaves out
        // the point 150 m ahead.
        config.setQualityLevel(5);
        config.setRenderRadius(100);
        config.setPointSize(2);
        config.setAlwaysOnTop(true);
        // Depth test on beforehand, so the checks show the mod turns it off only for its own draw
        // and restores it.
        GL11.glEnable(GL11.GL_DEPTH_TEST);

        List<LAZPoint> points = CaltaTiaMod.pointCloudManager.getPoints();
        LAZPoint here = points.get(0), ahead = points.get(3);
        // Yaw facing from here to the point ahead; with that point almost straight along -Z, dx
        // near 0 and dz near -50 give about 180 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-(ahead.x() - here.x()), ahead.z() - here.z()));
        class_4597.class_4598 frame = Main.renderWorldFrame(here.x(), here.y(), here.z(), yaw, 0);
        // Here, behind at 5 m (within 10 blocks, so not frustum culled) and ahead at 50 m; behind
        // at 50 m is out of view and ahead at 150 m is past the radius.
        assertEquals(3, frame.drawnQuads);
        assertFalse(frame.depthTestAtDraw);
        assertTrue(GL11.glIsEnabled(GL11.GL_DEPTH_TEST));
        // Vertices 0 and 2 are opposite corners of the first quad; its side is 2 × pointSize ×
        // 0.05 = 0.2, so the diagonal is 0.2 × √2 ≈ 0.283.
        float[] a = frame.drawn.get(0), c = frame.drawn.get(2);
        double diagonal = Math.sqrt(Math.pow(a[0] - c[0], 2) + Math.pow(a[1] - c[1], 2) + Math.pow(a[2] - c[2], 2));
        assertEquals(2 * Math.sqrt(2) * 2 * 0.05, diagonal, 1e-4);
        config.setAlwaysOnTop(false);
        assertTrue(Main.renderWorldFrame(here.x(), here.y(), here.z(), yaw, 0).depthTestAtDraw);
    }

    @Test
    void job10_settingsPageChangesAndPersistsSettings() throws Exception {
        CaltaTiaMod.config.setQualityLevel(3);
        class_437 screen = openScreen();
        // The ▶ button leads to the settings page, where child 2 is the quality button, 3 the
        // radius slider and 4 the point size slider.
        click(screen, "▶");
        // Five clicks from quality 3 go through every preset and back to 3, which the reloaded
        // config checks below.
        for (String quality : List.of("ultra", "nolod", "low", "medium", "high")) {
            String current = screen.method_25396().get(2).method_25369().getString();
            Main.click(screen, screen.method_25396().get(2), 0);
            assertEquals(text("gui.caltatia.quality." + quality), screen.method_25396().get(2).method_25369().getString(), "after " + current);
        }
        class_339 radius = screen.method_25396().get(3);
        // A click at the middle of the radius slider must give 250.
        screen.method_25402(new class_11909(radius.method_46426() + radius.method_25368() / 2.0, radius.method_46427() + 5, 0), false);
        assertEquals(250f, CaltaTiaMod.config.getRenderRadius());
        class_339 size = screen.method_25396().get(4);
        // The last pixel of the size slider gives its top value, 4, labelled largest.
        screen.method_25402(new class_11909(size.method_46426() + size.method_25368() - 1, size.method_46427() + 5, 0), false);
        assertEquals(4, CaltaTiaMod.config.getPointSize());
        assertEquals(String.format(text("gui.caltatia.point_size"), text("gui.caltatia.size.largest")), size.method_25369().getString());
        boolean onTop = CaltaTiaMod.config.isAlwaysOnTop();
        // Clicks whichever label is shown, so the saved value is the opposite of onTop.
        click(screen, text(onTop ? "gui.caltatia.always_on_top.on" : "gui.caltatia.always_on_top.off"));
        CaltaTiaMod.config.setClassificationColor(6, 0x00FFFF);
        CaltaTiaMod.config.setEnabledClassifications(Set.of(6, 9));
        CaltaTiaMod.config.save();

        // A fresh LAZConfig must read back every value that save wrote.
        LAZConfig next = new LAZConfig();
        assertEquals(250f, next.getRenderRadius());
        assertEquals(3, next.getQualityLevel());
        assertEquals(4, next.getPointSize());
        assertEquals(!onTop, next.isAlwaysOnTop());
        assertEquals(0x00FFFF, next.getClassificationColor(6));
        assertEquals(Set.of(6, 9), next.getEnabledClassifications());
    }

    @Test
    void job11_teleportSendsTheFirstPointAndClosesTheScreen() throws Exception {
        eiffelFile("tp.las", new double[] { 0, 0, 0, 2 }, new double[] { 1, 0, 0, 2 });
        class_437 screen = openScreen();
        pick(screen, "tp.las");
        load(screen, "tp.las");
        click(screen, text("gui.caltatia.tp_to_first"));
        LAZPoint p = CaltaTiaMod.pointCloudManager.getPoints().get(0);
        // Locale.US keeps the decimal separator a dot whatever the default locale; two decimals
        // and no leading slash.
        assertEquals(String.format(Locale.US, "tp %.2f %.2f %.2f", p.x(), p.y(), p.z()),
            client.field_1724.field_3944.sentCommands.get(0));
        assertNull(client.field_1755);
    }

    @Test
    void job12_openFolderHandsLidarToTheFileManager() throws Exception {
        File log = new File("xdg-open.log");
        // A stale log could pass the check, so it is removed first; the test expects the xdg-open
        // the mod launches to write its argument here.
        log.delete();
        click(openScreen(), text("gui.caltatia.open_folder"));
        // Ticks until the log has content before reading it.
        Main.tickUntil(() -> log.length() > 0);
        assertEquals(new File("lidar").getAbsolutePath(), Files.readString(log.toPath()).trim());
    }
}
