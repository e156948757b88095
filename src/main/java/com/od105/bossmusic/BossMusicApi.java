package com.od105.bossmusic;

import java.util.Collection;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side API for sending audio cue rules to players.
 */
public final class BossMusicApi {
    private BossMusicApi() {
    }

    /**
     * Sends a play request for a cue rule to one player.
     *
     * @return true when the request was sent; false when the player cannot receive cues
     */
    public static boolean play(ServerPlayer player, Identifier rule) {
        // The start time is two game ticks ahead of this player's level time.
        return send(player, rule, true, player.level().getGameTime() + 2L);
    }

    /**
     * Sends a stop request for a cue rule to one player.
     *
     * @return true when the request was sent; false when the player cannot receive cues
     */
    public static boolean stop(ServerPlayer player, Identifier rule) {
        return send(player, rule, false, 0L);
    }

    /** Sends a playback request to all supplied players and returns the number contacted. */
    public static int play(Collection<ServerPlayer> players, Identifier rule) {
        int sent = 0;
        // One start time is shared by all players and taken from the first player's level. An
        // empty collection yields 0, but then nothing is sent.
        long start = players.stream().findFirst()
                .map(player -> player.level().getGameTime() + 2L).orElse(0L);
        for (ServerPlayer player : players) {
            if (send(player, rule, true, start)) {
                sent++;
            }
        }
        return sent;
    }

    /** Sends a stop request to all supplied players and returns the number contacted. */
    public static int stop(Collection<ServerPlayer> players, Identifier rule) {
        int sent = 0;
        for (ServerPlayer player : players) {
            if (send(player, rule, false, 0L)) {
                sent++;
            }
        }
        return sent;
    }

    /**
     * Players who cannot receive cues get nothing and are not counted as contacted.
     */
    private static boolean send(ServerPlayer player, Identifier ruleId, boolean play, long start) {
        if (!NeoForgePlatform.canSendCue(player)) return false;
        NeoForgePlatform.sendCue(player, new ServerAudioCuePayload(ruleId, play, start));
        return true;
    }
}
