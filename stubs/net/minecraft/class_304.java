// Stand-in for Minecraft's KeyBinding: queued presses of its key, consumed one at a time.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, class_304> BY_CODE = new HashMap<>();

    private final int code;
    private int timesPressed;

    /**
     * Ignores the translation key, type and category, which Minecraft keeps.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
        BY_CODE.put(code, this);
    }

    /** Host side: the key with this GLFW code went down. */
    public static void onKeyPressed(int code) {
        class_304 binding = BY_CODE.get(code);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public static class class_11900 {
        public static final class_11900 field_62556 = new class_11900();
    }
}
