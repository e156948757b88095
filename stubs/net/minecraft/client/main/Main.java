// The stand-in game: starts the mod the way NeoForge does and plays the host's part, one console action a line
// (see ../shared/DESIGN.md, "The stand-in game"). Not Minecraft's launcher; only what the mod's jobs need.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import dev.toma.configuration.config.io.ConfigurationFileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's launcher, which builds the client and hands it the render loop, this class
 * keeps the only game in a static field. It then drives the client, an in-process server and the
 * mods by hand.
 */
public final class Main {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Main game;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    @Nullable private MinecraftServer server;
    @Nullable private ServerPlayer serverPlayer;
    private boolean moddedServer;

    private Main() {
    }

    public static Main game() { return game; }

    @Nullable public ServerPlayer serverPlayer() { return serverPlayer; }
    @Nullable public MinecraftServer server() { return server; }
    public CommandDispatcher<CommandSourceStack> clientCommands() { return clientCommands; }
    public Entity entity(int n) { return entities.get(n); }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(".");
        List<String> with = new ArrayList<>();
        String script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--with" -> with.add(args[++i]);
                default -> script = args[i];
            }
        }
        Main main = start(gameDir, with);
        try (BufferedReader in = script == null ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(script))) {
            String line;
            while ((line = in.readLine()) != null) main.run(line);
        }
    }

    /** Loads the mod as NeoForge does: finds its @Mod class, constructs it with a mod bus, posts the registration events. */
    public static Main start(Path gameDir, List<String> extraMods) {
        if (game != null) throw new IllegalStateException("The game is already running");
        // The event bus logs through Log4j's API; without an implementation it would warn on stderr.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        game = new Main();
        FMLPaths.setGameDir(gameDir);
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");
        extraMods.forEach(ModList.get()::add);
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> modClass : findMods()) {
            ModList.get().add(modClass.getAnnotation(Mod.class).value());
            try {
                // NeoForge accepts several constructor signatures for a mod, but here each @Mod
                // class needs a public constructor that takes exactly the IEventBus.
                modClass.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct " + modClass, e);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(game.clientCommands));
        game.minecraft.reloadResourcePacks();
        return game;
    }

    /** The @Mod classes of every class path entry that has a META-INF/neoforge.mods.toml. */
    private static List<Class<?>> findMods() {
        List<Class<?>> mods = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                List<String> classes;
                String toml;
                if (Files.isDirectory(root)) {
                    Path file = root.resolve("META-INF/neoforge.mods.toml");
                    if (!Files.isRegularFile(file)) continue;
                    toml = Files.readString(file);
                    try (Stream<Path> walk = Files.walk(root)) {
                        classes = walk.map(p -> root.relativize(p).toString().replace('\\', '/')).filter(p -> p.endsWith(".class")).toList();
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        var tomlEntry = jar.getEntry("META-INF/neoforge.mods.toml");
                        if (tomlEntry == null) continue;
                        toml = new String(jar.getInputStream(tomlEntry).readAllBytes(), StandardCharsets.UTF_8);
                        classes = jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).toList();
                    }
                } else {
                    continue;
                }
                // Mod ids come from a regex over each quoted modId value in the TOML, not from a
                // TOML parser.
                Matcher ids = MOD_ID.matcher(toml);
                List<String> modIds = new ArrayList<>();
                while (ids.find()) modIds.add(ids.group(1));
                for (String name : classes) {
                    // NeoForge reads annotations from bytecode, but here every class is loaded,
                    // without running its static code, to look for @Mod. Names with a hyphen are
                    // not loadable class names, so they are skipped.
                    if (name.contains("-")) continue;
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value())) mods.add(type);
                }
            } catch (IOException | ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Could not scan " + entry, e);
            }
        }
        return mods;
    }

    /** Runs one console line. */
    public void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return;
            }
            String[] w = line.split("\\s+");
            String rest = line.substring(w[0].length()).strip();
            switch (w[0]) {
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "join" -> join(w.length < 2 || !w[1].equals("vanilla"));
                case "leave" -> leave();
                case "reload" -> minecraft.reloadResourcePacks();
                case "spawn" -> spawn(w);
                case "move" -> entityArg(w[1]).setPos(d(w[2]), d(w[3]), d(w[4]));
                case "health" -> living(w[1]).setHealth(Float.parseFloat(w[2]));
                case "data" -> setData(entityArg(w[1]), Integer.parseInt(w[2]), EntityDataSerializers.byName(w[3]), w[4]);
                case "kill" -> {
                    living(w[1]).setHealth(0.0F);
                    living(w[1]).setPose(Pose.DYING);
                }
                case "remove" -> level().removeEntity(entities.remove(Integer.parseInt(w[1])));
                case "sight" -> entityArg(w[1]).hiddenFromSight = w[2].equals("off");
                case "look" -> minecraft.crosshairPickEntity = w[1].equals("none") ? null : entityArg(w[1]);
                case "tp" -> {
                    player().setPos(d(w[1]), d(w[2]), d(w[3]));
                    if (serverPlayer != null) serverPlayer.setPos(d(w[1]), d(w[2]), d(w[3]));
                }
                case "book" -> book(rest);
                case "structure" -> structure(w);
                case "biome" -> {
                    var biome = BuiltInRegistries.BIOME.get(Identifier.parse(w[1])).orElseThrow(() -> new IllegalArgumentException("Unknown biome " + w[1]));
                    levels().forEach(level -> level.setBiome(biome));
                }
                case "dimension" -> levels().forEach(level -> level.setDimension(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w[1]))));
                case "weather" -> levels().forEach(level -> level.setWeather(!w[1].equals("clear"), w[1].equals("thunder")));
                case "time" -> levels().forEach(level -> level.setDayTime(Long.parseLong(w[1])));
                case "give" -> give(item(w[1]));
                case "equip" -> player().setItemSlot(EquipmentSlot.valueOf(w[1].toUpperCase(Locale.ROOT)), new ItemStack(item(w[2])));
                case "effect" -> (w.length > 2 ? living(w[2]) : player()).addEffect(new MobEffectInstance(
                        BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(w[1])).orElseThrow(() -> new IllegalArgumentException("Unknown effect " + w[1]))));
                case "advancement" -> connection().getAdvancements().grant(Identifier.parse(w[1]));
                case "tag" -> registry(w[1]).tag(Identifier.parse(w[2]), Identifier.parse(w[3]));
                case "play" -> minecraft.getSoundManager().play(w.length > 5 ? new SimpleSoundInstance(Identifier.parse(w[1]), source(w[2]), 1.0F, false, d(w[3]), d(w[4]), d(w[5]))
                        : new SimpleSoundInstance(Identifier.parse(w[1]), source(w[2]), 1.0F, true, 0, 0, 0));
                case "music" -> minecraft.getMusicManager().startPlaying();
                case "volume" -> minecraft.getSoundManager().updateSourceVolume(source(w[1]), Float.parseFloat(w[2]));
                case "key" -> key(w[1]);
                case "screen" -> dumpScreen();
                case "click" -> click(rest);
                case "type" -> field(Integer.parseInt(w[1])).setValue(rest.substring(w[1].length()).strip());
                case "close" -> {
                    if (minecraft.screen != null) minecraft.screen.onClose();
                }
                case "sounds" -> {
                    List<String> playing = minecraft.getSoundManager().describe();
                    if (playing.isEmpty()) System.out.println("[sounds] none");
                    playing.forEach(s -> System.out.println("[sounds] " + s));
                }
                default -> throw new IllegalArgumentException("Unknown action: " + w[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("[error] " + line + ": " + e.getMessage());
        }
    }

    /**
     * In Minecraft the integrated server ticks on its own thread. Here the server and client tick
     * in lockstep, server first, after ConfigurationFileManager.reloadChanged.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ConfigurationFileManager.reloadChanged();
            if (server != null) server.tickServer();
            minecraft.tick();
        }
    }

    /** Chat input: the client's own commands first, the rest goes to the server. */
    private void command(String command) {
        CommandSourceStack clientSource = new CommandSourceStack(minecraft.player, null, new PermissionSet(4),
                message -> minecraft.gui.getChat().addMessage(message));
        // A real client sends commands it does not know to the server as a packet, but here they
        // run directly on the server's dispatcher. When not joined, every command goes to the
        // client dispatcher, and both sources get permission level 4.
        if (clientCommands.knows(command, clientSource) || server == null) {
            Commands.performCommand(clientCommands, clientSource, command);
            return;
        }
        CommandSourceStack serverSource = new CommandSourceStack(serverPlayer, server, new PermissionSet(4),
                message -> minecraft.gui.getChat().addMessage(message));
        Commands.performCommand(server.getCommands().getDispatcher(), serverSource, command);
    }

    /**
     * Each join builds a fresh in-process server. A vanilla join posts no RegisterCommandsEvent
     * and offers no payload channels, as a server without the mod would.
     */
    private void join(boolean modded) {
        if (server != null) leave();
        server = new MinecraftServer();
        moddedServer = modded;
        if (modded) NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        Set<Identifier> channels = modded ? NetworkRegistry.registered() : Set.of();
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, "Player");
        player.setPos(0, 64, 0);
        level.addEntity(player);
        serverPlayer = new ServerPlayer(server.overworld(), "Player", new ServerGamePacketListenerImpl(channels));
        serverPlayer.setPos(0, 64, 0);
        server.addPlayer(serverPlayer);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setConnection(new ClientPacketListener(channels));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    private void leave() {
        if (server == null) return;
        if (moddedServer) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (minecraft.screen != null) minecraft.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
        minecraft.crosshairPickEntity = null;
        minecraft.setConnection(null);
        entities.clear();
        server = null;
        serverPlayer = null;
    }

    private void spawn(String[] w) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(w[1]));
        if (type == null) throw new IllegalArgumentException("Unknown entity " + w[1]);
        LivingEntity entity = new LivingEntity(type, level());
        // With a health word, max health is at least 20, so health 50 gives max 50 and health 5
        // gives max 20. A seventh word sets max health directly.
        if (w.length > 6) entity.setMaxHealth(Float.parseFloat(w[6]));
        else if (w.length > 5) entity.setMaxHealth(Math.max(20.0F, Float.parseFloat(w[5])));
        entity.setHealth(w.length > 5 ? Float.parseFloat(w[5]) : entity.getMaxHealth());
        entity.setPos(d(w[2]), d(w[3]), d(w[4]));
        level().addEntity(entity);
        // Numbers start at the count plus one and skip any that are taken. With #1 and #3 left
        // after a removal, the count 2 gives 3, which is taken, so the new entity is #4.
        int n = entities.size() + 1;
        while (entities.containsKey(n)) n++;
        entities.put(n, entity);
        System.out.println("#" + n + " " + w[1]);
    }

    private static <T> void setData(Entity entity, int slot, EntityDataSerializer<T> serializer, String value) {
        entity.getEntityData().set(new EntityDataAccessor<>(slot, serializer), serializer.parse(value));
    }

    /** {@code <title>|<author>|<page>[|<page>…] [lectern]}: a written book in hand, or on a lectern, opened. */
    private void book(String rest) {
        // " lectern" is 8 characters long. The first two | parts are the title and author and the
        // rest are pages, so T|A|p1|p2 lectern gives two pages on a lectern.
        boolean lectern = rest.endsWith(" lectern");
        String[] parts = (lectern ? rest.substring(0, rest.length() - 8) : rest).split("\\|");
        List<Filterable<Component>> pages = Arrays.stream(parts).skip(2).map(p -> Filterable.<Component>passThrough(Component.literal(p))).toList();
        WrittenBookContent content = new WrittenBookContent(Filterable.passThrough(parts[0]), parts.length > 1 ? parts[1] : "", 0, pages, true);
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        BookViewScreen.BookAccess access = BookViewScreen.BookAccess.fromItem(content, minecraft.isTextFilteringEnabled());
        if (lectern) {
            minecraft.setScreen(new LecternScreen(new LecternMenu(stack), access));
        } else {
            player().setItemSlot(EquipmentSlot.MAINHAND, stack);
            minecraft.setScreen(new BookViewScreen(access));
        }
    }

    /** A structure placed in the server level; an id no registry has yet is added, as a data pack would. */
    private void structure(String[] w) {
        if (server == null) throw new IllegalStateException("Not connected");
        Identifier id = Identifier.parse(w[1]);
        Structure structure = BuiltInRegistries.STRUCTURE.getValue(id);
        if (structure == null) structure = BuiltInRegistries.STRUCTURE.register(id, new Structure());
        // Words two to seven are two corners in any order, and the per-axis min and max make the
        // box. For example, 5 0 5 0 10 0 gives 0,0,0 to 5,10,5.
        int[] c = Arrays.stream(w, 2, 8).mapToInt(Integer::parseInt).toArray();
        server.overworld().structureManager().place(structure, new BlockPos(Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.min(c[2], c[5])),
                new BlockPos(Math.max(c[0], c[3]), Math.max(c[1], c[4]), Math.max(c[2], c[5])));
    }

    private void give(Item item) {
        var inventory = player().getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, new ItemStack(item));
                return;
            }
        }
    }

    /** A key press: to the open screen, else to the key mappings. */
    private void key(String name) {
        KeyEvent event = switch (name) {
            case "f8" -> new KeyEvent(GLFW.GLFW_KEY_F8, 0, 0);
            case "ctrl+s" -> new KeyEvent(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
            case "escape" -> new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            default -> throw new IllegalArgumentException("Unknown key " + name);
        };
        if (minecraft.screen != null) minecraft.screen.keyPressed(event);
        else KeyMapping.click(event.key());
    }

    /** Prints the open screen: its controls, then the text it draws. */
    private void dumpScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        // Edit boxes are numbered from 1 in widget order, which is the numbering the type action
        // uses through field.
        int field = 0;
        for (AbstractWidget widget : screen.renderables()) {
            if (widget instanceof EditBox box) System.out.println("[field " + (++field) + "] " + box.getValue());
            else System.out.println((widget.active ? "[button] " : "[label] ") + widget.getMessage().getString());
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0F);
        graphics.drawn().forEach(text -> System.out.println("[text] " + text));
    }

    private void click(String text) {
        Screen screen = minecraft.screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        // Walks a copy, so a click that rebuilds or closes the screen does not disturb the loop. A
        // message matches either exactly or as a prefix before ": ", so Music clicks a button
        // reading Music: On.
        for (AbstractWidget widget : List.copyOf(screen.renderables())) {
            String message = widget.getMessage().getString();
            if (widget.active && widget.visible && !(widget instanceof EditBox)
                    && (message.equals(text) || message.startsWith(text + ": "))) {
                widget.onClick();
                return;
            }
        }
        throw new IllegalArgumentException("No active button " + text);
    }

    private EditBox field(int n) {
        if (minecraft.screen == null) throw new IllegalStateException("No screen is open");
        List<EditBox> fields = minecraft.screen.renderables().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        return fields.get(n - 1);
    }

    private Registry<?> registry(String name) {
        return switch (name) {
            case "entity_type" -> BuiltInRegistries.ENTITY_TYPE;
            case "item" -> BuiltInRegistries.ITEM;
            case "biome" -> BuiltInRegistries.BIOME;
            default -> throw new IllegalArgumentException("Unknown registry " + name);
        };
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static SoundSource source(String name) {
        return Arrays.stream(SoundSource.values()).filter(s -> s.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown category " + name));
    }

    private ClientLevel level() {
        if (minecraft.level == null) throw new IllegalStateException("Not connected");
        return minecraft.level;
    }

    private List<Level> levels() {
        List<Level> levels = new ArrayList<>(List.of(level()));
        if (server != null) levels.add(server.overworld());
        return levels;
    }

    private LocalPlayer player() {
        if (minecraft.player == null) throw new IllegalStateException("Not connected");
        return minecraft.player;
    }

    private ClientPacketListener connection() {
        if (minecraft.getConnection() == null) throw new IllegalStateException("Not connected");
        return minecraft.getConnection();
    }

    private Entity entityArg(String n) {
        Entity entity = entities.get(Integer.parseInt(n.replace("#", "")));
        if (entity == null) throw new IllegalArgumentException("No entity #" + n);
        return entity;
    }

    private LivingEntity living(String n) {
        return (LivingEntity) entityArg(n);
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }
}
