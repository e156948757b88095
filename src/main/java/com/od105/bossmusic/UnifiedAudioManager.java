/*
 * Chooses, on every client tick, at most one audio rule per exclusive group and plays that rule's
 * intro, body, stinger and outro sounds. tick runs each rule's condition, where forced or
 * server-triggered rules count as matching. It then applies activation delay and cooldown, picks a
 * winner per group, and lets a rule still inside its minimum active time keep its group. Groups
 * whose winner changed are deactivated, with the old sound fading out as a tail, an outro playing
 * and a cooldown starting, and the new rule is activated. After that, each playback advances,
 * finished tails are dropped, ducking multipliers are set, and the silencer is updated while any
 * active rule or tail asks to mute other music.
 */
package com.od105.bossmusic;

import com.mojang.logging.LogUtils;
import com.od105.bossmusic.mixin.GuiAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class UnifiedAudioManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Number of ticks a sound may report itself inactive before it is
     * treated as finished.
     */
    private static final int ENGINE_GRACE_TICKS = 5;

    private final RulePackList packs;
    private final RandomSource random = RandomSource.create();
    private final OtherMusicSilencer silencer = new OtherMusicSilencer();
    /**
     * Keyed by exclusive group in insertion order, so each group holds at most one playback.
     */
    private final Map<String, ActivePlayback> active = new LinkedHashMap<>();
    /**
     * Sounds no longer owned by a playback: faded-out bodies or intros, stingers and outros. They
     * still count for controlsMusic and muting until the engine has reported them inactive for
     * more than the grace period.
     */
    private final List<Tail> tails = new ArrayList<>();
    /**
     * Remaining cooldown ticks, set on deactivation and lowered once per tick down to 0. Entries
     * stay in the map at 0 rather than being removed.
     */
    private final Map<Identifier, Integer> cooldowns = new HashMap<>();
    /**
     * Count of consecutive matching ticks per rule. It is reset when a rule stops matching and by
     * stopNow.
     */
    private final Map<Identifier, Integer> matchingTicks = new HashMap<>();
    private final Map<Identifier, RuleEvaluation> evaluations = new LinkedHashMap<>();
    private final Set<Identifier> forcedRules = new LinkedHashSet<>();
    /**
     * Ids treated as matching every tick until they are removed or cleared.
     */
    private final Set<Identifier> serverTriggers = new LinkedHashSet<>();
    /**
     * Server cues waiting for a level game time. Once that time is reached, the id moves into
     * serverTriggers.
     */
    private final Map<Identifier, Long> pendingServerStarts = new LinkedHashMap<>();
    /**
     * Never cleared, so after a rule's first activation its later activations skip the intro
     * unless restartAfterPreempt is set.
     */
    private final Set<Identifier> activatedBefore = new HashSet<>();

    public UnifiedAudioManager(RulePackList packs) {
        this.packs = packs;
    }

    public boolean controlsMusic() {
        // True if any active playback's current sound or any tail is on the MUSIC or RECORDS
        // source.
        return active.values().stream().anyMatch(
                state -> state.current != null
                        && (state.current.getSource() == SoundSource.MUSIC
                        || state.current.getSource() == SoundSource.RECORDS)
        ) || tails.stream().anyMatch(
                tail -> tail.sound.getSource() == SoundSource.MUSIC
                        || tail.sound.getSource() == SoundSource.RECORDS);
    }

    public boolean hasActiveGroup(String group) {
        return active.containsKey(group);
    }

    public Set<Identifier> activeRuleIds() {
        Set<Identifier> result = new LinkedHashSet<>();
        active.values().forEach(state -> result.add(state.rule.id()));
        return result;
    }

    public Map<Identifier, RuleEvaluation> evaluations() {
        // Returns an immutable snapshot; it does not keep the insertion order of the live map.
        return Map.copyOf(evaluations);
    }

    public Map<String, DebugGroup> debugGroups() {
        Map<String, DebugGroup> result = new LinkedHashMap<>();
        active.forEach((group, state) -> result.put(group, state.debug()));
        return result;
    }

    public int cooldown(Identifier id) {
        return cooldowns.getOrDefault(id, 0);
    }

    public int matchingTicks(Identifier id) {
        return matchingTicks.getOrDefault(id, 0);
    }

    /**
     * Unknown ids are rejected and leave the set unchanged. A forced rule matches whatever its
     * condition says and ignores cooldown, but it still waits out its activation delay.
     */
    public boolean force(Identifier id) {
        if (!packs.byId().containsKey(id)) {
            return false;
        }
        forcedRules.add(id);
        return true;
    }

    public void unforce(Identifier id) {
        forcedRules.remove(id);
    }

    public void clearForced() {
        forcedRules.clear();
    }

    public void serverPlay(Identifier id) {
        serverTriggers.add(id);
    }

    public void serverStop(Identifier id) {
        serverTriggers.remove(id);
    }

    /**
     * A play cue only schedules the start; a later cue for the same id replaces the scheduled
     * time. A stop cue cancels both the pending start and an already active trigger, whereas
     * serverStop leaves pending starts in place.
     */
    public void serverCue(Identifier id, boolean play, long startGameTime) {
        if (!play) {
            pendingServerStarts.remove(id);
            serverTriggers.remove(id);
        } else {
            pendingServerStarts.put(id, startGameTime);
        }
    }

    public void clearServerTriggers() {
        serverTriggers.clear();
        pendingServerStarts.clear();
    }

    public void tick(Minecraft minecraft, Set<Identifier> structures) {
        silencer.attach(minecraft);

        if (minecraft.player == null || minecraft.level == null || packs.rules().isEmpty()) {
            // Cooldowns, forced rules, server triggers and activation history survive this reset.
            stopNow(minecraft);
            evaluations.clear();
            return;
        }

        // This runs before evaluation. A rule deactivated with cooldownTicks 1 is therefore back
        // to 0 when the next tick evaluates, and can win again right away.
        cooldowns.replaceAll((id, ticks) -> Math.max(0, ticks - 1));

        Iterator<Map.Entry<Identifier, Long>> pending = pendingServerStarts.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<Identifier, Long> cue = pending.next();
            // A cue for game time 1000 fires on the first tick at or after 1000; a time already in
            // the past fires on the next tick.
            if (minecraft.level.getGameTime() >= cue.getValue()) {
                serverTriggers.add(cue.getKey());
                pending.remove();
            }
        }

        RuleContext context = new RuleContext(minecraft, structures, serverTriggers);
        Map<String, AudioRule> winners = evaluate(context);

        // A rule that has not yet played for its minimum active time keeps
        // its group unless a higher-priority rule wins that group.
        for (Map.Entry<String, ActivePlayback> entry : List.copyOf(active.entrySet())) {
            ActivePlayback state = entry.getValue();
            AudioRule winner = winners.get(entry.getKey());
            // activeTicks is raised in ActivePlayback.tick after this loop, and that includes the
            // activation tick. With a minimum of 40, the rule is held through the 39 ticks after
            // the one it activated on.
            boolean minimumHold = state.activeTicks < state.rule.minimumActiveTicks();

            if (winner == null && minimumHold) {
                // Nothing matches any more, but the minimum time is not over.
                winners.put(entry.getKey(), state.rule);
                continue;
            }

            if (winner != null && winner.id().equals(state.rule.id())) {
                continue;
            }

            // winner cannot be null here: a null winner either took the first branch or has
            // minimumHold false. A challenger with equal priority also loses to a rule that is
            // still held.
            if (minimumHold && winner.priority() <= state.rule.priority()) {
                // Only a higher priority may replace a rule during its hold.
                winners.put(entry.getKey(), state.rule);
            }
        }

        // Taking the union visits groups that lost every winner, so they are deactivated, as well
        // as groups that are newly won.
        Set<String> groups = new LinkedHashSet<>(active.keySet());
        groups.addAll(winners.keySet());

        for (String group : groups) {
            ActivePlayback current = active.get(group);
            AudioRule next = winners.get(group);

            // The old rule is removed before the new one is activated, so a group never holds two
            // playbacks.
            if (current != null && (next == null || !current.rule.id().equals(next.id()))) {
                deactivate(minecraft, current);
                active.remove(group);
            }

            if (next != null && !active.containsKey(group)) {
                activate(minecraft, next);
            }
        }

        // Playbacks and tails advance before ducking and policing, so sounds started this tick
        // already get their multiplier and count as owned.
        active.values().forEach(state -> state.tick(minecraft));
        tickTails(minecraft);
        applyDucking();
        policeOtherMusic(minecraft);
    }

    /**
     * Every rule is evaluated in pack order on every tick, so evaluations and matchingTicks cover
     * rules that do not win too.
     */
    private Map<String, AudioRule> evaluate(RuleContext context) {
        evaluations.clear();
        Map<String, AudioRule> winners = new LinkedHashMap<>();
        for (AudioRule rule : packs.rules()) {
            RuleEvaluation result = rule.condition().evaluate(context);
            // The original trace is kept and a pass line is added, so debug output shows why the
            // condition alone would have failed.
            boolean forced = forcedRules.contains(rule.id()) || serverTriggers.contains(rule.id());
            if (forced) {
                List<String> trace = new ArrayList<>(result.trace());
                trace.add("PASS externally forced rule");
                result = new RuleEvaluation(true, trace);
            }
            evaluations.put(rule.id(), result);

            if (!result.matches()) {
                matchingTicks.remove(rule.id());
                continue;
            }

            // With activationDelayTicks 2, the counts 1 and 2 are skipped and the rule becomes
            // eligible on its third consecutive matching tick. The count keeps rising during
            // cooldown, so a rule whose delay has already passed can win on the tick its cooldown
            // reaches 0.
            int matched = matchingTicks.merge(rule.id(), 1, Integer::sum);
            if (matched <= rule.activationDelayTicks()
                    || (cooldown(rule.id()) > 0 && !forced)) {
                continue;
            }

            AudioRule existing = winners.get(rule.exclusiveGroup());
            if (existing == null || better(rule, existing)) {
                winners.put(rule.exclusiveGroup(), rule);
            }
        }
        return winners;
    }

    /**
     * Higher priority wins, then higher order, then the lexicographically smaller id string.
     * Identical ids return false, so the existing winner stays.
     */
    private static boolean better(AudioRule candidate, AudioRule existing) {
        if (candidate.priority() != existing.priority()) {
            return candidate.priority() > existing.priority();
        }
        if (candidate.order() != existing.order()) {
            return candidate.order() > existing.order();
        }
        return candidate.id().toString().compareTo(existing.id().toString()) < 0;
    }

    private void activate(Minecraft minecraft, AudioRule rule) {
        if (rule.audio().muteOtherMusic()) {
            // silenceAll runs only when this manager has nothing playing, neither a playback nor a
            // tail.
            minecraft.getMusicManager().stopPlaying();
            if (active.isEmpty() && tails.isEmpty()) {
                silencer.silenceAll(minecraft);
            }
        }

        boolean skipIntro = activatedBefore.contains(rule.id()) && !rule.audio().restartAfterPreempt();
        // skipIntro is computed before the id is recorded, so the first activation always plays an
        // intro if one exists.
        ActivePlayback state = new ActivePlayback(rule, skipIntro);
        active.put(rule.exclusiveGroup(), state);
        activatedBefore.add(rule.id());
        state.start(minecraft);

        // The stinger plays on top of the intro or body.
        playTail(minecraft, rule, rule.audio().stinger(), RuleSound.Stage.STINGER);
        LOGGER.info("[{}] Activated rule {} in group '{}' (priority {})",
                "bossmusic", rule.id(), rule.exclusiveGroup(), rule.priority());
    }

    private void deactivate(Minecraft minecraft, ActivePlayback state) {
        if (state.current != null) {
            // The fading sound moves to tails so it can finish its fade and still counts for
            // controlsMusic and muting.
            state.current.fadeOut();
            tails.add(new Tail(state.current));
        }
        playTail(minecraft, state.rule, state.rule.audio().outro(), RuleSound.Stage.OUTRO);
        // Overwrites any remaining cooldown with the rule's full value.
        cooldowns.put(state.rule.id(), state.rule.cooldownTicks());
        LOGGER.info("[{}] Deactivated rule {}", "bossmusic", state.rule.id());
    }

    private void playTail(Minecraft minecraft, AudioRule rule, AudioRule.AudioStage stage, RuleSound.Stage kind) {
        // An empty stage plays nothing and shows no subtitle; otherwise one file is picked at
        // random.
        if (stage.files().isEmpty()) {
            return;
        }
        AudioRule.AudioFile file = stage.files().get(random.nextInt(stage.files().size()));
        RuleSound sound = new RuleSound(rule, file, stage, kind, false);
        minecraft.getSoundManager().play(sound);
        tails.add(new Tail(sound));
        showSubtitle(minecraft, stage);
    }

    /**
     * A tail is dropped on its sixth consecutive inactive tick, and any active tick resets its
     * counter to zero.
     */
    private void tickTails(Minecraft minecraft) {
        Iterator<Tail> iterator = tails.iterator();
        while (iterator.hasNext()) {
            Tail tail = iterator.next();
            if (minecraft.getSoundManager().isActive(tail.sound)) {
                tail.inactiveTicks = 0;
                continue;
            }
            tail.inactiveTicks++;
            if (tail.inactiveTicks > ENGINE_GRACE_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Each group gets the lowest duckVolume among the active rules that list it in duckGroups, and
     * a rule that lists its own group ducks itself. If one rule ducks "ambient" to 0.5 and another
     * to 0.3, ambient gets 0.3; with no such rule the multiplier goes back to 1.0.
     */
    private void applyDucking() {
        for (Map.Entry<String, ActivePlayback> target : active.entrySet()) {
            float multiplier = 1.0F;
            for (Map.Entry<String, ActivePlayback> source : active.entrySet()) {
                if (source.getValue().rule.audio().duckGroups().contains(target.getKey())) {
                    multiplier = Math.min(multiplier, source.getValue().rule.audio().duckVolume());
                }
            }
            if (target.getValue().current != null) {
                target.getValue().current.setMixMultiplier(multiplier);
            }
        }
    }

    private void policeOtherMusic(Minecraft minecraft) {
        boolean activeMute = active.values().stream().anyMatch(state -> state.rule.audio().muteOtherMusic());
        boolean tailMute = tails.stream().anyMatch(tail -> tail.sound.rule().audio().muteOtherMusic());
        if (!activeMute && !tailMute) {
            silencer.forget();
            return;
        }
        // Sounds played by this manager are handed to the silencer so they can be told apart from
        // other music.
        List<RuleSound> owned = new ArrayList<>();
        active.values().forEach(state -> {
            if (state.current != null) {
                owned.add(state.current);
            }
        });
        tails.forEach(tail -> owned.add(tail.sound));
        silencer.silenceNew(minecraft, owned);
    }

    /**
     * Stops sounds at once, without fade, outro or cooldown. Forced rules, server triggers,
     * cooldowns and activation history are kept.
     */
    public void stopNow(Minecraft minecraft) {
        active.values().forEach(state -> {
            if (state.current != null) {
                minecraft.getSoundManager().stop(state.current);
            }
        });
        tails.forEach(tail -> minecraft.getSoundManager().stop(tail.sound));
        active.clear();
        tails.clear();
        matchingTicks.clear();
        silencer.forget();
    }

    private void showSubtitle(Minecraft minecraft, AudioRule.AudioStage stage) {
        // A null or blank subtitle shows nothing. Otherwise the overlay message is set, and its
        // display time is set through the accessor to subtitleTicks.
        if (stage.subtitle() == null || stage.subtitle().isBlank()) {
            return;
        }
        minecraft.gui.setOverlayMessage(Component.literal(stage.subtitle()), false);
        ((GuiAccessor) minecraft.gui).bossmusic$setOverlayMessageTime(stage.subtitleTicks());
    }

    /**
     * Runs one group's playback: an optional intro, then body files repeated according to the
     * playback mode.
     */
    private final class ActivePlayback {
        private final AudioRule rule;
        private final boolean skipIntro;
        /**
         * Remaining indices of the current shuffle round, drawn from the front.
         */
        private final Deque<Integer> shuffleBag = new ArrayDeque<>();

        @Nullable
        private RuleSound current;
        private RuleSound.Stage stage = RuleSound.Stage.INTRO;
        /**
         * Consecutive ticks the current sound has reported inactive.
         */
        private int inactiveTicks;
        /**
         * Ticks left before the next body play in INTERVAL mode; also shown in the debug view.
         */
        private int intervalLeft;
        private int activeTicks;
        /**
         * -1 means no body file has been chosen yet.
         */
        private int lastBodyIndex = -1;

        private ActivePlayback(AudioRule rule, boolean skipIntro) {
            this.rule = rule;
            this.skipIntro = skipIntro;
        }

        private void start(Minecraft minecraft) {
            if (!skipIntro && !rule.audio().intro().files().isEmpty()) {
                playIntro(minecraft);
            } else {
                playBody(minecraft);
            }
        }

        /**
         * A sound only counts as ended after more than five inactive ticks. When an intro ends the
         * body starts. When a body ends in INTERVAL mode the countdown is armed. In LOOP mode a
         * new body file plays as soon as the old one ends; any other mode leaves current null
         * after a single body play.
         */
        private void tick(Minecraft minecraft) {
            activeTicks++;
            if (current != null && minecraft.getSoundManager().isActive(current)) {
                inactiveTicks = 0;
                return;
            }

            // Only a sustained inactivity counts as the end of playback.
            if (current != null && ++inactiveTicks <= ENGINE_GRACE_TICKS) {
                return;
            }

            if (current != null) {
                current = null;
                inactiveTicks = 0;

                if (stage == RuleSound.Stage.INTRO) {
                    playBody(minecraft);
                    return;
                }

                if (stage == RuleSound.Stage.BODY
                        && rule.audio().playback().mode() == PlaybackSettings.Mode.INTERVAL) {
                    intervalLeft = rule.audio().playback().intervalTicks();
                }
            }

            // An empty body stage stays silent, because playBody left current null.
            if (stage != RuleSound.Stage.BODY || rule.audio().body().files().isEmpty()) {
                return;
            }

            switch (rule.audio().playback().mode()) {
                case LOOP -> playBody(minecraft);
                case INTERVAL -> {
                    // With intervalTicks 3, the end tick lowers the countdown to 2, the next tick
                    // to 1, and the tick after that plays the body. A value of 0 or less plays at
                    // once.
                    if (intervalLeft <= 0 || --intervalLeft <= 0) {
                        playBody(minecraft);
                    }
                }
                default -> {
                }
            }
        }

        /**
         * Only reached when the intro has at least one file, since start checks this first.
         */
        private void playIntro(Minecraft minecraft) {
            AudioRule.AudioStage intro = rule.audio().intro();
            AudioRule.AudioFile file = intro.files().get(random.nextInt(intro.files().size()));
            stage = RuleSound.Stage.INTRO;
            current = new RuleSound(rule, file, intro, stage, false);
            minecraft.getSoundManager().play(current);
            showSubtitle(minecraft, intro);
        }

        private void playBody(Minecraft minecraft) {
            AudioRule.AudioStage body = rule.audio().body();
            if (body.files().isEmpty()) {
                current = null;
                stage = RuleSound.Stage.BODY;
                return;
            }

            int index = nextBodyIndex(body.files().size());
            AudioRule.AudioFile file = body.files().get(index);
            stage = RuleSound.Stage.BODY;
            // A single looping file is looped by the sound engine itself.
            boolean engineLoop = rule.audio().playback().mode() == PlaybackSettings.Mode.LOOP
                    && body.files().size() == 1;
            // Vanilla music is stopped again on every body play while the rule mutes other music.
            if (rule.audio().muteOtherMusic()) {
                minecraft.getMusicManager().stopPlaying();
            }
            current = new RuleSound(rule, file, body, stage, engineLoop);
            minecraft.getSoundManager().play(current);
            inactiveTicks = 0;
            intervalLeft = 0;
            showSubtitle(minecraft, body);
        }

        /**
         * Without shuffle, indices cycle from 0; with size 3 this gives 0, 1, 2, 0. With shuffle,
         * each round is a random order of every index except the last one played, with that last
         * index appended. Size 3 after index 1 gives a random order of 0 and 2, then 1, so the
         * first draw never repeats 1. Size 0 or 1 returns 0 without touching lastBodyIndex.
         */
        private int nextBodyIndex(int size) {
            if (size <= 1) {
                return 0;
            }
            if (!rule.audio().shuffle()) {
                lastBodyIndex = (lastBodyIndex + 1) % size;
                return lastBodyIndex;
            }
            if (shuffleBag.isEmpty()) {
                List<Integer> values = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    if (i != lastBodyIndex) {
                        values.add(i);
                    }
                }
                // Fill the bag with the remaining indices in random order.
                while (!values.isEmpty()) {
                    shuffleBag.add(values.remove(random.nextInt(values.size())));
                }
                // The last played index goes at the end so it never repeats right away.
                if (lastBodyIndex >= 0) {
                    shuffleBag.add(lastBodyIndex);
                }
            }
            lastBodyIndex = shuffleBag.removeFirst();
            return lastBodyIndex;
        }

        private DebugGroup debug() {
            // A missing current sound is shown as "-".
            return new DebugGroup(
                    rule.id(),
                    rule.priority(),
                    stage.name().toLowerCase(),
                    current == null ? "-" : current.file().file(),
                    rule.audio().playback().mode().id(),
                    intervalLeft,
                    activeTicks
            );
        }
    }

    /**
     * Read-only snapshot of one group. intervalTicks holds the remaining countdown, not the
     * configured interval.
     */
    public record DebugGroup(
            Identifier rule,
            int priority,
            String stage,
            String file,
            String mode,
            int intervalTicks,
            int activeTicks) {
    }

    /**
     * A sound paired with its own inactivity counter, which works like ActivePlayback's grace
     * check.
     */
    private static final class Tail {
        private final RuleSound sound;
        private int inactiveTicks;

        private Tail(RuleSound sound) {
            this.sound = sound;
        }
    }
}
