// Stand-in for Minecraft's Screen: drawables rendered in order, clicks and scrolls handed to the
// children in order (the first that takes one wins).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected final class_2561 field_22785;
    private final List<class_339> drawables = new ArrayList<>();
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Host side: sizes the screen and builds its widgets. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public List<class_339> method_25396() {
        return children;
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    protected <T extends class_339> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_339> T method_25429(T widget) {
        children.add(widget);
        return widget;
    }

    protected <T extends class_339> T method_37060(T widget) {
        drawables.add(widget);
        return widget;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Each child is offered the scroll in turn, unlike Minecraft's screen, which offers it only to
     * the element under the mouse.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_339 child : new ArrayList<>(children)) {
            if (child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A child that takes the click is not made focused or dragging here, as Minecraft's screen
     * does.
     */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : new ArrayList<>(children)) {
            if (child.method_25402(click, doubled)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }
}
