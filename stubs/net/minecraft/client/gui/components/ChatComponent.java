// Stand-in for Minecraft's ChatComponent: prints each message as "[chat] …", a part that copies on click
// followed by " {copy: …}".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ChatComponent {
    public void addMessage(Component message) {
        StringBuilder out = new StringBuilder("[chat] ");
        append(out, message);
        System.out.println(out);
    }

    private static void append(StringBuilder out, Component part) {
        out.append(part instanceof MutableComponent mutable ? mutable.ownText() : part.getString());
        if (part.getStyle().getClickEvent() instanceof ClickEvent.CopyToClipboard copy) {
            out.append(" {copy: ").append(copy.value()).append('}');
        }
        if (part instanceof MutableComponent) part.getSiblings().forEach(sibling -> append(out, sibling));
    }
}
