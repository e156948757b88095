/*
 * Plays music and narration on the client for the structure the player is in. The caller stores
 * the structure with setCurrentStructure and calls tick once per client tick. tick compares that
 * structure with activeStructure: a new structure calls enter, which stops the old sounds at once
 * and starts the new track, and a null structure calls leave, which fades the music out.
 * maintainMusic and maintainNarration then restart finished sounds according to each playback
 * mode. While the music plays and is not fading, the silencer is given the current sounds if the
 * track sets muteOtherMusic.
 */
package com.od105.bossmusic;

import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class StructureMusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final StructureTrackList tracks;
    private final RandomSource random = RandomSource.create();
    private final OtherMusicSilencer silencer = new OtherMusicSilencer();
    /**
     * The structure most recently requested by the caller; activeStructure is the one tick last
     * acted on, so the two differ only until the next tick.
     */
    private @Nullable Identifier currentStructure;
    private @Nullable Identifier activeStructure;
    private @Nullable StructureTrack activeTrack;
    private @Nullable StructureMusicSound playing;
    private @Nullable StructureNarrationSound narration;
    /**
     * Set by playMusic and cleared only by resetRepeatState; ONCE mode replays only while this is
     * false.
     */
    private boolean musicStarted;
    private boolean narrationStarted;
    private int musicIntervalLeft;
    private int narrationIntervalLeft;
    /**
     * Counts consecutive ticks in which the sound manager reports the music as inactive; it is
     * cleared whenever the sound is seen playing.
     */
    private int musicInactiveTicks;
    private int narrationInactiveTicks;

    public StructureMusicManager(StructureTrackList tracks) { this.tracks = tracks; }

    public boolean isPlaying() { return this.playing != null && !this.playing.isStopping(); }

    public @Nullable Identifier currentStructure() { return this.currentStructure; }

    public void setCurrentStructure(@Nullable Identifier id) { this.currentStructure = id; }

    public void tick(Minecraft minecraft, boolean bossMusicActive) {
        this.silencer.attach(minecraft);
        // With no player or level, or while boss music is active, leave fades the music out, and
        // the early return keeps the maintain methods from restarting it.
        if (minecraft.player == null || minecraft.level == null || bossMusicActive) { this.leave(minecraft); return; }
        if (this.currentStructure == null) this.leave(minecraft);
        else if (!this.currentStructure.equals(this.activeStructure)) this.enter(minecraft, this.currentStructure);
        this.maintainMusic(minecraft);
        this.maintainNarration(minecraft);
        // The silencer is cleared as soon as there is no music or the music is fading.
        if (this.playing != null && !this.playing.isStopping()) {
            if (this.activeTrack != null && this.activeTrack.muteOtherMusic()) this.silencer.silenceNew(minecraft, this.playing, this.narration);
        }
        else this.silencer.forget();
    }

    private void enter(Minecraft minecraft, Identifier id) {
        // stopNow clears activeStructure, so it must run before the new id is stored.
        this.stopNow(minecraft);
        this.activeStructure = id;
        StructureTrack track = this.tracks.entries().get(id);
        // With no configured track, activeTrack stays null after stopNow, so both maintain methods
        // return without playing anything.
        if (track == null) return;
        this.activeTrack = track;
        this.resetRepeatState();
        this.playMusic(minecraft);
        this.playNarration(minecraft);
        LOGGER.info("[{}] Entered structure {}", "bossmusic", id);
    }

    private void playMusic(Minecraft minecraft) {
        if (this.activeTrack == null) return;
        StructureTrack.Audio audio = this.activeTrack.selectMusic(this.random);
        if (audio == null) return;
        // The vanilla music manager is stopped before structure music starts, so the two never
        // overlap.
        minecraft.getMusicManager().stopPlaying();
        if (this.activeTrack.muteOtherMusic()) this.silencer.silenceAll(minecraft);
        this.playing = new StructureMusicSound(this.activeTrack, audio);
        minecraft.getSoundManager().play(this.playing);
        // A started flag that stays true stops ONCE mode from replaying the track while the player
        // remains in the structure.
        this.musicStarted = true;
        this.musicInactiveTicks = 0;
    }

    private void playNarration(Minecraft minecraft) {
        if (this.activeTrack == null) return;
        StructureTrack.Audio audio = this.activeTrack.selectNarration(this.random);
        if (audio == null) return;
        this.narration = new StructureNarrationSound(this.activeTrack, audio);
        minecraft.getSoundManager().play(this.narration);
        this.narrationStarted = true;
        this.narrationInactiveTicks = 0;
    }

    private void leave(Minecraft minecraft) {
        // Returns early when nothing is active, so calling leave on every tick outside a structure
        // costs nothing.
        if (this.activeStructure == null) return;
        this.activeStructure = null;
        this.activeTrack = null;
        // Music fades out through its own tick, while narration is cut off at once. The fading
        // instance stays in playing, so isPlaying reports false.
        if (this.playing != null && !this.playing.isStopping()) this.playing.fadeOut();
        if (this.narration != null) {
            minecraft.getSoundManager().stop(this.narration);
            this.narration = null;
        }
    }

    /**
     * Stops both sounds without fading and clears all track and repeat state.
     */
    public void stopNow(Minecraft minecraft) {
        if (this.playing != null) {
            minecraft.getSoundManager().stop(this.playing);
            this.playing = null;
        }
        if (this.narration != null) {
            minecraft.getSoundManager().stop(this.narration);
            this.narration = null;
        }
        this.activeStructure = null;
        this.activeTrack = null;
        this.resetRepeatState();
        this.silencer.forget();
    }

    private void maintainMusic(Minecraft minecraft) {
        if (this.activeTrack == null || this.activeTrack.music().isEmpty()) return;
        // The sound is still audible, so the inactivity count starts over.
        if (this.playing != null && minecraft.getSoundManager().isActive(this.playing)) { this.musicInactiveTicks = 0; return; }
        // Tolerate a few ticks of inactivity before treating the sound as finished
        if (this.playing != null && ++this.musicInactiveTicks <= 5) return;
        // The sound is treated as finished on the sixth consecutive inactive tick. INTERVAL mode
        // then sets its countdown to intervalTicks.
        if (this.playing != null) {
            this.playing = null;
            this.musicInactiveTicks = 0;
            if (this.activeTrack.musicPlayback().mode() == PlaybackSettings.Mode.INTERVAL) this.musicIntervalLeft = this.activeTrack.musicPlayback().intervalTicks();
        }
        // The INTERVAL conditions short-circuit, so the countdown only decrements when it is still
        // positive. With intervalTicks 3, the finishing call leaves the countdown at 2, the next
        // call leaves it at 1, and the third call reaches 0 and plays. An interval of 0 plays
        // immediately.
        boolean ready = switch (this.activeTrack.musicPlayback().mode()) {
            case ONCE -> !this.musicStarted;
            case LOOP -> true;
            case INTERVAL -> !this.musicStarted || this.musicIntervalLeft <= 0 || --this.musicIntervalLeft <= 0;
        };
        if (ready) this.playMusic(minecraft);
    }

    /**
     * Same logic as maintainMusic, using the narration list, narration settings and narration
     * counters.
     */
    private void maintainNarration(Minecraft minecraft) {
        if (this.activeTrack == null || this.activeTrack.narration().isEmpty()) return;
        if (this.narration != null && minecraft.getSoundManager().isActive(this.narration)) { this.narrationInactiveTicks = 0; return; }
        if (this.narration != null && ++this.narrationInactiveTicks <= 5) return;
        if (this.narration != null) {
            this.narration = null;
            this.narrationInactiveTicks = 0;
            if (this.activeTrack.narrationPlayback().mode() == PlaybackSettings.Mode.INTERVAL) this.narrationIntervalLeft = this.activeTrack.narrationPlayback().intervalTicks();
        }
        boolean ready = switch (this.activeTrack.narrationPlayback().mode()) {
            case ONCE -> !this.narrationStarted;
            case LOOP -> true;
            case INTERVAL -> !this.narrationStarted || this.narrationIntervalLeft <= 0 || --this.narrationIntervalLeft <= 0;
        };
        if (ready) this.playNarration(minecraft);
    }

    /**
     * Called on entering a track and by stopNow, so each new track starts in ONCE or INTERVAL mode
     * as if it had never played.
     */
    private void resetRepeatState() {
        this.musicStarted = false;
        this.narrationStarted = false;
        this.musicIntervalLeft = 0;
        this.narrationIntervalLeft = 0;
        this.musicInactiveTicks = 0;
        this.narrationInactiveTicks = 0;
    }
}
