// Stand-in for Minecraft's integrated server: one level, its players and the server commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class MinecraftServer {
    private final ServerLevel level = new ServerLevel();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Commands commands = new Commands();

    public ServerLevel overworld() { return level; }
    public List<ServerPlayer> getPlayerList() { return List.copyOf(players); }
    public Commands getCommands() { return commands; }
    public void addPlayer(ServerPlayer player) { players.add(player); }

    /** One server tick: the level's time, then each player's tick and its PlayerTickEvent.Post. */
    public void tickServer() {
        level.tickTime();
        for (ServerPlayer player : getPlayerList()) {
            player.tickCount++;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
