/*
 * Hooks the client into NeoForge. Key mappings register on the mod bus, while commands, the
 * end-of-tick update, login and logout go through the game bus to BossMusicClient.
 */
package com.od105.bossmusic;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only event wiring. */
final class NeoForgeClientEntrypoint {
	static void init(IEventBus modBus) {
		// Runs before any listener is added, so no event reaches BossMusicClient before init.
		BossMusicClient.init();
		modBus.addListener((RegisterKeyMappingsEvent event) ->
				BossMusicKeyMappings.register(event::register));
		NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
				BossMusicCommand.register(event.getDispatcher()));
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> BossMusicClient.tick());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) ->
				BossMusicClient.joined());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
				BossMusicClient.disconnected());
	}
}
