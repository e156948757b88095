// Stand-in for Minecraft's client: the player, level, screen, sound manager, resource packs and connection
// that the mod reads. The stand-in game (net.minecraft.client.main.Main) drives it.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /**
     * Every screen is initialised at this fixed size rather than at the window's scaled size.
     */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public Entity crosshairPickEntity;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final PackRepository resourcePackRepository = new PackRepository();
    @Nullable private ClientPacketListener connection;

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    @Nullable public ClientPacketListener getConnection() { return connection; }
    public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }
    /**
     * Fixed at false in this stub, while the real client can turn filtering on for the account.
     */
    public boolean isTextFilteringEnabled() { return false; }

    /** Discovers the packs, reads their sounds and the translations. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // Runs synchronously, so the returned future is already complete, unlike Minecraft's
        // asynchronous reload.
        resourcePackRepository.reload();
        soundManager.reload(resourcePackRepository.openAllSelected());
        Language.getInstance().load();
        return CompletableFuture.completedFuture(null);
    }

    public void setScreen(@Nullable Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next == null) {
            System.out.println("[screen] close");
        } else {
            next.init(this, WIDTH, HEIGHT);
            System.out.println("[screen] open " + next.getTitle().getString());
        }
    }

    /** One client tick: the sound engine, then the ClientTickEvent.Post listeners. */
    public void tick() {
        if (level != null) level.tickTime();
        gui.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
