// Stand-in for Minecraft's LecternScreen: a book read from a lectern's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.LecternMenu;

public class LecternScreen extends BookViewScreen {
    private final LecternMenu menu;

    public LecternScreen(LecternMenu menu, BookAccess pages) {
        super(pages);
        this.menu = menu;
    }

    public LecternMenu getMenu() { return menu; }
}
