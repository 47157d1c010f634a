// Stand-in for Minecraft's DrawContext, drawing into an image so the host can save a screenshot.
// Colours are 0xAARRGGBB; as since 1.21.6, text whose alpha byte is 0 is not drawn.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;

public class class_332 {
    public final BufferedImage image;
    private final Graphics2D graphics;
    private final ArrayDeque<Shape> clips = new ArrayDeque<>();

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        if ((color >>> 24) == 0) {
            return;
        }
        String s = text.getString();
        int width = graphics.getFontMetrics().stringWidth(s);
        int baseline = y + graphics.getFontMetrics().getAscent();
        // The shadow is always this grey here, while Minecraft darkens the text's own colour,
        // which matches only for white text.
        graphics.setColor(new Color(0x3F3F3F));
        graphics.drawString(s, centerX - width / 2 + 1, baseline + 1);
        graphics.setColor(new Color(color, true));
        graphics.drawString(s, centerX - width / 2, baseline);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        clips.push(graphics.getClip() == null ? new Rectangle(0, 0, image.getWidth(), image.getHeight()) : graphics.getClip());
        graphics.clipRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_44380() {
        graphics.setClip(clips.pop());
    }
}
