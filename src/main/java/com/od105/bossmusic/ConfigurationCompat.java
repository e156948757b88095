/*
 * Bridges the Configuration mod's JSON-backed settings into the boss, book and structure track
 * lists. register seeds, registers and applies the config once, and it must run before refresh or
 * reloadFromDisk, because both use the static holder and config it sets. All three share a
 * fingerprint of the last applied config. refresh re-applies only when the fingerprint differs,
 * while reloadFromDisk re-reads the file and stores the new value. Both rescan the music folder
 * before applying, then report whether the set of track ids changed.
 */
package com.od105.bossmusic;

import com.mojang.logging.LogUtils;

import dev.toma.configuration.Configuration;
import dev.toma.configuration.config.ConfigHolder;
import dev.toma.configuration.config.format.ConfigFormats;
import dev.toma.configuration.config.io.ConfigurationFileManager;

import java.util.Set;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/** Optional adapter for the Configuration mod; the track lists only see plain JSON entries. */
public final class ConfigurationCompat {
	public static final int CONFIG_CHANGED = 1;
	public static final int FILES_CHANGED = 2;

	private static final Logger LOGGER = LogUtils.getLogger();

	private static ConfigHolder<BossMusicConfiguration> holder;
	private static BossMusicConfiguration config;
	/**
	 * Holds config.fingerprint() as of the last apply; refresh compares against it to detect
	 * edits.
	 */
	private static int fingerprint;

	private ConfigurationCompat() {
	}

	public static void register(TrackList trackList, BookNarrationList bookList, StructureTrackList structureList, MusicFolder folder) {
		// The lists' current entries reach seed before registerConfig builds the holder.
		BossMusicConfiguration.seed(trackList.byEntity().values(), bookList.entries(), structureList.entries().values());
		holder = Configuration.registerConfig(BossMusicConfiguration.class, ConfigFormats.JSON);
		config = holder.getConfigInstance();
		fingerprint = config.fingerprint();
		apply(trackList, bookList, structureList, folder);
		LOGGER.info("[{}] Configuration enabled with {} boss, {} book and {} structure slots",
				"bossmusic", config.entries().size(), config.bookEntries().size(), config.structureEntries().size());
	}

	/** Polls live config edits; returns a combination of CONFIG_CHANGED and FILES_CHANGED. */
	public static int refresh(TrackList trackList, BookNarrationList bookList, StructureTrackList structureList, MusicFolder folder) {
		// While the holder reports a change, the poll returns 0 and leaves the stored fingerprint
		// untouched.
		if (holder.isChanged()) {
			return 0;
		}
		int current = config.fingerprint();
		if (current == fingerprint) {
			return 0;
		}

		// Copied because tracks() is the live map that scan clears and refills, so comparing
		// against it directly would always match.
		Set<Identifier> before = Set.copyOf(folder.tracks().keySet());
		folder.scan();
		apply(trackList, bookList, structureList, folder);
		fingerprint = current;
		// Example: an edit that also adds a new .ogg yields CONFIG_CHANGED | FILES_CHANGED, which
		// is 3; an edit with an unchanged folder yields 1.
		return CONFIG_CHANGED | (before.equals(folder.tracks().keySet()) ? 0 : FILES_CHANGED);
	}

	public static boolean reloadFromDisk(TrackList trackList, BookNarrationList bookList, StructureTrackList structureList, MusicFolder folder) {
		Set<Identifier> before = Set.copyOf(folder.tracks().keySet());
		ConfigurationFileManager.reloadClientValues(holder);
		folder.scan();
		apply(trackList, bookList, structureList, folder);
		// Storing the reloaded fingerprint keeps the next refresh from applying the same values
		// again. The result says only whether the track ids changed.
		fingerprint = config.fingerprint();
		return !before.equals(folder.tracks().keySet());
	}

	private static void apply(TrackList trackList, BookNarrationList bookList, StructureTrackList structureList, MusicFolder folder) {
		// Disabled entries, and those with a blank target or no audio, are dropped before
		// conversion, so each list receives only JSON for entries that passed these checks.
		trackList.loadConfiguration(folder, config.entries().stream()
				.filter(entry -> entry.enabled && !entry.entity.isBlank() && entry.hasMusic())
				.map(BossMusicConfiguration.BossEntry::toJson)
				.toList());
		bookList.loadConfiguration(folder, config.bookEntries().stream()
				.filter(entry -> entry.enabled && entry.hasAudio() && entry.hasMatcher())
				.map(BossMusicConfiguration.BookEntry::toJson)
				.toList());
		structureList.loadConfiguration(folder, config.structureEntries().stream()
				.filter(entry -> entry.enabled && !entry.structure.isBlank() && entry.hasAudio())
				.map(BossMusicConfiguration.StructureEntry::toJson)
				.toList());
	}
}
