/*
 * Registers the client-side /bossmusic command tree and sends each subcommand to a static handler.
 * Each handler reads or drives the client state exposed by BossMusicClient and BossMusicClientApi,
 * then reports the outcome in chat. Most handlers return 1 when they acted and 0 when there was
 * nothing to act on, while here returns the number of entities it listed. Two helpers pick
 * targets: nearby collects living entities within Track.DEFAULT_RADIUS, nearest first, and
 * lookedAt prefers the crosshair entity and otherwise takes the first of those. The debug handler
 * keeps its last snapshot in two static fields, so a later call on the same entity can highlight
 * values that changed in between.
 */
package com.od105.bossmusic;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.WrittenBookContent;

/** Client command: reload, inspect and steer the mod's music. */
public final class BossMusicCommand {
  /** The synced data values last shown by {@code /bossmusic debug}, for the entity they belong to. */
  private static UUID debugEntity;
  /**
   * Starts empty and debugEntity starts null, so the first debug call finds no previous value and
   * flags nothing as changed.
   */
  private static Map<Integer, String> debugValues = Map.of();

  private BossMusicCommand() {}

  /**
   * "rules" without an argument lists everything and with a rule id traces that rule. "play" needs
   * a rule id. "stop" without an argument stops all custom music, and with a rule id reuses the
   * play handler with the flag set to false.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.literal("bossmusic")
        .then(Commands.literal("reload").executes(BossMusicCommand::reload))
        .then(Commands.literal("here").executes(BossMusicCommand::here))
        .then(Commands.literal("debug").executes(BossMusicCommand::debug))
        .then(Commands.literal("rules")
            .executes(BossMusicCommand::rules)
            .then(Commands.argument("rule", IdentifierArgument.id())
                .executes(BossMusicCommand::trace)))
        .then(Commands.literal("play")
            .then(Commands.argument("rule", IdentifierArgument.id())
                .executes(context -> play(context, true))))
        .then(Commands.literal("stop")
            .executes(BossMusicCommand::stopAll)
            .then(Commands.argument("rule", IdentifierArgument.id())
                .executes(context -> play(context, false))))
        .then(Commands.literal("structure").executes(BossMusicCommand::structure))
        .then(Commands.literal("book").executes(BossMusicCommand::book))
        .then(Commands.literal("record")
            .then(Commands.literal("start").executes(BossMusicCommand::recordStart))
            .then(Commands.literal("mark").executes(BossMusicCommand::recordMark))
            .then(Commands.literal("status").executes(BossMusicCommand::recordStatus))
            .then(Commands.literal("stop").executes(BossMusicCommand::recordStop))
            .then(Commands.literal("cancel").executes(BossMusicCommand::recordCancel))));
  }

  /**
   * Resource packs are reloaded only when BossMusicClient.reload returns true; the command test
   * relies on this path to turn a newly added ogg into a playable sound.
   */
  private static int reload(CommandContext<CommandSourceStack> context) {
    if (BossMusicClient.reload()) {
      Minecraft.getInstance().reloadResourcePacks();
    }
    // The counts are read after the reload, so they describe the new configuration. The line is
    // green only when there are zero rule-pack issues, e.g. "Reloaded: 2 boss tracks, 0 structure
    // tracks, 0 rules, 0 rule-pack issues".
    int issues = BossMusicClient.rulePacks().issues().size();
    success(context, Component.translatable("command.bossmusic.reload",
            BossMusicClient.tracks().byEntity().size(), BossMusicClient.structures().ids().size(),
            BossMusicClient.rulePacks().rules().size(), issues)
        .withStyle(issues == 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    return 1;
  }

  private static int here(CommandContext<CommandSourceStack> context) {
    List<Entity> nearby = nearby(Minecraft.getInstance());
    if (nearby.isEmpty()) {
      // The radius is truncated to an int for the message, which the tests show as "within 48
      // blocks".
      success(context, Component.translatable("command.bossmusic.here.none", (int) Track.DEFAULT_RADIUS)
          .withStyle(ChatFormatting.YELLOW));
      return 0;
    }
    Entity player = Minecraft.getInstance().player;
    success(context, Component.translatable("command.bossmusic.here.header", nearby.size()));
    for (Entity entity : nearby) {
      Identifier id = RuleContext.entityId(entity);
      // An entity counts as configured when its id is a key in the tracks map; those entries get
      // the configured message and green instead of gray.
      boolean configured = BossMusicClient.tracks().byEntity().containsKey(id);
      // The square root turns the squared distance back into blocks, e.g. 100 prints as "10.0".
      // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
      String distance = String.format(Locale.ROOT, "%.1f", Math.sqrt(entity.distanceToSqr(player)));
      success(context, Component.translatable(
              configured ? "command.bossmusic.here.configured" : "command.bossmusic.here.entry", id, distance)
          .withStyle(configured ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }
    // The result is the number of entities listed, so it is non-zero exactly when something was
    // shown.
    return nearby.size();
  }

  private static int debug(CommandContext<CommandSourceStack> context) {
    Entity target = lookedAt(Minecraft.getInstance());
    if (target == null) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.no_target"));
      return 0;
    }
    // healthRatio can return NaN, which prints as "-". Otherwise it is shown with two decimals,
    // e.g. 250 of 500 health prints "0.50".
    double health = RuleContext.healthRatio(target);
    success(context, Component.translatable("command.bossmusic.debug.header", RuleContext.entityId(target),
        Double.isNaN(health) ? "-" : String.format(Locale.ROOT, "%.2f", health)).withStyle(ChatFormatting.GOLD));
    // equals(null) is false, so a first call, or a call on a different entity than last time,
    // never marks anything as changed.
    boolean sameEntity = target.getUUID().equals(debugEntity);
    Map<Integer, String> values = new HashMap<>();
    // A slot is flagged only when the same entity was inspected last time, the slot existed then,
    // and its string value now differs. Slots that are new since the last call print as plain
    // entries.
    for (SyncedDataInspector.Value value : SyncedDataInspector.snapshot(target)) {
      values.put(value.id(), value.value());
      String previous = debugValues.get(value.id());
      if (sameEntity && previous != null && !previous.equals(value.value())) {
        // Builds a data_id/type/equals condition from the current value and copies it to the
        // clipboard on click; it has the same shape as a tracks.json phase "when". For example,
        // int slot 16 going from 1 to 2 yields {"data_id":16,"type":"int","equals":"2"}.
        JsonObject condition = new JsonObject();
        condition.addProperty("data_id", value.id());
        condition.addProperty("type", value.type());
        condition.addProperty("equals", value.value());
        String copy = condition.toString();
        success(context, Component.translatable("command.bossmusic.debug.changed",
                value.id(), value.type(), previous, value.value())
            .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent.CopyToClipboard(copy))));
      } else {
        success(context, Component.translatable("command.bossmusic.debug.slot", value.id(), value.type(), value.value())
            .withStyle(ChatFormatting.GRAY));
      }
    }
    // The snapshot is replaced after every call, so the next comparison always refers to the most
    // recent one, and slots missing now are forgotten.
    debugEntity = target.getUUID();
    debugValues = values;
    return 1;
  }

  /**
   * Prints three sections in order: the active groups from the rule manager, every loaded rule
   * with its latest result and counters, and the validation issues.
   */
  private static int rules(CommandContext<CommandSourceStack> context) {
    UnifiedAudioManager manager = BossMusicClient.ruleManager();
    Map<String, UnifiedAudioManager.DebugGroup> groups = manager.debugGroups();
    success(context, Component.translatable("command.bossmusic.rules.groups", groups.size()).withStyle(ChatFormatting.GOLD));
    groups.forEach((group, debug) -> success(context, Component.translatable("command.bossmusic.rules.group",
        group, debug.rule(), debug.stage(), debug.file(), debug.activeTicks()).withStyle(ChatFormatting.AQUA)));
    Map<Identifier, RuleEvaluation> evaluations = manager.evaluations();
    for (AudioRule rule : BossMusicClient.rulePacks().rules()) {
      RuleEvaluation evaluation = evaluations.get(rule.id());
      // A rule that has not been evaluated yet has no entry in the map and is shown as FAIL.
      boolean pass = evaluation != null && evaluation.matches();
      success(context, Component.translatable("command.bossmusic.rules.rule", rule.id(), pass ? "PASS" : "FAIL",
          manager.matchingTicks(rule.id()), manager.cooldown(rule.id()))
          .withStyle(pass ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }
    List<RuleValidationIssue> issues = BossMusicClient.rulePacks().issues();
    success(context, Component.translatable("command.bossmusic.rules.issues", issues.size()).withStyle(ChatFormatting.GOLD));
    for (RuleValidationIssue issue : issues) {
      // ERROR issues are red and any other severity is yellow.
      success(context, Component.literal(issue.toString()).withStyle(
          issue.severity() == RuleValidationIssue.Severity.ERROR ? ChatFormatting.RED : ChatFormatting.YELLOW));
    }
    return 1;
  }

  private static int trace(CommandContext<CommandSourceStack> context) {
    Identifier id = IdentifierArgument.getId(context, "rule");
    // An unknown id is a failure. A known rule that has not been evaluated yet gets a yellow
    // notice and also returns 0.
    if (!BossMusicClient.rulePacks().byId().containsKey(id)) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.rule_unknown", id));
      return 0;
    }
    RuleEvaluation evaluation = BossMusicClient.ruleManager().evaluations().get(id);
    if (evaluation == null) {
      success(context, Component.translatable("command.bossmusic.rules.not_evaluated", id).withStyle(ChatFormatting.YELLOW));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.rules.trace", id, evaluation.matches() ? "PASS" : "FAIL")
        .withStyle(evaluation.matches() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    // Each trace line is printed as a literal, not a translation key.
    evaluation.trace().forEach(line -> success(context, Component.literal(line).withStyle(ChatFormatting.GRAY)));
    return 1;
  }

  private static int play(CommandContext<CommandSourceStack> context, boolean play) {
    Identifier id = IdentifierArgument.getId(context, "rule");
    // && binds tighter than ||. The rule must be loaded, and when playing, BossMusicClientApi.play
    // must also accept it; either failure gives the same "unknown rule" message. When stopping,
    // the id is checked before stop is called.
    if (!BossMusicClient.rulePacks().byId().containsKey(id) || play && !BossMusicClientApi.play(id)) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.rule_unknown", id));
      return 0;
    }
    if (!play) {
      BossMusicClientApi.stop(id);
    }
    success(context, Component.translatable(play ? "command.bossmusic.play" : "command.bossmusic.stop", id)
        .withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int stopAll(CommandContext<CommandSourceStack> context) {
    // Read before stopping because the stop calls below end that music. The result is 1 only if
    // custom music was playing, yet both stop calls run either way.
    boolean playing = BossMusicClient.isPlayingCustomMusic();
    BossMusicClientApi.stopAll();
    BossMusicClient.stopMusic();
    success(context, Component.translatable(playing ? "command.bossmusic.stop_all" : "command.bossmusic.stop_none")
        .withStyle(playing ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    return playing ? 1 : 0;
  }

  private static int structure(CommandContext<CommandSourceStack> context) {
    // Without a structure server the command reports it is unavailable and returns 0, not "none".
    if (!BossMusicClient.structureServerAvailable()) {
      success(context, Component.translatable("command.bossmusic.structure.unavailable").withStyle(ChatFormatting.YELLOW));
      return 0;
    }
    Identifier current = BossMusicClient.currentStructure();
    // A null current structure means the player is not in any known structure.
    success(context, (current == null
        ? Component.translatable("command.bossmusic.structure.none")
        : Component.translatable("command.bossmusic.structure.current", current)).withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int book(CommandContext<CommandSourceStack> context) {
    Minecraft minecraft = Minecraft.getInstance();
    // A null result means no written book is held. The book test shows a lectern book still
    // getting the "Hold a written book" reply while it is narrated.
    WrittenBookContent content = BookNarrationManager.heldBook(minecraft);
    if (content == null) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.book.none"));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.book",
        content.title().get(minecraft.isTextFilteringEnabled()).trim(), content.author().trim())
        .withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int recordStart(CommandContext<CommandSourceStack> context) {
    Minecraft minecraft = Minecraft.getInstance();
    // The recording target is chosen the same way as for debug: the crosshair entity, else the
    // nearest living one.
    Entity target = lookedAt(minecraft);
    if (target == null) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.no_target"));
      return 0;
    }
    BossRecordingManager.StartResult result = BossMusicClient.recorder().start(minecraft, target);
    if (!result.started()) {
      // The StartResult's message goes into both the failure and the success text, so it carries
      // the reason in either case.
      context.getSource().sendFailure(Component.translatable("command.bossmusic.record.not_started", result.message()));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.record.started", result.message(), result.entity())
        .withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int recordMark(CommandContext<CommandSourceStack> context) {
    if (!BossMusicClient.recorder().mark(Minecraft.getInstance())) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.record.not_recording"));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.record.marked").withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int recordStatus(CommandContext<CommandSourceStack> context) {
    BossRecordingManager.Status status = BossMusicClient.recorder().status(Minecraft.getInstance());
    if (!status.active()) {
      success(context, Component.translatable("command.bossmusic.record.idle").withStyle(ChatFormatting.GRAY));
      return 0;
    }
    // Ticks are divided by 20.0 to show seconds, e.g. 90 ticks prints "4.5".
    success(context, Component.translatable("command.bossmusic.record.status", status.entity(),
        String.format(Locale.ROOT, "%.1f", status.ticks() / 20.0), status.transitions(), status.markers(), status.events())
        .withStyle(ChatFormatting.AQUA));
    return 1;
  }

  private static int recordStop(CommandContext<CommandSourceStack> context) {
    BossRecordingManager.Result result = BossMusicClient.recorder().stop(Minecraft.getInstance());
    // A null result means nothing was being recorded. A result carrying an error is reported as a
    // failure with that error.
    if (result == null) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.record.not_recording"));
      return 0;
    }
    if (result.error() != null) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.record.failed", result.error()));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.record.finished", result.entity(),
        result.suggestions(), result.packFile().getFileName().toString()).withStyle(ChatFormatting.GREEN));
    return 1;
  }

  private static int recordCancel(CommandContext<CommandSourceStack> context) {
    if (!BossMusicClient.recorder().cancel()) {
      context.getSource().sendFailure(Component.translatable("command.bossmusic.record.not_recording"));
      return 0;
    }
    success(context, Component.translatable("command.bossmusic.record.cancelled").withStyle(ChatFormatting.YELLOW));
    return 1;
  }

  private static void success(CommandContext<CommandSourceStack> context, Component message) {
    // Wraps the message in a supplier; false keeps it from being broadcast to operators.
    context.getSource().sendSuccess(() -> message, false);
  }

  /** The living entities other than the player within the default radius, nearest first. */
  private static List<Entity> nearby(Minecraft minecraft) {
    // Returns an empty list when there is no level or player, such as before joining a world.
    List<Entity> found = new ArrayList<>();
    if (minecraft.level == null || minecraft.player == null) {
      return found;
    }
    // Holds the squared radius so it can be compared directly with distanceToSqr without square
    // roots; a 48-block radius gives 2304.
    double radius = Track.DEFAULT_RADIUS * Track.DEFAULT_RADIUS;
    // Only entities the client currently renders are considered. The player, non-living entities
    // and dead ones are filtered out.
    for (Entity entity : minecraft.level.entitiesForRendering()) {
      if (entity != minecraft.player && entity instanceof LivingEntity && entity.isAlive()
          && entity.distanceToSqr(minecraft.player) <= radius) {
        found.add(entity);
      }
    }
    // Sorts ascending by squared distance, which orders the same way as true distance. lookedAt
    // relies on the first element being the nearest.
    found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(minecraft.player)));
    return found;
  }

  /** The crosshair entity (a part resolved to its parent), else the nearest living entity in range. */
  @Nullable
  private static Entity lookedAt(Minecraft minecraft) {
    if (minecraft.crosshairPickEntity != null) {
      // The crosshair may rest on one part of a multipart entity, so it is resolved to its parent
      // before use.
      return NeoForgePlatform.parentEntity(minecraft.crosshairPickEntity);
    }
    List<Entity> nearby = nearby(minecraft);
    return nearby.isEmpty() ? null : nearby.getFirst();
  }
}
