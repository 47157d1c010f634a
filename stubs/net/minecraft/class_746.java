// Stand-in for Minecraft's ClientPlayerEntity: keeps the last action-bar message.
package net.minecraft;

public class class_746 {
    public final class_634 field_3944 = new class_634();
    public String lastActionBar;

    public void method_7353(class_2561 message, boolean overlay) {
        // Chat messages, with overlay false, are dropped here; Minecraft shows them in chat.
        if (overlay) {
            lastActionBar = message.getString();
        }
    }
}
