// Stand-in for Minecraft's Pack: a discovered pack whose pack.mcmeta was read.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;

public class Pack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta through the primary resources; a pack whose meta can't be read is left out (null). */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        try (PackResources primary = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = primary.getRootResource("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            JsonObject pack;
            try (InputStream in = meta.get()) {
                pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            }
            // Only a plain-string description is read: an object or array description throws and
            // drops the pack, where Minecraft decodes any text component and also reads the pack's
            // format and requested features.
            Component description = Component.literal(pack.get("description").getAsString());
            return new Pack(location, resources, new Metadata(description), selectionConfig);
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public Metadata metadata() { return metadata; }
    public boolean isRequired() { return selectionConfig.required(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description) {
    }

    public enum Position {
        TOP, BOTTOM
    }
}
