// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    @Nullable private final Entity entity;
    @Nullable private final MinecraftServer server;
    private final PermissionSet permissions;
    private final Consumer<Component> feedback;

    public CommandSourceStack(@Nullable Entity entity, @Nullable MinecraftServer server, PermissionSet permissions,
            Consumer<Component> feedback) {
        this.entity = entity;
        this.server = server;
        this.permissions = permissions;
        this.feedback = feedback;
    }

    public PermissionSet permissions() { return permissions; }
    @Nullable public Entity getEntity() { return entity; }
    @Nullable public MinecraftServer getServer() { return server; }
    @Nullable public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    /**
     * The broadcastToOps flag is ignored, so no copy goes to other operators or the server log as
     * the game can send.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(message.get());
    }

    public void sendFailure(Component message) {
        feedback.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
