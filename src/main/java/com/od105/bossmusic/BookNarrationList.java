/*
 * Loads book narration rules from books.json in the music folder's root, or from already parsed
 * configuration objects, and answers which rule matches an open written book. Both loaders clear
 * the list and then pass each JSON entry through read, which checks it and builds a BookNarration
 * or skips it with a warning. A reload therefore replaces every earlier entry. A missing file gets
 * a starter template and leaves the list empty. find scans the entries in load order and returns
 * the first match.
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
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.component.WrittenBookContent;

import org.slf4j.Logger;

public final class BookNarrationList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "books.json";

    /**
     * Keeps the order of the source array, so when several entries match one book, the earlier
     * entry wins in find.
     */
    private final List<BookNarration> entries = new ArrayList<>();

    /**
     * Returns an unmodifiable copy, so callers keep a stable snapshot even if a later reload
     * clears and refills this list.
     */
    public List<BookNarration> entries() {
        return List.copyOf(entries);
    }

    /**
     * Every failure path returns early with the list already cleared: a missing file, unreadable
     * JSON, or a top-level value that is not an object (getAsJsonObject throws and the catch
     * handles it). In each case narration stays off until the next load.
     */
    public void load(MusicFolder folder) {
        entries.clear();
        Path file = folder.root().resolve(FILE_NAME);
        if (!Files.exists(file)) {
            writeTemplate(file);
            return;
        }

        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("[{}] {} is not valid JSON; book narration is disabled", BossMusic.MODID, FILE_NAME, exception);
            return;
        }

        // The pattern match gives null both when "books" is absent and when it holds a non-array
        // value such as a string or an object.
        JsonArray books = root.get("books") instanceof JsonArray list ? list : null;
        if (books == null) {
            LOGGER.warn("[{}] {} has no 'books' list", BossMusic.MODID, FILE_NAME);
            return;
        }
        // Entries are read one by one, so a malformed entry is skipped without losing the valid
        // ones around it.
        for (JsonElement element : books) {
            read(element, folder);
        }
        LOGGER.info("[{}] {} book narration(s) ready", BossMusic.MODID, entries.size());
    }

    /**
     * Applies the same checks as load to entries that come from another source, with no file
     * access and no template.
     */
    public void loadConfiguration(MusicFolder folder, Iterable<JsonObject> configuredEntries) {
        entries.clear();
        for (JsonObject entry : configuredEntries) read(entry, folder);
        LOGGER.info("[{}] {} book narration(s) ready from Configuration", BossMusic.MODID, entries.size());
    }

    /**
     * Returns null when the list is empty or no entry matches; filtered is passed on so matching
     * can use the filtered or the raw book text.
     */
    @Nullable
    public BookNarration find(WrittenBookContent content, boolean filtered) {
        for (BookNarration entry : entries) {
            if (entry.matches(content, filtered)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An entry needs at least one match field and at least one audio file the folder can resolve.
     * Any RuntimeException, for example a non-object element or a title given as an array, drops
     * only this entry.
     */
    private void read(JsonElement element, MusicFolder folder) {
        try {
            JsonObject json = element.getAsJsonObject();
            String title = optionalString(json, "title");
            String author = optionalString(json, "author");
            String contains = optionalString(json, "text_contains");
            // Blank strings count as absent here because optionalString turns them into null.
            if (title == null && author == null && contains == null) {
                LOGGER.warn("[{}] A book narration needs title, author and/or text_contains: {}", BossMusic.MODID, element);
                return;
            }

            List<BookNarration.Audio> audio = new ArrayList<>();
            for (String file : strings(json, "audio")) {
                Identifier sound = folder.soundFor(file);
                if (sound == null) {
                    LOGGER.warn("[{}] Book narration '{}' is not in {}; ignoring it", BossMusic.MODID, file, folder.musicDir());
                    continue;
                }
                audio.add(new BookNarration.Audio(file, sound));
            }
            if (audio.isEmpty()) {
                LOGGER.warn("[{}] Book narration has no playable audio: {}", BossMusic.MODID, element);
                return;
            }

            // Clamped to 0..1: 1.7 becomes 1.0, -0.3 becomes 0.0, and a missing or non-numeric
            // value gives 1.0.
            float volume = (float) Math.max(0.0, Math.min(1.0, number(json, "volume", 1.0)));
            SoundSource source = category(json, "category", SoundSource.VOICE);
            // Defaults to true when the key is absent; a JSON null here throws and the catch skips
            // the whole entry.
            boolean stopOnClose = !json.has("stop_on_close") || json.get("stop_on_close").getAsBoolean();
            PlaybackSettings playback = PlaybackSettings.read(json, "playback",
                    PlaybackSettings.Mode.ONCE, PlaybackSettings.DEFAULT_INTERVAL_SECONDS);

            entries.add(new BookNarration(title, author, contains, audio, playback, volume, source, stopOnClose));
        } catch (RuntimeException exception) {
            LOGGER.warn("[{}] Skipping malformed book narration: {}", BossMusic.MODID, element);
        }
    }

    /**
     * Accepts either a single string or an array. Values are trimmed, blanks are dropped, and
     * array duplicates are removed in first-seen order: ["a.ogg", " a.ogg ", ""] gives ["a.ogg"].
     * A missing or null key gives an empty list.
     */
    private static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return values;
        }
        JsonElement element = json.get(key);
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                String value = item.getAsString().trim();
                if (!value.isEmpty() && !values.contains(value)) {
                    values.add(value);
                }
            }
        } else {
            String value = element.getAsString().trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Gives null when the key is absent, holds JSON null, or is blank after trimming.
     */
    @Nullable
    private static String optionalString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        String value = json.get(key).getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Gives the fallback both when the key is absent and when the value can't be read as a number,
     * for example "loud".
     */
    private static double number(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Compares against each SoundSource's getName ignoring case, so "Voice" and "VOICE" both work.
     * An unknown name falls back to the default.
     */
    private static SoundSource category(JsonObject json, String key, SoundSource fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        String requested = json.get(key).getAsString();
        for (SoundSource source : SoundSource.values()) {
            if (source.getName().equalsIgnoreCase(requested)) {
                return source;
            }
        }
        return fallback;
    }

    /**
     * The example sits under "_example" and "books" is left empty, so the starter file loads with
     * zero entries, because load reads only "books". A failed write is only logged.
     */
    private static void writeTemplate(Path file) {
        JsonObject root = new JsonObject();
        JsonArray help = new JsonArray();
        help.add("Narration starts when a matching signed/written book is opened, including books on lecterns.");
        help.add("Match with title, author and/or text_contains. Supplied match fields must all match.");
        help.add("audio accepts one .ogg filename or a list; one is selected randomly each time the book is opened.");
        help.add("playback_mode accepts loop, once or interval; playback_interval_seconds is the pause after the file ends.");
        help.add("Files go in the same music folder used by boss tracks. Run /bossmusic reload after editing.");
        root.add("_help", help);

        JsonObject example = new JsonObject();
        example.addProperty("title", "The Fall of the Kingdom");
        example.addProperty("author", "Royal Archivist");
        example.addProperty("audio", "kingdom_narration.ogg");
        example.addProperty("playback_mode", "once");
        example.addProperty("category", "voice");
        example.addProperty("stop_on_close", true);
        root.add("_example", example);
        root.add("books", new JsonArray());

        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
            LOGGER.info("[{}] Wrote a starter {} to {}", BossMusic.MODID, FILE_NAME, file);
        } catch (IOException exception) {
            LOGGER.error("[{}] Could not write {}", BossMusic.MODID, file, exception);
        }
    }
}
