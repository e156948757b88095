/*
 * Builds a map from structure id to StructureTrack, either from structures.json in the music
 * folder root or from configuration objects that have already been parsed. Both load paths clear
 * the map and send each entry through read. read rejects entries without a parseable structure id,
 * drops audio names the folder cannot map to a sound, and skips entries left with neither music
 * nor narration. When the file is missing, a template with help text and an empty structures array
 * is written instead, and the map stays empty.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

/** Parses structures.json; audio files are resolved to sound identifiers through the music folder. */
public final class StructureTrackList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "structures.json";
    /**
     * Insertion-ordered, so ids() and iteration follow the source order. A later entry with the
     * same structure id replaces the earlier value but keeps the earlier key's position.
     */
    private final Map<Identifier, StructureTrack> entries = new LinkedHashMap<>();

    /**
     * Returns the live map rather than a copy, so the next load or loadConfiguration call clears
     * what callers hold.
     */
    public Map<Identifier, StructureTrack> entries() {
        return entries;
    }

    public List<Identifier> ids() {
        // Unmodifiable snapshot in insertion order; unlike entries(), later loads do not change
        // it.
        return List.copyOf(entries.keySet());
    }

    public void load(MusicFolder folder) {
        // Clearing first means a missing or unreadable file leaves no tracks from a previous load.
        entries.clear();
        Path file = folder.root().resolve(FILE_NAME);
        if (!Files.exists(file)) {
            // On first run only the template is written, and the method returns before the count
            // is logged.
            writeTemplate(file);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A syntax error, or a root that is not an object, throws a runtime exception that the
            // catch below reports as invalid JSON.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Returns null when the key is absent; a non-array value throws instead and is
            // reported as invalid JSON, not as a missing list.
            JsonArray structures = root.getAsJsonArray("structures");
            if (structures == null) {
                LOGGER.warn("[{}] {} has no 'structures' list", "bossmusic", FILE_NAME);
                return;
            }
            for (JsonElement element : structures) {
                // read catches its own errors, so one malformed entry does not stop the remaining
                // ones.
                read(element, folder);
            }
        } catch (IOException | RuntimeException exception) {
            // Tracks added before the failure stay in the map, and the count below still runs.
            LOGGER.error("[{}] {} is not valid JSON", "bossmusic", FILE_NAME, exception);
        }
        LOGGER.info("[{}] {} structure track(s) ready", "bossmusic", entries.size());
    }

    /** Populates tracks from configuration entries instead of structures.json. */
    public void loadConfiguration(MusicFolder folder, Iterable<JsonObject> configured) {
        // Same clear-then-fill rule as load, but no template is written and no file is read.
        entries.clear();
        for (JsonObject entry : configured) {
            read(entry, folder);
        }
        LOGGER.info("[{}] {} structure track(s) ready from Configuration", "bossmusic", entries.size());
    }

    private void read(JsonElement element, MusicFolder folder) {
        try {
            JsonObject json = element.getAsJsonObject();
            // A missing "structure" key makes get return null; the call on it throws, and the
            // catch below skips the entry as malformed.
            Identifier id = Identifier.tryParse(json.get("structure").getAsString());
            if (id == null) throw new IllegalArgumentException("invalid structure id");
            List<StructureTrack.Audio> music = resolve(strings(json, "music"), folder, id);
            List<String> narrationFiles = strings(json, "narration");
            // This is also empty when "narration" lists only blank names, so "voice" is consulted
            // in that case too.
            if (narrationFiles.isEmpty()) {
                // Fall back to the "voice" key.
                narrationFiles = strings(json, "voice");
            }
            List<StructureTrack.Audio> narration = resolve(narrationFiles, folder, id);
            // Entries whose files all failed to resolve end here, even if the JSON named some
            // audio.
            if (music.isEmpty() && narration.isEmpty()) {
                LOGGER.warn("[{}] Structure {} has neither playable music nor narration", "bossmusic", id);
                return;
            }
            // Music defaults to LOOP and narration to ONCE. Volumes are clamped to 0..1, fades
            // default to 40 and 60 and never go below 0, and mute_other_music is true unless the
            // key is present.
            StructureTrack track = new StructureTrack(id,
                music,
                narration,
                PlaybackSettings.read(json, "music", PlaybackSettings.Mode.LOOP, PlaybackSettings.DEFAULT_INTERVAL_SECONDS),
                PlaybackSettings.read(json, "narration", PlaybackSettings.Mode.ONCE, PlaybackSettings.DEFAULT_INTERVAL_SECONDS),
                bounded(json, "volume", 1f),
                category(json, "category", SoundSource.MUSIC),
                bounded(json, "narration_volume", 1f),
                category(json, "narration_category", SoundSource.VOICE),
                integer(json, "fade_in", 40),
                integer(json, "fade_out", 60),
                !json.has("mute_other_music") || json.get("mute_other_music").getAsBoolean());
            // A duplicate structure id overwrites the earlier track.
            entries.put(id, track);
        } catch (RuntimeException exception) {
            // Only the raw element is logged, not the exception.
            LOGGER.warn("[{}] Skipping malformed structure entry: {}", "bossmusic", element);
        }
    }

    /**
     * Keeps the listed order. Names the folder cannot map are logged and left out, so the result
     * may be shorter than the input or empty.
     */
    private static List<StructureTrack.Audio> resolve(List<String> files, MusicFolder folder, Identifier structure) {
        List<StructureTrack.Audio> result = new ArrayList<>();
        for (String file : files) {
            Identifier sound = folder.soundFor(file);
            if (sound == null) {
                LOGGER.warn("[{}] Structure audio '{}' is not in {}; ignoring it for {}",
                    "bossmusic", file, folder.musicDir(), structure);
                continue;
            }
            result.add(new StructureTrack.Audio(file, sound));
        }
        return result;
    }

    /**
     * Accepts one string or an array of strings, and an absent or JSON-null key gives an empty
     * list. For example, ["a.ogg", " a.ogg ", ""] becomes ["a.ogg"]. A nested array or object item
     * throws from getAsString, which skips the whole entry in read.
     */
    private static List<String> strings(JsonObject json, String key) {
        List<String> result = new ArrayList<>();
        if (!json.has(key) || json.get(key).isJsonNull()) return result;
        JsonElement element = json.get(key);
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) add(result, item.getAsString());
        } else {
            add(result, element.getAsString());
        }
        return result;
    }

    private static void add(List<String> values, String raw) {
        String value = raw.trim();
        // Trims, ignores blanks and keeps only the first copy of each name.
        if (!value.isEmpty() && !values.contains(value)) values.add(value);
    }
    private static float bounded(JsonObject json, String key, float fallback) {
        // Clamps to 0..1; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0. A value that cannot
        // be read as a number returns the fallback.
        try { return (float) Math.max(0d, Math.min(1d, json.has(key) ? json.get(key).getAsDouble() : fallback)); }
        catch (RuntimeException ignored) { return fallback; }
    }
    private static int integer(JsonObject json, String key, int fallback) {
        // Negative numbers become 0, so fade_in -5 gives 0; unreadable values give the fallback.
        try { return Math.max(0, json.has(key) ? json.get(key).getAsInt() : fallback); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Matches SoundSource names case-insensitively and falls back on unknown names. A value that
     * cannot be read as a string throws out to read's catch.
     */
    private static SoundSource category(JsonObject json, String key, SoundSource fallback) {
        if (!json.has(key)) return fallback;
        String value = json.get(key).getAsString();
        for (SoundSource source : SoundSource.values()) if (source.getName().equalsIgnoreCase(value)) return source;
        return fallback;
    }

    /**
     * The underscore-prefixed help and example keys sit beside an empty structures list; load
     * reads only "structures", so the example never becomes a track.
     */
    private static void writeTemplate(Path file) {
        JsonObject root = new JsonObject();
        JsonArray help = new JsonArray();
        help.add("Exact structure detection requires this mod on the server too. Client-only boss and book audio still works without it.");
        help.add("structure is a registry id such as minecraft:ancient_city. music and narration each accept one .ogg or a list.");
        help.add("Audio starts when the player enters the structure bounding box and music fades when leaving.");
        help.add("music_mode / narration_mode: loop, once or interval; *_interval_seconds controls the pause after a file ends.");
        root.add("_help", help);
        JsonObject example = new JsonObject();
        example.addProperty("structure", "minecraft:ancient_city");
        example.addProperty("music", "ancient_city.ogg");
        example.addProperty("narration", "ancient_city_intro.ogg");
        example.addProperty("music_mode", "loop");
        example.addProperty("narration_mode", "once");
        root.add("_example", example);
        root.add("structures", new JsonArray());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException exception) {
            // A write failure is only logged; load has already returned with an empty map.
            LOGGER.error("[{}] Could not write {}", "bossmusic", file, exception);
        }
    }
}
