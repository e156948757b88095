// Stand-in for Minecraft's ClientAdvancements: the progress the server sent.
// As Mixin does at run time, it implements the mod's accessor over its real field.
package net.minecraft.client.multiplayer;

import com.od105.bossmusic.mixin.ClientAdvancementsAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;

public class ClientAdvancements implements ClientAdvancementsAccessor {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    @Override
    public Map<AdvancementHolder, AdvancementProgress> bossmusic$getProgress() {
        return progress;
    }

    /** The server's update: the advancement is done. */
    public void grant(Identifier id) {
        progress.computeIfAbsent(new AdvancementHolder(id), holder -> new AdvancementProgress()).grant();
    }
}
