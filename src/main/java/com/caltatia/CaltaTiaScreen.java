/*
 * Builds a three-page menu for picking a point-cloud file, choosing which of its classification
 * codes are shown and in what colour, and tuning rendering settings, with each choice written
 * straight into CaltaTiaMod.config. rebuildPage redraws everything: it runs at init, after page
 * changes and after most clicks. It rebuilds the current page's widgets from the config and from
 * currentPage, selectedFile, fileScanned and availableClassifications. Scanning and loading run on
 * named worker threads that show LoadingOverlay, store their results in the caches and fields, and
 * pass the page change back through field_22787.execute. Two inner list widgets place, clip and
 * scroll their own buttons each frame. The screen's render and scroll handlers forward to
 * whichever list is set.
 */
package com.caltatia;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_11909;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6382;

public class CaltaTiaScreen extends class_437 {

    private List<String> availableFiles;
    /**
     * Maps each classification code of the selected file to its point count. The click handler and
     * the scan thread replace the whole map rather than edit it, and volatile lets the thread that
     * builds and draws the page see the map the scan thread stored.
     */
    private volatile Map<Integer, Long> availableClassifications = new HashMap<>();

    // Simple cache for classifications per file; written by the scan thread, read on clicks
    private static Map<String, Map<Integer, Long>> scanCache = new ConcurrentHashMap<>();
    // Cache for classification selections per file
    private static Map<String, Set<Integer>> classificationSelectionCache = new ConcurrentHashMap<>();

    // State tracking
    private volatile boolean fileScanned = false;
    /**
     * Page 1 is reached only by clicking a file. The arrows move between 0 and 2, and Back and a
     * finished load return to 0.
     */
    private int currentPage = 0; // 0 = file list, 1 = file details (classification selection), 2 = graphical settings
    /**
     * Name of the file whose classes page 1 shows. A file click sets it and Back clears it. A
     * checkbox toggle uses it as the key into classificationSelectionCache.
     */
    private String selectedFile = null;

    // UI components
    private class_4185 loadButton, toggleButton, alwaysOnTopButton, tpButton, nextPageButton, prevPageButton, qualityButton, openFolderButton;
    /**
     * Held as fields so setAllButtonsActive and renderGraphicalSettingsPage can still reach these
     * widgets after the build method that made them has returned.
     */
    private CustomSliderWidget radiusSlider, subsampleSlider, pointSizeSlider;

    // Scrollable widgets
    private FileListWidget fileListWidget;
    /**
     * buildFileListPage sets this to null and buildFileDetailsPage sets fileListWidget to null, so
     * render and the scroll handler skip the list of the page just left.
     */
    private ClassificationListWidget classificationListWidget;

    private static final int PADDING = 10;
    /**
     * Top of the page content. Each build method adds its own offset to it, for example 10 for the
     * file list and 30 for the class list.
     */
    private static final int TOP_MARGIN = 35;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between stacked controls. It is also the row height of the file list.
     */
    private static final int WIDGET_SPACING = 25;
    private static final int LARGE_SPACING = 60;
    private static final int NAVIGATION_BUTTON_WIDTH = 30;

    private int lastMouseX, lastMouseY;

    // Scrollable file list widget
    private class FileListWidget extends class_339 {
        /**
         * One button per file, in availableFiles order. Before scrolling, button i sits i *
         * itemHeight below the list top.
         */
        private final List<class_4185> buttons = new ArrayList<>();
        private final int itemHeight;
        /**
         * Own copy of the horizontal position. The constructor passes 0 to super and the setter
         * below stores here, so hit testing and drawing read this field.
         */
        private int x;
        /**
         * Pixels scrolled past the first row, kept between 0 and max(0, rows * itemHeight -
         * listHeight).
         */
        private double scrollOffset = 0;
        private final int listHeight;

        public FileListWidget(class_310 client, int width, int height, int top, int itemHeight) {
            super(0, top, width, height, class_2561.method_43473());
            this.itemHeight = itemHeight;
            // The visible band ends 130 pixels above the passed height, where buildFileListPage
            // starts its lower buttons. Example: height 480 and top 45 give 305, so the band ends
            // at 350, which equals 480 - 130.
            this.listHeight = height - top - 130;
        }

        @Override
        public void method_46421(int x) {
            this.x = x;
        }

        /**
         * The file already in config gets arrow marks. A click on a file with a cached scan goes
         * straight to page 1. Otherwise the click starts a scan thread that fills both caches and
         * then switches the page.
         */
        public void addFileEntry(String filename, boolean isLoaded) {
            class_2561 buttonText = isLoaded ?
                    class_2561.method_43470("▶ " + filename + " ◀") :
                    class_2561.method_43470(filename);

            // The placeholder row from method_25426 is recognised by comparing against the same
            // translated text, so it can be made inert below.
            boolean isPlaceholder = filename.equals(class_2561.method_43471("gui.caltatia.no_files").getString());

            class_4185 button = class_4185.method_46430(buttonText, btn -> {
                        CaltaTiaMod.LOGGER.info("Button clicked for file: {}", filename);

                        if (isPlaceholder) {
                            return;
                        }

                        // Set before either branch, so the details title and the checkbox handlers
                        // already see the new file while a scan runs.
                        selectedFile = filename;

                        // Cache hit: no scan thread is started, and the stored map is reused as it
                        // is.
                        if (scanCache.containsKey(filename)) {
                            availableClassifications = scanCache.get(filename);
                            fileScanned = true;

                            // Restore cached classification selection for this file
                            if (classificationSelectionCache.containsKey(filename)) {
                                // Restores the selection last made for this file, so switching
                                // between files keeps each file's own checkbox choices.
                                CaltaTiaMod.config.setEnabledClassifications(classificationSelectionCache.get(filename));
                            } else {
                                // Default: select all classifications
                                Set<Integer> allClasses = new HashSet<>(availableClassifications.keySet());
                                CaltaTiaMod.config.setEnabledClassifications(allClasses);
                                classificationSelectionCache.put(filename, new HashSet<>(allClasses));
                            }

                            // On the cache path this runs on the click's own thread, so it can
                            // rebuild at once.
                            currentPage = 1;
                            rebuildPage();
                        } else {
                            // Scanning runs off the click thread so the screen keeps drawing the
                            // LoadingOverlay meanwhile.
                            new Thread(() -> {
                                try {
                                    LoadingOverlay.startLoading("Scanning file: " + filename);
                                    availableClassifications = CaltaTiaMod.pointCloudManager.scanFileClassifications(filename);
                                    // A copy goes into the cache, so scanCache and
                                    // availableClassifications don't share one map.
                                    scanCache.put(filename, new HashMap<>(availableClassifications));
                                    // Set before the page change is posted, so the rebuilt page 1
                                    // enables Load and lists the classes.
                                    fileScanned = true;

                                    // Select all classifications by default for newly scanned files
                                    Set<Integer> allClasses = new HashSet<>(availableClassifications.keySet());
                                    CaltaTiaMod.config.setEnabledClassifications(allClasses);
                                    classificationSelectionCache.put(filename, new HashSet<>(allClasses));

                                    // The page switch and rebuild go to field_22787.execute
                                    // instead of running here on the scan thread.
                                    CaltaTiaScreen.this.field_22787.execute(() -> {
                                        currentPage = 1;
                                        rebuildPage();
                                    });
                                } finally {
                                    // In finally, so the overlay is closed even when the scan
                                    // throws. In that case the page stays on the file list.
                                    LoadingOverlay.finishLoading();
                                }
                            }, "LAZ-FileScan").start();
                        }
                    })
                    .method_46434(0, 0, this.field_22758 - 10, BUTTON_HEIGHT)
                    .method_46431();

            // Makes the placeholder button inactive; the early return in its handler also guards
            // it.
            button.field_22763 = !isPlaceholder;
            buttons.add(button);
        }

        public List<class_4185> getButtons() {
            return buttons;
        }

        /**
         * Places each button from the scrolled top. Only buttons lying wholly inside the band are
         * marked visible. Example: top 45, band 305, offset 30. The first button at y 15 and the
         * second at 40 are hidden, and the third at 65 is shown.
         */
        public void updateButtonPositions() {
            int y = this.method_46427() - (int) scrollOffset;
            for (class_4185 button : buttons) {
                button.method_46421(x + 5);
                button.method_46419(y);
                button.field_22764 = y >= this.method_46427() && y + button.method_25364() <= this.method_46427() + listHeight;
                y += itemHeight;
            }
        }

        @Override
        public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            if (method_25405(mouseX, mouseY)) {
                // Example: 20 files at 25 pixels make 500, and with a 305 band the max is 195.
                // With 10 files (250) the list fits and the max is 0.
                int maxScroll = Math.max(0, buttons.size() * itemHeight - listHeight);
                // A positive verticalAmount lowers the offset by one row per unit, moving toward
                // the first file. The result is clamped to 0..maxScroll.
                scrollOffset = Math.max(0, Math.min(scrollOffset - verticalAmount * itemHeight, maxScroll));
                updateButtonPositions();
                return true;
            }
            return false;
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + this.field_22758 && mouseY >= this.method_46427()
                    && mouseY < this.method_46427() + listHeight;
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // method_44379 gets the band rectangle and method_44380 closes it after the loop. The
            // two calls must stay paired around the button drawing.
            context.method_44379(x, this.method_46427(), x + this.field_22758, this.method_46427() + listHeight);
            int y = this.method_46427() - (int) scrollOffset;
            for (class_4185 button : buttons) {
                button.method_46421(x + 5);
                button.method_46419(y);
                // Lets through rows that overlap a band edge, while updateButtonPositions marks
                // only whole rows visible.
                if (y + button.method_25364() >= this.method_46427() && y <= this.method_46427() + listHeight) {
                    button.method_25394(context, mouseX, mouseY, delta);
                }
                y += itemHeight;
            }
            context.method_44380();

            // Scrollbar
            int totalHeight = buttons.size() * itemHeight;
            if (totalHeight > listHeight) {
                int scrollbarWidth = 3;
                int scrollbarX = x + this.field_22758 - scrollbarWidth - 2;
                // Thumb length is in proportion to the visible share, with 20 pixels at least.
                // Example: band 305 and total 500 give 305/500 * 305 = 186.
                int scrollbarHeight = Math.max(20, (int) ((float) listHeight / totalHeight * listHeight));
                // Maps the offset 0..max onto the free track. Example: offset 195 of max 195 puts
                // the thumb at top + (305 - 186) = top + 119.
                int scrollbarY = this.method_46427() + (int) (scrollOffset / (totalHeight - listHeight) * (listHeight - scrollbarHeight));

                // A translucent track is drawn first, then the opaque grey thumb over it.
                context.method_25294(scrollbarX, this.method_46427(), scrollbarX + scrollbarWidth, this.method_46427() + listHeight, 0x40000000);
                context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {}
    }

    // Color button widget that cycles through colors on left and right click
    private static class ColorButtonWidget extends class_4185 {
        /**
         * RGB colour from config. render adds a full alpha byte when the value has none.
         */
        private int backgroundColor;
        /**
         * Second handler for the right button. The inherited field_22767 serves as the left-click
         * handler.
         */
        private class_4185.class_4241 onRightClick;

        public ColorButtonWidget(int x, int y, int width, int height, int color, class_4185.class_4241 onPress, class_4185.class_4241 onRightClick) {
            // Blank label: the swatch shows only its colour.
            super(x, y, width, height, class_2561.method_43470(""), onPress, field_40754);
            this.backgroundColor = color;
            this.onRightClick = onRightClick;
        }

        public void setBackgroundColor(int color) {
            this.backgroundColor = color;
        }

        /**
         * Replaces the inherited click handling so the left and right buttons run different
         * handlers. Buttons other than 0 and 1, or a missing handler, return false.
         */
        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            double mouseX = click.comp_4798();
            double mouseY = click.comp_4799();
            int button = click.method_74245();
            // Clicks count only when the widget is active, visible and under the pointer. The
            // visibility flag is what the list's position pass clears for rows scrolled out of the
            // band.
            if (this.field_22763 && this.field_22764 && this.method_25405(mouseX, mouseY)) {
                if (button == 0 && field_22767 != null) { // Left click
                    field_22767.onPress(this);
                    return true;
                } else if (button == 1 && onRightClick != null) { // Right click
                    onRightClick.onPress(this);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int color = backgroundColor;
            // Config colours are plain RGB, so the alpha byte is forced full. Example: 0x00FF00
            // becomes 0xFF00FF00.
            if ((color & 0xFF000000) == 0) {
                color = 0xFF000000 | color;
            }
            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, color);

            // A translucent white wash over the swatch while method_49606 returns true.
            if (this.method_49606()) {
                context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, 0x40FFFFFF);
            }
        }
    }

    // Scrollable classification list widget
    private class ClassificationListWidget extends class_339 {
        /**
         * One entry per class code, in the ascending order buildFileDetailsPage adds them.
         */
        private final List<ClassificationEntry> entries = new ArrayList<>();
        private final int itemHeight;
        private int x;
        private double scrollOffset = 0;
        private final int listHeight;

        public ClassificationListWidget(class_310 client, int width, int height, int top, int itemHeight) {
            super(0, top, width, height, class_2561.method_43473());
            this.itemHeight = itemHeight;
            // The band ends 110 pixels above the passed height, where the subsample slider starts.
            // Example: height 480 and top 65 give 305, ending at 370, which equals 480 - 110.
            this.listHeight = height - top - 110;
        }

        @Override
        public void method_46421(int x) {
            this.x = x;
        }

        /**
         * Both of the entry's buttons are built at once, reading the enabled state and colour from
         * config at that moment.
         */
        public void addClassificationEntry(int classCode, long count) {
            entries.add(new ClassificationEntry(classCode, count));
        }

        /**
         * Returns a new list holding each entry's checkbox and then its colour button, for the
         * screen to add. The entries keep the same button objects.
         */
        public List<class_339> getAllButtons() {
            List<class_339> allButtons = new ArrayList<>();
            for (ClassificationEntry entry : entries) {
                allButtons.add(entry.checkboxButton);
                allButtons.add(entry.colorButton);
            }
            return allButtons;
        }

        /**
         * Example with width 250: entryWidth is 240, the checkbox starts at x + 5, and the colour
         * button at x + 170 runs to x + 245, right next to the 165-wide checkbox.
         */
        public void updateButtonPositions() {
            int y = this.method_46427() - (int) scrollOffset;
            for (ClassificationEntry entry : entries) {
                int xPos = this.x + 5;
                int entryWidth = this.field_22758 - 10;

                entry.checkboxButton.method_46421(xPos);
                entry.checkboxButton.method_46419(y);

                entry.colorButton.method_46421(xPos + entryWidth - 75);
                entry.colorButton.method_46419(y);
                // Update the actual color from config (in case it changed)
                entry.colorButton.setBackgroundColor(CaltaTiaMod.config.getClassificationColor(entry.classCode));

                // Uses itemHeight, not the button height, so a row counts as visible only when its
                // whole slot fits in the band.
                boolean visible = y >= this.method_46427() && y + itemHeight <= this.method_46427() + listHeight;
                entry.checkboxButton.field_22764 = visible;
                entry.colorButton.field_22764 = visible;
                y += itemHeight;
            }
        }

        @Override
        public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            if (method_25405(mouseX, mouseY)) {
                int maxScroll = Math.max(0, entries.size() * itemHeight - listHeight);
                // Same clamp as the file list. Example: 12 classes at 24 pixels make 288, so a 305
                // band leaves nothing to scroll.
                scrollOffset = Math.max(0, Math.min(scrollOffset - verticalAmount * itemHeight, maxScroll));
                updateButtonPositions();
                return true;
            }
            return false;
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + this.field_22758 && mouseY >= this.method_46427()
                    && mouseY < this.method_46427() + listHeight;
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // Bounds the rows to the band the same way as the file list. Rows cut by an edge are
            // still passed to render.
            context.method_44379(x, this.method_46427(), x + this.field_22758, this.method_46427() + listHeight);
            int y = this.method_46427() - (int) scrollOffset;
            for (ClassificationEntry entry : entries) {
                if (y + itemHeight >= this.method_46427() && y <= this.method_46427() + listHeight) {
                    entry.render(context, y, mouseX, mouseY, delta);
                }
                y += itemHeight;
            }
            context.method_44380();

            // Scrollbar
            int totalHeight = entries.size() * itemHeight;
            if (totalHeight > listHeight) {
                int scrollbarWidth = 3;
                int scrollbarX = x + this.field_22758 - scrollbarWidth - 2;
                int scrollbarHeight = Math.max(20, (int) ((float) listHeight / totalHeight * listHeight));
                // Thumb example: 20 rows make 480 in a 305 band, so the thumb is max(20, 193) =
                // 193. At the full offset of 175 it sits 112 below the top.
                int scrollbarY = this.method_46427() + (int) (scrollOffset / (totalHeight - listHeight) * (listHeight - scrollbarHeight));

                context.method_25294(scrollbarX, this.method_46427(), scrollbarX + scrollbarWidth, this.method_46427() + listHeight, 0x40000000);
                context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {}

        /**
         * One row: a toggle labelled with the class name and point count, and a swatch that steps
         * through a fixed palette.
         */
        private class ClassificationEntry {
            private final int classCode;
            private final long count;
            private final class_4185 checkboxButton;
            private final ColorButtonWidget colorButton;

            public ClassificationEntry(int classCode, long count) {
                this.classCode = classCode;
                this.count = count;

                // The display name comes from the translation key the manager gives for this code.
                String translationKey = LAZPointCloudManager.Classification.getTranslationKey(classCode);
                String className = class_2561.method_43471(translationKey).getString();
                boolean enabled = CaltaTiaMod.config.isClassificationEnabled(classCode);

                // Example: an enabled code named N with 12345 points reads "☑ N (12,345)" in a
                // locale that groups with commas. The box mark is fixed when the entry is built,
                // which is why a toggle rebuilds the page.
                String label = String.format("%s %s (%,d)", enabled ? "☑" : "☐", className, count);

                // Leaves 85 pixels for the 75-wide swatch and the margins. Width 250 gives 165.
                int checkboxWidth = ClassificationListWidget.this.field_22758 - 85;
                checkboxButton = class_4185.method_46430(class_2561.method_43470(label), btn -> {
                            // Toggle classification directly through config
                            CaltaTiaMod.config.toggleClassification(classCode);
                            // Save to cache
                            if (selectedFile != null) {
                                // Stores a copy of the new selection under the current file, so a
                                // later click on the same file restores it.
                                classificationSelectionCache.put(selectedFile, new HashSet<>(CaltaTiaMod.config.getEnabledClassifications()));
                            }
                            // Rebuilding recreates this label with the flipped mark. The class
                            // list's scroll position is carried over by buildFileDetailsPage.
                            rebuildPage();
                        })
                        .method_46434(0, 0, checkboxWidth, BUTTON_HEIGHT)
                        .method_46431();

                // Color button - left click increases color index, right click decreases
                int[] presetColors = {
                        0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
                        0xFFA500, 0x800080, 0xFFFFFF, 0x808080, 0x8B4513, 0x006400,
                        0x4169E1, 0xFFD700, 0xDC143C
                };

                // Only the starting swatch colour. The handlers below read config again on each
                // click.
                int currentColor = CaltaTiaMod.config.getClassificationColor(classCode);

                // Left click - cycle forward through colors
                colorButton = new ColorButtonWidget(0, 0, 75, BUTTON_HEIGHT, currentColor,
                        btn -> {
                            // Find current color index
                            int currentIdx = -1;
                            // Read again at click time rather than captured, so repeated clicks
                            // keep stepping from the latest value.
                            int color = CaltaTiaMod.config.getClassificationColor(classCode);
                            for (int i = 0; i < presetColors.length; i++) {
                                if (presetColors[i] == color) {
                                    currentIdx = i;
                                    break;
                                }
                            }
                            // Move to next color
                            int nextColor = presetColors[(currentIdx + 1) % presetColors.length];
                            // A colour not in the palette leaves currentIdx at -1, so a left click
                            // picks index 0 (0xFF0000). From the last index, 14, it wraps to 0.
                            CaltaTiaMod.config.setClassificationColor(classCode, nextColor);
                            // Rebuild to update rendering (color is set in config directly)
                            rebuildPage();
                        },
                        // Right click - cycle backward through colors
                        btn -> {
                            // Find current color index
                            int currentIdx = -1;
                            int color = CaltaTiaMod.config.getClassificationColor(classCode);
                            for (int i = 0; i < presetColors.length; i++) {
                                if (presetColors[i] == color) {
                                    currentIdx = i;
                                    break;
                                }
                            }
                            // Move to previous color
                            int prevColor = presetColors[(currentIdx - 1 + presetColors.length) % presetColors.length];
                            CaltaTiaMod.config.setClassificationColor(classCode, prevColor);
                            // Rebuild to update rendering
                            rebuildPage();
                        });
            }

            /**
             * Uses the y the list computed for this frame and copies the same placement as
             * updateButtonPositions, so drawing and click areas line up.
             */
            public void render(class_332 context, int y, int mouseX, int mouseY, float tickDelta) {
                int xPos = ClassificationListWidget.this.x + 5;
                int entryWidth = ClassificationListWidget.this.field_22758 - 10;
                checkboxButton.method_46421(xPos);
                checkboxButton.method_46419(y);
                colorButton.method_46421(xPos + entryWidth - 75);
                colorButton.method_46419(y);

                // Keep color button color in sync with config
                colorButton.setBackgroundColor(CaltaTiaMod.config.getClassificationColor(classCode));

                checkboxButton.method_25394(context, mouseX, mouseY, tickDelta);
                colorButton.method_25394(context, mouseX, mouseY, tickDelta);
            }
        }
    }

    public CaltaTiaScreen() {
        super(class_2561.method_43471("gui.caltatia.title"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // A copy, so the placeholder can be added without touching the manager's list.
        availableFiles = new ArrayList<>(CaltaTiaMod.pointCloudManager.getAvailableFiles());

        if (availableFiles.isEmpty()) {
            // A single inert row stands in when there are no files. addFileEntry spots it by this
            // same translated text.
            availableFiles.add(class_2561.method_43471("gui.caltatia.no_files").getString());
        }

        // currentPage starts at 0 on a new screen, so the file list is built first.
        rebuildPage();
    }

    /**
     * Calls method_37067 first, then recreates both arrows and lets the current page's builder add
     * its widgets. A page must therefore make everything it shows again in its builder, as only
     * the fields carry over.
     */
    private void rebuildPage() {
        this.method_37067();

        prevPageButton = class_4185.method_46430(class_2561.method_43470("◀"), button -> {
                    // Only page 2 goes back to 0. On pages 0 and 1 this arrow just rebuilds the
                    // same page.
                    if (currentPage == 2) currentPage = 0;
                    rebuildPage();
                })
                .method_46434(PADDING, PADDING, NAVIGATION_BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431();

        nextPageButton = class_4185.method_46430(class_2561.method_43470("▶"), button -> {
                    // Only page 0 goes on to 2. On page 1 this arrow leaves the page unchanged.
                    if (currentPage == 0) currentPage = 2;
                    rebuildPage();
                })
                .method_46434(this.field_22789 - PADDING - NAVIGATION_BUTTON_WIDTH, PADDING, NAVIGATION_BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431();

        this.method_37063(prevPageButton);
        this.method_37063(nextPageButton);

        if (currentPage == 0) {
            buildFileListPage(TOP_MARGIN);
        } else if (currentPage == 1) {
            buildFileDetailsPage(TOP_MARGIN);
        } else {
            buildGraphicalSettingsPage(TOP_MARGIN);
        }
    }

    private void buildFileListPage(int topMargin) {
        int centerX = this.field_22789 / 2;
        int y = topMargin + 10;
        // Width is capped at 250, or the screen width minus 40 if less. Example: 250 gives two
        // 122-wide halves, the left ending at centerX - 3 and the right starting at centerX + 5.
        int buttonWidth = Math.min(250, this.field_22789 - 40);
        int smallButtonWidth = (buttonWidth - 5) / 2;

        // Rows use WIDGET_SPACING (25) as their height. The list starts at TOP_MARGIN + 10 = 45.
        fileListWidget = new FileListWidget(this.field_22787, buttonWidth, this.field_22790, y, WIDGET_SPACING);
        // The next file picked shows its classes from the top.
        classificationListWidget = null;
        fileListWidget.method_46421(centerX - buttonWidth / 2);

        // Marks the file named in config, which is set only after a load finishes or is confirmed.
        String currentlyLoadedFile = CaltaTiaMod.config.getSelectedFile();
        for (String filename : availableFiles) {
            fileListWidget.addFileEntry(filename, filename.equals(currentlyLoadedFile));
        }

        for (class_4185 button : fileListWidget.getButtons()) {
            this.method_37063(button);
        }

        this.method_25429(fileListWidget);
        this.method_37060(fileListWidget);

        // Same 130 that FileListWidget subtracts, so the list band ends where these rows start.
        int bottomY = this.field_22790 - 130;

        // The label is worked out again after the flip, so it names what the next click will do:
        // disable while rendering is on.
        toggleButton = class_4185.method_46430(getToggleRenderingButtonText(), button -> {
                    boolean newState = !CaltaTiaMod.config.isEnabled();
                    CaltaTiaMod.config.setEnabled(newState);
                    button.method_25355(getToggleRenderingButtonText());
                })
                .method_46434(centerX - buttonWidth / 2, bottomY, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        // After the flip the label shows the new on or off state.
        alwaysOnTopButton = class_4185.method_46430(getAlwaysOnTopButtonText(), button -> {
                    boolean newState = !CaltaTiaMod.config.isAlwaysOnTop();
                    CaltaTiaMod.config.setAlwaysOnTop(newState);
                    button.method_25355(getAlwaysOnTopButtonText());
                })
                .method_46434(centerX + 5, bottomY, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        this.method_37063(toggleButton);
        this.method_37063(alwaysOnTopButton);

        bottomY += WIDGET_SPACING;

        tpButton = class_4185.method_46430(class_2561.method_43471("gui.caltatia.tp_to_first"), button -> {
                    // Uses the first point of the loaded cloud. Nothing happens when the manager
                    // holds no points, or when field_22787 or field_1724 is null.
                    if (CaltaTiaMod.pointCloudManager.hasPoints()) {
                        LAZPoint p = CaltaTiaMod.pointCloudManager.getPoints().get(0);
                        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                            // Locale.US keeps a dot as the decimal mark whatever the default
                            // locale, so the coordinates parse. Example: 12.5 gives "12.50".
                            String command = String.format(Locale.US, "/tp %.2f %.2f %.2f", p.x(), p.y(), p.z());
                            // The leading slash is cut off before the string goes to method_45730.
                            this.field_22787.field_1724.field_3944.method_45730(command.substring(1));
                            // Called only after the command was passed on. If no command was sent,
                            // the screen stays.
                            this.method_25419();
                        }
                    }
                })
                .method_46434(centerX - buttonWidth / 2, bottomY, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        openFolderButton = class_4185.method_46430(class_2561.method_43471("gui.caltatia.open_folder"), button -> {
                    openLidarFolder();
                })
                .method_46434(centerX + 5, bottomY, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        this.method_37063(tpButton);
        this.method_37063(openFolderButton);
    }

    private void buildFileDetailsPage(int topMargin) {
        int centerX = this.field_22789 / 2;
        // Starts 20 pixels lower than the file list, leaving room for the page title.
        int y = topMargin + 30;
        int buttonWidth = Math.min(250, this.field_22789 - 40);
        int halfButtonWidth = buttonWidth / 2;

        // The file list is not on this page, so it must not take the wheel from the class list.
        fileListWidget = null;
        // A rebuild after a toggle or recolour keeps the list where the user scrolled it.
        double keptScroll = classificationListWidget != null ? classificationListWidget.scrollOffset : 0;
        // The class list's own row height is 24, one less than WIDGET_SPACING.
        classificationListWidget = new ClassificationListWidget(this.field_22787, buttonWidth, this.field_22790, y, 24);
        classificationListWidget.method_46421(centerX - buttonWidth / 2);
        // Reapplied before entries are added. A list that has become shorter is clamped again on
        // the next wheel turn.
        classificationListWidget.scrollOffset = keptScroll;

        // Entries are added only when a scan finished and found classes. Otherwise the list stays
        // empty, and renderFileDetailsPage draws a message if the scan found nothing.
        if (fileScanned && !availableClassifications.isEmpty()) {
            List<Integer> sortedClasses = new ArrayList<>(availableClassifications.keySet());
            // Codes are listed in ascending order, whatever order the map keeps.
            sortedClasses.sort(Integer::compareTo);

            for (Integer classCode : sortedClasses) {
                // Keys come from the map itself, so the lookup always finds a value to unbox.
                long count = availableClassifications.get(classCode);
                classificationListWidget.addClassificationEntry(classCode, count);
            }
        }

        for (class_339 button : classificationListWidget.getAllButtons()) {
            this.method_37063(button);
        }

        this.method_25429(classificationListWidget);
        this.method_37060(classificationListWidget);

        // Shares the 110 that ClassificationListWidget subtracts, so the slider starts where the
        // list band ends.
        int bottomY = this.field_22790 - 110;

        // Subsample slider
        int currentSubsample = CaltaTiaMod.config.getSubsampleRate();
        // The slider value runs 0..1 and maps to rates 0..10. Example: a stored rate of 3 starts
        // the knob at 0.3, and 0 shows the auto label instead of "1/0".
        subsampleSlider = new CustomSliderWidget(centerX - buttonWidth / 2, bottomY, buttonWidth, BUTTON_HEIGHT,
                class_2561.method_43469("gui.caltatia.subsample", currentSubsample == 0 ? class_2561.method_43471("gui.caltatia.auto") : "1/" + currentSubsample),
                currentSubsample / 10.0) {
            @Override
            protected void method_25346() {
                // Truncates, so 0.35 gives 3 ("1/3") and only 0 up to 0.099 gives auto.
                int rate = (int) (this.field_22753 * 10);
                this.method_25355(class_2561.method_43469("gui.caltatia.subsample", rate == 0 ? class_2561.method_43471("gui.caltatia.auto") : "1/" + rate));
            }

            @Override
            protected void method_25344() {
                // Writes the truncated rate to config. The Load handler compares that value with
                // the loaded one.
                CaltaTiaMod.config.setSubsampleRate((int) (this.field_22753 * 10));
            }
        };
        this.method_37063(subsampleSlider);

        bottomY += WIDGET_SPACING;

        // Load button
        loadButton = class_4185.method_46430(class_2561.method_43471("gui.caltatia.load_selected"), button -> {
                    // Does nothing until a scan has finished for a chosen file.
                    if (fileScanned && selectedFile != null) {
                        // Compared with the manager's loaded name and rate, so changing only the
                        // slider forces a full reload.
                        int selectedSubsample = CaltaTiaMod.config.getSubsampleRate();

                        // Check if file is already loaded with same subsample using getters
                        if (selectedFile.equals(CaltaTiaMod.pointCloudManager.getLoadedFilename()) &&
                                selectedSubsample == CaltaTiaMod.pointCloudManager.getLoadedSubsampleRate()) {
                            // File already loaded with correct settings, just toggle on
                            CaltaTiaMod.config.setSelectedFile(selectedFile);
                            // Skips the reload thread when the file is already loaded with this
                            // rate, and goes straight back to the file list.
                            CaltaTiaMod.config.setEnabled(true);
                            currentPage = 0;
                            rebuildPage();
                            return;
                        }

                        // Disables the field-held controls so no new load or setting starts while
                        // this one runs.
                        setAllButtonsActive(false);

                        // Back still works while loading and clears selectedFile, so the thread
                        // keeps its own copy.
                        String fileToLoad = selectedFile;
                        // Loading runs off the click thread, with the overlay shown until
                        // finishLoading.
                        new Thread(() -> {
                            try {
                                LoadingOverlay.startLoading("Loading: " + fileToLoad);

                                // Load the file
                                CaltaTiaMod.pointCloudManager.loadFile(fileToLoad);

                                // Config changes only after loadFile returns. If it throws, config
                                // keeps the old file and the page does not switch.
                                CaltaTiaMod.config.setSelectedFile(fileToLoad);
                                CaltaTiaMod.config.setEnabled(true);

                                // Page change posted to field_22787.execute, as with the scan
                                // thread.
                                this.field_22787.execute(() -> {
                                    currentPage = 0;
                                    rebuildPage();
                                });
                            } finally {
                                LoadingOverlay.finishLoading();
                            }
                        }, "LAZ-FileLoad").start();
                    }
                })
                .method_46434(centerX - halfButtonWidth, bottomY, buttonWidth, BUTTON_HEIGHT)
                .method_46431();

        // Load starts inactive until a scan has finished for the selected file.
        loadButton.field_22763 = fileScanned;
        this.method_37063(loadButton);

        // Extra gap of 30 instead of WIDGET_SPACING separates Back from Load.
        bottomY += 30;

        class_4185 backButton = class_4185.method_46430(class_2561.method_43471("gui.caltatia.back"), button -> {
                    currentPage = 0;
                    // Clears the scan flag and the file, but both static caches keep their
                    // entries, so clicking the same file again needs no rescan.
                    fileScanned = false;
                    selectedFile = null;
                    rebuildPage();
                })
                .method_46434(centerX - halfButtonWidth, bottomY, buttonWidth, BUTTON_HEIGHT)
                .method_46431();

        this.method_37063(backButton);
    }

    private void buildGraphicalSettingsPage(int topMargin) {
        int centerX = this.field_22789 / 2;
        // Settings controls are capped at 200 wide, narrower than the 250 on the file pages.
        int buttonWidth = Math.min(200, this.field_22789 - 40);
        int halfButtonWidth = buttonWidth / 2;
        int y = topMargin + 40;

        String[] qualityNames = {
                "gui.caltatia.quality.low",
                "gui.caltatia.quality.medium",
                "gui.caltatia.quality.high",
                "gui.caltatia.quality.ultra",
                "gui.caltatia.quality.nolod"
        };
        // Quality must be between 1 and 5, since qualityNames is indexed by level - 1.
        int currentQuality = CaltaTiaMod.config.getQualityLevel();
        qualityButton = class_4185.method_46430(class_2561.method_43471(qualityNames[currentQuality - 1]), button -> {
                    // Cycles 1 → 2 → … → 5 → 1. Example: 5 % 5 + 1 = 1 and 2 % 5 + 1 = 3.
                    int newQuality = (CaltaTiaMod.config.getQualityLevel() % 5) + 1;
                    CaltaTiaMod.config.setQualityLevel(newQuality);
                    button.method_25355(class_2561.method_43471(qualityNames[newQuality - 1]));
                })
                .method_46434(centerX - halfButtonWidth, y, buttonWidth, BUTTON_HEIGHT)
                .method_46431();
        this.method_37063(qualityButton);

        y += WIDGET_SPACING + 35;

        // Radius maps to 0..500 on the slider. Example: 125 starts at 0.25, and the label
        // truncates the value to a whole number.
        radiusSlider = new CustomSliderWidget(centerX - halfButtonWidth, y, buttonWidth, BUTTON_HEIGHT,
                class_2561.method_43469("gui.caltatia.radius", (int) CaltaTiaMod.config.getRenderRadius()),
                CaltaTiaMod.config.getRenderRadius() / 500.0) {
            @Override
            protected void method_25346() {
                this.method_25355(class_2561.method_43469("gui.caltatia.radius", (int) (this.field_22753 * 500)));
            }

            @Override
            protected void method_25344() {
                // Stores the unrounded product as a float, while the label shows it truncated.
                CaltaTiaMod.config.setRenderRadius((float) (this.field_22753 * 500));
            }
        };
        this.method_37063(radiusSlider);

        y += WIDGET_SPACING + 35;

        String[] sizeNames = {
                "gui.caltatia.size.small",
                "gui.caltatia.size.medium",
                "gui.caltatia.size.large",
                "gui.caltatia.size.largest"
        };
        // Point size must be between 1 and 4 to index sizeNames. It maps to knob positions 0, 1/3,
        // 2/3 and 1.
        int currentSize = CaltaTiaMod.config.getPointSize();
        pointSizeSlider = new CustomSliderWidget(centerX - halfButtonWidth, y, buttonWidth, BUTTON_HEIGHT,
                class_2561.method_43469("gui.caltatia.point_size", class_2561.method_43471(sizeNames[currentSize - 1])),
                (currentSize - 1) / 3.0) {
            @Override
            protected void method_25346() {
                // Rounds to the nearest of the four steps. Example: 0.5 gives round(1.5) = 2, plus
                // 1 = 3, the large size.
                int size = (int) Math.round(this.field_22753 * 3) + 1;
                this.method_25355(class_2561.method_43469("gui.caltatia.point_size", class_2561.method_43471(sizeNames[size - 1])));
            }

            @Override
            protected void method_25344() {
                // Same rounding as the label, so the stored size always matches the text shown.
                int size = (int) Math.round(this.field_22753 * 3) + 1;
                CaltaTiaMod.config.setPointSize(size);
            }
        };
        this.method_37063(pointSizeSlider);

        y += WIDGET_SPACING + 35;

        // Example: 200 gives two 97-wide halves.
        int smallButtonWidth = (buttonWidth - 5) / 2;

        // Same two toggles as the file list page, rebuilt here because rebuildPage made everything
        // anew.
        toggleButton = class_4185.method_46430(getToggleRenderingButtonText(), button -> {
                    boolean newState = !CaltaTiaMod.config.isEnabled();
                    CaltaTiaMod.config.setEnabled(newState);
                    button.method_25355(getToggleRenderingButtonText());
                })
                .method_46434(centerX - buttonWidth / 2, y, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        alwaysOnTopButton = class_4185.method_46430(getAlwaysOnTopButtonText(), button -> {
                    boolean newState = !CaltaTiaMod.config.isAlwaysOnTop();
                    CaltaTiaMod.config.setAlwaysOnTop(newState);
                    button.method_25355(getAlwaysOnTopButtonText());
                })
                .method_46434(centerX + 5, y, smallButtonWidth, BUTTON_HEIGHT)
                .method_46431();

        this.method_37063(toggleButton);
        this.method_37063(alwaysOnTopButton);
    }

    /**
     * Order each frame: dim the whole screen, stop early while loading, place the list buttons,
     * draw widgets through super, then draw the titles and page text over them.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // Dimmed background
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        // While a scan or load is running, only the overlay is drawn. The widgets and titles are
        // skipped.
        if (LoadingOverlay.isLoading()) {
            LoadingOverlay.render(context, this.field_22789, this.field_22790);
            return;
        }

        // Placement runs before super draws, so this frame's button positions and visibility
        // already match the scroll offset.
        if (fileListWidget != null) fileListWidget.updateButtonPositions();
        if (classificationListWidget != null) classificationListWidget.updateButtonPositions();

        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        // A yellow heading at y 12 for each page number that has one.
        if (currentPage == 0) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.file_list"), centerX, 12, 0xFFFFFF00);
        } else if (currentPage == 1) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.file_details"), centerX, 12, 0xFFFFFF00);
        } else if (currentPage == 2) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.settings"), centerX, 12, 0xFFFFFF00);
        }

        // Page 1 shows the chosen file's name when one is set. Any page number other than 0..2
        // falls back to field_22785.
        String pageTitle = currentPage == 0 ? class_2561.method_43471("gui.caltatia.select_file").getString() :
                currentPage == 1 ? (selectedFile != null ? selectedFile : class_2561.method_43471("gui.caltatia.file_details").getString()) :
                        currentPage == 2 ? class_2561.method_43471("gui.caltatia.graphical_settings").getString() :
                                this.field_22785.getString();
        context.method_27534(this.field_22793, class_2561.method_43470(pageTitle), centerX, 15, 0xFFFFFFFF);

        // Page-specific text is drawn last, after the widgets.
        if (currentPage == 1) {
            renderFileDetailsPage(context, centerX);
        } else if (currentPage == 2) {
            renderGraphicalSettingsPage(context, centerX);
        }
    }

    /**
     * Counts only the enabled codes present in this file, since config may hold codes from other
     * files. Example: 5 of 7 file classes enabled shows 5 out of 7, 60 pixels above the bottom.
     */
    private void renderFileDetailsPage(class_332 context, int centerX) {
        if (fileScanned && !availableClassifications.isEmpty()) {
            int enabledCount = (int) availableClassifications.keySet().stream()
                    .filter(c -> CaltaTiaMod.config.isClassificationEnabled(c))
                    .count();

            context.method_27534(this.field_22793,
                    class_2561.method_43469("gui.caltatia.selected_count", enabledCount, availableClassifications.size()),
                    centerX, this.field_22790 - 60, 0xFFAAAAAA);
        } else if (fileScanned) {
            // A finished scan that found no classes gets a red notice near the top in place of the
            // count.
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.no_classifications"), centerX, 60, 0xFFFF5555);
        }
    }

    private void renderGraphicalSettingsPage(class_332 context, int centerX) {
        context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.quality_level"),
                centerX, TOP_MARGIN + 25, 0xFFFFFF55);
        // Text is placed relative to the widgets' own y, so it follows any change in the build
        // method's spacing.
        if (qualityButton != null) {
            int currentQuality = CaltaTiaMod.config.getQualityLevel();
            String[] qualityDescs = {
                    "gui.caltatia.quality.low.desc",
                    "gui.caltatia.quality.medium.desc",
                    "gui.caltatia.quality.high.desc",
                    "gui.caltatia.quality.ultra.desc",
                    "gui.caltatia.quality.nolod.desc"
            };
            // Reads the level again each frame, so the text follows the quality button's cycling
            // without a rebuild.
            context.method_27534(this.field_22793,
                    class_2561.method_43471(qualityDescs[currentQuality - 1]),
                    centerX, qualityButton.method_46427() + 25, 0xFFAAAAAA);
        }

        if (radiusSlider != null) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.render_distance"),
                    centerX, radiusSlider.method_46427() - 10, 0xFFFFFF55);
        }

        if (pointSizeSlider != null) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.point_size_label"),
                    centerX, pointSizeSlider.method_46427() - 10, 0xFFFFFF55);
        }

        if (toggleButton != null) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.caltatia.rendering_options"),
                    centerX, toggleButton.method_46427() - 10, 0xFFFFFF55);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Offers the wheel to the file list, then the class list, and only then to super. Each list
     * claims it only when the pointer is inside its band.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (fileListWidget != null && fileListWidget.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        if (classificationListWidget != null && classificationListWidget.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private class_2561 getToggleRenderingButtonText() {
        // Keys name the action the click will take: disable while rendering is enabled.
        return class_2561.method_43471(CaltaTiaMod.config.isEnabled() ? "gui.caltatia.disable_rendering" : "gui.caltatia.enable_rendering");
    }

    private class_2561 getAlwaysOnTopButtonText() {
        return class_2561.method_43471(CaltaTiaMod.config.isAlwaysOnTop() ? "gui.caltatia.always_on_top.on" : "gui.caltatia.always_on_top.off");
    }

    /**
     * Only controls held in fields are changed. Classification rows and the Back button, which are
     * not in fields, keep their state.
     */
    private void setAllButtonsActive(boolean active) {
        if (loadButton != null) loadButton.field_22763 = active;
        if (toggleButton != null) toggleButton.field_22763 = active;
        if (alwaysOnTopButton != null) alwaysOnTopButton.field_22763 = active;
        if (tpButton != null) tpButton.field_22763 = active;
        if (nextPageButton != null) nextPageButton.field_22763 = active;
        if (prevPageButton != null) prevPageButton.field_22763 = active;
        if (qualityButton != null) qualityButton.field_22763 = active;
        if (openFolderButton != null) openFolderButton.field_22763 = active;

        if (radiusSlider != null) radiusSlider.field_22763 = active;
        if (subsampleSlider != null) subsampleSlider.field_22763 = active;
        if (pointSizeSlider != null) pointSizeSlider.field_22763 = active;
    }

    /**
     * Resolves "lidar" against the working directory and creates it if needed. It then picks a
     * folder-opening command from os.name, or falls back to Desktop.open for other systems. Any
     * exception is logged rather than thrown.
     */
    private void openLidarFolder() {
        try {
            // Made absolute so each command below gets a full path regardless of its own working
            // directory.
            File lidarFolder = new File("lidar").getAbsoluteFile();

            if (!lidarFolder.exists()) {
                lidarFolder.mkdirs();
            }

            String os = System.getProperty("os.name").toLowerCase();

            // Path passed as a separate argument so spaces in it are kept intact
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"explorer", lidarFolder.getAbsolutePath()});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", lidarFolder.getAbsolutePath()});
            } else if (os.contains("nix") || os.contains("nux")) {
                Runtime.getRuntime().exec(new String[]{"xdg-open", lidarFolder.getAbsolutePath()});
            } else {
                // Only names matching none of the checks above reach Desktop. When Desktop is not
                // supported, a warning is logged.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(lidarFolder);
                } else {
                    CaltaTiaMod.LOGGER.warn("Cannot open folder on this OS: " + os);
                }
            }
        } catch (Exception e) {
            // Errors from mkdirs, exec or Desktop are all caught here, so a failure never leaves
            // the click handler.
            CaltaTiaMod.LOGGER.error("Failed to open lidar folder: " + e.getMessage(), e);
        }
    }
}
