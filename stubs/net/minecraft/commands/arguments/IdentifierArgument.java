// Stand-in for Minecraft's IdentifierArgument: an id argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        // Reads an unquoted word here, unlike Minecraft, which reads only identifier characters
        // and fails with its translated invalid-id error.
        String text = reader.readUnquotedString();
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw new CommandSyntaxException("Invalid ID: " + text);
        return id;
    }
}
