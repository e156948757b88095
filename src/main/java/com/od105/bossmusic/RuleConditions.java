/*
 * Turns a rule's JSON 'when' object into a tree of RuleCondition objects and evaluates that tree
 * against a RuleContext. parse reads each recognised key into one leaf or composite, recursing
 * through all, any and not, and joins several keys in one object with an implicit all. Problems go
 * into the caller's issues list as errors or warnings instead of stopping the parse. An invalid
 * object, list or entity selector becomes a Never that fails with a reason, while a bad ID just
 * adds no condition. Each evaluate returns a RuleEvaluation whose trace holds a PASS or FAIL line
 * per leaf and per composite, and collectStructureIds walks composites so every Structure id in
 * the tree can be gathered.
 */
package com.od105.bossmusic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;

public final class RuleConditions {
    /**
     * Keys of the nearby-entity condition; any one of them present makes parse build a single
     * NearbyEntity from all of them together.
     */
    private static final Set<String> ENTITY_KEYS = Set.of("entity", "entity_tag", "entity_namespace", "radius", "health_below", "health_above", "synced_data");
    /**
     * Every key parse reads; anything else only draws a warning, so a misspelt key is reported but
     * does not block the rule.
     */
    private static final Set<String> KNOWN_KEYS = Set.of("all", "any", "not", "entity", "entity_tag", "entity_namespace", "radius", "health_below", "health_above", "synced_data", "dimension", "biome", "biome_tag", "structure", "min_y", "max_y", "time_after", "time_before", "weather", "advancement", "held_item", "held_item_tag", "equipped_item", "equipped_item_tag", "effect", "server_trigger");

    private RuleConditions() {
    }

    /**
     * Null or JSON null means no condition and matches always. Keys are read in the fixed order
     * below, so the wrapping all's children and their trace lines follow that order, not the key
     * order in the JSON. Example: {"min_y":60,"biome":"minecraft:plains"} gives All[BiomeId,
     * Altitude(60, 2048)], while an object with a single key returns that condition unwrapped.
     */
    public static RuleCondition parse(JsonElement element, String source, String rule, List<RuleValidationIssue> issues) {
        if (element == null || element.isJsonNull()) return new Always();
        if (!element.isJsonObject()) {
            issues.add(error(source, rule, "'when' must be an object"));
            return new Never("invalid condition object");
        }
        JsonObject object = element.getAsJsonObject();
        List<RuleCondition> conditions = new ArrayList<>();
        if (object.has("all")) conditions.add(composite(object.get("all"), true, source, rule, issues));
        if (object.has("any")) conditions.add(composite(object.get("any"), false, source, rule, issues));
        // not wraps one nested object, parsed with the same rules, so it may itself hold several
        // keys joined with all.
        if (object.has("not")) conditions.add(new Not(parse(object.get("not"), source, rule, issues)));
        // All entity keys share one NearbyEntity, so radius or health limits given without a
        // selector still produce the 'selector missing' error.
        if (object.keySet().stream().anyMatch(ENTITY_KEYS::contains)) conditions.add(entity(object, source, rule, issues));

        addId(object, "dimension", source, rule, issues, id -> conditions.add(new Dimension(id)));
        addId(object, "biome", source, rule, issues, id -> conditions.add(new BiomeId(id)));
        addId(object, "biome_tag", source, rule, issues, id -> conditions.add(new BiomeTag(TagKey.create(Registries.BIOME, id))));
        addId(object, "structure", source, rule, issues, id -> conditions.add(new Structure(id)));
        // A missing bound takes a wide default so only the given side limits; for example only
        // min_y 0 gives [0, 2048]. A non-numeric value silently uses the same default.
        if (object.has("min_y") || object.has("max_y"))
            conditions.add(new Altitude(number(object, "min_y", -2048), number(object, "max_y", 2048)));
        // The defaults span the whole day, so giving only time_after 13000 matches 13000 through
        // 23999.
        if (object.has("time_after") || object.has("time_before"))
            conditions.add(new TimeRange(integer(object, "time_after", 0), integer(object, "time_before", 23999)));
        if (object.has("weather")) conditions.add(new Weather(object.get("weather").getAsString()));
        addId(object, "advancement", source, rule, issues, id -> conditions.add(new Advancement(id)));
        addId(object, "held_item", source, rule, issues, id -> conditions.add(new ItemId(id, false)));
        addId(object, "held_item_tag", source, rule, issues, id -> conditions.add(new ItemTag(TagKey.create(Registries.ITEM, id), false)));
        addId(object, "equipped_item", source, rule, issues, id -> conditions.add(new ItemId(id, true)));
        addId(object, "equipped_item_tag", source, rule, issues, id -> conditions.add(new ItemTag(TagKey.create(Registries.ITEM, id), true)));
        addId(object, "effect", source, rule, issues, id -> conditions.add(new Effect(id)));
        addId(object, "server_trigger", source, rule, issues, id -> conditions.add(new ServerTrigger(id)));
        // Unknown keys only add warnings and do not change the returned condition.
        for (String key : object.keySet())
            if (!KNOWN_KEYS.contains(key)) issues.add(warning(source, rule, "Unknown condition field '" + key + "'"));
        // An object holding only unknown or unparseable keys therefore matches always rather than
        // failing.
        if (conditions.isEmpty()) return new Always();
        return conditions.size() == 1 ? conditions.getFirst() : new All(conditions);
    }

    /**
     * Each array element is parsed as a full condition object. An empty all matches and an empty
     * any fails, because their loops start from true and false; both cases only warn.
     */
    private static RuleCondition composite(JsonElement element, boolean all, String source, String rule, List<RuleValidationIssue> issues) {
        if (!element.isJsonArray()) {
            issues.add(error(source, rule, "'" + (all ? "all" : "any") + "' must be a list"));
            return new Never("invalid composite");
        }
        List<RuleCondition> children = new ArrayList<>();
        for (JsonElement child : element.getAsJsonArray())
            children.add(parse(child, source, rule, issues));
        if (children.isEmpty()) issues.add(warning(source, rule, "Empty '" + (all ? "all" : "any") + "' condition"));
        return all ? new All(children) : new Any(children);
    }

    /**
     * Reads every entity key from the same object. radius defaults to 48 and is raised to at least
     * 1; health limits default to NaN, which NearbyEntity treats as no limit. The namespace is
     * trimmed and lower-cased before it is compared with entity type namespaces.
     */
    private static RuleCondition entity(JsonObject object, String source, String rule, List<RuleValidationIssue> issues) {
        Identifier id = optionalId(object, "entity", source, rule, issues);
        Identifier tagId = optionalId(object, "entity_tag", source, rule, issues);
        TagKey<EntityType<?>> tag = tagId == null ? null : TagKey.create(Registries.ENTITY_TYPE, tagId);
        String namespace = object.has("entity_namespace") ? object.get("entity_namespace").getAsString().trim().toLowerCase(Locale.ROOT) : null;
        double radius = Math.max(1.0D, number(object, "radius", 48.0D));
        double healthBelow = number(object, "health_below", Double.NaN);
        double healthAbove = number(object, "health_above", Double.NaN);
        Track.SyncedDataCondition synced = null;
        // synced_data needs data_id and equals, with type optional; any failure while reading it
        // records an error and leaves synced null, so the condition is built without that filter.
        if (object.has("synced_data")) {
            try {
                JsonObject data = object.getAsJsonObject("synced_data");
                synced = new Track.SyncedDataCondition(data.get("data_id").getAsInt(),
                        data.has("type") ? data.get("type").getAsString() : null,
                        data.get("equals").getAsString());
            } catch (RuntimeException exception) {
                issues.add(error(source, rule, "Invalid synced_data condition"));
            }
        }
        // A blank namespace counts as absent here, matching the blank check in NearbyEntity;
        // without a selector the whole entity condition becomes a Never even if its other keys are
        // valid.
        if (id == null && tag == null && (namespace == null || namespace.isBlank())) {
            issues.add(error(source, rule, "Entity condition requires entity, entity_tag or entity_namespace"));
            return new Never("entity selector missing");
        }
        return new NearbyEntity(id, tag, namespace, radius, healthBelow, healthAbove, synced);
    }

    /**
     * Runs the consumer only for a key that is present and parses; a missing key adds nothing and
     * an unparseable one adds only an error.
     */
    private static void addId(JsonObject object, String key, String source, String rule, List<RuleValidationIssue> issues, Consumer<Identifier> consumer) {
        Identifier id = optionalId(object, key, source, rule, issues);
        if (id != null) consumer.accept(id);
    }

    /**
     * Returns null when the key is absent or its trimmed string does not parse, recording an error
     * in the second case. For entity, held_item, equipped_item and effect it also warns when the
     * ID is not in the built-in registry, yet still returns it so the condition is kept.
     */
    private static @Nullable Identifier optionalId(JsonObject object, String key, String source, String rule, List<RuleValidationIssue> issues) {
        if (!object.has(key)) return null;
        Identifier id = Identifier.tryParse(object.get(key).getAsString().trim());
        if (id == null) {
            issues.add(error(source, rule, "Invalid resource ID in '" + key + "'"));
            return null;
        }
        if (key.equals("entity") && !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            issues.add(warning(source, rule, "Unknown entity ID '" + id + "'"));
        else if ((key.equals("held_item") || key.equals("equipped_item")) && !BuiltInRegistries.ITEM.containsKey(id))
            issues.add(warning(source, rule, "Unknown item ID '" + id + "'"));
        else if (key.equals("effect") && !BuiltInRegistries.MOB_EFFECT.containsKey(id))
            issues.add(warning(source, rule, "Unknown effect ID '" + id + "'"));
        return id;
    }

    /**
     * Returns fallback both when the key is missing and when its value cannot be read as a number,
     * without reporting an issue.
     */
    private static double number(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as number, for whole values such as day times.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static RuleValidationIssue error(String source, String rule, String message) {
        return new RuleValidationIssue(RuleValidationIssue.Severity.ERROR, source, rule, message);
    }

    private static RuleValidationIssue warning(String source, String rule, String message) {
        return new RuleValidationIssue(RuleValidationIssue.Severity.WARNING, source, rule, message);
    }

    /**
     * Stands for an absent or empty condition; its trace line is "PASS always".
     */
    private record Always() implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(true, "always");
        }
    }

    /**
     * Result of a condition that failed to parse; it fails every evaluation and puts its reason in
     * the trace.
     */
    private record Never(String reason) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(false, reason);
        }
    }

    /**
     * Evaluates every child even after one has failed, so the trace records each child's result
     * before the summary line.
     */
    private record All(List<RuleCondition> children) implements RuleCondition {
        /**
         * Copying keeps later changes to the parser's list from reaching the built condition.
         */
        public All {
            children = List.copyOf(children);
        }

        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            boolean result = true;
            List<String> trace = new ArrayList<>();
            for (RuleCondition child : children) {
                RuleEvaluation evaluation = child.evaluate(context);
                result &= evaluation.matches();
                trace.addAll(evaluation.trace());
            }
            // The summary follows the children's lines, so a composite's verdict always appears
            // after the lines it was derived from.
            trace.add((result ? "PASS " : "FAIL ") + "all(" + children.size() + ")");
            return new RuleEvaluation(result, trace);
        }

        @Override
        public void collectStructureIds(Set<Identifier> result) {
            children.forEach(child -> child.collectStructureIds(result));
        }
    }

    /**
     * Like All, every child is evaluated and traced; the result is true when at least one child
     * matched, and an empty list gives false.
     */
    private record Any(List<RuleCondition> children) implements RuleCondition {
        public Any {
            children = List.copyOf(children);
        }

        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            boolean result = false;
            List<String> trace = new ArrayList<>();
            for (RuleCondition child : children) {
                RuleEvaluation evaluation = child.evaluate(context);
                result |= evaluation.matches();
                trace.addAll(evaluation.trace());
            }
            trace.add((result ? "PASS " : "FAIL ") + "any(" + children.size() + ")");
            return new RuleEvaluation(result, trace);
        }

        @Override
        public void collectStructureIds(Set<Identifier> result) {
            children.forEach(child -> child.collectStructureIds(result));
        }
    }

    /**
     * Keeps the child's trace and appends its own line with the inverted result, so a child's FAIL
     * is followed by "PASS not".
     */
    private record Not(RuleCondition child) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            RuleEvaluation inner = child.evaluate(context);
            List<String> trace = new ArrayList<>(inner.trace());
            boolean result = !inner.matches();
            trace.add((result ? "PASS " : "FAIL ") + "not");
            return new RuleEvaluation(result, trace);
        }

        @Override
        public void collectStructureIds(Set<Identifier> result) {
            child.collectStructureIds(result);
        }
    }

    private record Dimension(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(id.equals(context.dimension()), "dimension=" + id);
        }
    }

    /**
     * The context reports a null biome when there is no level or player, and null never equals the
     * id, so the check fails then.
     */
    private record BiomeId(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(id.equals(context.biome()), "biome=" + id);
        }
    }

    private record BiomeTag(TagKey<Biome> tag) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.biomeIs(tag), "biome_tag=#" + tag.location());
        }
    }

    /**
     * Looks the id up in the structure set the context was built with; collectStructureIds adds
     * this id to the set gathered through composites.
     */
    private record Structure(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.insideStructure(id), "structure=" + id);
        }

        @Override
        public void collectStructureIds(Set<Identifier> result) {
            result.add(id);
        }
    }

    /**
     * Both bounds are inclusive; the trace rounds the player's Y to a whole number.
     */
    private record Altitude(double min, double max) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            double y = context.player().getY();
            return RuleEvaluation.of(y >= min && y <= max, "altitude=" + Math.round(y) + " in [" + min + "," + max + "]");
        }
    }

    private record TimeRange(int after, int before) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            // dayTime is already folded into 0..23999. Example with after 13000 and before 1000:
            // times 20000 and 500 match, 6000 does not.
            long time = context.dayTime();
            // A range with after > before wraps around the end of the day.
            boolean result = after <= before ? time >= after && time <= before : time >= after || time <= before;
            return RuleEvaluation.of(result, "time=" + time + " in [" + after + "," + before + "]");
        }
    }

    /**
     * Compared case-insensitively with the context's thunder, rain or clear; a thunderstorm
     * reports thunder, so "rain" fails while it thunders.
     */
    private record Weather(String requested) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            String current = context.weather();
            return RuleEvaluation.of(requested.equalsIgnoreCase(current), "weather=" + requested.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Done state comes from the client's advancement progress, which RuleContext reads as false
     * when there is no connection.
     */
    private record Advancement(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.advancementDone(id), "advancement=" + id);
        }
    }

    /**
     * equipped checks every equipment slot; otherwise only the two hands are checked.
     */
    private record ItemId(Identifier id, boolean equipped) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.hasItem(id, equipped), (equipped ? "equipped_item=" : "held_item=") + id);
        }
    }

    /**
     * Same hand-or-equipment choice as ItemId, matched by item tag instead of a single ID.
     */
    private record ItemTag(TagKey<Item> tag, boolean equipped) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.hasItem(tag, equipped), (equipped ? "equipped_item_tag=#" : "held_item_tag=#") + tag.location());
        }
    }

    private record Effect(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.hasEffect(id), "effect=" + id);
        }
    }

    /**
     * True only while the id is in the trigger set the context was built with.
     */
    private record ServerTrigger(Identifier id) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            return RuleEvaluation.of(context.serverTriggered(id), "server_trigger=" + id);
        }
    }

    /**
     * Among the context's live entities other than the local player, looks for the nearest one
     * that passes every configured filter within radius.
     */
    private record NearbyEntity(@Nullable Identifier id, @Nullable TagKey<EntityType<?>> tag, @Nullable String namespace,
                                double radius, double healthBelow, double healthAbove,
                                @Nullable Track.SyncedDataCondition synced) implements RuleCondition {
        @Override
        public RuleEvaluation evaluate(RuleContext context) {
            double bestDistance = Double.MAX_VALUE;
            Entity best = null;
            // Distances stay squared to skip a square root per entity; radius 48 allows up to
            // 2304.
            double squaredRadius = radius * radius;
            for (Entity entity : context.entities()) {
                Identifier entityId = RuleContext.entityId(entity);
                if (id != null && !id.equals(entityId)) continue;
                if (tag != null && !entity.getType().is(tag)) continue;
                if (namespace != null && !namespace.isBlank() && !namespace.equals(entityId.getNamespace())) continue;
                double distance = entity.distanceToSqr(context.player());
                if (distance > squaredRadius) continue;
                double health = RuleContext.healthRatio(entity);
                // A health filter rejects entities with no health ratio. Both limits are inclusive
                // ratios: healthBelow 0.5 accepts 10 of 20 health (0.5) but not 11 of 20 (0.55).
                if (!Double.isNaN(healthBelow) && (Double.isNaN(health) || health > healthBelow)) continue;
                if (!Double.isNaN(healthAbove) && (Double.isNaN(health) || health < healthAbove)) continue;
                if (synced != null && !synced.matches(entity)) continue;
                // The nearest distance only feeds the trace; the result needs just one entity that
                // passed.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = entity;
                }
            }
            // The trace names the first selector present in id, tag, namespace order, even when
            // several were given.
            String selector = id != null ? id.toString() : tag != null ? "#" + tag.location() : namespace + ":*";
            // The squared distance is turned back into a rounded distance, e.g. 100 shows as
            // nearest=10m.
            return RuleEvaluation.of(best != null, "entity=" + selector + " radius=" + radius + (best == null ? "" : " nearest=" + Math.round(Math.sqrt(bestDistance)) + "m"));
        }
    }
}
