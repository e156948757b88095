/*
 * Loads audio rules from the JSON pack files in the music folder's packs directory, and records
 * every problem as a RuleValidationIssue instead of throwing. load clears earlier state, installs
 * the bundled schema, and writes a disabled example pack when no JSON files exist. It then reads
 * the files in sorted order: readPack checks the pack metadata and passes each rule entry to
 * readRule, which builds the condition and, through audio and stage, the playback spec. Rules are
 * keyed by identifier, so a later file can override an earlier one, and at the end they are sorted
 * by priority and load order into the list that rules returns.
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
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

public final class RulePackList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DIRECTORY = "packs";

    /**
     * Allowed keys for each JSON level; warnUnknown reports any other key as a warning, and
     * loading still continues.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("$schema", "pack", "rules");
    private static final Set<String> PACK_FIELDS = Set.of("id", "name", "author", "version", "description", "license", "enabled");
    private static final Set<String> RULE_FIELDS = Set.of("id", "enabled", "priority", "exclusive_group",
            "activation_delay_seconds", "cooldown_seconds", "minimum_active_seconds", "when", "audio");
    private static final Set<String> AUDIO_FIELDS = Set.of("intro", "body", "music", "outro", "stinger", "mode",
            "playback_mode", "interval_seconds", "playback_interval_seconds", "shuffle", "fade_in", "fade_out",
            "volume", "category", "mute_other_music", "duck_groups", "duck_volume", "restart_after_preempt",
            "subtitle", "intro_subtitle", "body_subtitle", "outro_subtitle", "stinger_subtitle", "subtitle_ticks");
    private static final Set<String> STAGE_FIELDS = Set.of("file", "files", "volume", "category", "subtitle",
            "subtitle_ticks");

    /**
     * Insertion order follows load order; when a later rule reuses an id, put replaces the value
     * but keeps the earlier key position.
     */
    private final Map<Identifier, AudioRule> byId = new LinkedHashMap<>();
    private final List<RuleValidationIssue> issues = new ArrayList<>();
    private final Set<Identifier> structureIds = new LinkedHashSet<>();
    /**
     * Rebuilt only at the end of load, so it stays empty until the first load and holds an
     * unmodifiable list after that.
     */
    private List<AudioRule> sortedRules = List.of();

    public List<AudioRule> rules() { return sortedRules; }
    public Map<Identifier, AudioRule> byId() { return Map.copyOf(byId); }
    public List<RuleValidationIssue> issues() { return List.copyOf(issues); }
    public Set<Identifier> structureIds() { return Set.copyOf(structureIds); }

    /**
     * Clears all three collections first, so each call is a full reload, and issues from an
     * earlier load never carry over.
     */
    public void load(MusicFolder folder) {
        byId.clear();
        issues.clear();
        structureIds.clear();
        Path directory = folder.root().resolve(DIRECTORY);
        try {
            Files.createDirectories(directory);
            ensureSchema(folder.root().resolve("bossmusic-pack.schema.json"));
            if (jsonFiles(directory).isEmpty()) {
                writeExample(directory.resolve("example.json"));
            }
            // A one-element array works as a mutable counter shared across readPack calls, so rule
            // order runs across all files: if a.json has two rules (orders 0 and 1), the first
            // rule of b.json gets 2.
            int[] order = new int[] {0};
            for (Path file : jsonFiles(directory)) {
                try {
                    readPack(file, folder, order);
                } catch (RuntimeException exception) {
                    // A runtime failure inside one pack becomes an error for that file, and the
                    // remaining files still load.
                    issues.add(error(file.getFileName().toString(), null, "Malformed pack: " + exception.getMessage()));
                }
            }
        } catch (IOException exception) {
            // An IOException while creating or listing the directory skips the remaining files,
            // but the rules already read are still indexed and sorted below.
            issues.add(new RuleValidationIssue(RuleValidationIssue.Severity.ERROR, directory.toString(), null, exception.getMessage()));
        }

        // Structure ids come only from rules that survived validation and overrides.
        byId.values().forEach(rule -> rule.condition().collectStructureIds(structureIds));
        // Higher priority comes first; ties go to the higher load order (the rule read later);
        // after that the id string ascends. With two priority-200 rules at orders 0 and 3, the one
        // at order 3 sorts first.
        sortedRules = byId.values().stream()
                .sorted(Comparator.comparingInt(AudioRule::priority).reversed()
                        .thenComparing(Comparator.comparingInt(AudioRule::order).reversed())
                        .thenComparing(rule -> rule.id().toString()))
                .toList();

        for (RuleValidationIssue issue : issues) {
            if (issue.severity() == RuleValidationIssue.Severity.ERROR) LOGGER.error("[{}] {}", "bossmusic", issue);
            else LOGGER.warn("[{}] {}", "bossmusic", issue);
        }
        // countPackFiles lists the directory a second time just for this count.
        LOGGER.info("[{}] {} unified audio rule(s) loaded from {} pack file(s), {} issue(s)",
                "bossmusic", byId.size(), countPackFiles(directory), issues.size());
    }

    /**
     * Never overwrites an existing schema file; a failed copy is recorded as an error, and loading
     * goes on.
     */
    private void ensureSchema(Path destination) {
        if (Files.exists(destination)) return;
        try (InputStream input = RulePackList.class.getResourceAsStream("/bossmusic-pack.schema.json")) {
            if (input == null) throw new IOException("Bundled schema resource is missing");
            Files.copy(input, destination);
        } catch (IOException exception) {
            issues.add(error(destination.toString(), null, "Could not install JSON schema: " + exception.getMessage()));
        }
    }

    /**
     * Lists only the top level of the directory, keeps regular files whose names end in .json in
     * any letter case, and sorts them by Path ordering so the load order is repeatable.
     */
    private static List<Path> jsonFiles(Path directory) throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted()
                    .toList();
        }
    }

    /**
     * Returns 0 when the directory cannot be listed, so the summary log line cannot fail.
     */
    private static long countPackFiles(Path directory) {
        try { return jsonFiles(directory).size(); } catch (IOException ignored) { return 0; }
    }

    private void readPack(Path file, MusicFolder folder, int[] order) {
        String source = file.getFileName().toString();
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A top-level value that is not an object throws here and is reported as invalid JSON
            // along with parse errors.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            issues.add(error(source, null, "Invalid JSON: " + exception.getMessage()));
            return;
        }
        warnUnknown(root, ROOT_FIELDS, source, null);
        if (root.has("pack") && !root.get("pack").isJsonObject()) {
            issues.add(error(source, null, "'pack' must be an object"));
            return;
        }
        JsonObject metadata = root.has("pack") ? root.getAsJsonObject("pack") : new JsonObject();
        warnUnknown(metadata, PACK_FIELDS, source, null);
        // The pack id defaults to the file name without its extension and is always lowercased, so
        // My-Pack.json becomes my-pack, which passes the pattern check.
        String packId = string(metadata, "id", stripExtension(source)).toLowerCase(Locale.ROOT);
        if (!packId.matches("[a-z0-9_.-]+")) {
            issues.add(error(source, null, "Pack id must match [a-z0-9_.-]+"));
            return;
        }
        AudioRule.PackMetadata pack = new AudioRule.PackMetadata(packId, string(metadata, "name", packId),
                string(metadata, "author", ""), string(metadata, "version", ""),
                string(metadata, "description", ""), string(metadata, "license", ""), source);
        // A disabled pack is skipped silently, but only after its id has been validated; the
        // generated example pack is disabled this way.
        if (metadata.has("enabled") && !metadata.get("enabled").getAsBoolean()) return;

        // Returns null when 'rules' is absent; a 'rules' value that is not an array throws, and
        // load reports it as a malformed pack.
        JsonArray rules = root.getAsJsonArray("rules");
        if (rules == null) {
            issues.add(warning(source, null, "Pack has no 'rules' list"));
            return;
        }
        // The counter advances for every element, including entries that readRule rejects, so
        // order values can have gaps.
        for (JsonElement element : rules) readRule(element, pack, folder, order[0]++);
    }

    private void readRule(JsonElement element, AudioRule.PackMetadata pack, MusicFolder folder, int order) {
        String source = pack.source();
        if (!element.isJsonObject()) {
            issues.add(error(source, null, "Rule entry must be an object"));
            return;
        }
        JsonObject json = element.getAsJsonObject();
        warnUnknown(json, RULE_FIELDS, source, null);
        String localId = string(json, "id", "").trim();
        // An id containing a colon is taken as a full namespace:path; any other id is namespaced
        // by the pack id, so ancient_city_warden in pack example becomes
        // example:ancient_city_warden.
        Identifier id = localId.contains(":") ? Identifier.tryParse(localId) : Identifier.tryBuild(pack.id(), localId);
        // Covers ids the parsers reject (null) and a missing or blank id, which leaves an empty
        // path.
        if (id == null || id.getPath().isEmpty()) {
            issues.add(error(source, localId, "Invalid or missing rule id"));
            return;
        }
        // A disabled rule returns before reaching byId, so it does not override an earlier rule
        // with the same id.
        if (json.has("enabled") && !json.get("enabled").getAsBoolean()) return;

        // Condition parsing appends its problems to the same issues list, so they appear alongside
        // this file's other issues.
        RuleCondition condition = RuleConditions.parse(json.get("when"), source, id.toString(), issues);
        AudioRule.AudioSpec audio = audio(json.get("audio"), folder, source, id.toString());
        // A rule without playable audio is dropped even when its condition is valid.
        if (!audio.hasAudio()) {
            issues.add(error(source, id.toString(), "Rule has no playable audio"));
            return;
        }
        // The three timing fields are stored in ticks at 20 per second, and exclusive_group
        // defaults to main_music.
        AudioRule rule = new AudioRule(id, pack, integer(json, "priority", 0), order,
                string(json, "exclusive_group", "main_music"),
                seconds(json, "activation_delay_seconds", 0),
                seconds(json, "cooldown_seconds", 0),
                seconds(json, "minimum_active_seconds", 0),
                condition, audio);
        // The later rule wins, and the warning names the file of the rule it displaced.
        AudioRule replaced = byId.put(id, rule);
        if (replaced != null) {
            issues.add(warning(source, id.toString(), "Overrides the same rule id from " + replaced.pack().source()));
        }
    }

    /**
     * The top-level volume, category, subtitle and subtitle_ticks serve as defaults that each
     * stage may override.
     */
    private AudioRule.AudioSpec audio(JsonElement element, MusicFolder folder, String source, String rule) {
        if (element == null || !element.isJsonObject()) {
            issues.add(error(source, rule, "'audio' must be an object"));
            return emptySpec();
        }
        JsonObject json = element.getAsJsonObject();
        warnUnknown(json, AUDIO_FIELDS, source, rule);

        float volume = bounded(json, "volume", 1.0F);
        SoundSource category = category(json, "category", SoundSource.MUSIC, source, rule);
        String genericSubtitle = nullableString(json, "subtitle");
        // Subtitle duration is at least 20 ticks and defaults to 60.
        int subtitleTicks = Math.max(20, integer(json, "subtitle_ticks", 60));

        AudioRule.AudioStage intro = stage(json.get("intro"), folder, source, rule, volume, category,
                nullableString(json, "intro_subtitle", genericSubtitle), subtitleTicks);
        // 'music' is read as the body only when no 'body' key exists.
        JsonElement bodyElement = json.has("body") ? json.get("body") : json.get("music");
        AudioRule.AudioStage body = stage(bodyElement, folder, source, rule, volume, category,
                nullableString(json, "body_subtitle", genericSubtitle), subtitleTicks);
        AudioRule.AudioStage outro = stage(json.get("outro"), folder, source, rule, volume, category,
                nullableString(json, "outro_subtitle", genericSubtitle), subtitleTicks);
        AudioRule.AudioStage stinger = stage(json.get("stinger"), folder, source, rule, volume, category,
                nullableString(json, "stinger_subtitle", genericSubtitle), subtitleTicks);

        // Read first from the canonical playback keys with LOOP and the default interval as
        // fallbacks.
        PlaybackSettings playback = PlaybackSettings.read(json, "playback", PlaybackSettings.Mode.LOOP, PlaybackSettings.DEFAULT_INTERVAL_SECONDS);
        if (json.has("mode") || json.has("interval_seconds")) {
            // The deep copy takes the 'mode' alias as 'playback_mode' so the second read sees it,
            // and the original JSON object is left unchanged.
            JsonObject aliases = json.deepCopy();
            if (json.has("mode")) aliases.add("playback_mode", json.get("mode"));
            playback = PlaybackSettings.read(aliases, "playback", PlaybackSettings.Mode.LOOP, PlaybackSettings.DEFAULT_INTERVAL_SECONDS);
        }
        // When both keys exist, 'mode' is the one checked; an unrecognised name produces only a
        // warning, and the rule is still kept.
        String requestedMode = nullableString(json, json.has("mode") ? "mode" : "playback_mode");
        if (requestedMode != null && Arrays.stream(PlaybackSettings.Mode.values()).noneMatch(mode -> mode.id().equalsIgnoreCase(requestedMode))) {
            issues.add(warning(source, rule, "Unknown playback mode '" + requestedMode + "'"));
        }

        // strings has already dropped blanks and duplicates, and the linked set keeps the order in
        // which the groups were written.
        Set<String> duckGroups = new LinkedHashSet<>();
        for (String group : strings(json.get("duck_groups"))) duckGroups.add(group);
        // Fades are in ticks, clamped at 0, with defaults of 40 in and 60 out; duck_volume is
        // clamped to 0..1 with a default of 0.25.
        return new AudioRule.AudioSpec(intro, body, outro, stinger, playback,
                bool(json, "shuffle", true),
                Math.max(0, integer(json, "fade_in", 40)),
                Math.max(0, integer(json, "fade_out", 60)),
                bool(json, "mute_other_music", true), duckGroups,
                bounded(json, "duck_volume", 0.25F), bool(json, "restart_after_preempt", true));
    }

    /**
     * A stage may be a single file name, an array of names, or an object whose file or files entry
     * lists the audio along with per-stage overrides.
     */
    private AudioRule.AudioStage stage(JsonElement element, MusicFolder folder, String source, String rule,
                                      float fallbackVolume, SoundSource fallbackCategory, String fallbackSubtitle,
                                      int fallbackSubtitleTicks) {
        // A missing or null stage gives an empty stage that keeps only the fallback volume and
        // category.
        if (element == null || element.isJsonNull()) return AudioRule.AudioStage.empty(fallbackVolume, fallbackCategory);
        JsonElement filesElement = element;
        float volume = fallbackVolume;
        SoundSource category = fallbackCategory;
        String subtitle = fallbackSubtitle;
        int subtitleTicks = fallbackSubtitleTicks;
        if (element.isJsonObject()) {
            JsonObject stage = element.getAsJsonObject();
            warnUnknown(stage, STAGE_FIELDS, source, rule);
            // 'files' takes precedence over 'file' when both are present.
            filesElement = stage.has("files") ? stage.get("files") : stage.get("file");
            volume = bounded(stage, "volume", fallbackVolume);
            category = category(stage, "category", fallbackCategory, source, rule);
            subtitle = nullableString(stage, "subtitle", fallbackSubtitle);
            subtitleTicks = Math.max(20, integer(stage, "subtitle_ticks", fallbackSubtitleTicks));
        }
        List<AudioRule.AudioFile> files = new ArrayList<>();
        for (String file : strings(filesElement)) {
            Identifier sound = folder.soundFor(file);
            // Each missing file is reported on its own, and the files that were found still form
            // the stage.
            if (sound == null) {
                issues.add(error(source, rule, "Audio file not found: " + file));
                continue;
            }
            files.add(new AudioRule.AudioFile(file, sound));
        }
        return new AudioRule.AudioStage(files, volume, category, subtitle, subtitleTicks);
    }

    /**
     * Uses the same defaults as audio; it is returned when the 'audio' value is missing or is not
     * an object.
     */
    private static AudioRule.AudioSpec emptySpec() {
        AudioRule.AudioStage empty = AudioRule.AudioStage.empty(1.0F, SoundSource.MUSIC);
        return new AudioRule.AudioSpec(empty, empty, empty, empty, PlaybackSettings.LOOP, true, 40, 60,
                true, Set.of(), 0.25F, true);
    }

    /**
     * Accepts one value or an array; an item that cannot be read as a string throws, and load
     * reports the pack as malformed.
     */
    private static List<String> strings(JsonElement element) {
        List<String> result = new ArrayList<>();
        if (element == null || element.isJsonNull()) return result;
        if (element.isJsonArray()) for (JsonElement item : element.getAsJsonArray()) add(result, item.getAsString());
        else add(result, element.getAsString());
        return result;
    }

    /**
     * Trims each value and drops blanks and duplicates, so [" a.ogg ", "a.ogg", ""] becomes
     * ["a.ogg"].
     */
    private static void add(List<String> result, String raw) {
        String value = raw.trim();
        if (!value.isBlank() && !result.contains(value)) result.add(value);
    }

    private void warnUnknown(JsonObject json, Set<String> allowed, String source, String rule) {
        for (String key : json.keySet()) {
            if (!allowed.contains(key)) issues.add(warning(source, rule, "Unknown field '" + key + "'"));
        }
    }

    /**
     * A value of the wrong type falls back silently, without adding an issue; a number is returned
     * as its text, so an id of 5 yields "5".
     */
    private static String string(JsonObject json, String key, String fallback) {
        try { return json.has(key) ? json.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String nullableString(JsonObject json, String key) {
        return nullableString(json, key, null);
    }

    /**
     * A blank value becomes null, so an explicit empty stage subtitle clears an inherited generic
     * subtitle.
     */
    private static String nullableString(JsonObject json, String key, String fallback) {
        String value = string(json, key, fallback);
        return value == null || value.isBlank() ? null : value;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        try { return json.has(key) ? json.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Negative values clamp to 0, and the result is in ticks: 3 seconds gives 60.
     */
    private static int seconds(JsonObject json, String key, int fallback) {
        return Math.max(0, integer(json, key, fallback)) * 20;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Parsed values are clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; an unreadable
     * value returns the fallback without clamping.
     */
    private static float bounded(JsonObject json, String key, float fallback) {
        try { return (float) Math.max(0.0, Math.min(1.0, json.has(key) ? json.get(key).getAsDouble() : fallback)); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Matches the sound source name ignoring case; an unknown name warns and keeps the fallback.
     */
    private SoundSource category(JsonObject json, String key, SoundSource fallback, String source, String rule) {
        if (!json.has(key)) return fallback;
        String requested = json.get(key).getAsString();
        for (SoundSource value : SoundSource.values()) if (value.getName().equalsIgnoreCase(requested)) return value;
        issues.add(warning(source, rule, "Unknown sound category '" + requested + "'"));
        return fallback;
    }

    /**
     * Only the last dot counts, so a.b.json becomes a.b.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static RuleValidationIssue error(String source, String rule, String message) {
        return new RuleValidationIssue(RuleValidationIssue.Severity.ERROR, source, rule, message);
    }

    private static RuleValidationIssue warning(String source, String rule, String message) {
        return new RuleValidationIssue(RuleValidationIssue.Severity.WARNING, source, rule, message);
    }

    /**
     * Written only when the directory holds no JSON files. The pack is disabled, so it adds no
     * rules until it is edited, and a write failure is only logged rather than added to issues.
     */
    private static void writeExample(Path file) {
        JsonObject root = new JsonObject();
        root.addProperty("$schema", "../bossmusic-pack.schema.json");
        JsonObject pack = new JsonObject();
        pack.addProperty("id", "example");
        pack.addProperty("name", "Boss Music example pack");
        pack.addProperty("author", "Change me");
        pack.addProperty("version", "1.0.0");
        pack.addProperty("license", "Specify redistribution rights");
        pack.addProperty("enabled", false);
        root.add("pack", pack);

        JsonObject rule = new JsonObject();
        rule.addProperty("id", "ancient_city_warden");
        rule.addProperty("priority", 200);
        rule.addProperty("exclusive_group", "main_music");
        JsonObject when = new JsonObject();
        JsonArray all = new JsonArray();
        JsonObject structure = new JsonObject();
        structure.addProperty("structure", "minecraft:ancient_city");
        JsonObject entity = new JsonObject();
        entity.addProperty("entity", "minecraft:warden");
        entity.addProperty("radius", 48);
        all.add(structure); all.add(entity);
        when.add("all", all);
        rule.add("when", when);
        JsonObject audio = new JsonObject();
        audio.addProperty("intro", "warden_intro.ogg");
        audio.addProperty("body", "warden_theme.ogg");
        audio.addProperty("outro", "warden_outro.ogg");
        audio.addProperty("mode", "loop");
        audio.addProperty("subtitle", "The darkness answers the Warden's call.");
        rule.add("audio", audio);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        root.add("rules", rules);

        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { GSON.toJson(root, writer); }
        catch (IOException exception) { LOGGER.error("[{}] Could not write example rule pack {}", "bossmusic", file, exception); }
    }
}
