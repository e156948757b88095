package com.od105.bossmusic;

import java.util.Objects;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

/**
 * Voice layer of a track, played relative to the listener without attenuation.
 * Source, volume and looping come from the track's voice settings.
 */
public class BossIntroSound extends AbstractTickableSoundInstance {

    /**
     * requireNonNull throws when the track has no voice sound, so callers must check that before
     * constructing.
     */
    public BossIntroSound(Track track) {
        super(SoundEvent.createVariableRangeEvent(
                        Objects.requireNonNull(track.voiceSound())),
                track.voiceSource(), RandomSource.create());
        this.looping = track.voicePlayback().mode() == PlaybackSettings.Mode.LOOP;
        this.delay = 0;
        // Relative, with no attenuation, so loudness stays constant as the player moves.
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = track.voiceVolume();
    }

    @Override
    public void tick() {
        // Looping is fixed in the constructor; nothing changes per tick.
    }
}
