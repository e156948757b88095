/*
 * Loads boss-music entries into a map from entity id to Track, either from tracks.json in the
 * music folder or from already parsed JSON objects. When the file is missing, it writes a starter
 * file and loads nothing. Each entry goes through read, which resolves music and voice file names
 * against the folder and parses phases, playback settings and numeric options before it stores the
 * Track. Malformed entries and phases are logged and skipped one by one. Both load methods clear
 * the map first, so each call replaces the previous configuration.
 */
package com.od105.bossmusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

/** Reads {@code tracks.json} from the music folder. */
public final class TrackList {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Pretty printing keeps the generated starter file readable for hand editing.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "tracks.json";

	/** Keyed by the entity id. */
	private final Map<Identifier, Track> byEntity = new HashMap<>();

	/**
	 * Returns the internal map itself, so a caller sees each later load's contents and can change
	 * them.
	 */
	public Map<Identifier, Track> byEntity() {
		return byEntity;
	}

	public boolean isEmpty() {
		return byEntity.isEmpty();
	}

	public void load(MusicFolder folder) {
		// Clearing first means a missing or unreadable file leaves no tracks rather than stale
		// ones.
		byEntity.clear();
		Path file = folder.root().resolve(FILE_NAME);
		if (!Files.exists(file)) {
			writeTemplate(file);
			// The starter file is not read now; its example entry only takes effect on a later
			// load, and only if warden.ogg resolves in the folder.
			return;
		}

		JsonObject root;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			LOGGER.error("[{}] {} is not valid json, no boss music will play", "bossmusic", FILE_NAME, e);
			return;
		}

		// The pattern test gives null both when "tracks" is absent and when it is not an array.
		JsonArray tracks = root.get("tracks") instanceof JsonArray list ? list : null;
		if (tracks == null) {
			LOGGER.warn("[{}] {} has no \"tracks\" list", "bossmusic", FILE_NAME);
			return;
		}

		for (JsonElement element : tracks) {
			try {
				read(element, folder);
			} catch (RuntimeException e) {
				// read handles a missing entity itself; this catches exceptions thrown later in
				// read, such as a non-string category value.
				LOGGER.warn("[{}] Skipping a malformed entry in {}: {}", "bossmusic", FILE_NAME, element);
			}
		}
		LOGGER.info("[{}] {} track(s) ready", "bossmusic", byEntity.size());
	}

	public void loadConfiguration(MusicFolder folder, Iterable<JsonObject> entries) {
		byEntity.clear();
		// Unlike load, this has no catch around read, so an exception reaches the caller and the
		// map keeps the entries read up to that point.
		for (JsonObject entry : entries) {
			read(entry, folder);
		}
		LOGGER.info("[{}] {} track(s) ready from Configuration", "bossmusic", byEntity.size());
	}

	private void read(JsonElement element, MusicFolder folder) {
		JsonObject entry;
		String entityId;
		try {
			entry = element.getAsJsonObject();
			entityId = entry.get("entity").getAsString();
		} catch (RuntimeException e) {
			LOGGER.warn("[{}] Skipping a malformed entry in {}: {}", "bossmusic", FILE_NAME, element);
			return;
		}

		Identifier entity = Identifier.tryParse(entityId);
		if (entity == null) {
			LOGGER.warn("[{}] '{}' is not a valid entity id, skipping", "bossmusic", entityId);
			return;
		}
		List<Track.AudioFile> musicOptions = resolveFiles(strings(entry, "music"), folder, "Music", entityId);
		// An entry with no resolvable main music is dropped entirely, even when its phases have
		// playable music.
		if (musicOptions.isEmpty()) {
			LOGGER.warn("[{}] No playable music is configured for {}, skipping the entry", "bossmusic", entityId);
			return;
		}
		var voiceKeys = strings(entry, "voice");
		// "voice" takes precedence, and "intro" is read only when "voice" yields no names.
		if (voiceKeys.isEmpty()) {
			voiceKeys = strings(entry, "intro");
		}
		List<Track.AudioFile> voiceOptions = resolveFiles(voiceKeys, folder, "Voice", entityId);
		List<Track.Phase> phases = phases(entry, folder, entityId);

		// The first listed files fill the selected fields; Track.selectForEncounter later picks
		// randomly among the options.
		Track.AudioFile music = musicOptions.getFirst();
		Track.AudioFile voice = voiceOptions.isEmpty() ? null : voiceOptions.getFirst();
		// Only the two volumes are clamped to 0..1 (voice_volume 1.5 becomes 1.0). Radius is not
		// clamped, and the fades are truncated by the int cast, so 40.7 becomes 40.
		Track track = new Track(
				entity,
				music.file(),
				music.sound(),
				musicOptions,
				voice == null ? null : voice.file(),
				voice == null ? null : voice.sound(),
				voiceOptions,
				phases,
				PlaybackSettings.read(entry, "music", PlaybackSettings.Mode.LOOP, PlaybackSettings.DEFAULT_INTERVAL_SECONDS),
				PlaybackSettings.read(entry, "voice", PlaybackSettings.Mode.ONCE, PlaybackSettings.DEFAULT_INTERVAL_SECONDS),
				(float) Math.max(0.0, Math.min(1.0, number(entry, "voice_volume", Track.DEFAULT_VOICE_VOLUME))),
				category(entry, "voice_category", Track.DEFAULT_VOICE_SOURCE, entityId),
				number(entry, "radius", Track.DEFAULT_RADIUS),
				(float) Math.max(0.0, Math.min(1.0, number(entry, "volume", Track.DEFAULT_VOLUME))),
				category(entry, "category", Track.DEFAULT_SOURCE, entityId),
				(int) number(entry, "fade_in", Track.DEFAULT_FADE_IN),
				(int) number(entry, "fade_out", Track.DEFAULT_FADE_OUT),

				// Off by default.
				entry.has("require_line_of_sight") && entry.get("require_line_of_sight").getAsBoolean(),
				// On by default.
				!entry.has("mute_other_music") || entry.get("mute_other_music").getAsBoolean());

		// When an entity is listed twice, the later entry replaces the earlier one.
		if (byEntity.put(entity, track) != null) {
			LOGGER.warn("[{}] {} is listed twice, keeping the last one", "bossmusic", entityId);
		}
	}

	/**
	 * Matches SoundSource names case-insensitively, so "Record" selects RECORD. An unknown name
	 * falls back with a warning, and a non-string value throws to the caller.
	 */
	private static SoundSource category(JsonObject entry, String key, SoundSource fallback, String entityId) {
		if (!entry.has(key)) {
			return fallback;
		}
		String name = entry.get(key).getAsString();
		for (SoundSource source : SoundSource.values()) {
			if (source.getName().equalsIgnoreCase(name)) {
				return source;
			}
		}
		LOGGER.warn(
				"[{}] '{}' is not a sound category for {}, falling back to {} for {}",
				"bossmusic",
				name,
				key,
				fallback.getName(),
				entityId);
		return fallback;
	}

	/** Reads one file name or a list of file names preserving the listed order. */
	private static List<String> strings(JsonObject entry, String key) {
		// A missing key or JSON null gives an empty list. If an item is bad, the names collected
		// before it are kept, so ["a.ogg", {}] gives ["a.ogg"] and a warning.
		List<String> values = new ArrayList<>();
		try {
			if (!entry.has(key) || entry.get(key).isJsonNull()) {
				return values;
			}
			var element = entry.get(key);
			if (element.isJsonArray()) {
				for (var item : element.getAsJsonArray()) {
					addString(values, item);
				}
			} else {
				addString(values, element);
			}
		} catch (RuntimeException e) {
			LOGGER.warn("[{}] '{}' must be a file name or a list of file names", "bossmusic", key);
		}
		return values;
	}

	/** Trims and de-duplicates one configured file name. */
	private static void addString(List<String> values, JsonElement element) {
		// Numbers are accepted as text by getAsString. Duplicates are compared after trimming, so
		// " a.ogg" and "a.ogg" count once, and blank names are dropped.
		String value = element.getAsString().trim();
		if (!value.isEmpty() && !values.contains(value)) {
			values.add(value);
		}
	}

	/** Converts file names to sound events, warning instead of crashing when a file is missing. */
	private static List<Track.AudioFile> resolveFiles(
			List<String> files,
			MusicFolder folder,
			String kind,
			String entityId) {
		// Keeps the listed order. Files that do not resolve are skipped, so the result can be
		// empty, and callers treat an empty result as having no playable music.
		List<Track.AudioFile> resolved = new ArrayList<>();
		for (String file : files) {
			Identifier sound = folder.soundFor(file);
			if (sound == null) {
				LOGGER.warn(
						"[{}] {} '{}' is not in {}; ignoring it for {}",
						"bossmusic",
						kind,
						file,
						folder.musicDir(),
						entityId);
				continue;
			}
			resolved.add(new Track.AudioFile(file, sound));
		}
		return resolved;
	}

	/**
	 * Reads {@code "phases"}, validating each entry and skipping invalid ones.
	 *
	 * <p>A bad phase is dropped on its own and never fails the whole entry.
	 */
	private static List<Track.Phase> phases(JsonObject entry, MusicFolder folder, String entityId) {
		List<Track.Phase> phases = new ArrayList<>();
		if (!entry.has("phases")) {
			return phases;
		}

		var list = entry.get("phases");
		if (!list.isJsonArray()) {
			LOGGER.warn("[{}] 'phases' for {} must be a list", "bossmusic", entityId);
			return phases;
		}

		for (var element : list.getAsJsonArray()) {
			try {
				JsonObject phase = element.getAsJsonObject();
				boolean requestsHealth = phase.has("health_below") || phase.has("health");
				boolean requestsSyncedData = phase.has("when");
				double threshold = readHealthThreshold(phase, entityId, element);
				var synced = readSyncedDataCondition(phase, entityId, element);
				// A requested health or 'when' condition that failed to parse has already been
				// warned about. The phase is skipped rather than kept with only its other
				// condition.
				if ((requestsHealth && Double.isNaN(threshold)) || (requestsSyncedData && synced == null)) {
					continue;
				}
				// Reached only when the phase has neither key.
				if (Double.isNaN(threshold) && synced == null) {
					LOGGER.warn(
							"[{}] Phase for {} needs health_below and/or a synced-data 'when' condition; skipping {}",
							"bossmusic",
							entityId,
							element);
					continue;
				}

				List<Track.AudioFile> music = resolveFiles(strings(phase, "music"), folder, "Phase music", entityId);
				if (music.isEmpty()) {
					LOGGER.warn("[{}] Phase for {} has no playable music, skipping it", "bossmusic", entityId);
					continue;
				}
				var voiceKeys = strings(phase, "voice");
				if (voiceKeys.isEmpty()) {
					voiceKeys = strings(phase, "intro");
				}
				List<Track.AudioFile> voices = resolveFiles(voiceKeys, folder, "Phase voice", entityId);
				phases.add(new Track.Phase(threshold, synced, music, voices));
			} catch (RuntimeException e) {
				LOGGER.warn("[{}] Skipping a malformed phase for {}: {}", "bossmusic", entityId, element);
			}
		}

		// Sorting by descending threshold happens only when no phase has a 'when' condition, so
		// 0.25, 0.75, 0.5 becomes 0.75, 0.5, 0.25. Then every threshold is a real number. With any
		// 'when' phase, the configured order is kept.
		if (phases.stream().allMatch(phase -> phase.when() == null)) {
			phases.sort(Comparator.comparingDouble(Track.Phase::healthBelow).reversed());
		}
		return phases;
	}

	private static double readHealthThreshold(JsonObject phase, String entityId, JsonElement original) {
		if (!phase.has("health_below") && !phase.has("health")) {
			return Double.NaN;
		}
		// health_below wins when both keys are present. A non-numeric value throws to the phase
		// loop, which skips that phase.
		double threshold = phase.has("health_below")
				? phase.get("health_below").getAsDouble()
				: phase.get("health").getAsDouble();
		// Values in (1, 100] are read as percentages, so 50 becomes 0.5. Exactly 1 or 100 ends at
		// 1.0 and is rejected below, as is 150.
		if (threshold > 1.0 && threshold <= 100.0) {
			threshold /= 100.0;
		}
		if (threshold <= 0.0 || threshold >= 1.0) {
			LOGGER.warn(
					"[{}] Phase health threshold for {} must be between 0 and 1 (or 1 and 100): {}",
					"bossmusic",
					entityId,
					original);
			return Double.NaN;
		}
		return threshold;
	}

	private static Track.SyncedDataCondition readSyncedDataCondition(
			JsonObject phase,
			String entityId,
			JsonElement original) {
		if (!phase.has("when")) {
			return null;
		}
		try {
			// A non-object 'when', a missing data_id or a missing equals throws and is logged with
			// the exception message.
			JsonObject when = phase.getAsJsonObject("when");
			int dataId = when.get("data_id").getAsInt();
			if (dataId < 0 || dataId > 254) {
				throw new IllegalArgumentException("data_id outside 0..254");
			}
			// The type is trimmed. Leaving it out gives null, which matches any type; when
			// present, it is compared case-insensitively.
			String type = when.has("type") ? when.get("type").getAsString().trim() : null;
			String expected = when.get("equals").getAsString();
			return new Track.SyncedDataCondition(dataId, type, expected);
		} catch (RuntimeException exception) {
			LOGGER.warn(
					"[{}] Invalid synced-data condition for {}: {} ({})",
					"bossmusic",
					entityId,
					original,
					exception.getMessage());
			return null;
		}
	}

	private static double number(JsonObject entry, String key, double fallback) {
		try {
			// Missing or non-numeric values use the fallback, so "radius": "far" gives 48.
			return entry.has(key) ? entry.get(key).getAsDouble() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** A starting point for pack makers rather than an empty file. {@code _help} is ignored on read. */
	private void writeTemplate(Path file) {
		// Builds a _help array of instructions plus one example entry for minecraft:warden under
		// "tracks".
		JsonObject root = new JsonObject();

		JsonArray help = new JsonArray();
		help.add("Drop .ogg files into the music folder next to this file, then list them here.");
		help.add("entity: the entity id of the boss, e.g. cataclysm:ender_guardian. /bossmusic here prints the ids around you.");
		help.add("music: one file name or a list of .ogg files; one is chosen randomly per encounter");
		help.add("voice: optional file name or list of .ogg introductions; one is chosen randomly per encounter");
		help.add("music_mode / voice_mode: loop, once or interval. Defaults are loop for music and once for voice.");
		help.add("music_interval_seconds / voice_interval_seconds: pause after an interval-mode file ends (default 30 seconds)");
		help.add("phases: optional ordered list with health_below and/or a synced-data 'when' condition, music and optional voice; phases only advance during a fight");
		help.add("Run /bossmusic debug while looking at a boss before and after it changes phase; click a changed value to copy its JSON condition.");
		help.add("voice_volume: 0.0 to 1.0 (default 1.0)");
		help.add("voice_category: volume slider used by the introduction (default voice)");
		help.add("radius: blocks away the boss can be before the track starts (default 48)");
		help.add("volume: 0.0 to 1.0, multiplied by your own slider for the category (default 1.0)");
		help.add("category: which volume slider it obeys - music, record, master, ambient... (default music). Use record if you keep Music at zero.");
		help.add("fade_in / fade_out: ticks spent ramping the volume, 20 ticks = 1 second (default 40 / 60)");
		help.add("require_line_of_sight: true to wait until you can actually see the boss (default false)");
		help.add("mute_other_music: silences the mod's own fight music and any other music while yours plays (default true)");
		help.add("Run /bossmusic reload after editing.");
		root.add("_help", help);

		JsonObject example = new JsonObject();
		example.addProperty("entity", "minecraft:warden");
		example.addProperty("music", "warden.ogg");
		example.addProperty("music_mode", "loop");
		example.addProperty("radius", 48);
		example.addProperty("volume", 1.0);

		JsonArray tracks = new JsonArray();
		tracks.add(example);
		root.add("tracks", tracks);

		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			GSON.toJson(root, writer);
			LOGGER.info("[{}] Wrote a starter {} to {}", "bossmusic", FILE_NAME, file);
		} catch (IOException e) {
			LOGGER.error("[{}] Could not write {}", "bossmusic", file, e);
		}
	}
}
