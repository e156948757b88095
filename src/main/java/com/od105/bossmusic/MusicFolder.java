/*
 * Indexes the .ogg files under the music folder as sounds in the bossmusic namespace. scan clears
 * and rebuilds two maps. byId maps each sanitised identifier to its file. byFileName maps the
 * relative path and bare file name to that identifier, and soundFor uses it to resolve config
 * values. Files are visited in sorted path order, so the same file wins a name collision on every
 * scan.
 */
package com.od105.bossmusic;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/** Scans {@code <config>/bossmusic/music} for Ogg Vorbis files. */
public final class MusicFolder {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String MUSIC_DIR = "music";
	private static final String EXTENSION = ".ogg";

	private final Path root;
	private final Path music;
	private final Map<Identifier, Path> byId = new LinkedHashMap<>();
	/**
	 * Holds both the slash-separated relative path and the bare file name of each indexed file;
	 * the first file in sorted order keeps a bare name shared across subfolders.
	 */
	private final Map<String, Identifier> byFileName = new LinkedHashMap<>(); // relative path or file name

	public MusicFolder() {
		this.root = NeoForgePlatform.configDirectory().resolve("bossmusic");
		this.music = this.root.resolve(MUSIC_DIR);
	}

	/** Uses the given root instead of the config directory. */
	public MusicFolder(Path root) {
		this.root = root.toAbsolutePath().normalize();
		this.music = this.root.resolve(MUSIC_DIR);
	}

	public Path root() {
		return this.root;
	}

	public Path musicDir() {
		return this.music;
	}

	/**
	 * Returns the live index rather than a copy, so callers see the next scan's changes.
	 */
	public Map<Identifier, Path> tracks() {
		return this.byId;
	}

	/** Resolves a config sound value, accepting a relative path with or without .ogg. */
	public Identifier soundFor(String fileName) {
		// Keys are matched exactly, case included, and the appended suffix is lowercase. So
		// "Theme" finds a key "Theme.ogg" but not "Theme.OGG".
		Identifier exact = this.byFileName.get(fileName);
		return exact != null ? exact : this.byFileName.get(fileName + EXTENSION);
	}

	/** Rebuilds the track index from the music folder, creating the folder if it is missing. */
	public void scan() {
		// Cleared first, so a folder that cannot be created or read leaves an empty index.
		this.byId.clear();
		this.byFileName.clear();

		try {
			Files.createDirectories(this.music);
		} catch (IOException e) {
			LOGGER.error("[{}] Could not create {}", "bossmusic", this.music, e);
			return;
		}

		try (Stream<Path> stream = Files.walk(this.music)) {
			// Sorting makes collision winners and map order independent of the order the file
			// system walk returns.
			stream.filter(Files::isRegularFile).sorted().forEach(this::accept);
		} catch (IOException e) {
			LOGGER.error("[{}] Could not read {}", "bossmusic", this.music, e);
		}
	}

	private void accept(Path file) {
		// Backslashes become slashes so the map keys and the split in sanitizePath behave the same
		// on every platform.
		String relative = this.music.relativize(file).toString().replace('\\', '/');
		if (!relative.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
			// Only Ogg Vorbis files are exported as sounds.
			LOGGER.warn("[{}] Skipping {} - Minecraft only plays Ogg Vorbis, convert it to .ogg",
					"bossmusic", relative);
			return;
		}

		String pathWithoutExtension = relative.substring(0, relative.length() - EXTENSION.length());
		// Example: "Boss Fights/Ender Dragon.OGG" passes the case-insensitive suffix check and
		// loses its last four characters. It then becomes bossmusic:boss_fights/ender_dragon.
		Identifier id = Identifier.fromNamespaceAndPath("bossmusic", sanitizePath(pathWithoutExtension));
		if (this.byId.putIfAbsent(id, file) != null) {
			LOGGER.warn("[{}] {} collides with another file once normalised to '{}', ignoring it",
					"bossmusic", relative, id.getPath());
			return;
		}
		this.byFileName.put(relative, id);
		String fileName = file.getFileName().toString();
		this.byFileName.putIfAbsent(fileName, id);
	}

	private static String sanitize(String fileName) {
		StringBuilder out = new StringBuilder(fileName.length());
		// Lowercases first, then maps anything other than a-z, 0-9, underscore, dot and hyphen to
		// an underscore. A slash would be replaced too, which is why sanitizePath splits on it
		// before calling this.
		for (char c : fileName.toLowerCase(Locale.ROOT).toCharArray()) {
			out.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' ? c : '_');
		}
		return out.toString();
	}

	/** Preserves subfolders while normalising every path segment independently. */
	private static String sanitizePath(String relativeWithoutExtension) {
		return Arrays.stream(relativeWithoutExtension.split("/"))
				.map(MusicFolder::sanitize)
				.collect(Collectors.joining("/"));
	}

}
