/*
 * Links narration audio to written books. A book matches on an optional title, author and page
 * text, and then one audio entry is chosen at random and played with the given playback, volume
 * and sound source.
 */
package com.od105.bossmusic;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.component.WrittenBookContent;

public record BookNarration(
	@Nullable String title,
	@Nullable String author,
	@Nullable String textContains,
	List<Audio> audio,
	PlaybackSettings playback,
	float volume,
	SoundSource source,
	boolean stopOnClose
) {
	public BookNarration {
		audio = List.copyOf(audio);
	}

	/**
	 * Every non-null criterion must hold. Title and author compare case-insensitively against the
	 * book's trimmed values, and textContains must appear in some page, both lower-cased with
	 * Locale.ROOT. Null criteria are skipped, so all-null criteria match any book.
	 */
	public boolean matches(WrittenBookContent content, boolean filtered) {
		String actualTitle = content.title().get(filtered).trim();
		String actualAuthor = content.author().trim();
		if (this.title != null && !this.title.equalsIgnoreCase(actualTitle)) {
			return false;
		}
		if (this.author != null && !this.author.equalsIgnoreCase(actualAuthor)) {
			return false;
		}
		if (this.textContains != null) {
			String needle = this.textContains.toLowerCase(Locale.ROOT);
			boolean found = content.getPages(filtered).stream()
				.map(component -> component.getString().toLowerCase(Locale.ROOT))
				.anyMatch(text -> text.contains(needle));
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public Audio select(RandomSource random) {
		// Uniform pick; audio must not be empty, since nextInt needs a positive bound.
		return this.audio.get(random.nextInt(this.audio.size()));
	}

	public record Audio(String file, Identifier sound) {
	}
}
