/*
 * A narration sound for a structure track that plays at the listener on the track's narration
 * source, at a fixed narrationVolume. It loops only in LOOP mode.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

public final class StructureNarrationSound extends AbstractTickableSoundInstance {
    public StructureNarrationSound(StructureTrack track, StructureTrack.Audio audio) {
        super(SoundEvent.createVariableRangeEvent(audio.sound()), track.narrationSource(), RandomSource.create());
        this.looping = track.narrationPlayback().mode() == PlaybackSettings.Mode.LOOP;
        this.delay = 0;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = track.narrationVolume();
    }
    /**
     * Nothing changes per tick; the manager stops narration directly instead of fading it.
     */
    @Override public void tick() {}
}
