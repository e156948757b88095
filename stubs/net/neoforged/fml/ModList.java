// Stand-in for FML's ModList: which mods the launcher loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /**
     * FML's ModList has no such method; there the loader alone fixes the set.
     */
    public void add(String modId) { loaded.add(modId); }
}
