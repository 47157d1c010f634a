// Stand-in for Minecraft's Text: literals, and translatables resolved through the mod's
// assets/caltatia/lang/en_us.json (a missing key shows the key).
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class class_2561 {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, null);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args);
    }

    public static class_2561 method_43473() {
        return method_43470("");
    }

    public String getString() {
        if (key == null) {
            return literal;
        }
        String pattern = language().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        }
        return shown.length == 0 ? pattern : String.format(pattern, shown);
    }

    /**
     * Only the mod's en_us.json is read, so a vanilla Minecraft key shows as the key itself here,
     * unlike the game; if the file is absent or unreadable, every key does.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try (InputStream in = class_2561.class.getResourceAsStream("/assets/caltatia/lang/en_us.json")) {
                if (in != null) {
                    language = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                }
            } catch (Exception e) {
                System.err.println("Language file unreadable: " + e);
            }
        }
        return language;
    }
}
