/*
 * Immutable description of one music rule: its identity, owning pack metadata, scheduling numbers,
 * the condition that triggers it, and an audio spec built from four stages (intro, body, outro,
 * stinger), each holding a list of files. The compact constructors copy the incoming set and
 * lists, so later changes to the caller's collections do not reach a rule.
 */
package com.od105.bossmusic;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public record AudioRule(
	Identifier id,
	PackMetadata pack,
	int priority,
	int order,
	String exclusiveGroup,
	int activationDelayTicks,
	int cooldownTicks,
	int minimumActiveTicks,
	RuleCondition condition,
	AudioSpec audio
) {
	public record PackMetadata(
		String id,
		String name,
		String author,
		String version,
		String description,
		String license,
		String source
	) {
	}

	public record AudioSpec(
		AudioStage intro,
		AudioStage body,
		AudioStage outro,
		AudioStage stinger,
		PlaybackSettings playback,
		boolean shuffle,
		int fadeIn,
		int fadeOut,
		boolean muteOtherMusic,
		Set<String> duckGroups,
		float duckVolume,
		boolean restartAfterPreempt
	) {
		public AudioSpec {
			duckGroups = Set.copyOf(duckGroups);
		}

		/**
		 * True when at least one of the four stages lists a file; a spec whose stages are all
		 * empty has nothing to play.
		 */
		public boolean hasAudio() {
			return !this.intro.files().isEmpty()
				|| !this.body.files().isEmpty()
				|| !this.outro.files().isEmpty()
				|| !this.stinger.files().isEmpty();
		}
	}

	public record AudioStage(
		List<AudioFile> files,
		float volume,
		SoundSource source,
		@Nullable String subtitle,
		int subtitleTicks
	) {
		public AudioStage {
			files = List.copyOf(files);
		}

		/**
		 * An empty stage keeps the given volume and source, has no subtitle, and uses a subtitle
		 * duration of 60 ticks.
		 */
		public static AudioStage empty(float volume, SoundSource source) {
			return new AudioStage(List.of(), volume, source, null, 60);
		}
	}

	public record AudioFile(String file, Identifier sound) {
	}
}
