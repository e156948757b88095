// Stand-in for Minecraft's PermissionSet: the operator level of a command source.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
