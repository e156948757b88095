// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection, with the
// payload channels both sides registered.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ClientPacketListener implements ICommonPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final Set<Identifier> channels;

    public ClientPacketListener(Set<Identifier> channels) {
        this.channels = Set.copyOf(channels);
    }

    public ClientAdvancements getAdvancements() { return advancements; }

    @Override
    public Set<Identifier> channels() { return channels; }
}
