/*
 * Plays one file of one rule stage as a client tickable sound that has no position or distance
 * falloff. Its volume is the stage volume times a fade envelope times an external mix multiplier,
 * and it is recomputed after every change. Only the body stage fades in, over the rule's fade_in
 * ticks. fadeOut sets a stopping flag, and tick then lowers the envelope until the sound stops
 * itself.
 */
package com.od105.bossmusic;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * One local instance for one audio stage.
 */
public final class RuleSound extends AbstractTickableSoundInstance {
    public enum Stage { INTRO, BODY, OUTRO, STINGER }

    private final AudioRule rule;
    private final AudioRule.AudioFile file;
    private final AudioRule.AudioStage definition;
    private final Stage stage;
    private final int fadeOutTicks;
    private int fadeInLeft;
    private int fadeOutLeft;
    private float envelope;
    private float mixMultiplier = 1.0F;
    private boolean stopping;

    public RuleSound(AudioRule rule, AudioRule.AudioFile file, AudioRule.AudioStage definition, Stage stage, boolean looping) {
        super(SoundEvent.createVariableRangeEvent(file.sound()), definition.source(), RandomSource.create());
        this.rule = rule;
        this.file = file;
        this.definition = definition;
        this.stage = stage;
        this.looping = looping;
        delay = 0;
        relative = true;
        attenuation = SoundInstance.Attenuation.NONE;
        // Intro, outro and stinger sounds start at full envelope, and only the body fades in.
        int requestedFade = stage == Stage.BODY ? rule.audio().fadeIn() : 0;
        fadeInLeft = Math.max(0, requestedFade);
        fadeOutTicks = Math.max(0, rule.audio().fadeOut());
        envelope = (fadeInLeft > 0) ? 0.0F : 1.0F;
        updateVolume();
    }

    /**
     * Lets the sound start while the fade-in envelope is still 0.
     */
    @Override public boolean canStartSilent() { return true; }
    public AudioRule rule() { return rule; }
    public AudioRule.AudioFile file() { return file; }
    public Stage stage() { return stage; }
    public boolean isStopping() { return stopping; }

    public void setMixMultiplier(float multiplier) {
        mixMultiplier = Mth.clamp(multiplier, 0.0F, 1.0F);
        updateVolume();
    }

    public void fadeOut() {
        if (stopping) return;
        stopping = true;
        if (fadeOutTicks <= 0) {
            envelope = 0.0F;
            updateVolume();
            stop();
            return;
        }
        // Shortens the fade in proportion to the current envelope: with fade_out 60 at envelope
        // 0.5 it lasts 30 ticks, and the next tick sets the envelope to 29/60, so the volume does
        // not jump.
        fadeOutLeft = Math.max(1, Math.round(fadeOutTicks * envelope));
    }

    @Override
    public void tick() {
        if (stopping) {
            if (--fadeOutLeft <= 0) {
                envelope = 0.0F;
                updateVolume();
                stop();
                return;
            }
            // Dividing by the full fade length keeps the envelope consistent with the scaled start
            // set in fadeOut.
            envelope = (float) fadeOutLeft / Math.max(1, fadeOutTicks);
        } else if (fadeInLeft > 0) {
            fadeInLeft--;
            // With fade_in 40, the first tick leaves 39 ticks and gives an envelope of 1 - 39/40 =
            // 0.025; Math.max prevents division by zero.
            envelope = 1.0F - (float) fadeInLeft / Math.max(1, rule.audio().fadeIn());
        }
        updateVolume();
    }

    private void updateVolume() {
        volume = definition.volume() * Mth.clamp(envelope, 0.0F, 1.0F) * mixMultiplier;
    }
}
