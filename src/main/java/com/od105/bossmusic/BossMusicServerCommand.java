/*
 * Registers an operator-only command whose play and stop branches both take a rule identifier and
 * a player selector and end in cue. cue passes the rule and the resolved players to BossMusicApi,
 * then reports back how many of them the call counted as reached.
 */
package com.od105.bossmusic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Operator command that starts or stops a rule's music for chosen players. */
public final class BossMusicServerCommand {
  private BossMusicServerCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Both branches have the same argument shape and differ only in the boolean they pass to cue,
    // so a new branch only needs a literal and that flag.
    dispatcher.register(Commands.literal("bossmusicserver")
        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
        .then(Commands.literal("play")
            .then(Commands.argument("rule", IdentifierArgument.id())
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(context -> cue(context, true)))))
        .then(Commands.literal("stop")
            .then(Commands.argument("rule", IdentifierArgument.id())
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(context -> cue(context, false))))));
  }

  private static int cue(CommandContext<CommandSourceStack> context, boolean play)
      throws CommandSyntaxException {
    Identifier rule = IdentifierArgument.getId(context, "rule");
    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "targets");
    int sent = play ? BossMusicApi.play(players, rule) : BossMusicApi.stop(players, rule);
    // The count sets the colour. If 3 players were targeted and 2 were reached, the feedback is
    // yellow, and it is green only on a full match. The true flag lets the feedback reach other
    // operators as well.
    context.getSource().sendSuccess(() -> Component.translatable(
            play ? "command.bossmusic.server.started" : "command.bossmusic.server.stopped",
            rule, sent, players.size())
        .withStyle(sent == players.size() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
    // Returns 0 when no player was reached, so the command reports failure. Otherwise it returns
    // 1, however many players were reached.
    return sent == 0 ? 0 : 1;
  }
}
