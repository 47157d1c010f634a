/*
 * Holds one static, shared progress display: startLoading resets the state and stamps the start
 * time, updateProgress sets the fraction and sub-task text, and finishLoading hides it. render
 * draws nothing unless a load is active; otherwise it draws a dimmed backdrop, the task title, a
 * 200×20 bar, a percentage, an optional sub-task line and the elapsed seconds.
 */
package com.caltatia;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Loading overlay that shows progress when LAZ file is being processed
 */
public class LoadingOverlay {
    private static boolean isLoading = false;
    private static String currentTask = "";
    private static float progress = 0f;
    private static String subTask = "";
    /**
     * startTime is written only by startLoading, and finishLoading leaves it alone; it is read
     * only while loading.
     */
    private static long startTime = 0;
    
    public static void startLoading(String task) {
        isLoading = true;
        currentTask = task;
        progress = 0f;
        subTask = "";
        startTime = System.currentTimeMillis();
    }
    
    /**
     * isLoading is not touched here, and startLoading resets progress to 0, so values stored
     * before startLoading are discarded.
     */
    public static void updateProgress(float newProgress, String newSubTask) {
        progress = class_3532.method_15363(newProgress, 0f, 1f);
        subTask = newSubTask;
    }
    
    public static void finishLoading() {
        isLoading = false;
        currentTask = "";
        progress = 0f;
        subTask = "";
    }
    
    public static boolean isLoading() {
        return isLoading;
    }
    
    public static void render(class_332 context, int width, int height) {
        // Early return, so callers may invoke render every frame.
        if (!isLoading) return;
        
        // Semi-transparent background
        context.method_25294(0, 0, width, height, 0xCC000000);
        
        class_310 client = class_310.method_1551();
        int centerX = width / 2;
        int centerY = height / 2;
        
        // Main task text
        context.method_27534(client.field_1772, 
            class_2561.method_43470(currentTask), 
            centerX, centerY - 30, 
            0xFFFFFF00);
        
        // Progress bar background
        int barWidth = 200;
        int barHeight = 20;
        // The bar is centred on centerX: a width of 400 gives centerX 200 and barX 100.
        int barX = centerX - barWidth / 2;
        int barY = centerY - 5;
        
        // A white rectangle 1 px larger on every side is drawn first, then the black interior over
        // it, which leaves a 1 px border; reversing the order would hide the border.
        context.method_25294(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFFFFFFFF);
        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF000000);
        
        // Progress bar fill
        int fillWidth = (int)(barWidth * progress);
        // The filled width is derived from progress: progress 0.5 gives 100 of the 200 px, and
        // progress 0 gives zero width.
        context.method_25296(barX, barY, barX + fillWidth, barY + barHeight, 
            0xFF00AA00, 0xFF00FF00);
        
        // Progress percentage
        String percentText = String.format("%.0f%%", progress * 100);
        // "%.0f" rounds: progress 0.456 shows as "46%".
        context.method_27534(client.field_1772, 
            class_2561.method_43470(percentText), 
            centerX, barY + 5, 
            0xFFFFFFFF);
        
        // Sub-task text
        if (!subTask.isEmpty()) {
            context.method_27534(client.field_1772, 
                class_2561.method_43470(subTask), 
                centerX, centerY + 25, 
                0xFFCCCCCC);
        }
        
        // Elapsed time
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        // Integer division truncates to whole seconds: 2999 ms shows as 2.
        context.method_27534(client.field_1772, 
            class_2561.method_43469("gui.caltatia.elapsed", elapsed), 
            centerX, centerY + 40, 
            0xFFAAAAAA);
    }
}
