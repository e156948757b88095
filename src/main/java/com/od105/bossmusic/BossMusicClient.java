/*
 * Client-side hub that loads a shared music folder into track, narration, structure and rule-pack
 * lists, and drives their playback managers from a per-tick loop. Init scans the folder and loads
 * each list, and registers with the configuration layer when it is available. Reload and the
 * tick-time refresh rebuild those lists and stop running audio, so nothing keeps playing from
 * stale data. Each tick the rule manager runs first, and while its main_music or voice/narration
 * groups are active the boss, structure or narration managers are stopped instead of ticked.
 * Structure ids from both lists are sent to the server on join and after reloads.
 */
package com.od105.bossmusic;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

public final class BossMusicClient {
    private static final MusicFolder FOLDER = new MusicFolder();
    private static final TrackList TRACKS = new TrackList();
    private static final BookNarrationList BOOKS = new BookNarrationList();
    private static final StructureTrackList STRUCTURES = new StructureTrackList();
    private static final RulePackList RULE_PACKS = new RulePackList();
    private static final BossRecordingManager RECORDER = new BossRecordingManager(FOLDER);
    private static final BossMusicManager MANAGER = new BossMusicManager(TRACKS);
    private static final BookNarrationManager NARRATOR = new BookNarrationManager(BOOKS);
    private static final StructureMusicManager STRUCTURE_MANAGER = new StructureMusicManager(STRUCTURES);
    private static final UnifiedAudioManager RULE_MANAGER = new UnifiedAudioManager(RULE_PACKS);
    /**
     * Set only in init, and decides whether reload and tick go through the configuration layer or
     * rescan the folder directly.
     */
    private static boolean configurationLoaded;
    private static boolean structureServerAvailable;
    /**
     * Structures the server last reported the player to be inside; handed to the rule manager
     * every tick and emptied on disconnect.
     */
    private static Set<Identifier> currentStructures = Set.of();

    private BossMusicClient() {
    }

    public static void init() {
        // The folder must be scanned before any list loads from it.
        FOLDER.scan();
        TRACKS.load(FOLDER);
        BOOKS.load(FOLDER);
        STRUCTURES.load(FOLDER);
        RULE_PACKS.load(FOLDER);
        configurationLoaded = NeoForgePlatform.configurationAvailable();
        if (configurationLoaded) {
            ConfigurationCompat.register(TRACKS, BOOKS, STRUCTURES, FOLDER);
        }
    }

    public static boolean isPlayingCustomMusic() {
        return RULE_MANAGER.controlsMusic() || MANAGER.isPlaying() || STRUCTURE_MANAGER.isPlaying();
    }

    public static void stopMusic() {
        Minecraft client = Minecraft.getInstance();
        MANAGER.stopNow(client);
        STRUCTURE_MANAGER.stopNow(client);
        RULE_MANAGER.stopNow(client);
    }

    public static TrackList tracks() {
        return TRACKS;
    }

    public static StructureTrackList structures() {
        return STRUCTURES;
    }

    public static RulePackList rulePacks() {
        return RULE_PACKS;
    }

    public static UnifiedAudioManager ruleManager() {
        return RULE_MANAGER;
    }

    public static BossRecordingManager recorder() {
        return RECORDER;
    }

    public static boolean structureServerAvailable() {
        return structureServerAvailable;
    }

    public static @Nullable Identifier currentStructure() {
        return STRUCTURE_MANAGER.currentStructure();
    }

    /**
     * Returns whether the set of custom track ids changed: on the non-configuration path, a folder
     * going from ids {a,b} to {a,b,c} returns true, while editing an existing file's contents
     * returns false.
     */
    public static boolean reload() {
        boolean changed;
        if (configurationLoaded) {
            changed = ConfigurationCompat.reloadFromDisk(TRACKS, BOOKS, STRUCTURES, FOLDER);
        } else {
            Set<Identifier> previousCustomTracks = Set.copyOf(FOLDER.tracks().keySet());
            FOLDER.scan();
            TRACKS.load(FOLDER);
            BOOKS.load(FOLDER);
            STRUCTURES.load(FOLDER);
            RULE_PACKS.load(FOLDER);
            changed = !previousCustomTracks.equals(FOLDER.tracks().keySet());
        }
        // The configuration reload is not handed the rule-pack list, so rule packs are reloaded
        // here.
        if (configurationLoaded) {
            RULE_PACKS.load(FOLDER);
        }
        Minecraft client = Minecraft.getInstance();
        // Narration, structure and rule playback stop so they restart from the reloaded lists, and
        // the subscription is resent because the structure ids may have changed.
        NARRATOR.stopNow(client);
        STRUCTURE_MANAGER.stopNow(client);
        RULE_MANAGER.stopNow(client);
        sendStructureSubscription();
        return changed;
    }

    public static void structureChanged(@Nullable Identifier structureId) {
        STRUCTURE_MANAGER.setCurrentStructure(structureId);
    }

    public static void structuresChanged(List<Identifier> structureIds) {
        currentStructures = Set.copyOf(structureIds);
        // The full set feeds rule matching, while only the first id becomes the structure
        // manager's structure; an empty list clears it to null.
        STRUCTURE_MANAGER.setCurrentStructure(structureIds.isEmpty() ? null : structureIds.getFirst());
    }

    public static void serverCue(ServerAudioCuePayload payload) {
        RULE_MANAGER.serverCue(payload.rule(), payload.play(), payload.startGameTime());
    }

    public static void addPacks(Consumer<Pack> collector) {
        // Built-in client resource pack whose contents come from the shared music folder, marked
        // required and placed at the top of the pack order.
        PackLocationInfo info = new PackLocationInfo("bossmusic", Component.literal("Boss Music"), PackSource.BUILT_IN, Optional.empty());
        Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                return new MusicPack(location, FOLDER);
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                return new MusicPack(location, FOLDER);
            }
        };
        Pack pack = Pack.readMetaAndCreate(info, supplier, PackType.CLIENT_RESOURCES, new PackSelectionConfig(true, Pack.Position.TOP, false));
        // readMetaAndCreate yields null when the pack's metadata can't be read, in which case no
        // pack is offered.
        if (pack != null) {
            collector.accept(pack);
        }
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        RECORDER.tick(client);
        // The studio key is checked only when no screen is open, because of the short-circuit.
        if (client.screen == null && BossMusicKeyMappings.consumeOpenStudio()) {
            openStudio();
        }
        if (configurationLoaded) {
            // A nonzero result is a bitmask of changes: any change stops all four managers,
            // reloads rule packs and resends the subscription, and only the FILES_CHANGED bit also
            // reloads resource packs so the music pack sees new files.
            int configurationChanges = ConfigurationCompat.refresh(TRACKS, BOOKS, STRUCTURES, FOLDER);
            if (configurationChanges != 0) {
                MANAGER.stopNow(client);
                NARRATOR.stopNow(client);
                STRUCTURE_MANAGER.stopNow(client);
                RULE_MANAGER.stopNow(client);
                RULE_PACKS.load(FOLDER);
                sendStructureSubscription();
                if ((configurationChanges & ConfigurationCompat.FILES_CHANGED) != 0) {
                    client.reloadResourcePacks();
                }
            }
        }
        // The rule manager ticks first so its active groups are known before deciding which other
        // managers run.
        RULE_MANAGER.tick(client, currentStructures);
        if (RULE_MANAGER.hasActiveGroup("main_music")) {
            MANAGER.stopNow(client);
            STRUCTURE_MANAGER.stopNow(client);
        } else {
            MANAGER.tick(client);
            // Structure music is told whether a boss encounter is active.
            STRUCTURE_MANAGER.tick(client, MANAGER.isEncounterActive());
        }
        if (RULE_MANAGER.hasActiveGroup("voice")
                || RULE_MANAGER.hasActiveGroup("narration")) {
            NARRATOR.stopNow(client);
        } else {
            NARRATOR.tick(client);
        }
    }

    public static void joined() {
        // Remembered for structureServerAvailable; the subscription is sent only when the platform
        // allows it.
        structureServerAvailable = NeoForgePlatform.canSubscribe();
        if (structureServerAvailable) {
            StructureNetwork.sendSubscription(structureIds());
        }
    }

    public static void disconnected() {
        if (RECORDER.active()) {
            RECORDER.stop(Minecraft.getInstance());
        }
        structureServerAvailable = false;
        currentStructures = Set.of();
        // Both the structure set and the manager's current structure are cleared, and forced and
        // server-triggered rules are dropped, so nothing carries over from the last server.
        STRUCTURE_MANAGER.setCurrentStructure(null);
        STRUCTURE_MANAGER.stopNow(Minecraft.getInstance());
        RULE_MANAGER.stopNow(Minecraft.getInstance());
        RULE_MANAGER.clearForced();
        RULE_MANAGER.clearServerTriggers();
    }

    private static void sendStructureSubscription() {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() != null && NeoForgePlatform.canSubscribe()) {
            StructureNetwork.sendSubscription(structureIds());
        }
    }

    private static List<Identifier> structureIds() {
        // LinkedHashSet merges both lists in order without duplicates: structure ids [a,b] plus
        // rule-pack ids [b,c] give [a,b,c].
        LinkedHashSet<Identifier> ids = new LinkedHashSet<>(STRUCTURES.ids());
        ids.addAll(RULE_PACKS.structureIds());
        return List.copyOf(ids);
    }

    public static void openStudio() {
        BossRecordingManager.Result result = RECORDER.lastResult();
        // Opens with a fresh MusicFolder rather than the shared one, and passes the last
        // recording's pack file only if that recording ended without an error.
        AudioStudioScreen.open(Minecraft.getInstance(), new MusicFolder(), result != null && result.error() == null ? result.packFile() : null);
    }
}
