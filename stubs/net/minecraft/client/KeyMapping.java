// Stand-in for Minecraft's KeyMapping: a named key that counts its clicks.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    public String getName() { return name; }
    public int getDefaultKey() { return defaultKey; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of this key, as the window reports it. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.defaultKey == key) mapping.clickCount++;
        }
    }

    /** Puts a registered mapping in the options' key list. */
    public static void add(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public static List<KeyMapping> all() { return List.copyOf(ALL); }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
