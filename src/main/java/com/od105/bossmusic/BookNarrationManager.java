/*
 * Runs once per client tick and drives book narration from whatever book screen is open. It works
 * out which written book is shown: the lectern's stack, or the player's stack whose pages match
 * the screen. That book is keyed by title, author and a hash of its pages. A new screen or key
 * stops the old sound, looks up a narration and starts it. While the same book stays open,
 * maintainSound replays according to the playback mode. Leaving the screen ends the tracking, and
 * that may also stop the sound.
 */
package com.od105.bossmusic;

import com.mojang.logging.LogUtils;
import com.od105.bossmusic.mixin.BookViewScreenAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import org.slf4j.Logger;

public final class BookNarrationManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BookNarrationList narrations;
    private final RandomSource random = RandomSource.create();

    /**
     * openScreen and openBook together identify the book currently being narrated; both are null
     * when none is tracked.
     */
    @Nullable private BookViewScreen openScreen;
    @Nullable private BookKey openBook;
    @Nullable private BookNarration activeNarration;
    @Nullable private BookNarrationSound playing;
    private boolean started;
    /**
     * Ticks still to wait before an INTERVAL narration plays again.
     */
    private int intervalLeft;
    /**
     * Consecutive ticks the sound manager has reported the current sound inactive, used as a grace
     * count before it is treated as finished.
     */
    private int inactiveTicks;

    public BookNarrationManager(BookNarrationList narrations) {
        this.narrations = narrations;
    }

    /**
     * If the book can't be identified, the tick changes nothing and the current state and sound
     * are kept.
     */
    public void tick(Minecraft minecraft) {
        if (!(minecraft.screen instanceof BookViewScreen screen) || minecraft.player == null) {
            closeBook(minecraft);
            return;
        }

        OpenedBook opened = findOpenBook(minecraft, screen);
        if (opened == null) {
            return;
        }
        BookKey key = BookKey.of(opened.content());
        // Both the screen instance and the key must match; a different screen showing the same
        // book counts as a new opening.
        if (screen == openScreen && key.equals(openBook)) {
            maintainSound(minecraft);
            return;
        }

        // Stops the previous sound even if its narration had stop_on_close off, so two narrations
        // never overlap.
        stopSound(minecraft);
        openScreen = screen;
        openBook = key;
        boolean filtered = minecraft.isTextFilteringEnabled();
        activeNarration = narrations.find(opened.content(), filtered);
        if (activeNarration == null) {
            LOGGER.debug("[{}] No narration configured for book '{}' by '{}'", BossMusic.MODID,
                    opened.content().title().get(filtered), opened.content().author());
            return;
        }
        resetRepeatState();
        playSound(minecraft);
    }

    /**
     * Unlike closeBook, this stops the sound whatever stop_on_close and the playback mode say.
     */
    public void stopNow(Minecraft minecraft) {
        stopSound(minecraft);
        openScreen = null;
        openBook = null;
        activeNarration = null;
    }

    /**
     * Main hand first, then offhand; null when there is no player or neither hand holds written
     * book content.
     */
    @Nullable
    static WrittenBookContent heldBook(Minecraft minecraft) {
        if (minecraft.player == null) {
            return null;
        }
        WrittenBookContent main = minecraft.player.getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (main != null) {
            return main;
        }
        return minecraft.player.getOffhandItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
    }

    /**
     * Returns at once when nothing is tracked, so calling it on every non-book tick costs nothing.
     * Only a ONCE narration with stop_on_close off keeps playing. It stays in playing, so opening
     * another book stops it through stopSound.
     */
    private void closeBook(Minecraft minecraft) {
        if (openScreen == null) {
            return;
        }
        if (activeNarration != null && (activeNarration.stopOnClose()
                || activeNarration.playback().mode() != PlaybackSettings.Mode.ONCE)) {
            stopSound(minecraft);
        }
        openScreen = null;
        openBook = null;
        activeNarration = null;
    }

    private void stopSound(Minecraft minecraft) {
        if (playing != null) {
            minecraft.getSoundManager().stop(playing);
            playing = null;
        }
        resetRepeatState();
    }

    private void maintainSound(Minecraft minecraft) {
        if (activeNarration == null) {
            return;
        }
        if (playing != null && minecraft.getSoundManager().isActive(playing)) {
            inactiveTicks = 0;
            return;
        }
        // A sound reported inactive gets five grace ticks: the counter goes 1..5 and returns, and
        // on the sixth inactive tick it reaches 6 and the sound is treated as finished.
        if (playing != null && ++inactiveTicks <= 5) {
            return;
        }
        if (playing != null) {
            playing = null;
            inactiveTicks = 0;
            if (activeNarration.playback().mode() == PlaybackSettings.Mode.INTERVAL) {
                intervalLeft = activeNarration.playback().intervalTicks();
            }
        }

        // ONCE never replays because started stays true after the first play. For INTERVAL with 40
        // ticks: the finishing tick sets 40 and decrements to 39, and playback resumes on the tick
        // that takes it from 1 to 0. With 0 ticks it replays on the finishing tick itself.
        boolean shouldPlay = switch (activeNarration.playback().mode()) {
            case LOOP -> true;
            case ONCE -> !started;
            case INTERVAL -> !started || intervalLeft <= 0 || --intervalLeft <= 0;
        };
        if (shouldPlay) {
            playSound(minecraft);
        }
    }

    private void playSound(Minecraft minecraft) {
        if (activeNarration == null) {
            return;
        }
        // A file is picked at random on every play, so each repeat may use a different file.
        BookNarration.Audio audio = activeNarration.select(random);
        playing = new BookNarrationSound(activeNarration, audio);
        minecraft.getSoundManager().play(playing);
        started = true;
        inactiveTicks = 0;
        LOGGER.info("[{}] Playing book narration '{}' ({})", BossMusic.MODID, audio.file(),
                activeNarration.playback().mode().id());
    }

    private void resetRepeatState() {
        started = false;
        intervalLeft = 0;
        inactiveTicks = 0;
    }

    /**
     * A lectern's own book stack is used directly. Otherwise the hands and then every inventory
     * slot are searched for a book whose pages equal the screen's. If none matches, the first
     * written book found is used, and null is returned when there is none.
     */
    @Nullable
    private static OpenedBook findOpenBook(Minecraft minecraft, BookViewScreen screen) {
        if (screen instanceof LecternScreen lectern) {
            return fromStack(lectern.getMenu().getBook());
        }
        if (minecraft.player == null) {
            return null;
        }

        BookViewScreen.BookAccess access = ((BookViewScreenAccessor) screen).bossmusic$getBookAccess();
        List<ItemStack> candidates = new ArrayList<>();
        candidates.add(minecraft.player.getMainHandItem());
        candidates.add(minecraft.player.getOffhandItem());
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            candidates.add(minecraft.player.getInventory().getItem(slot));
        }

        OpenedBook fallback = null;
        for (ItemStack stack : candidates) {
            OpenedBook candidate = fromStack(stack);
            if (candidate == null) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            if (candidate.content().getPages(minecraft.isTextFilteringEnabled()).equals(access.pages())) {
                return candidate;
            }
        }
        return fallback;
    }

    @Nullable
    private static OpenedBook fromStack(ItemStack stack) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return content == null ? null : new OpenedBook(content);
    }

    private record OpenedBook(WrittenBookContent content) {
    }

    /**
     * Pages are kept only as a hash; books with the same raw title, author and page hash count as
     * the same book.
     */
    private record BookKey(String title, String author, int pagesHash) {
        static BookKey of(WrittenBookContent content) {
            return new BookKey(content.title().raw(), content.author(), Objects.hash(content.pages()));
        }
    }
}
