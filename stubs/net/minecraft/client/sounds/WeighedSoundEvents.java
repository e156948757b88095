// Stand-in for Minecraft's WeighedSoundEvents: the files a sound event may play, from sounds.json.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;
    private final List<Sound> sounds;

    public WeighedSoundEvents(Identifier location, List<Sound> sounds) {
        this.location = location;
        this.sounds = List.copyOf(sounds);
    }

    public Identifier getLocation() { return location; }
    public List<Sound> getSounds() { return sounds; }

    /** One file: {@code ns:path} stands for {@code ns:sounds/path.ogg}; a built-in one has a fixed length. */
    public record Sound(Identifier name, boolean stream, int builtInTicks) {
        public Identifier getPath() {
            return Identifier.fromNamespaceAndPath(name.getNamespace(), "sounds/" + name.getPath() + ".ogg");
        }
    }
}
