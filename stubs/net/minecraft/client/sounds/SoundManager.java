// Stand-in for Minecraft's SoundManager and sound engine: events from the packs' sounds.json, Ogg Vorbis streams
// that last as long as their file says, tickable and looping sounds, listeners and category sliders.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The stand-in's own vanilla sounds, which have no file: id and length in ticks. */
    private static final Map<String, Integer> BUILT_IN = Map.of(
            "minecraft:music.game", 3600, "minecraft:music_disc.cat", 3700, "minecraft:entity.warden.roar", 60,
            "minecraft:entity.wither.spawn", 100, "minecraft:ambient.cave", 140);

    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Map<SoundInstance, Channel> playing = new LinkedHashMap<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();
    private final Map<SoundSource, Float> sliders = new EnumMap<>(SoundSource.class);
    private List<PackResources> packs = List.of();

    public SoundManager() {
        // The game has no list of file-less sounds with fixed lengths; every event it plays comes
        // from a sounds.json.
        BUILT_IN.forEach((id, ticks) -> registry.put(Identifier.parse(id), new WeighedSoundEvents(Identifier.parse(id),
                List.of(new WeighedSoundEvents.Sound(Identifier.parse(id), false, ticks)))));
    }

    /** Reads every selected pack's sounds.json; packs later in the list override earlier ones. */
    public void reload(List<PackResources> selected) {
        stopAll();
        registry.keySet().removeIf(id -> !BUILT_IN.containsKey(id.toString()));
        packs = List.copyOf(selected);
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                IoSupplier<InputStream> json = pack.getResource(PackType.CLIENT_RESOURCES,
                        Identifier.fromNamespaceAndPath(namespace, "sounds.json"));
                if (json == null) continue;
                try (InputStream in = json.get()) {
                    JsonObject events = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> event : events.entrySet()) {
                        Identifier id = Identifier.fromNamespaceAndPath(namespace, event.getKey());
                        List<WeighedSoundEvents.Sound> sounds = new ArrayList<>();
                        for (JsonElement sound : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
                            boolean stream = sound.isJsonObject() && sound.getAsJsonObject().has("stream")
                                    && sound.getAsJsonObject().get("stream").getAsBoolean();
                            // Weight, volume, pitch and type are not read, and a later pack's
                            // event replaces the earlier one whole, whereas the game adds to an
                            // event's sounds unless the entry sets replace.
                            sounds.add(new WeighedSoundEvents.Sound(Identifier.parse(name), stream, 0));
                        }
                        registry.put(id, new WeighedSoundEvents(id, sounds));
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Invalid {} in pack {}: {}", namespace + ":sounds.json", pack.packId(), e.toString());
                }
            }
        }
    }

    public void addListener(SoundEventListener listener) { listeners.add(listener); }

    public void updateSourceVolume(SoundSource source, float volume) { sliders.put(source, Mth.clamp(volume, 0.0F, 1.0F)); }

    private float volumeOf(SoundInstance sound) {
        float volume = Mth.clamp(sound.getVolume(), 0.0F, 1.0F) * sliders.getOrDefault(sound.getSource(), 1.0F);
        return sound.getSource() == SoundSource.MASTER ? volume : volume * sliders.getOrDefault(SoundSource.MASTER, 1.0F);
    }

    public void play(SoundInstance sound) {
        WeighedSoundEvents events = registry.get(sound.getIdentifier());
        if (events == null || events.getSounds().isEmpty()) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", sound.getIdentifier());
            refuse(sound, "unknown sound event");
            return;
        }
        if (volumeOf(sound) == 0.0F && !sound.canStartSilent()) {
            LOGGER.debug("Skipped playing sound {}, volume was zero.", sound.getIdentifier());
            refuse(sound, "volume was zero");
            return;
        }
        // Always the first listed file, where the game picks one at random by weight.
        WeighedSoundEvents.Sound file = events.getSounds().getFirst();
        // The game reports a missing file while it loads sounds.json, not each time the sound is
        // played.
        int ticks = file.builtInTicks() > 0 ? file.builtInTicks() : length(file.getPath());
        if (ticks < 0) {
            refuse(sound, ticks == -1 ? "missing file " + file.getPath() : "not Ogg Vorbis: " + file.getPath());
            return;
        }
        stop(sound);
        playing.put(sound, new Channel(ticks));
        // The range is fixed at 16, while the game derives it from the sound's volume and
        // attenuation distance.
        listeners.forEach(listener -> listener.onPlaySound(sound, events, 16.0F));
        // Each play, stop, refusal and end is printed to standard output, which the game does not
        // do.
        System.out.printf(Locale.ROOT, "[sound] play %s %s volume=%.2f loop=%b%n", sound.getIdentifier(),
                sound.getSource().getName(), volumeOf(sound), sound.isLooping());
    }

    private void refuse(SoundInstance sound, String why) {
        System.out.println("[sound] refused " + sound.getIdentifier() + ": " + why);
    }

    /** The stream's length in ticks, -1 when no pack has the file, -2 when it is not Ogg Vorbis. */
    private int length(Identifier path) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> resource = packs.get(i).getResource(PackType.CLIENT_RESOURCES, path);
            if (resource == null) continue;
            try (InputStream in = resource.get()) {
                return oggTicks(in.readAllBytes());
            } catch (IOException e) {
                LOGGER.error("Failed to open stream {}", path, e);
                return -1;
            }
        }
        LOGGER.warn("File {} does not exist, cannot add it to event", path);
        return -1;
    }

    /** Last granule position over the sample rate of the Vorbis identification header, in ticks; -2 if not Vorbis. */
    static int oggTicks(byte[] data) {
        if (data.length < 58 || !new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")
                || data[28] != 1 || !new String(data, 29, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) {
            return -2;
        }
        long rate = (data[40] & 0xFFL) | (data[41] & 0xFFL) << 8 | (data[42] & 0xFFL) << 16 | (data[43] & 0xFFL) << 24;
        long granule = 0;
        for (int i = data.length - 27; i >= 0; i--) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                for (int b = 7; b >= 0; b--) granule = granule << 8 | (data[i + 6 + b] & 0xFFL);
                break;
            }
        }
        if (rate <= 0) return -2;
        return (int) Math.max(1, Math.ceil(granule * 20.0 / rate));
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound) != null) System.out.println("[sound] stop " + sound.getIdentifier());
    }

    /** Stops the sounds of that id and/or source; null matches any. */
    public void stop(@Nullable Identifier id, @Nullable SoundSource source) {
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            if ((id == null || id.equals(sound.getIdentifier())) && (source == null || source == sound.getSource())) {
                stop(sound);
            }
        }
    }

    public void stopAll() {
        List.copyOf(playing.keySet()).forEach(this::stop);
    }

    /** One engine tick: tickable sounds tick and go once stopped; streams end when their length is played. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            Channel channel = playing.get(sound);
            if (channel == null) continue;
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    stop(sound);
                    continue;
                }
            }
            if (++channel.played >= channel.ticks) {
                if (sound.isLooping()) {
                    channel.played = 0;
                } else {
                    playing.remove(sound);
                    System.out.println("[sound] end " + sound.getIdentifier());
                }
            }
        }
    }

    /** The playing sounds with their current volume, as the console's {@code sounds} prints them. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        playing.forEach((sound, channel) -> lines.add(String.format(Locale.ROOT, "%s %s volume=%.2f loop=%b at=%d/%d",
                sound.getIdentifier(), sound.getSource().getName(), volumeOf(sound), sound.isLooping(), channel.played, channel.ticks)));
        return lines;
    }

    private static final class Channel {
        private final int ticks;
        private int played;

        private Channel(int ticks) {
            this.ticks = ticks;
        }
    }
}
