// Stand-in for Minecraft's BookViewScreen: shows a book's pages.
// As Mixin does at run time, it implements the mod's accessor over its real field.
package net.minecraft.client.gui.screens.inventory;

import com.od105.bossmusic.mixin.BookViewScreenAccessor;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen implements BookViewScreenAccessor {
    private final BookAccess bookAccess;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.translatable("book.view.title"));
        this.bookAccess = bookAccess;
    }

    @Override
    public BookAccess bossmusic$getBookAccess() {
        return bookAccess;
    }

    public record BookAccess(List<Component> pages) {
        public static BookAccess fromItem(WrittenBookContent content, boolean filtered) {
            return new BookAccess(content.getPages(filtered));
        }
    }
}
