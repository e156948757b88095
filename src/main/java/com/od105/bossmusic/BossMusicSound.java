/*
 * Wraps a Track as a tickable sound placed at the listener with no attenuation, so distance never
 * changes its loudness. Its volume ramps up over the fade-in ticks and, once fadeOut is called,
 * down over the fade-out ticks, after which it stops itself.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** A boss track that fades in when it starts and fades out when it is stopped. */
public class BossMusicSound extends AbstractTickableSoundInstance {
    private final Track track;
    private int fadeInLeft;
    private int fadeOutLeft;
    private boolean stopping;

    public BossMusicSound(Track track) {
        super(SoundEvent.createVariableRangeEvent(track.sound()), track.source(), RandomSource.create());
        this.track = track;
        // Only LOOP mode loops here.
        this.looping = track.musicPlayback().mode() == PlaybackSettings.Mode.LOOP;
        this.delay = 0;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.fadeInLeft = Math.max(0, track.fadeIn());
        // With a fade-in the sound starts at zero volume, which relies on canStartSilent returning
        // true.
        this.volume = fadeInLeft > 0 ? 0.0F : track.volume();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    public Track track() {
        return track;
    }

    public boolean isStopping() {
        return stopping;
    }

    public void fadeOut() {
        if (stopping) return;
        stopping = true;
        float ratio = track.volume() <= 0.0F ? 0.0F : volume / track.volume();
        // Scales the fade-out by the current loudness. With fadeOut 40 at half volume, this gives
        // 20 ticks, and the minimum of 1 still stops the sound on the next tick.
        fadeOutLeft = Math.max(1, Math.round(track.fadeOut() * ratio));
    }

    @Override
    public void tick() {
        if (stopping) {
            fadeOutLeft--;
            if (fadeOutLeft <= 0) {
                volume = 0.0F;
                stop();
                return;
            }
            // Measured against the full fadeOut, so a shortened countdown continues from the
            // present level, with 20 of 40 ticks giving half volume.
            volume = track.volume() * ((float) fadeOutLeft / Math.max(1, track.fadeOut()));
        } else if (fadeInLeft > 0) {
            fadeInLeft--;
            // With fadeIn 20, the first tick leaves 19 and gives 0.05 of the target volume.
            float done = 1.0F - (float) fadeInLeft / Math.max(1, track.fadeIn());
            volume = track.volume() * Mth.clamp(done, 0.0F, 1.0F);
        }
    }
}
