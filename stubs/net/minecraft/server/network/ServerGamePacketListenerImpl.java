// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    private final Set<Identifier> channels;

    public ServerGamePacketListenerImpl(Set<Identifier> channels) {
        this.channels = Set.copyOf(channels);
    }

    @Override
    public Set<Identifier> channels() { return channels; }
}
