/*
 * Immutable per-structure audio settings: the music and narration clip lists, their playback
 * settings, volumes, sound sources, fade lengths in ticks, and whether to mute other music. Clips
 * are picked uniformly at random.
 */
package com.od105.bossmusic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public record StructureTrack(Identifier structure, List<Audio> music, List<Audio> narration,
                             PlaybackSettings musicPlayback, PlaybackSettings narrationPlayback,
                             float volume, SoundSource source, float narrationVolume,
                             SoundSource narrationSource, int fadeIn, int fadeOut,
                             boolean muteOtherMusic) {
    public StructureTrack {
        music = List.copyOf(music);
        narration = List.copyOf(narration);
    }

    public @Nullable Audio selectMusic(RandomSource random) {
        // Returns null for an empty list, which callers treat as nothing to play. With three
        // clips, nextInt(3) picks an index from 0 to 2.
        return music.isEmpty() ? null : music.get(random.nextInt(music.size()));
    }

    public @Nullable Audio selectNarration(RandomSource random) {
        return narration.isEmpty() ? null : narration.get(random.nextInt(narration.size()));
    }

    /**
     * The sound instances read only sound, the sound event id.
     */
    public record Audio(String file, Identifier sound) {}
}
