// Stand-in for Minecraft's EntityArgument: player selectors (@a, @p, @s or a name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).find(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        // Only @a, @p and @s are known, and bracketed selector options are not parsed; the game
        // also takes @r, @e and @n with such options.
        if (text.startsWith("@") && !List.of("@a", "@p", "@s").contains(text)) {
            throw new CommandSyntaxException("Unknown selector type '" + text + "'");
        }
        return new Selector(text);
    }

    public record Selector(String text) {
        List<ServerPlayer> find(CommandSourceStack source) {
            MinecraftServer server = source.getServer();
            List<ServerPlayer> all = server == null ? List.of() : server.getPlayerList();
            return switch (text) {
                case "@a" -> all;
                case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
                // With no entity, @p picks the first player listed, where the game measures from
                // the source's position.
                case "@p" -> all.stream().min(Comparator.comparingDouble(p -> source.getEntity() == null ? 0 : p.distanceToSqr(source.getEntity())))
                        .map(List::of).orElse(List.of());
                default -> all.stream().filter(p -> p.getScoreboardName().equals(text)).toList();
            };
        }
    }
}
