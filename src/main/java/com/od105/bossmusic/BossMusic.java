/*
 * Wires the mod up at construction: network registration on the mod bus, per-player server ticks
 * and logouts passed to the structure tracker, and command registration. Client setup runs only on
 * the client distribution.
 */
package com.od105.bossmusic;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Mod entry point: registers networking, server-side structure tracking and commands. */
@Mod(BossMusic.MODID)
public final class BossMusic {
    /**
     * Also used as the bracketed prefix in this mod's log messages.
     */
    public static final String MODID = "bossmusic";

    public BossMusic(IEventBus modEventBus) {
        modEventBus.addListener(StructureNetwork::register);

        // Player tick events fire on both sides; the ServerPlayer check limits tracking to the
        // server copy of each player.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                StructureServerTracker.tick(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                StructureServerTracker.logout(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> BossMusicServerCommand
                .register(event.getDispatcher()));

        // Keeps client-only setup off dedicated servers, where client classes are not present.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClientEntrypoint.init(modEventBus);
        }
    }
}
