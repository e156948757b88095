/*
 * Plays one narration file relative to the listener with no attenuation, so its loudness does not
 * depend on position; the category and volume come from the narration entry.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

public final class BookNarrationSound extends AbstractTickableSoundInstance {
    public BookNarrationSound(BookNarration narration, BookNarration.Audio audio) {
        super(SoundEvent.createVariableRangeEvent(audio.sound()), narration.source(), RandomSource.create());
        // Only LOOP mode loops in the sound system itself; ONCE and INTERVAL repeats happen when
        // the manager sees this sound become inactive.
        this.looping = narration.playback().mode() == PlaybackSettings.Mode.LOOP;
        this.delay = 0;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = narration.volume();
    }

    @Override
    public void tick() {
        // Repeats and intervals are handled by BookNarrationManager.
    }
}
