// Stand-in for Minecraft's SimpleSoundInstance: a plain sound, as vanilla music and other mods play them.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, boolean relative,
            double x, double y, double z) {
        super(location, source, RandomSource.create());
        this.volume = volume;
        this.relative = relative;
        this.attenuation = relative ? Attenuation.NONE : Attenuation.LINEAR;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
