// Stand-in for NeoForge's ICommonPacketListener: a connection end that knows its negotiated payload channels.
package net.neoforged.neoforge.common.extensions;

import java.util.Set;

import net.minecraft.resources.Identifier;

public interface ICommonPacketListener {
    Set<Identifier> channels();
}
