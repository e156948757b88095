/*
 * Holds an editable set of 32 boss slots, 16 written-book slots and 16 structure slots. Each slot
 * takes its defaults from static seed lists of Track, BookNarration and StructureTrack values and
 * can turn itself back into a snake_case JSON object. seed must run before a configuration object
 * is built, because each slot's field initializer reads the static seed lists while the object is
 * constructed. All four entry types build their ordered, de-duplicated file arrays with the static
 * files helper in BossEntry. fingerprint() folds every slot's hash into one number so that edits
 * can be detected.
 */
package com.od105.bossmusic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.toma.configuration.config.Config;
import dev.toma.configuration.config.Configurable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@Config(id = "bossmusic_tracks", filename = "bossmusic/configuration", group = "bossmusic")
@Config.NoAutoSync
public final class BossMusicConfiguration {

    /**
     * The seed lists start empty, so any slot built before seed() runs is a blank default with
     * enabled false.
     */
    private static List<Track> seed = List.of();
    private static List<BookNarration> bookSeed = List.of();
    private static List<StructureTrack> structureSeed = List.of();

    @Configurable
    @Configurable.Comment(value = "Boss slots", localize = true)
    public Bosses bosses = new Bosses();

    @Configurable
    @Configurable.Comment(value = "Written-book narrations", localize = true)
    public Books books = new Books();

    @Configurable
    @Configurable.Comment(value = "Structure music and narration", localize = true)
    public Structures structures = new Structures();

    /**
     * Replaces all three seed lists with unmodifiable copies. List.copyOf throws
     * NullPointerException on a null collection or a null element. Only Bosses, Books and
     * Structures objects created after this call see the new values, and existing slots keep
     * theirs. Seed items past the slot counts (32 bosses, 16 books, 16 structures) are never read.
     */
    public static void seed(Collection<Track> tracks, Collection<BookNarration> books,
                            Collection<StructureTrack> structures) {
        seed = List.copyOf(tracks);
        bookSeed = List.copyOf(books);
        structureSeed = List.copyOf(structures);
    }

    public List<BossEntry> entries() {
        return this.bosses.entries();
    }

    public List<BookEntry> bookEntries() {
        return this.books.entries();
    }

    public List<StructureEntry> structureEntries() {
        return this.structures.entries();
    }

    // Combined hash over every slot, used to tell whether the configuration changed.
    public int fingerprint() {
        // The fold depends on order. It starts at 1 and runs over the boss hashes, the book hashes
        // continue from that result, and the structure hashes come last. For example, two boss
        // hashes 5 and 7 alone give 31*(31*1+5)+7 = 1123. Swapping two slots changes the result,
        // and overflow wraps silently, which only matters for equality checks.
        int result = this.entries().stream().mapToInt(BossEntry::fingerprint).reduce(1, (a, b) -> 31 * a + b);
        result = this.bookEntries().stream().mapToInt(BookEntry::fingerprint).reduce(result, (a, b) -> 31 * a + b);
        return this.structureEntries().stream().mapToInt(StructureEntry::fingerprint).reduce(result, (a, b) -> 31 * a + b);
    }

    /**
     * Chooses which trigger PhaseEntry.toJson writes: HEALTH writes only health_below, SYNCED_DATA
     * writes only the when object, and HEALTH_AND_SYNCED_DATA writes both.
     */
    public enum PhaseDetector {
        HEALTH,
        SYNCED_DATA,
        HEALTH_AND_SYNCED_DATA
    }

    /**
     * Each constant carries the lowercase id that toJson writes into category fields.
     */
    public enum AudioCategory {
        MASTER("master"),
        MUSIC("music"),
        RECORD("record"),
        WEATHER("weather"),
        BLOCK("block"),
        HOSTILE("hostile"),
        NEUTRAL("neutral"),
        PLAYER("player"),
        AMBIENT("ambient"),
        VOICE("voice");

        private final String id;

        AudioCategory(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        /**
         * A name matches either a constant's name after upper-casing with Locale.ROOT, so the
         * result doesn't depend on the default locale, or a constant's id compared
         * case-insensitively. For example, "Hostile" becomes "HOSTILE" and matches HOSTILE. Any
         * text that matches neither silently becomes MUSIC, and a null id throws
         * NullPointerException at toUpperCase.
         */
        private static AudioCategory from(String id) {
            String normalized = id.toUpperCase(Locale.ROOT);
            for (AudioCategory category : values()) {
                if (category.name().equals(normalized) || category.id.equalsIgnoreCase(id)) {
                    return category;
                }
            }
            return MUSIC;
        }
    }

    /**
     * Slot i, counting from zero, is seeded from seed element i through entry. entries() returns
     * the slots in field order, and fingerprint folds them in that order.
     */
    public static final class Bosses {
        @Configurable public BossEntry boss01 = entry(0); @Configurable public BossEntry boss02 = entry(1);
        @Configurable public BossEntry boss03 = entry(2); @Configurable public BossEntry boss04 = entry(3);
        @Configurable public BossEntry boss05 = entry(4); @Configurable public BossEntry boss06 = entry(5);
        @Configurable public BossEntry boss07 = entry(6); @Configurable public BossEntry boss08 = entry(7);
        @Configurable public BossEntry boss09 = entry(8); @Configurable public BossEntry boss10 = entry(9);
        @Configurable public BossEntry boss11 = entry(10); @Configurable public BossEntry boss12 = entry(11);
        @Configurable public BossEntry boss13 = entry(12); @Configurable public BossEntry boss14 = entry(13);
        @Configurable public BossEntry boss15 = entry(14); @Configurable public BossEntry boss16 = entry(15);
        @Configurable public BossEntry boss17 = entry(16); @Configurable public BossEntry boss18 = entry(17);
        @Configurable public BossEntry boss19 = entry(18); @Configurable public BossEntry boss20 = entry(19);
        @Configurable public BossEntry boss21 = entry(20); @Configurable public BossEntry boss22 = entry(21);
        @Configurable public BossEntry boss23 = entry(22); @Configurable public BossEntry boss24 = entry(23);
        @Configurable public BossEntry boss25 = entry(24); @Configurable public BossEntry boss26 = entry(25);
        @Configurable public BossEntry boss27 = entry(26); @Configurable public BossEntry boss28 = entry(27);
        @Configurable public BossEntry boss29 = entry(28); @Configurable public BossEntry boss30 = entry(29);
        @Configurable public BossEntry boss31 = entry(30); @Configurable public BossEntry boss32 = entry(31);

        /**
         * The list is built fresh on each call and can't be modified, so a slot is changed by
         * assigning its field. List.of throws NullPointerException if any slot field has been set
         * to null.
         */
        public List<BossEntry> entries() {
            return List.of(boss01, boss02, boss03, boss04, boss05, boss06, boss07, boss08, boss09, boss10,
                    boss11, boss12, boss13, boss14, boss15, boss16, boss17, boss18, boss19, boss20,
                    boss21, boss22, boss23, boss24, boss25, boss26, boss27, boss28, boss29, boss30,
                    boss31, boss32);
        }

        /**
         * An index at or past the seed size gives a fresh, disabled BossEntry with default values.
         */
        private static BossEntry entry(int index) {
            return index < seed.size() ? BossEntry.from(seed.get(index)) : new BossEntry();
        }
    }

    /**
     * Works like Bosses with 16 slots, each seeded by index from bookSeed.
     */
    public static final class Books {
        @Configurable public BookEntry book01 = entry(0); @Configurable public BookEntry book02 = entry(1);
        @Configurable public BookEntry book03 = entry(2); @Configurable public BookEntry book04 = entry(3);
        @Configurable public BookEntry book05 = entry(4); @Configurable public BookEntry book06 = entry(5);
        @Configurable public BookEntry book07 = entry(6); @Configurable public BookEntry book08 = entry(7);
        @Configurable public BookEntry book09 = entry(8); @Configurable public BookEntry book10 = entry(9);
        @Configurable public BookEntry book11 = entry(10); @Configurable public BookEntry book12 = entry(11);
        @Configurable public BookEntry book13 = entry(12); @Configurable public BookEntry book14 = entry(13);
        @Configurable public BookEntry book15 = entry(14); @Configurable public BookEntry book16 = entry(15);

        public List<BookEntry> entries() {
            return List.of(book01, book02, book03, book04, book05, book06, book07, book08,
                    book09, book10, book11, book12, book13, book14, book15, book16);
        }

        private static BookEntry entry(int index) {
            return index < bookSeed.size() ? BookEntry.from(bookSeed.get(index)) : new BookEntry();
        }
    }

    /**
     * Works like Bosses with 16 slots, each seeded by index from structureSeed.
     */
    public static final class Structures {
        @Configurable public StructureEntry structure01 = entry(0);
        @Configurable public StructureEntry structure02 = entry(1);
        @Configurable public StructureEntry structure03 = entry(2);
        @Configurable public StructureEntry structure04 = entry(3);
        @Configurable public StructureEntry structure05 = entry(4);
        @Configurable public StructureEntry structure06 = entry(5);
        @Configurable public StructureEntry structure07 = entry(6);
        @Configurable public StructureEntry structure08 = entry(7);
        @Configurable public StructureEntry structure09 = entry(8);
        @Configurable public StructureEntry structure10 = entry(9);
        @Configurable public StructureEntry structure11 = entry(10);
        @Configurable public StructureEntry structure12 = entry(11);
        @Configurable public StructureEntry structure13 = entry(12);
        @Configurable public StructureEntry structure14 = entry(13);
        @Configurable public StructureEntry structure15 = entry(14);
        @Configurable public StructureEntry structure16 = entry(15);

        public List<StructureEntry> entries() {
            return List.of(structure01, structure02, structure03, structure04, structure05,
                    structure06, structure07, structure08, structure09, structure10, structure11,
                    structure12, structure13, structure14, structure15, structure16);
        }

        private static StructureEntry entry(int index) {
            return index < structureSeed.size() ? StructureEntry.from(structureSeed.get(index)) : new StructureEntry();
        }
    }

    /**
     * The entity pattern accepts either an empty string or a namespace:path identifier made of
     * lowercase letters, digits and _.- characters, with / also allowed in the path.
     */
    public static final class BossEntry {
        @Configurable public boolean enabled;
        @Configurable @Configurable.Gui.CharacterLimit(128)
        @Configurable.StringPattern(value = "^$|^[a-z0-9_.-]+:[a-z0-9/._-]+$",
                errorDescriptor = "config.bossmusic_tracks.error.entity")
        public String entity = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String music = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] musicAlternatives = new String[0];
        @Configurable @Configurable.Gui.CharacterLimit(256) public String voice = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] voiceAlternatives = new String[0];
        @Configurable public PlaybackSettings.Mode musicMode = PlaybackSettings.Mode.LOOP;
        @Configurable @Configurable.Range(min = 1, max = 3600) public int musicIntervalSeconds = PlaybackSettings.DEFAULT_INTERVAL_SECONDS;
        @Configurable public PlaybackSettings.Mode voiceMode = PlaybackSettings.Mode.ONCE;
        @Configurable @Configurable.Range(min = 1, max = 3600) public int voiceIntervalSeconds = PlaybackSettings.DEFAULT_INTERVAL_SECONDS;
        @Configurable @Configurable.DecimalRange(min = 1.0, max = 512.0) public double radius = Track.DEFAULT_RADIUS;
        @Configurable @Configurable.DecimalRange(min = 0.0, max = 1.0) @Configurable.Gui.Slider
        public float volume = 1.0F;
        @Configurable public AudioCategory category = AudioCategory.MUSIC;
        @Configurable @Configurable.DecimalRange(min = 0.0, max = 1.0) @Configurable.Gui.Slider
        public float voiceVolume = 1.0F;
        @Configurable public AudioCategory voiceCategory = AudioCategory.VOICE;
        @Configurable @Configurable.Range(min = 0, max = 1200) public int fadeIn = Track.DEFAULT_FADE_IN;
        @Configurable @Configurable.Range(min = 0, max = 1200) public int fadeOut = Track.DEFAULT_FADE_OUT;
        @Configurable public boolean muteOtherMusic = true;
        @Configurable public boolean requireLineOfSight;
        /**
         * The three phase slots start disabled with thresholds 0.66, 0.33 and 0.15. from reuses
         * the same values as fallbacks.
         */
        @Configurable public PhaseEntry phase2 = new PhaseEntry(0.66D);
        @Configurable public PhaseEntry phase3 = new PhaseEntry(0.33D);
        @Configurable public PhaseEntry phase4 = new PhaseEntry(0.15D);

        /**
         * Does not check enabled or hasMusic. entity and music are always written, even as an
         * empty string or an empty array, while voice and phases are left out when empty.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("entity", this.entity.trim());
            json.add("music", files(this.music, this.musicAlternatives));
            JsonArray voices = files(this.voice, this.voiceAlternatives);
            if (!voices.isEmpty()) json.add("voice", voices);
            json.addProperty("music_mode", this.musicMode.id());
            json.addProperty("music_interval_seconds", this.musicIntervalSeconds);
            json.addProperty("voice_mode", this.voiceMode.id());
            json.addProperty("voice_interval_seconds", this.voiceIntervalSeconds);
            json.addProperty("radius", this.radius);
            json.addProperty("volume", this.volume);
            json.addProperty("category", this.category.id());
            json.addProperty("voice_volume", this.voiceVolume);
            json.addProperty("voice_category", this.voiceCategory.id());
            json.addProperty("fade_in", this.fadeIn);
            json.addProperty("fade_out", this.fadeOut);
            json.addProperty("mute_other_music", this.muteOtherMusic);
            json.addProperty("require_line_of_sight", this.requireLineOfSight);
            // Phases are added in phase2, phase3, phase4 order. A skipped phase leaves no gap, so
            // if phase2 is disabled and phase3 is enabled with music, the array holds one element
            // built from phase3.
            JsonArray phases = new JsonArray();
            addPhase(phases, this.phase2);
            addPhase(phases, this.phase3);
            addPhase(phases, this.phase4);
            if (!phases.isEmpty()) json.add("phases", phases);
            return json;
        }

        /**
         * Arrays.hashCode hashes the array contents. A raw array's own hashCode is identity-based,
         * so an edited alternative would not change the value, while an equal but new array would.
         * enabled is part of the hash even though toJson never writes it.
         */
        public int fingerprint() {
            return Objects.hash(this.enabled, this.entity, this.music, Arrays.hashCode(this.musicAlternatives),
                    this.voice, Arrays.hashCode(this.voiceAlternatives),
                    this.radius, this.volume, this.category, this.musicMode, this.musicIntervalSeconds,
                    this.voiceMode, this.voiceIntervalSeconds, this.voiceVolume, this.voiceCategory,
                    this.fadeIn, this.fadeOut, this.muteOtherMusic, this.requireLineOfSight,
                    this.phase2.fingerprint(), this.phase3.fingerprint(), this.phase4.fingerprint());
        }

        /**
         * The primary counts when it is non-blank, and null or blank alternatives are ignored. For
         * example, music "" with alternatives [" ", "x.ogg"] gives true. A null primary throws
         * NullPointerException.
         */
        public boolean hasMusic() {
            return !this.music.isBlank()
                    || Arrays.stream(this.musicAlternatives).anyMatch(value -> value != null && !value.isBlank());
        }

        // Primary file first, then trimmed, non-empty alternatives without duplicates.
        private static JsonArray files(String primary, String[] alternatives) {
            // Dropping an alternative equal to the trimmed primary keeps the primary from
            // appearing twice, and distinct keeps the first occurrence in order. For example,
            // primary " a.ogg" with alternatives ["a.ogg", null, "b.ogg ", "b.ogg"] gives
            // ["a.ogg", "b.ogg"]. A null primary throws NullPointerException.
            JsonArray array = new JsonArray();
            if (!primary.isBlank()) array.add(primary.trim());
            Arrays.stream(alternatives).filter(Objects::nonNull).map(String::trim).filter(value -> !value.isEmpty())
                    .filter(value -> !value.equals(primary.trim())).distinct().forEach(array::add);
            return array;
        }

        /**
         * A phase is added only when it is enabled and has music, so every written phase object
         * carries a non-empty music array.
         */
        private static void addPhase(JsonArray phases, PhaseEntry phase) {
            if (phase.enabled && phase.hasMusic()) phases.add(phase.toJson());
        }

        /**
         * A seeded slot is always enabled. The first music option becomes music and the rest
         * become alternatives. getFirst throws NoSuchElementException if the track has no music
         * options, whereas an empty voice list just gives "". Audio source names pass through
         * AudioCategory.from, so an unrecognised name loads as MUSIC.
         */
        private static BossEntry from(Track track) {
            BossEntry entry = new BossEntry();
            entry.enabled = true;
            entry.entity = track.entity().toString();
            entry.music = track.musicOptions().getFirst().file();
            entry.musicAlternatives = track.musicOptions().stream().skip(1L).map(Track.AudioFile::file).toArray(String[]::new);
            entry.voice = track.voiceOptions().isEmpty() ? "" : track.voiceOptions().getFirst().file();
            entry.voiceAlternatives = track.voiceOptions().stream().skip(1L).map(Track.AudioFile::file).toArray(String[]::new);
            entry.musicMode = track.musicPlayback().mode();
            entry.musicIntervalSeconds = track.musicPlayback().intervalSeconds();
            entry.voiceMode = track.voicePlayback().mode();
            entry.voiceIntervalSeconds = track.voicePlayback().intervalSeconds();
            entry.radius = track.radius();
            entry.volume = track.volume();
            entry.category = AudioCategory.from(track.source().getName());
            entry.voiceVolume = track.voiceVolume();
            entry.voiceCategory = AudioCategory.from(track.voiceSource().getName());
            entry.fadeIn = track.fadeIn();
            entry.fadeOut = track.fadeOut();
            entry.muteOtherMusic = track.muteOtherMusic();
            entry.requireLineOfSight = track.requireLineOfSight();
            // Track phases 0, 1 and 2 map to phase2, phase3 and phase4. Any further phases are not
            // represented and so are lost if the configuration is written back.
            entry.phase2 = PhaseEntry.from(track, 0, 0.66D);
            entry.phase3 = PhaseEntry.from(track, 1, 0.33D);
            entry.phase4 = PhaseEntry.from(track, 2, 0.15D);
            return entry;
        }
    }

    /**
     * A narration slot matched by a title, an author or a text fragment, each of which may be left
     * blank.
     */
    public static final class BookEntry {
        @Configurable public boolean enabled;
        @Configurable @Configurable.Gui.CharacterLimit(64) public String title = "";
        @Configurable @Configurable.Gui.CharacterLimit(64) public String author = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String textContains = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String audio = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] audioAlternatives = new String[0];
        @Configurable @Configurable.DecimalRange(min = 0.0, max = 1.0) @Configurable.Gui.Slider
        public float volume = 1.0F;
        @Configurable public AudioCategory category = AudioCategory.VOICE;
        @Configurable public PlaybackSettings.Mode playbackMode = PlaybackSettings.Mode.ONCE;
        @Configurable @Configurable.Range(min = 1, max = 3600) public int intervalSeconds = PlaybackSettings.DEFAULT_INTERVAL_SECONDS;
        @Configurable public boolean stopOnClose = true;

        /**
         * True when at least one of the three matchers is non-blank. An entry with none has
         * nothing to match a book against.
         */
        public boolean hasMatcher() {
            return !this.title.isBlank() || !this.author.isBlank() || !this.textContains.isBlank();
        }

        public boolean hasAudio() {
            return !this.audio.isBlank()
                    || Arrays.stream(this.audioAlternatives).anyMatch(value -> value != null && !value.isBlank());
        }

        /**
         * Blank matchers are left out rather than written as empty strings. audio is always
         * written, even as an empty array. enabled is not written.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (!this.title.isBlank()) json.addProperty("title", this.title.trim());
            if (!this.author.isBlank()) json.addProperty("author", this.author.trim());
            if (!this.textContains.isBlank()) json.addProperty("text_contains", this.textContains.trim());
            json.add("audio", BossEntry.files(this.audio, this.audioAlternatives));
            json.addProperty("volume", this.volume);
            json.addProperty("category", this.category.id());
            json.addProperty("playback_mode", this.playbackMode.id());
            json.addProperty("playback_interval_seconds", this.intervalSeconds);
            json.addProperty("stop_on_close", this.stopOnClose);
            return json;
        }

        public int fingerprint() {
            return Objects.hash(this.enabled, this.title, this.author, this.textContains, this.audio,
                    Arrays.hashCode(this.audioAlternatives), this.volume, this.category,
                    this.playbackMode, this.intervalSeconds, this.stopOnClose);
        }

        /**
         * Null matchers become "", so hasMatcher and toJson never meet a null. getFirst throws
         * NoSuchElementException if the narration has no audio.
         */
        private static BookEntry from(BookNarration narration) {
            BookEntry entry = new BookEntry();
            entry.enabled = true;
            entry.title = narration.title() == null ? "" : narration.title();
            entry.author = narration.author() == null ? "" : narration.author();
            entry.textContains = narration.textContains() == null ? "" : narration.textContains();
            entry.audio = narration.audio().getFirst().file();
            entry.audioAlternatives = narration.audio().stream().skip(1L)
                    .map(BookNarration.Audio::file).toArray(String[]::new);
            entry.volume = narration.volume();
            entry.category = AudioCategory.from(narration.source().getName());
            entry.playbackMode = narration.playback().mode();
            entry.intervalSeconds = narration.playback().intervalSeconds();
            entry.stopOnClose = narration.stopOnClose();
            return entry;
        }
    }

    /**
     * Unlike BossEntry, the fade defaults here are the literals 40 and 60 rather than Track
     * constants.
     */
    public static final class StructureEntry {
        @Configurable public boolean enabled;
        @Configurable @Configurable.Gui.CharacterLimit(128)
        @Configurable.StringPattern(value = "^$|^[a-z0-9_.-]+:[a-z0-9/._-]+$",
                errorDescriptor = "config.bossmusic_tracks.error.structure")
        public String structure = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String music = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] musicAlternatives = new String[0];
        @Configurable @Configurable.Gui.CharacterLimit(256) public String narration = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] narrationAlternatives = new String[0];
        @Configurable public PlaybackSettings.Mode musicMode = PlaybackSettings.Mode.LOOP;
        @Configurable @Configurable.Range(min = 1, max = 3600) public int musicIntervalSeconds = PlaybackSettings.DEFAULT_INTERVAL_SECONDS;
        @Configurable public PlaybackSettings.Mode narrationMode = PlaybackSettings.Mode.ONCE;
        @Configurable @Configurable.Range(min = 1, max = 3600) public int narrationIntervalSeconds = PlaybackSettings.DEFAULT_INTERVAL_SECONDS;
        @Configurable @Configurable.DecimalRange(min = 0.0, max = 1.0) @Configurable.Gui.Slider
        public float volume = 1.0F;
        @Configurable public AudioCategory category = AudioCategory.MUSIC;
        @Configurable @Configurable.DecimalRange(min = 0.0, max = 1.0) @Configurable.Gui.Slider
        public float narrationVolume = 1.0F;
        @Configurable public AudioCategory narrationCategory = AudioCategory.VOICE;
        @Configurable @Configurable.Range(min = 0, max = 1200) public int fadeIn = 40;
        @Configurable @Configurable.Range(min = 0, max = 1200) public int fadeOut = 60;
        @Configurable public boolean muteOtherMusic = true;

        /**
         * Unlike BossEntry.hasMusic, either music or narration alone is enough, counting non-blank
         * primaries and non-null, non-blank alternatives.
         */
        public boolean hasAudio() {
            return !this.music.isBlank() || !this.narration.isBlank()
                    || Arrays.stream(this.musicAlternatives).anyMatch(value -> value != null && !value.isBlank())
                    || Arrays.stream(this.narrationAlternatives).anyMatch(value -> value != null && !value.isBlank());
        }

        /**
         * music and narration are each left out when they resolve to no files, so the object can
         * carry neither.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("structure", this.structure.trim());
            JsonArray musicFiles = BossEntry.files(this.music, this.musicAlternatives);
            if (!musicFiles.isEmpty()) json.add("music", musicFiles);
            JsonArray narrationFiles = BossEntry.files(this.narration, this.narrationAlternatives);
            if (!narrationFiles.isEmpty()) json.add("narration", narrationFiles);
            json.addProperty("music_mode", this.musicMode.id());
            json.addProperty("music_interval_seconds", this.musicIntervalSeconds);
            json.addProperty("narration_mode", this.narrationMode.id());
            json.addProperty("narration_interval_seconds", this.narrationIntervalSeconds);
            json.addProperty("volume", this.volume);
            json.addProperty("category", this.category.id());
            json.addProperty("narration_volume", this.narrationVolume);
            json.addProperty("narration_category", this.narrationCategory.id());
            json.addProperty("fade_in", this.fadeIn);
            json.addProperty("fade_out", this.fadeOut);
            json.addProperty("mute_other_music", this.muteOtherMusic);
            return json;
        }

        public int fingerprint() {
            return Objects.hash(this.enabled, this.structure, this.music, Arrays.hashCode(this.musicAlternatives),
                    this.narration, Arrays.hashCode(this.narrationAlternatives), this.volume, this.category,
                    this.musicMode, this.musicIntervalSeconds, this.narrationMode, this.narrationIntervalSeconds,
                    this.narrationVolume, this.narrationCategory, this.fadeIn, this.fadeOut, this.muteOtherMusic);
        }

        /**
         * Both audio lists may be empty, which gives an empty primary and an empty alternatives
         * array instead of an exception.
         */
        private static StructureEntry from(StructureTrack track) {
            StructureEntry entry = new StructureEntry();
            entry.enabled = true;
            entry.structure = track.structure().toString();
            entry.music = track.music().isEmpty() ? "" : track.music().getFirst().file();
            entry.musicAlternatives = track.music().stream().skip(1L)
                    .map(StructureTrack.Audio::file).toArray(String[]::new);
            entry.narration = track.narration().isEmpty() ? "" : track.narration().getFirst().file();
            entry.narrationAlternatives = track.narration().stream().skip(1L)
                    .map(StructureTrack.Audio::file).toArray(String[]::new);
            entry.musicMode = track.musicPlayback().mode();
            entry.musicIntervalSeconds = track.musicPlayback().intervalSeconds();
            entry.narrationMode = track.narrationPlayback().mode();
            entry.narrationIntervalSeconds = track.narrationPlayback().intervalSeconds();
            entry.volume = track.volume();
            entry.category = AudioCategory.from(track.source().getName());
            entry.narrationVolume = track.narrationVolume();
            entry.narrationCategory = AudioCategory.from(track.narrationSource().getName());
            entry.fadeIn = track.fadeIn();
            entry.fadeOut = track.fadeOut();
            entry.muteOtherMusic = track.muteOtherMusic();
            return entry;
        }
    }

    /**
     * One extra stage of a boss fight. The slider limits healthBelow to 0.01–0.99, and dataId is
     * limited to 0–254.
     */
    public static final class PhaseEntry {
        @Configurable public boolean enabled;
        @Configurable public PhaseDetector detector = PhaseDetector.HEALTH;
        @Configurable @Configurable.DecimalRange(min = 0.01, max = 0.99) @Configurable.Gui.Slider
        public double healthBelow;
        @Configurable @Configurable.Range(min = 0, max = 254) public int dataId;
        @Configurable @Configurable.Gui.CharacterLimit(64) public String dataType = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String dataValue = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String music = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] musicAlternatives = new String[0];
        @Configurable @Configurable.Gui.CharacterLimit(256) public String voice = "";
        @Configurable @Configurable.Gui.CharacterLimit(256) public String[] voiceAlternatives = new String[0];

        /**
         * The no-argument constructor sets the threshold to 0.5.
         */
        public PhaseEntry() {
            this(0.5D);
        }

        public PhaseEntry(double healthBelow) {
            this.healthBelow = healthBelow;
        }

        /**
         * For example, detector HEALTH writes only health_below, SYNCED_DATA writes only when, and
         * HEALTH_AND_SYNCED_DATA writes both. healthBelow is kept on the entry even when it is not
         * written.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (this.detector != PhaseDetector.SYNCED_DATA) {
                json.addProperty("health_below", this.healthBelow);
            }
            if (this.detector != PhaseDetector.HEALTH) {
                JsonObject when = new JsonObject();
                when.addProperty("data_id", this.dataId);
                if (!this.dataType.isBlank()) when.addProperty("type", this.dataType.trim());
                // equals is always written and untrimmed, even when blank, while type is trimmed
                // and left out when blank.
                when.addProperty("equals", this.dataValue);
                json.add("when", when);
            }
            // music is always written here. BossEntry.addPhase only includes phases whose hasMusic
            // is true.
            json.add("music", BossEntry.files(this.music, this.musicAlternatives));
            JsonArray voices = BossEntry.files(this.voice, this.voiceAlternatives);
            if (!voices.isEmpty()) json.add("voice", voices);
            return json;
        }

        public boolean hasMusic() {
            return !this.music.isBlank()
                    || Arrays.stream(this.musicAlternatives).anyMatch(value -> value != null && !value.isBlank());
        }

        /**
         * Uses Arrays.hashCode for the alternatives so that the hash follows their contents rather
         * than array identity.
         */
        public int fingerprint() {
            return Objects.hash(this.enabled, this.detector, this.healthBelow, this.dataId, this.dataType,
                    this.dataValue, this.music, Arrays.hashCode(this.musicAlternatives),
                    this.voice, Arrays.hashCode(this.voiceAlternatives));
        }

        /**
         * When the track has no phase at this index, the slot stays disabled with the fallback
         * threshold and the HEALTH detector.
         */
        private static PhaseEntry from(Track track, int index, double fallbackThreshold) {
            PhaseEntry entry = new PhaseEntry(fallbackThreshold);
            if (index >= track.phases().size()) return entry;
            Track.Phase phase = track.phases().get(index);
            entry.enabled = true;
            // A NaN health threshold means the phase is triggered by synced data alone.
            entry.detector = phase.when() == null ? PhaseDetector.HEALTH
                    : Double.isNaN(phase.healthBelow())
                    ? PhaseDetector.SYNCED_DATA : PhaseDetector.HEALTH_AND_SYNCED_DATA;
            // A NaN threshold is replaced by the fallback so that the slot still holds an in-range
            // value. For example, index 1 with a NaN threshold and a when condition gives
            // SYNCED_DATA and healthBelow 0.33. With a NaN threshold and no when, the detector is
            // HEALTH and the threshold is also 0.33.
            entry.healthBelow = Double.isNaN(phase.healthBelow()) ? fallbackThreshold : phase.healthBelow();
            if (phase.when() != null) {
                entry.dataId = phase.when().dataId();
                entry.dataType = phase.when().type() == null ? "" : phase.when().type();
                // A null type is turned into "", but the compared value is copied as it stands.
                entry.dataValue = phase.when().equals();
            }
            // getFirst throws NoSuchElementException if the phase has no music options. An empty
            // voice list just gives "".
            entry.music = phase.musicOptions().getFirst().file();
            entry.musicAlternatives = phase.musicOptions().stream().skip(1L)
                    .map(Track.AudioFile::file).toArray(String[]::new);
            entry.voice = phase.voiceOptions().isEmpty() ? "" : phase.voiceOptions().getFirst().file();
            entry.voiceAlternatives = phase.voiceOptions().stream().skip(1L)
                    .map(Track.AudioFile::file).toArray(String[]::new);
            return entry;
        }
    }
}
