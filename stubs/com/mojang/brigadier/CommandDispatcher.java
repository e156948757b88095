// Stand-in for Mojang's brigadier: a small working dispatcher over literals and typed arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike brigadier, execute parses and runs in one depth-first pass, with no ParseResults,
 * redirects or suggestions.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Whether the first word names a command this source may use. */
    public boolean knows(String input, S source) {
        CommandNode<S> node = root.getChild(new StringReader(input).readUnquotedString());
        return node != null && node.canUse(source);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        StringReader reader = new StringReader(input);
        Command<S> command = parse(root, reader, source, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) return node.getCommand();
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            if (child.getType() == null) {
                if (!reader.readUnquotedString().equals(child.getName())) continue;
            } else {
                try {
                    arguments.put(child.getName(), child.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    error = e;
                    continue;
                }
                if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                    error = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                    continue;
                }
            }
            // Children are tried in stored order and the first branch that ends in a command wins,
            // while brigadier prefers a matching literal over its argument siblings.
            Command<S> found = parse(child, reader, source, arguments);
            if (found != null) return found;
        }
        if (error != null) throw error;
        reader.setCursor(start);
        return null;
    }
}
