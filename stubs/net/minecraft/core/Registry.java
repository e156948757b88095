// Stand-in for Minecraft's Registry: ids to values, with tags the stand-in game can fill.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();
    private final Map<Identifier, Set<Identifier>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(Identifier id, V value) {
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        // A repeated id or value silently replaces the earlier holder, while the game's registry
        // rejects a duplicate key and refuses entries once frozen.
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    @Nullable
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Nullable
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    /** Adds an id to a tag, as a data pack's tag file would. */
    public void tag(Identifier tag, Identifier id) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(id);
    }

    boolean isTagged(Identifier id, TagKey<T> tag) {
        return tags.getOrDefault(tag.location(), Set.of()).contains(id);
    }

    public boolean isTagged(T value, TagKey<T> tag) {
        Identifier id = getKey(value);
        return id != null && isTagged(id, tag);
    }
}
