/*
 * Plays a one-shot sound positioned relative to the listener, with no distance falloff and its
 * volume clamped to 0..1.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Non-attenuated preview sound played relative to the listener. */
public final class StudioPreviewSound extends AbstractTickableSoundInstance {
    public StudioPreviewSound(Identifier sound, SoundSource source, float volume) {
        super(SoundEvent.createVariableRangeEvent(sound), source, RandomSource.create());
        this.looping = false; this.delay = 0; this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = Math.max(0f, Math.min(1f, volume));
    }
    /**
     * Empty, so volume and position stay fixed while the sound plays.
     */
    @Override public void tick() { }
}
