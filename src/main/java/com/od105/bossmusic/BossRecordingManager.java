/*
 * Records one chosen entity's fight on the client, and when the recording ends it writes a
 * disabled draft music pack as JSON and a Markdown report under the music folder. start()
 * registers this object as a sound listener and opens a Session. tick() must then run every client
 * tick: it finds the target by UUID, debounces its synced data into transitions, logs pose,
 * invulnerability, effect and nearby-spawn changes, and drains sounds that onPlaySound queued near
 * the target's last known position. A recording ends through stop(), through cancel() (which
 * writes nothing), when the target dies, or when the target is missing for more than 100 ticks.
 * finish() then turns grouped transitions and manual markers into phase suggestions and writes
 * both files through a temporary file.
 */
package com.od105.bossmusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public final class BossRecordingManager implements SoundEventListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used in file names, so two recordings of the same entity type finished in the same second
     * get the same stem, and the later one replaces the earlier files.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * A changed synced value must be seen unchanged on this many consecutive ticks before it
     * counts as a transition; the report treats 20 ticks as one second.
     */
    private static final int STABLE_TICKS = 20;
    /**
     * Transitions whose gap from the previous transition in a group is at most this many ticks
     * join that group and yield one suggestion.
     */
    private static final int GROUP_WINDOW_TICKS = 30;
    /**
     * Caps the queue of pending sounds and limits how many sound events drainSounds adds; other
     * event kinds are added without this check.
     */
    private static final int MAX_EVENTS = 500;
    /**
     * Squared 48-block radius, compared against squared distances so most checks need no square
     * root.
     */
    private static final double OBSERVATION_RADIUS_SQUARED = 48D * 48D;

    private final MusicFolder folder;
    /**
     * Filled by onPlaySound and emptied by drainSounds; it is cleared on start, cancel and finish
     * so that sounds never cross sessions.
     */
    private final Queue<SoundObservation> pendingSounds = new ConcurrentLinkedQueue<>();
    /**
     * Non-null exactly while a recording is active.
     */
    @Nullable
    private Session session;
    @Nullable
    private Result lastResult;
    private boolean soundListenerAttached;
    /**
     * Last known target position, written by start and tick and read by onPlaySound; volatile so
     * reads see the most recent write even from another thread.
     */
    private volatile double targetX;
    private volatile double targetY;
    private volatile double targetZ;

    public BossRecordingManager(MusicFolder folder) {
        this.folder = folder;
    }

    public boolean active() {
        return session != null;
    }

    @Nullable
    public Result lastResult() {
        return lastResult;
    }

    /**
     * Refuses when no world is loaded or when a recording is already running, and in the second
     * case reports the running session's entity. The position is seeded at once so that sounds
     * heard before the first tick are measured from the right place.
     */
    public StartResult start(Minecraft minecraft, Entity target) {
        if (minecraft.level == null) {
            return new StartResult(false, "No world is loaded", null);
        }
        if (session != null) {
            return new StartResult(false, "A recording is already active", session.entityId);
        }
        attach(minecraft);
        session = new Session(target, minecraft.level.getGameTime());
        targetX = target.getX();
        targetY = target.getY();
        targetZ = target.getZ();
        pendingSounds.clear();
        return new StartResult(true, "Recording started", session.entityId);
    }

    /**
     * Adds a manual marker at the elapsed tick with the current health ratio; it fails if nothing
     * is recording or the target is not currently in the client's entity list. finish later turns
     * each marker into its own health-threshold suggestion.
     */
    public boolean mark(Minecraft minecraft) {
        Session current = session;
        Entity target = current == null ? null : findTarget(minecraft, current.uuid);
        if (current == null || target == null || minecraft.level == null) {
            return false;
        }
        current.markers.add(new Marker((int) (minecraft.level.getGameTime() - current.startTick),
                healthRatio(target), "manual"));
        return true;
    }

    /**
     * Writes the files for the active recording; returns null and writes nothing when no recording
     * is active.
     */
    @Nullable
    public Result stop(Minecraft minecraft) {
        if (session == null) return null;
        return finish(minecraft, false, "stopped by creator");
    }

    /**
     * Drops the session and its queued sounds without writing files, and leaves lastResult
     * unchanged.
     */
    public boolean cancel() {
        if (session == null) return false;
        session = null;
        pendingSounds.clear();
        return true;
    }

    public Status status(Minecraft minecraft) {
        if (session == null) return new Status(false, null, 0, 0, 0, 0);
        // Falls back to zero elapsed ticks when no world is loaded.
        long now = minecraft.level == null ? session.startTick : minecraft.level.getGameTime();
        return new Status(true, session.entityId, (int) (now - session.startTick),
                session.transitions.size(), session.markers.size(), session.events.size());
    }

    /**
     * attach runs even with no session, so the listener is registered on the first tick.
     */
    public void tick(Minecraft minecraft) {
        attach(minecraft);
        Session current = session;
        if (current == null || minecraft.level == null) return;
        Entity target = findTarget(minecraft, current.uuid);
        if (target == null) {
            // Counts consecutive ticks without the target; on the 101st the recording ends
            // automatically, and finding the target again resets the count.
            if (++current.missingTicks > 100) {
                Result result = finish(minecraft, true, "entity left client tracking range");
                notifyFinished(minecraft, result);
            }
            return;
        }
        current.missingTicks = 0;
        targetX = target.getX();
        targetY = target.getY();
        targetZ = target.getZ();
        int tick = (int) (minecraft.level.getGameTime() - current.startTick);
        double health = healthRatio(target);
        // Health is NaN for non-living targets, and then the min/max range is never updated, so
        // the report shows n/a.
        if (!Double.isNaN(health)) {
            current.minimumHealth = Math.min(current.minimumHealth, health);
            current.maximumHealth = Math.max(current.maximumHealth, health);
        }
        observeSyncedData(current, target, tick, health);
        observeEntityState(current, target, tick, health);
        observeNearbyEntities(minecraft, current, target, tick, health);
        // Sounds are drained after the state checks, so every event from this tick carries the
        // same tick number and health.
        drainSounds(current, tick, health);
        // The death check runs last, so data from the final tick is still recorded before the
        // "defeated" event and finish.
        if (!target.isAlive()) {
            current.events.add(new TimelineEvent(tick, health, "defeated", target.getName().getString()));
            Result result = finish(minecraft, true, "entity defeated");
            notifyFinished(minecraft, result);
        }
    }

    /**
     * Keeps only sounds within 48 blocks of the last known target position. For example, dx=30 and
     * dz=40 give 2500 > 2304, so the sound is dropped; dx=30 and dz=30 give 1800, so it is kept at
     * distance ≈42.4, which drainSounds shows as "42m".
     */
    @Override
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
        if (session == null || pendingSounds.size() >= MAX_EVENTS) return;
        double dx = sound.getX() - targetX;
        double dy = sound.getY() - targetY;
        double dz = sound.getZ() - targetZ;
        if (dx * dx + dy * dy + dz * dz <= OBSERVATION_RADIUS_SQUARED) {
            pendingSounds.add(new SoundObservation(sound.getIdentifier(), Math.sqrt(dx * dx + dy * dy + dz * dz)));
        }
    }

    private void attach(Minecraft minecraft) {
        if (!soundListenerAttached) {
            minecraft.getSoundManager().addListener(this);
            soundListenerAttached = true;
        }
    }

    /**
     * Debounces each synced value. With committed 0, a 1 first seen at tick 10 becomes the
     * candidate with count 1; if it holds through tick 29 the count reaches 20, and the transition
     * is dated 29-20+1 = 10, the first tick it was seen. Going back to the committed value drops
     * the candidate, and a third value restarts the count at 1.
     */
    private void observeSyncedData(Session current, Entity target, int tick, double health) {
        for (SyncedDataInspector.Value observed : SyncedDataInspector.snapshot(target)) {
            // An id first seen mid-session becomes the committed baseline and produces no
            // transition.
            StableValue state = current.values.computeIfAbsent(observed.id(), ignored -> new StableValue(observed));
            if (same(state.committed, observed)) {
                state.candidate = null;
                state.candidateTicks = 0;
            } else if (state.candidate != null && same(state.candidate, observed)) {
                if (++state.candidateTicks >= STABLE_TICKS) {
                    Transition transition = new Transition(tick - STABLE_TICKS + 1, health,
                            observed.id(), observed.type(), state.committed.value(), observed.value());
                    current.transitions.add(transition);
                    state.committed = observed;
                    state.candidate = null;
                    state.candidateTicks = 0;
                    state.committedChanges++;
                }
            } else {
                state.candidate = observed;
                state.candidateTicks = 1;
            }
        }
    }

    private void observeEntityState(Session current, Entity target, int tick, double health) {
        // Pose and invulnerability are compared with values seeded in the Session constructor, so
        // an unchanged target logs nothing on the first tick.
        String pose = target.getPose().name().toLowerCase(Locale.ROOT);
        if (!pose.equals(current.pose)) {
            current.events.add(new TimelineEvent(tick, health, "pose", current.pose + " -> " + pose));
            current.pose = pose;
        }

        boolean invulnerable = target.isInvulnerable();
        if (invulnerable != current.invulnerable) {
            current.events.add(new TimelineEvent(tick, health, "invulnerable",
                    current.invulnerable + " -> " + invulnerable));
            current.invulnerable = invulnerable;
        }

        if (target instanceof LivingEntity living) {
            // The set starts empty in Session, so effects already active on the first tick do log
            // an event. Set equality ignores order.
            Set<Identifier> effects = new LinkedHashSet<>();
            for (MobEffectInstance effect : living.getActiveEffects()) {
                effect.getEffect().unwrapKey().ifPresent(key -> effects.add(key.identifier()));
            }
            if (!effects.equals(current.effects)) {
                current.events.add(new TimelineEvent(tick, health, "effects", effects.toString()));
                current.effects = effects;
            }
        }
    }

    /**
     * nearbyKnown holds the UUIDs within 48 blocks of the target on the last tick. retainAll drops
     * entities that left, so re-entering logs a new spawn. Entities first seen in ticks 0 to 5 are
     * added silently, so those present at the start are not reported as spawns. Other players
     * count; only the local player is skipped.
     */
    private void observeNearbyEntities(Minecraft minecraft, Session current, Entity target, int tick, double health) {
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == target || entity == minecraft.player || entity.distanceToSqr(target) > OBSERVATION_RADIUS_SQUARED) {
                continue;
            }
            seen.add(entity.getUUID());
            if (current.nearbyKnown.add(entity.getUUID()) && tick > 5) {
                Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                current.events.add(new TimelineEvent(tick, health, "spawn", id.toString()));
            }
        }
        current.nearbyKnown.retainAll(seen);
    }

    /**
     * A sound is skipped when the immediately previous event is the same sound at the same rounded
     * distance within 5 ticks. Any other event in between breaks this collapsing.
     */
    private void drainSounds(Session current, int tick, double health) {
        SoundObservation observation;
        while ((observation = pendingSounds.poll()) != null && current.events.size() < MAX_EVENTS) {
            String detail = observation.id + " (" + Math.round(observation.distance) + "m)";
            TimelineEvent previous = current.events.isEmpty() ? null : current.events.getLast();
            if (previous != null && previous.kind.equals("sound") && previous.detail.equals(detail)
                    && tick - previous.tick <= 5) {
                continue;
            }
            current.events.add(new TimelineEvent(tick, health, "sound", detail));
        }
    }

    private Result finish(Minecraft minecraft, boolean automatic, String reason) {
        Session completed = session;
        // The session is cleared before writing, so the recording ends even if the writes fail.
        session = null;
        pendingSounds.clear();
        if (completed == null) throw new IllegalStateException("No recording session");
        // With no world, the end tick equals the start tick and the report shows a duration of 0.0
        // seconds.
        long endTick = minecraft.level == null ? completed.startTick : minecraft.level.getGameTime();
        List<Suggestion> suggestions = suggestions(completed);
        // The stem looks like "recording_minecraft_zombie_" followed by the timestamp, and the
        // pack and the report share it.
        String stem = "recording_" + sanitize(completed.entityId.getNamespace()) + "_"
                + sanitize(completed.entityId.getPath()) + "_" + STAMP.format(LocalDateTime.now());
        Path packs = folder.root().resolve("packs");
        Path reports = folder.root().resolve("recordings");
        Path packFile = packs.resolve(stem + ".json");
        Path reportFile = reports.resolve(stem + ".md");
        try {
            Files.createDirectories(packs);
            Files.createDirectories(reports);
            writeAtomic(packFile, GSON.toJson(draft(completed, suggestions, stem)) + System.lineSeparator());
            writeAtomic(reportFile, report(completed, suggestions, endTick, reason));
            lastResult = new Result(packFile, reportFile, completed.entityId, completed.transitions.size(),
                    suggestions.size(), automatic, null);
        } catch (IOException exception) {
            LOGGER.error("[{}] Could not save boss recording", "bossmusic", exception);
            lastResult = new Result(packFile, reportFile, completed.entityId, completed.transitions.size(),
                    suggestions.size(), automatic, exception.getMessage());
        }
        return lastResult;
    }

    /**
     * Transitions are already in tick order because each is dated a fixed 19 ticks before the tick
     * that commits it. With transitions at ticks 10, 35 and 70, 35-10=25 stays in one group and
     * 70-35=35 starts another, giving two suggestions. Gaps are measured from the group's last
     * member, so a chain can span more than 30 ticks.
     */
    private static List<Suggestion> suggestions(Session completed) {
        List<List<Transition>> groups = new ArrayList<>();
        for (Transition transition : completed.transitions) {
            if (groups.isEmpty() || transition.tick - groups.getLast().getLast().tick > GROUP_WINDOW_TICKS) {
                groups.add(new ArrayList<>());
            }
            groups.getLast().add(transition);
        }
        List<Suggestion> result = new ArrayList<>();
        for (List<Transition> group : groups) {
            Transition best = group.stream().max(Comparator.comparingInt(value -> score(value, completed))).orElse(null);
            if (best != null) {
                result.add(new Suggestion(best.tick, best.health, best, "stable synced-data change"));
            }
        }
        // Each manual marker becomes its own suggestion; the sort is stable, so at an equal tick
        // transition suggestions stay before markers.
        for (Marker marker : completed.markers) {
            result.add(new Suggestion(marker.tick, marker.health, null, "manual marker"));
        }
        result.sort(Comparator.comparingInt(Suggestion::tick));
        return result;
    }

    /**
     * Type weight minus 12 for each committed change of the same data id beyond the first. A
     * boolean that changed three times scores 100-24=76, which loses to an int that changed once
     * (80). Ids missing from the map count as one change.
     */
    private static int score(Transition transition, Session completed) {
        StableValue state = completed.values.get(transition.dataId);
        int changes = state == null ? 1 : state.committedChanges;
        int typeScore = switch (transition.type.toLowerCase(Locale.ROOT)) {
            case "boolean" -> 100;
            case "int", "integer", "short", "byte", "long" -> 80;
            case "string", "component", "pose" -> 55;
            default -> 35;
        };
        return typeScore - Math.max(0, changes - 1) * 12;
    }

    /**
     * phase_1 matches only on entity and radius, at priority 100. Suggestions become phase_2
     * onward with priority 100+10×N, so the third suggestion is phase_4 at 140. Transition
     * suggestions get a synced_data detector and marker suggestions get a health threshold. The
     * pack is written disabled.
     */
    private static JsonObject draft(Session completed, List<Suggestion> suggestions, String stem) {
        JsonObject root = new JsonObject();
        root.addProperty("$schema", "../bossmusic-pack.schema.json");
        JsonObject pack = new JsonObject();
        pack.addProperty("id", stem);
        pack.addProperty("name", "Recorded " + completed.entityId);
        pack.addProperty("author", "Boss Music Audio Studio");
        pack.addProperty("version", "1.0.0");
        pack.addProperty("description", "Generated from a live recording. Review audio paths and phase detectors before enabling.");
        pack.addProperty("license", "Set the license for your audio files");
        pack.addProperty("enabled", false);
        root.add("pack", pack);

        JsonArray rules = new JsonArray();
        rules.add(rule(completed.entityId, "phase_1", 100, null, null,
                "recorded/" + sanitize(completed.entityId.getPath()) + "/phase_1.ogg"));
        int phase = 2;
        for (Suggestion suggestion : suggestions) {
            rules.add(rule(completed.entityId, "phase_" + phase, 100 + phase * 10,
                    suggestion.transition, suggestion.transition == null ? suggestion.health : null,
                    "recorded/" + sanitize(completed.entityId.getPath()) + "/phase_" + phase + ".ogg"));
            phase++;
        }
        root.add("rules", rules);
        return root;
    }

    private static JsonObject rule(Identifier entity, String id, int priority, @Nullable Transition transition,
            @Nullable Double healthBelow, String audioFile) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("priority", priority);
        rule.addProperty("exclusive_group", "main_music");
        rule.addProperty("activation_delay_seconds", 1);
        JsonObject when = new JsonObject();
        when.addProperty("entity", entity.toString());
        when.addProperty("radius", 64);
        // The threshold is set 0.01 above the observed ratio and clamped to [0.01, 0.99]: 0.62
        // gives 0.63, 0.995 gives 0.99, and 0 gives 0.01. NaN health from a non-living target adds
        // no threshold.
        if (healthBelow != null && !Double.isNaN(healthBelow)) {
            when.addProperty("health_below", Math.min(0.99D, Math.max(0.01D, healthBelow + 0.01D)));
        }
        if (transition != null) {
            JsonObject data = new JsonObject();
            data.addProperty("data_id", transition.dataId);
            data.addProperty("type", transition.type);
            data.addProperty("equals", transition.to);
            when.add("synced_data", data);
        }
        rule.add("when", when);
        JsonObject audio = new JsonObject();
        audio.addProperty("body", audioFile);
        // Only the later phases get an intro stinger path.
        if (!id.equals("phase_1")) {
            audio.addProperty("stinger", "recorded/" + sanitize(entity.getPath()) + "/" + id + "_intro.ogg");
        }
        audio.addProperty("mode", "loop");
        audio.addProperty("fade_in", 40);
        audio.addProperty("fade_out", 60);
        audio.addProperty("mute_other_music", true);
        audio.addProperty("subtitle", entity + " — " + id.replace('_', ' '));
        rule.add("audio", audio);
        return rule;
    }

    /**
     * Builds the Markdown report: a summary followed by tables of suggestions, all stable
     * transitions and timeline events. The health range is printed as maximum then minimum, and
     * shows n/a while either is still infinite.
     */
    private static String report(Session completed, List<Suggestion> suggestions, long endTick, String reason) {
        StringBuilder out = new StringBuilder();
        out.append("# Boss Music recording — `").append(completed.entityId).append("`\n\n");
        out.append("- Duration: ").append(String.format(Locale.ROOT, "%.1f", (endTick - completed.startTick) / 20.0)).append(" seconds\n");
        out.append("- Completion: ").append(reason).append('\n');
        out.append("- Health range observed: ").append(percent(completed.maximumHealth)).append(" → ")
                .append(percent(completed.minimumHealth)).append('\n');
        out.append("- Stable synchronized transitions: ").append(completed.transitions.size()).append('\n');
        out.append("- Suggested phases: ").append(suggestions.size()).append("\n\n");
        out.append("The generated pack is disabled intentionally. Replace every placeholder `.ogg`, review the detectors in Audio Studio, then enable it.\n\n");
        out.append("## Suggested phases\n\n| Time | Health | Detector | Confidence basis |\n|---:|---:|---|---|\n");
        for (Suggestion suggestion : suggestions) {
            out.append('|').append(seconds(suggestion.tick)).append('|').append(percent(suggestion.health)).append('|');
            if (suggestion.transition == null) {
                out.append("health threshold");
            } else {
                out.append("data[").append(suggestion.transition.dataId).append("] ")
                        .append(escape(suggestion.transition.type)).append(" = `")
                        .append(escape(suggestion.transition.to)).append('`');
            }
            out.append('|').append(suggestion.reason).append("|\n");
        }
        out.append("\n## All stable synchronized changes\n\n");
        out.append("| Time | Health | Data | Type | From | To |\n|---:|---:|---:|---|---|---|\n");
        for (Transition value : completed.transitions) {
            out.append('|').append(seconds(value.tick)).append('|').append(percent(value.health)).append('|')
                    .append(value.dataId).append('|').append(escape(value.type)).append('|').append('`')
                    .append(escape(value.from)).append("`|`").append(escape(value.to)).append("`|\n");
        }
        out.append("\n## Timeline observations\n\n");
        out.append("| Time | Health | Kind | Detail |\n|---:|---:|---|---|\n");
        for (TimelineEvent event : completed.events) {
            out.append('|').append(seconds(event.tick)).append('|').append(percent(event.health)).append('|')
                    .append(event.kind).append('|').append(escape(event.detail)).append("|\n");
        }
        return out.toString();
    }

    /**
     * Writes a sibling ".tmp" file and then moves it over the target, so the target holds either
     * the old or the complete new content. File systems without atomic moves fall back to an
     * ordinary replacing move.
     */
    private static void writeAtomic(Path target, String content) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Nullable
    private static Entity findTarget(Minecraft minecraft, UUID uuid) {
        if (minecraft.level == null) return null;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    /**
     * Current health over maximum health, for example 150/300 = 0.5. Gives NaN for non-living
     * entities and for a maximum of zero.
     */
    private static double healthRatio(Entity entity) {
        return entity instanceof LivingEntity living && living.getMaxHealth() > 0.0F
                ? living.getHealth() / living.getMaxHealth() : Double.NaN;
    }

    /**
     * Both the type and the value must match, so an equal value under a different type still
     * counts as a change.
     */
    private static boolean same(SyncedDataInspector.Value left, SyncedDataInspector.Value right) {
        return left.type().equals(right.type()) && left.value().equals(right.value());
    }

    /**
     * Lower-cases the text and turns each run of other characters into one underscore, so "Big
     * Boss!" becomes "big_boss_".
     */
    private static String sanitize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
    }

    /**
     * Formats a ratio as a percentage with one decimal, so 0.4567 becomes "45.7%"; NaN and
     * infinities become "n/a".
     */
    private static String percent(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? "n/a"
                : String.format(Locale.ROOT, "%.1f%%", value * 100.0D);
    }

    /**
     * Converts ticks at 20 per second, so 50 ticks becomes "2.5s".
     */
    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0);
    }

    /**
     * Keeps values from breaking a table row: pipes are escaped, newlines become spaces, and
     * backticks become apostrophes because the values sit inside code spans.
     */
    private static String escape(String value) {
        return value.replace("|", "\\|").replace("\n", " ").replace("`", "'");
    }

    /**
     * Sends the success or failure message to the local player; with no player it does nothing.
     */
    private static void notifyFinished(Minecraft minecraft, Result result) {
        if (minecraft.player == null) return;
        if (result.error == null) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "command.bossmusic.record.finished", result.entity,
                    result.suggestions, result.packFile.getFileName().toString()), false);
        } else {
            minecraft.player.displayClientMessage(Component.translatable(
                    "command.bossmusic.record.failed", result.error), false);
        }
    }

    /**
     * Holds all state of one recording. Ticks stored in its records are relative to startTick.
     */
    private static final class Session {
        private final Identifier entityId;
        private final UUID uuid;
        private final long startTick;
        /**
         * Keyed by synced-data id and seeded in the constructor, so the values at start are the
         * baseline that later transitions are measured from.
         */
        private final Map<Integer, StableValue> values = new LinkedHashMap<>();
        private final List<Transition> transitions = new ArrayList<>();
        private final List<Marker> markers = new ArrayList<>();
        private final List<TimelineEvent> events = new ArrayList<>();
        private final Set<UUID> nearbyKnown = new HashSet<>();
        private Set<Identifier> effects = Set.of();
        private String pose;
        private boolean invulnerable;
        /**
         * Consecutive ticks without the target; tick resets it to 0 whenever the target is found.
         */
        private int missingTicks;
        /**
         * These start at the infinities so the first real ratio replaces both; they stay infinite
         * if no health is ever read.
         */
        private double minimumHealth = Double.POSITIVE_INFINITY;
        private double maximumHealth = Double.NEGATIVE_INFINITY;

        private Session(Entity target, long startTick) {
            this.entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            this.uuid = target.getUUID();
            this.startTick = startTick;
            this.pose = target.getPose().name().toLowerCase(Locale.ROOT);
            this.invulnerable = target.isInvulnerable();
            for (SyncedDataInspector.Value value : SyncedDataInspector.snapshot(target)) {
                values.put(value.id(), new StableValue(value));
            }
        }
    }

    /**
     * committed is the last accepted value and candidate is a differing value with its run of
     * consecutive ticks. committedChanges feeds score.
     */
    private static final class StableValue {
        private SyncedDataInspector.Value committed;
        @Nullable
        private SyncedDataInspector.Value candidate;
        private int candidateTicks;
        private int committedChanges;

        private StableValue(SyncedDataInspector.Value committed) {
            this.committed = committed;
        }
    }

    private record Marker(int tick, double health, String reason) {}
    private record TimelineEvent(int tick, double health, String kind, String detail) {}
    private record Transition(int tick, double health, int dataId, String type, String from, String to) {}
    /**
     * transition is null for suggestions that come from manual markers.
     */
    private record Suggestion(int tick, double health, @Nullable Transition transition, String reason) {}
    private record SoundObservation(Identifier id, double distance) {}

    public record StartResult(boolean started, String message, @Nullable Identifier entity) {}
    public record Status(boolean active, @Nullable Identifier entity, int ticks, int transitions,
                         int markers, int events) {}
    /**
     * error is null when both files were written.
     */
    public record Result(Path packFile, Path reportFile, Identifier entity, int transitions,
                         int suggestions, boolean automatic, @Nullable String error) {}
}
