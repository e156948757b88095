/*
 * A music sound for a structure track that plays at the listener, with no position and no distance
 * falloff. Its volume ramps linearly per tick, rising from 0 over fadeIn ticks, and fadeOut
 * switches it into a descending ramp that ends with stop. It loops only when the track's music
 * mode is LOOP.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class StructureMusicSound extends AbstractTickableSoundInstance {
    private final StructureTrack track;
    private int fadeInLeft;
    private int fadeOutLeft;
    private boolean stopping;

    public StructureMusicSound(StructureTrack track, StructureTrack.Audio audio) {
        super(SoundEvent.createVariableRangeEvent(audio.sound()), track.source(), RandomSource.create());
        this.track = track;
        this.looping = track.musicPlayback().mode() == PlaybackSettings.Mode.LOOP;
        this.delay = 0;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.fadeInLeft = Math.max(0, track.fadeIn());
        this.volume = this.fadeInLeft > 0 ? 0.0F : track.volume();
    }

    /**
     * Allows the sound to start at volume 0, which is its volume during a fade-in.
     */
    @Override public boolean canStartSilent() { return true; }
    public boolean isStopping() { return this.stopping; }
    public void fadeOut() {
        if (this.stopping) return;
        this.stopping = true;
        // The fade length is scaled by the current loudness. With track volume 1.0, fadeOut 40 and
        // a current volume of 0.5, the fade lasts 20 ticks. The value is at least 1, so stop
        // always runs on a later tick.
        float progress = this.track.volume() <= 0.0F ? 0.0F : this.volume / this.track.volume();
        this.fadeOutLeft = Math.max(1, Math.round(this.track.fadeOut() * progress));
    }

    @Override
    public void tick() {
        if (this.stopping) {
            if (--this.fadeOutLeft <= 0) {
                this.volume = 0.0F;
                stop();
            } else this.volume = this.track.volume() * (this.fadeOutLeft / (float) Math.max(1, this.track.fadeOut()));
        } else if (this.fadeInLeft > 0) {
            --this.fadeInLeft;
            // With fadeIn 20, the first tick leaves 19 remaining, so the volume is 5% of the track
            // volume.
            float progress = 1.0F - this.fadeInLeft / (float) Math.max(1, this.track.fadeIn());
            this.volume = this.track.volume() * Mth.clamp(progress, 0.0F, 1.0F);
        }
    }
}
