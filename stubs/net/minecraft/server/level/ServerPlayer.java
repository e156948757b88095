// Stand-in for Minecraft's ServerPlayer: the integrated server's copy of the player.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name, ServerGamePacketListenerImpl connection) {
        super(level, name);
        this.connection = connection;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // Prints the message to standard output instead of sending it to the player's client as
        // Minecraft does.
        System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());
    }
}
