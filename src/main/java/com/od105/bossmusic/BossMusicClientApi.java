/*
 * Public entry points that let other code force, release or inspect rules on the shared rule
 * manager held by BossMusicClient.
 */
package com.od105.bossmusic;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class BossMusicClientApi {
    private BossMusicClientApi() {
    }

    public static boolean play(Identifier rule) {
        return BossMusicClient.ruleManager().force(rule);
    }

    public static void stop(Identifier rule) {
        BossMusicClient.ruleManager().unforce(rule);
    }

    /**
     * Clears forced rules only; rules started by server cues stay active.
     */
    public static void stopAll() {
        BossMusicClient.ruleManager().clearForced();
    }

    public static Set<Identifier> activeRules() {
        return BossMusicClient.ruleManager().activeRuleIds();
    }
}
