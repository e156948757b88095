package com.od105.bossmusic;

import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/** Turns entity proximity into a payload on the built-in music slot and silences it when clear. */
public class BossMusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks a rule may be missing before the payload actually stops (two seconds). */
    private static final int GRACE_TICKS = 40;

    private final TrackList tracks;
    private final OtherMusicSilencer silencer = new OtherMusicSilencer();
    private final RandomSource random = RandomSource.create();
    @Nullable
    private BossMusicSound playing;
    @Nullable
    private BossIntroSound voicePlaying;
    /** Which rule has had its voice line already, so it is introduced once. */
    @Nullable
    private Identifier introducedEntity;
    /** The track currently holding the stage for the active rule. */
    @Nullable
    private Track encounterTrack;
    /**
     * -1 means no phase has been chosen yet. It matches the "no phase matched" result of phaseFor.
     */
    private int currentPhase = -1;
    private int missingTicks;
    private boolean verifyNextTick;
    private int inactiveTicks;
    private int voiceInactiveTicks;
    private int musicIntervalLeft;
    private int voiceIntervalLeft;
    private boolean musicStarted;
    private boolean voiceStarted;

    public BossMusicManager(TrackList tracks) {
        this.tracks = tracks;
    }

    public boolean isPlaying() {
        return playing != null && !playing.isStopping();
    }

    public boolean isEncounterActive() {
        return encounterTrack != null;
    }

    /**
     * Order matters. start may begin a sound this tick, the activity checks below then judge it,
     * and the silencer runs last so it sees the final playing and voice sounds.
     */
    public void tick(Minecraft minecraft) {
        silencer.attach(minecraft);

        LocalPlayer player = minecraft.player;
        // Without a player, level or any track, everything stops at once with no fade and no grace
        // period.
        if (player == null || minecraft.level == null || tracks.isEmpty()) {
            stopNow(minecraft);
            return;
        }

        Match nearest = findNearest(minecraft.level, player);
        if (nearest != null) {
            missingTicks = 0;
            start(minecraft, nearest);
        } else if (++missingTicks > GRACE_TICKS) {
            if (playing != null && !playing.isStopping()) {
                playing.fadeOut();
            }
            stopVoice(minecraft);
            introducedEntity = null;
            encounterTrack = null;
            currentPhase = -1;
            resetRepeatState();
        }

        // Checked one tick after play. Dropping the reference lets start decide again under the
        // track's repeat mode.
        if (verifyNextTick) {
            verifyNextTick = false;
            if (playing != null && !minecraft.getSoundManager().isActive(playing)) {
                LOGGER.warn("[{}] The engine refused '{}'. Check that the music slider is not at zero and that the file is Ogg Vorbis.",
                        "bossmusic", playing.track().file());
                playing = null;
            }
        }

        if (playing != null && playing.isStopped()) {
            playing = null;
        }

        // A sound reported inactive for more than 5 ticks in a row counts as finished. This is how
        // a non-looping track's end is detected.
        if (playing != null && !minecraft.getSoundManager().isActive(playing)) {
            if (++inactiveTicks > 5) {
                playing = null;
                inactiveTicks = 0;
                // Interval mode waits its gap before the track may start again.
                if (encounterTrack != null
                        && encounterTrack.musicPlayback().mode() == PlaybackSettings.Mode.INTERVAL) {
                    musicIntervalLeft = encounterTrack.musicPlayback().intervalTicks();
                }
            }
        } else {
            inactiveTicks = 0;
        }

        maintainVoice(minecraft);

        // Other music is held down only while our own track is playing, not fading, and asks for
        // it.
        if (playing != null && !playing.isStopping() && playing.track().muteOtherMusic()) {
            silencer.silenceNew(minecraft, playing, voicePlaying);
        } else {
            silencer.forget();
        }
    }

    /** The closest in-range match among the living entities, with line of sight where the rule requires it. */
    @Nullable
    private Match findNearest(ClientLevel level, LocalPlayer player) {
        Match best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.entitiesForRendering()) {
            if (!entity.isAlive() || entity == player) continue;
            Track track = tracks.byEntity().get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
            if (track == null) continue;

            double distance = entity.distanceToSqr(player);
            // Squared distances are compared, so a radius of 16 allows up to 256. An equal
            // distance keeps the entity found first.
            if (distance > track.radius() * track.radius() || distance >= bestDistance) continue;
            if (track.requireLineOfSight() && !player.hasLineOfSight(entity)) continue;
            if (entity instanceof LivingEntity livingEntity && livingEntity.isDeadOrDying()) continue;

            // The phase may be -1 when no phase condition matches.
            best = new Match(track, phaseFor(entity, track));
            bestDistance = distance;
        }
        return best;
    }

    private void start(Minecraft minecraft, Match match) {
        Track configuredTrack = match.track();

        // An entity other than the one last introduced starts over from the first phase.
        boolean needsIntroduction = !configuredTrack.entity().equals(introducedEntity);
        if (needsIntroduction) {
            currentPhase = -1;
        }

        // Phases only advance. A boss losing rank mid-fight never un-escalates the track.
        int nextPhase = Math.max(currentPhase, match.phaseIndex());
        boolean phaseChanged = !needsIntroduction && nextPhase > currentPhase;

        // A new encounter or phase picks its track up front.
        if (needsIntroduction || phaseChanged || encounterTrack == null) {
            // The random pick is fixed for the whole phase. It is redone only on a new entity, a
            // higher phase, or after a reset.
            encounterTrack = configuredTrack.selectForPhase(random, nextPhase);
            currentPhase = nextPhase;
            stopVoice(minecraft);
            resetRepeatState();
        }
        Track track = encounterTrack;
        // Only these start the voice line. Repeats sail through on timers instead.
        boolean needsVoice = needsIntroduction || phaseChanged;

        if (playing != null && !playing.isStopping()) {
            // The same sound is already playing, so it is not restarted. Only the voice line may
            // start.
            if (playing.track().sound().equals(track.sound())) {
                musicStarted = true;
                if (needsVoice) {
                    playVoice(minecraft, track);
                    introducedEntity = track.entity();
                }
                return;
            }
            // The old track fades by itself. The reference is replaced below, so the old and new
            // tracks overlap during the fade.
            playing.fadeOut();
        }

        // Music held back by its repeat mode still lets a due voice line play.
        if (!musicReady(track)) {
            if (needsVoice) {
                playVoice(minecraft, track);
                introducedEntity = track.entity();
            }
            return;
        }

        minecraft.getMusicManager().stopPlaying();
        if (track.muteOtherMusic() && !phaseChanged) {
            // A phase change keeps the existing mute, never re-deafen the whole session.
            silencer.silenceAll(minecraft);
        }
        playing = new BossMusicSound(track);
        minecraft.getSoundManager().play(playing);
        musicStarted = true;
        if (needsVoice) {
            playVoice(minecraft, track);
            introducedEntity = track.entity();
        }
        verifyNextTick = true;
        LOGGER.info("[{}] Playing '{}' for {}", "bossmusic", track.file(), track.entity());
    }

    /**
     * Stops at once without a fade and clears every piece of encounter state, including the grace
     * counter.
     */
    public void stopNow(Minecraft minecraft) {
        if (playing != null) {
            minecraft.getSoundManager().stop(playing);
            playing = null;
        }
        stopVoice(minecraft);
        introducedEntity = null;
        encounterTrack = null;
        currentPhase = -1;
        resetRepeatState();
        silencer.forget();
        missingTicks = 0;
    }

    /** Starts the voice line over the music, replacing any one already playing. */
    private void playVoice(Minecraft minecraft, Track track) {
        stopVoice(minecraft);
        // The previous line is always cut, even when the new track has no voice. A missing or
        // silent voice leaves voiceStarted unchanged.
        if (track.voiceSound() == null || track.voiceVolume() <= 0.0F) {
            return;
        }
        voicePlaying = new BossIntroSound(track);
        minecraft.getSoundManager().play(voicePlaying);
        voiceStarted = true;
        voiceInactiveTicks = 0;
        LOGGER.info("[{}] Introducing {} with '{}'",
                "bossmusic", track.entity(), track.voiceFile());
    }

    private void stopVoice(Minecraft minecraft) {
        if (voicePlaying != null) {
            minecraft.getSoundManager().stop(voicePlaying);
            voicePlaying = null;
        }
        voiceInactiveTicks = 0;
    }

    /** Decides, each time a track is about to start, whether playing it now is allowed. */
    private boolean musicReady(Track track) {
        if (!musicStarted) {
            return true;
        }
        return switch (track.musicPlayback().mode()) {
            case LOOP -> true;
            case ONCE -> false;
            case INTERVAL -> musicIntervalLeft <= 0 || --musicIntervalLeft <= 0;
        };
    }

    /** Keeps the spoken intro going in line with its own repeat setting. */
    private void maintainVoice(Minecraft minecraft) {
        if (encounterTrack == null || encounterTrack.voiceSound() == null) {
            return;
        }
        if (voicePlaying != null && minecraft.getSoundManager().isActive(voicePlaying)) {
            voiceInactiveTicks = 0;
            return;
        }
        if (voicePlaying != null && ++voiceInactiveTicks <= 5) {
            return;
        }
        if (voicePlaying != null) {
            voicePlaying = null;
            voiceInactiveTicks = 0;
            if (encounterTrack.voicePlayback().mode() == PlaybackSettings.Mode.INTERVAL) {
                voiceIntervalLeft = encounterTrack.voicePlayback().intervalTicks();
            }
        }
        // The first intro already played with the introduction, repeats are governed here.
        boolean ready = !voiceStarted || switch (encounterTrack.voicePlayback().mode()) {
            case LOOP -> true;
            case ONCE -> false;
            case INTERVAL -> voiceIntervalLeft <= 0 || --voiceIntervalLeft <= 0;
        };
        if (ready) {
            playVoice(minecraft, encounterTrack);
        }
    }

    private void resetRepeatState() {
        musicStarted = false;
        voiceStarted = false;
        musicIntervalLeft = 0;
        voiceIntervalLeft = 0;
        inactiveTicks = 0;
        voiceInactiveTicks = 0;
    }

    /** The highest configured phase the entity matches, or -1 when none matches. */
    static int phaseFor(Entity entity, Track track) {
        int phase = -1;
        for (int i = 0; i < track.phases().size(); i++) {
            if (track.phases().get(i).matches(entity)) {
                phase = i;
            }
        }
        return phase;
    }

    private record Match(Track track, int phaseIndex) {}
}
