package com.od105.bossmusic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A fight theme bound to one boss.
 *
 * <p>Two audio cues can play during an encounter: the boss's main theme and an optional short voice
 * introduction. The voice cue is normally {@link SoundSource#VOICE}, {@link PlaybackSettings.Mode#ONCE} at
 * {@linkplain #DEFAULT_VOICE_VOLUME full volume}.
 *
 * @param file                  file name as written in {@code tracks.json}: {@code "warden.ogg"}
 * @param sound                 sound event of the selected music file
 * @param musicOptions          all configured main-music tracks; one is selected per encounter
 * @param voiceFile             the selected introduction, or {@code null} when this track has no voice cue
 * @param voiceSound            voice sound, or {@code null} when this track has no voice cue
 * @param voiceOptions          all configured voice introductions; one is selected per encounter
 * @param phases                optional main-theme overrides by health and/or synced data
 * @param musicPlayback         how the main theme repeats
 * @param voicePlayback         how the introduction repeats
 * @param voiceVolume           introduction gain, 0 to 1
 * @param voiceSource           mixer slider used by the introduction
 * @param radius                blocks within which the fight starts
 * @param volume                main-theme multiplier of its category slider
 * @param source                {@code music}, {@code record}, {@code master}, {@code ambient}, …
 * @param fadeIn                ticks from silence to full volume (20 per second)
 * @param fadeOut               ticks from ending the fight to silence
 * @param requireLineOfSight    only start while the player can actually see the boss
 * @param muteOtherMusic        silences the mod's own gameplay music and any other client music
 */
public record Track(
		Identifier entity,
		String file,
		Identifier sound,
		List<Track.AudioFile> musicOptions,
		@Nullable String voiceFile,
		@Nullable Identifier voiceSound,
		List<Track.AudioFile> voiceOptions,
		List<Track.Phase> phases,
		PlaybackSettings musicPlayback,
		PlaybackSettings voicePlayback,
		float voiceVolume,
		SoundSource voiceSource,
		double radius,
		float volume,
		SoundSource source,
		int fadeIn,
		int fadeOut,
		boolean requireLineOfSight,
		boolean muteOtherMusic) {

	/**
	 * List.copyOf makes the lists unmodifiable. It throws on a null list or a null element.
	 */
	public Track {
		musicOptions = List.copyOf(musicOptions);
		voiceOptions = List.copyOf(voiceOptions);
		phases = List.copyOf(phases);
	}

	public static final double DEFAULT_RADIUS = 48.0;
	public static final float DEFAULT_VOLUME = 1.0f;
	public static final SoundSource DEFAULT_SOURCE = SoundSource.MUSIC;

	public static final float DEFAULT_VOICE_VOLUME = 1.0f;
	public static final SoundSource DEFAULT_VOICE_SOURCE = SoundSource.VOICE;

	public static final int DEFAULT_FADE_IN = 40;

	public static final int DEFAULT_FADE_OUT = 60;

	/** Chooses the audio cues for a newly engaged target, ignoring phases. */
	public Track selectForEncounter(RandomSource random) {
		// A negative index makes selectForPhase use the base options.
		return selectForPhase(random, -1);
	}

	/** Chooses the main theme and voice cue for the given phase, or the base options when it is negative. */
	public Track selectForPhase(RandomSource random, int phaseIndex) {
		// A non-negative phaseIndex must be below phases.size(). The music list must not be empty,
		// or nextInt(0) throws. TrackList never builds a track or phase without music.
		List<AudioFile> musicCandidates = phaseIndex < 0 ? musicOptions : phases.get(phaseIndex).musicOptions();
		List<AudioFile> voiceCandidates = phaseIndex < 0 ? voiceOptions : phases.get(phaseIndex).voiceOptions();
		AudioFile music = musicCandidates.get(random.nextInt(musicCandidates.size()));
		// No voice candidates means no voice cue, so the voice fields become null.
		AudioFile voice = voiceCandidates.isEmpty() ? null : voiceCandidates.get(random.nextInt(voiceCandidates.size()));
		// The result keeps every option list and phase, so it can be re-selected later. Only the
		// chosen music and voice fields differ from this track.
		return new Track(
				entity,
				music.file(),
				music.sound(),
				musicOptions,
				voice == null ? null : voice.file(),
				voice == null ? null : voice.sound(),
				voiceOptions,
				phases,
				musicPlayback,
				voicePlayback,
				voiceVolume,
				voiceSource,
				radius,
				volume,
				source,
				fadeIn,
				fadeOut,
				requireLineOfSight,
				muteOtherMusic);
	}

	/** A file on disk together with the sound event that resolves to it. */
	public record AudioFile(String file, Identifier sound) {
	}

	/**
	 * @param healthBelow threshold in {@code (0, 1)}, a fraction of maximum health, or NaN when unused
	 * @param when optional boss-entity synced data condition; at least one of this and {@code healthBelow} is set
	 * @param musicOptions fight theme to play, chosen randomly when several exist
	 * @param voiceOptions optional phase cues, chosen randomly when several exist
	 */
	public record Phase(
			double healthBelow,
			@Nullable SyncedDataCondition when,
			List<AudioFile> musicOptions,
			List<AudioFile> voiceOptions) {
		public Phase {
			musicOptions = List.copyOf(musicOptions);
			voiceOptions = List.copyOf(voiceOptions);
		}

		/** Whether the entity has reached this phase. */
		public boolean matches(Entity entity) {
			// A NaN healthBelow means no health condition, so this stays true.
			boolean healthMatches = true;
			if (!Double.isNaN(healthBelow)) {
				// Non-living entities and a maximum health of zero or less never match. This also
				// avoids dividing by zero.
				if (!(entity instanceof LivingEntity living) || living.getMaxHealth() <= 0f) {
					return false;
				}
				// For example, 30 of 100 health gives 0.3, which matches a healthBelow of 0.5.
				// Equality also matches.
				healthMatches = living.getHealth() / living.getMaxHealth() <= healthBelow;
			}
			// When both a threshold and a synced-data condition are set, both must hold.
			return healthMatches && (when == null || when.matches(entity));
		}
	}

	/** Matches an entity synchronized-data slot by id, serializer category, and serialized value. */
	public record SyncedDataCondition(int dataId, @Nullable String type, String equals) {
		/**
		 * A null or blank type accepts any slot type, and type is compared ignoring case. The
		 * value must equal the inspector's string exactly, case included.
		 */
		public boolean matches(Entity entity) {
			SyncedDataInspector.Value value = SyncedDataInspector.value(entity, dataId);
			return value != null
					&& (type == null || type.isBlank() || type.equalsIgnoreCase(value.type()))
					&& equals.equals(value.value());
		}
	}
}
