// Stand-in for Minecraft's SliderWidget: a click sets the value from the mouse x.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // The full width maps to 0–1 and method_25344 runs even when the value is unchanged;
        // Minecraft's slider leaves 4 pixels at each end and applies only a changed value.
        field_22753 = Math.max(0, Math.min(1, (click.comp_4798() - method_46426()) / field_22758));
        method_25344();
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF202020);
        int handle = x + (int) (field_22753 * (field_22758 - 8));
        context.method_25294(handle, y, handle + 8, y + field_22759, 0xFFC0C0C0);
        context.method_27534(null, method_25369(), x + field_22758 / 2, y + (field_22759 - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
