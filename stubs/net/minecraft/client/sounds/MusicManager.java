// Stand-in for Minecraft's MusicManager: vanilla background music on the MUSIC slider.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class MusicManager {
    public static final Identifier GAME_MUSIC = Identifier.withDefaultNamespace("music.game");
    private final SoundManager sounds;
    private SoundInstance currentMusic;

    public MusicManager(SoundManager sounds) {
        this.sounds = sounds;
    }

    public void startPlaying() {
        stopPlaying();
        // Always music.game at a fixed volume; the game's MusicManager picks its music by
        // situation as it ticks.
        currentMusic = new SimpleSoundInstance(GAME_MUSIC, SoundSource.MUSIC, 1.0F, true, 0, 0, 0);
        sounds.play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            sounds.stop(currentMusic);
            currentMusic = null;
        }
    }
}
