/*
 * Holds an editable audio pack: metadata plus Rule objects whose fields are mostly strings, so
 * editor text boxes can hold unparsed input. load reads a pack JSON into a draft. validate reports
 * problems as messages without changing anything. toJson converts the text back to typed JSON,
 * using defaults for fields that do not parse. save writes that JSON under the folder's packs
 * directory through a temporary file and a move. The draft remembers the file it was loaded from
 * or first saved to, so later saves overwrite that file; save and toJson do not call validate.
 */
package com.od105.bossmusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Mutable GUI model for creating or editing rule packs. */
public final class StudioPackDraft {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the draft is loaded or first saved; once set, every save targets it.
     */
    @Nullable private Path file;
    public String packId = "my_audio_pack";
    public String packName = "My Audio Pack";
    public String author = "";
    public String license = "Set the audio license";
    /**
     * New drafts start disabled, but load treats a missing "enabled" as true.
     */
    public boolean enabled = false;
    public final List<Rule> rules = new ArrayList<>();

    public StudioPackDraft() {
        // Gives a new draft one editable rule with the Rule defaults.
        rules.add(new Rule());
    }

    /**
     * Only I/O errors are declared. Malformed JSON, a non-object root, or unreadable audio entries
     * inside a rule throw unchecked Gson exceptions out of this method.
     */
    public static StudioPackDraft load(Path source) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        StudioPackDraft draft = new StudioPackDraft();
        // Drops the constructor's default rule so only rules from the file remain; it is restored
        // below if the file has none.
        draft.rules.clear();
        draft.file = source;
        JsonObject pack = object(root, "pack");
        // Without an id, the file name minus its last extension is used, so "boss.json" gives
        // "boss"; the name then falls back to that id.
        draft.packId = string(pack, "id", strip(source.getFileName().toString()));
        draft.packName = string(pack, "name", draft.packId);
        draft.author = string(pack, "author", "");
        draft.license = string(pack, "license", "");
        draft.enabled = bool(pack, "enabled", true);
        JsonArray rules = array(root, "rules");
        if (rules != null) {
            for (JsonElement element : rules) {
                // Array items that are not objects are skipped without a message.
                if (element.isJsonObject()) draft.rules.add(Rule.read(element.getAsJsonObject()));
            }
        }
        if (draft.rules.isEmpty()) draft.rules.add(new Rule());
        return draft;
    }

    @Nullable public Path file() { return file; }

    public Path save(MusicFolder folder) throws IOException {
        // Absolute and normalized, so the startsWith check below compares paths in the same form.
        Path packs = folder.root().resolve("packs").toAbsolutePath().normalize();
        Files.createDirectories(packs);
        // An unsaved draft gets a fresh name from the sanitized pack id. For example, id "My Pack"
        // gives studio_my_pack.json, then studio_my_pack_2.json, studio_my_pack_3.json and so on
        // while those exist.
        if (file == null) {
            String stem = "studio_" + sanitize(packId);
            Path candidate = packs.resolve(stem + ".json");
            int suffix = 2;
            while (Files.exists(candidate)) candidate = packs.resolve(stem + "_" + suffix++ + ".json");
            file = candidate;
        }
        Path target = file.toAbsolutePath().normalize();
        // A draft loaded from outside the packs directory cannot be saved back to its own path;
        // the call throws before anything is written.
        if (!target.startsWith(packs)) throw new IOException("Studio file escaped the packs directory");
        // The full text goes to a sibling .tmp file first and then replaces the target, so a
        // failure while writing leaves the existing target unchanged. The move is atomic where the
        // file system supports it.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(toJson()) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public List<String> validate(MusicFolder folder) {
        // Collects every problem instead of stopping at the first; an empty list means no issues
        // were found. Rules are numbered from 1 in the messages.
        List<String> issues = new ArrayList<>();
        // The id is checked untrimmed, so an empty id, spaces or uppercase letters are reported.
        if (!packId.matches("[a-z0-9_.-]+")) issues.add("Pack ID must use lowercase letters, numbers, _, . or -");
        if (rules.isEmpty()) issues.add("The pack needs at least one rule");
        for (int i = 0; i < rules.size(); i++) rules.get(i).validate(folder, i + 1, issues);
        return issues;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        // version and description are fixed values; only the id, name, author, license and enabled
        // state come from the draft.
        root.addProperty("$schema", "../bossmusic-pack.schema.json");
        JsonObject pack = new JsonObject();
        pack.addProperty("id", packId.trim());
        pack.addProperty("name", packName.trim());
        pack.addProperty("author", author.trim());
        pack.addProperty("version", "1.0.0");
        pack.addProperty("description", "Created with Boss Music Audio Studio");
        pack.addProperty("license", license.trim());
        pack.addProperty("enabled", enabled);
        root.add("pack", pack);
        JsonArray list = new JsonArray();
        rules.forEach(rule -> list.add(rule.toJson()));
        root.add("rules", list);
        return root;
    }

    private static String sanitize(String value) {
        // Each run of disallowed characters becomes one underscore, so "!!!" gives "_". Only an
        // empty or whitespace-only id falls back to "audio_pack".
        String result = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
        return result.isBlank() ? "audio_pack" : result;
    }
    /**
     * Removes only the last extension: "a.b.json" becomes "a.b", and a name with no dot is
     * returned unchanged.
     */
    private static String strip(String value) { int dot = value.lastIndexOf('.'); return dot < 0 ? value : value.substring(0, dot); }
    /**
     * Gives an empty object when the key is missing or not an object, so the lookups that follow
     * fall back to their defaults instead of failing.
     */
    private static JsonObject object(JsonObject parent, String key) { return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject(); }
    @Nullable private static JsonArray array(JsonObject parent, String key) { return parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : null; }
    /**
     * Missing keys and values Gson cannot read as the requested type both give the fallback.
     */
    private static String string(JsonObject json, String key, String fallback) { try { return json.has(key) ? json.get(key).getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject json, String key, boolean fallback) { try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }

    /**
     * A single rule held as text fields. read fills it from pack JSON, toJson parses the text back
     * into JSON, and validate checks each field's range.
     */
    public static final class Rule {
        public String id = "boss_phase_1";
        public String priority = "100";
        public String group = "main_music";
        public String entity = "minecraft:warden";
        public String radius = "64";
        /**
         * Left blank, healthBelow and dataId leave those conditions out of the written rule.
         */
        public String healthBelow = "";
        public String dataId = "";
        public String dataType = "";
        public String dataValue = "";
        public String intro = "";
        public String body = "boss_theme.ogg";
        public String outro = "";
        public String stinger = "";
        public PlaybackSettings.Mode mode = PlaybackSettings.Mode.LOOP;
        public String intervalSeconds = "30";
        public String volume = "1.0";
        public SoundSource category = SoundSource.MUSIC;
        public String fadeIn = "40";
        public String fadeOut = "60";
        public boolean muteOtherMusic = true;
        public String subtitle = "";

        private static Rule read(JsonObject json) {
            Rule rule = new Rule();
            rule.id = string(json, "id", rule.id);
            // A missing priority becomes "0" here, although a new Rule starts at "100".
            rule.priority = Integer.toString(integer(json, "priority", 0));
            rule.group = string(json, "exclusive_group", "main_music");
            consumeCondition(rule, json.get("when"));
            JsonObject audio = object(json, "audio");
            rule.intro = files(audio.get("intro"));
            // Reads "body", or "music" when "body" is absent.
            rule.body = files(audio.has("body") ? audio.get("body") : audio.get("music"));
            rule.outro = files(audio.get("outro"));
            rule.stinger = files(audio.get("stinger"));
            // Mode and interval read "mode" and "interval_seconds" first, then "playback_mode" and
            // "playback_interval_seconds", then the defaults.
            rule.mode = PlaybackSettings.Mode.from(string(audio, "mode", string(audio, "playback_mode", "loop")), PlaybackSettings.Mode.LOOP);
            rule.intervalSeconds = Integer.toString(integer(audio, "interval_seconds", integer(audio, "playback_interval_seconds", PlaybackSettings.DEFAULT_INTERVAL_SECONDS)));
            // Double.toString turns 1 into "1.0".
            rule.volume = Double.toString(number(audio, "volume", 1.0));
            rule.category = source(string(audio, "category", "music"));
            rule.fadeIn = Integer.toString(integer(audio, "fade_in", 40));
            rule.fadeOut = Integer.toString(integer(audio, "fade_out", 60));
            rule.muteOtherMusic = bool(audio, "mute_other_music", true);
            rule.subtitle = string(audio, "subtitle", "");
            return rule;
        }

        /** Flattens the condition, including nested "all" lists, into the rule's single editable condition. */
        private static void consumeCondition(Rule rule, @Nullable JsonElement element) {
            if (element == null || !element.isJsonObject()) return;
            JsonObject json = element.getAsJsonObject();
            JsonArray all = array(json, "all");
            // Children are applied before this object's own keys, so the parent's values win, and
            // a later child overwrites an earlier one. For example, all of {entity a} and {entity
            // b} yields b.
            if (all != null) all.forEach(child -> consumeCondition(rule, child));
            rule.entity = string(json, "entity", rule.entity);
            // Radius and health are only replaced when present; a value that is present but
            // unreadable becomes 64 or 0.5.
            if (json.has("radius")) rule.radius = Double.toString(number(json, "radius", 64));
            if (json.has("health_below")) rule.healthBelow = Double.toString(number(json, "health_below", 0.5));
            if (json.has("synced_data") && json.get("synced_data").isJsonObject()) {
                JsonObject data = json.getAsJsonObject("synced_data");
                // A synced_data object overwrites all three fields together, and missing subkeys
                // become "0" or "".
                rule.dataId = Integer.toString(integer(data, "data_id", 0));
                rule.dataType = string(data, "type", "");
                rule.dataValue = string(data, "equals", "");
            }
        }

        private JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id.trim());
            json.addProperty("priority", intValue(priority, 0));
            json.addProperty("exclusive_group", group.trim());
            JsonObject when = new JsonObject();
            when.addProperty("entity", entity.trim());
            // Radius is always written, as 64 when the text does not parse.
            when.addProperty("radius", doubleValue(radius, 64));
            if (!healthBelow.isBlank()) when.addProperty("health_below", doubleValue(healthBelow, 0.5));
            // Written when either field is set; for example, dataId "" with dataValue "x" writes
            // data_id 0 and equals "x".
            if (!dataId.isBlank() || !dataValue.isBlank()) {
                JsonObject data = new JsonObject();
                data.addProperty("data_id", intValue(dataId, 0));
                if (!dataType.isBlank()) data.addProperty("type", dataType.trim());
                data.addProperty("equals", dataValue);
                when.add("synced_data", data);
            }
            json.add("when", when);
            JsonObject audio = new JsonObject();
            // Each field is split on commas, and blank fields are left out of the audio object.
            addFiles(audio, "intro", intro); addFiles(audio, "body", body); addFiles(audio, "outro", outro); addFiles(audio, "stinger", stinger);
            // An interval that does not parse is written as the default interval.
            audio.addProperty("mode", mode.id()); audio.addProperty("interval_seconds", intValue(intervalSeconds, PlaybackSettings.DEFAULT_INTERVAL_SECONDS));
            audio.addProperty("volume", doubleValue(volume, 1)); audio.addProperty("category", category.getName());
            audio.addProperty("fade_in", intValue(fadeIn, 40)); audio.addProperty("fade_out", intValue(fadeOut, 60));
            audio.addProperty("mute_other_music", muteOtherMusic);
            if (!subtitle.isBlank()) audio.addProperty("subtitle", subtitle);
            json.add("audio", audio);
            return json;
        }

        private void validate(MusicFolder folder, int index, List<String> issues) {
            String prefix = "Rule " + index + ": ";
            // Ids without a colon are checked in the "studio" namespace; ids with a colon are
            // parsed as full identifiers.
            Identifier ruleId = id.contains(":") ? Identifier.tryParse(id) : Identifier.tryBuild("studio", id);
            if (ruleId == null) issues.add(prefix + "invalid rule ID");
            if (Identifier.tryParse(entity) == null) issues.add(prefix + "invalid entity ID");
            // Radius must be 1..512 and priority -1000000..1000000.
            range(radius, 1, 512, prefix + "radius", issues); integerRange(priority, -1_000_000, 1_000_000, prefix + "priority", issues);
            if (!healthBelow.isBlank()) range(healthBelow, 0, 1, prefix + "health threshold", issues);
            // A synced-data id must be 0..254, and it needs a non-blank value.
            if (!dataId.isBlank()) integerRange(dataId, 0, 254, prefix + "data ID", issues);
            if (!dataId.isBlank() && dataValue.isBlank()) issues.add(prefix + "synced-data value is empty");
            if (intro.isBlank() && body.isBlank() && outro.isBlank() && stinger.isBlank()) issues.add(prefix + "add at least one audio file");
            // Each comma-separated name must end in .ogg, ignoring case; only .ogg names are then
            // looked up in the folder.
            for (String value : List.of(intro, body, outro, stinger)) for (String file : splitFiles(value)) {
                if (!file.toLowerCase(Locale.ROOT).endsWith(".ogg")) issues.add(prefix + file + " is not .ogg");
                else if (folder.soundFor(file) == null) issues.add(prefix + "missing audio " + file);
            }
            // Volume must be 0..1, interval 1..86400 seconds, and each fade 0..12000.
            range(volume, 0, 1, prefix + "volume", issues); integerRange(intervalSeconds, 1, 86_400, prefix + "interval", issues);
            integerRange(fadeIn, 0, 12_000, prefix + "fade in", issues); integerRange(fadeOut, 0, 12_000, prefix + "fade out", issues);
        }
    }

    private static void addFiles(JsonObject json, String key, String value) {
        List<String> files = splitFiles(value);
        if (files.isEmpty()) return;
        // A single file is written as a string and several as an array, which files() reads back
        // either way.
        if (files.size() == 1) json.addProperty(key, files.getFirst());
        else { JsonArray array = new JsonArray(); files.forEach(array::add); json.add(key, array); }
    }
    /**
     * For example, "a.ogg, b.ogg,,a.ogg" gives [a.ogg, b.ogg]: parts are trimmed, blanks dropped
     * and duplicates removed in first-seen order.
     */
    private static List<String> splitFiles(String value) { return value == null || value.isBlank() ? List.of() : Arrays.stream(value.split(",")).map(String::trim).filter(part -> !part.isBlank()).distinct().toList(); }
    /**
     * Reverses addFiles into editor text. An object defers to its "files" key, then "file", and an
     * array is joined with ", ", so ["a.ogg","b.ogg"] becomes "a.ogg, b.ogg".
     */
    private static String files(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) return "";
        if (element.isJsonObject()) { JsonObject object = element.getAsJsonObject(); return files(object.has("files") ? object.get("files") : object.get("file")); }
        if (element.isJsonArray()) { List<String> values = new ArrayList<>(); element.getAsJsonArray().forEach(item -> values.add(item.getAsString())); return String.join(", ", values); }
        return element.getAsString();
    }
    private static int integer(JsonObject json, String key, int fallback) { try { return json.has(key) ? json.get(key).getAsInt() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static double number(JsonObject json, String key, double fallback) { try { return json.has(key) ? json.get(key).getAsDouble() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Parses editor text; null or unparseable text gives the fallback.
     */
    private static int intValue(String value, int fallback) { try { return Integer.parseInt(value.trim()); } catch (RuntimeException ignored) { return fallback; } }
    private static double doubleValue(String value, double fallback) { try { return Double.parseDouble(value.trim()); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * "1.5" is reported as not a whole number, and 0 against 1..86400 as out of range.
     */
    private static void integerRange(String value, int min, int max, String label, List<String> issues) { try { int parsed = Integer.parseInt(value.trim()); if (parsed < min || parsed > max) issues.add(label + " must be " + min + ".." + max); } catch (RuntimeException ignored) { issues.add(label + " is not a whole number"); } }
    /**
     * NaN and infinities parse successfully but are reported as out of range by the finite check.
     */
    private static void range(String value, double min, double max, String label, List<String> issues) { try { double parsed = Double.parseDouble(value.trim()); if (!Double.isFinite(parsed) || parsed < min || parsed > max) issues.add(label + " must be " + min + ".." + max); } catch (RuntimeException ignored) { issues.add(label + " is not a number"); } }
    /**
     * Unknown category names become MUSIC.
     */
    private static SoundSource source(String name) { for (SoundSource source : SoundSource.values()) if (source.getName().equalsIgnoreCase(name)) return source; return SoundSource.MUSIC; }
}
