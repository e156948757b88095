/*
 * Serves a generated client resource pack in the bossmusic namespace from the music folder's
 * index. getRootResource answers only pack.mcmeta. getResource answers sounds.json, built from
 * every indexed track, and sounds/<path>.ogg, mapped back to its file through the folder's
 * identifier map. listResources enumerates the same .ogg locations. Every call reads
 * folder.tracks() afresh, so the pack reflects the latest scan.
 */
package com.od105.bossmusic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Virtual client resource pack that serves the music folder's tracks as sounds.
 */
public class MusicPack extends AbstractPackResources {
	private static final int PACK_FORMAT = 34;
	private static final String SOUNDS_JSON = "sounds.json";
	private static final String SOUNDS_DIR = "sounds/";
	private static final String EXTENSION = ".ogg";

	private final MusicFolder folder;

	public MusicPack(PackLocationInfo location, MusicFolder folder) {
		super(location);
		this.folder = folder;
	}

	@Override
	public IoSupplier<InputStream> getRootResource(String... pathElements) {
		return pathElements.length == 1 && "pack.mcmeta".equals(pathElements[0])
				? bytes(packMeta()) : null;
	}

	@Override
	public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
		if (type != PackType.CLIENT_RESOURCES || !"bossmusic".equals(location.getNamespace())) {
			return null;
		}
		String path = location.getPath();

		if (SOUNDS_JSON.equals(path)) {
			return bytes(soundsJson());
		}

		if (path.startsWith(SOUNDS_DIR) && path.endsWith(EXTENSION)) {
			// Example: sounds/boss_fights/ender_dragon.ogg yields the name
			// boss_fights/ender_dragon and the id bossmusic:boss_fights/ender_dragon.
			String soundName = path.substring(SOUNDS_DIR.length(), path.length() - EXTENSION.length());
			Identifier id = Identifier.fromNamespaceAndPath("bossmusic", soundName);
			Path file = this.folder.tracks().get(id);
			// A file that is missing or unreadable since the last scan is reported as absent
			// rather than opened.
			if (file != null && Files.isReadable(file)) {
				return IoSupplier.create(file);
			}
		}

		return null;
	}

	@Override
	public void listResources(PackType type, String namespace, String prefix, PackResources.ResourceOutput output) {
		// Only prefixes starting with "sounds" are answered, and each emitted location has the
		// same form that getResource accepts.
		if (type != PackType.CLIENT_RESOURCES || !"bossmusic".equals(namespace) || !prefix.startsWith("sounds")) {
			return;
		}

		for (Map.Entry<Identifier, Path> entry : this.folder.tracks().entrySet()) {
			Identifier location = Identifier.fromNamespaceAndPath("bossmusic", SOUNDS_DIR + entry.getKey().getPath() + EXTENSION);
			output.accept(location, IoSupplier.create(entry.getValue()));
		}
	}

	@Override
	public Set<String> getNamespaces(PackType type) {
		return type == PackType.CLIENT_RESOURCES ? Set.of("bossmusic") : Set.of();
	}

	@Override
	public void close() {
	}

	private String packMeta() {
		// The same pair is given as both minimum and maximum format.
		return "{\"pack\":{\"min_format\":[%d,%d],\"max_format\":[%d,%d],\"description\":\"Boss Music - files from config/%s/music\"}}"
				.formatted(75, 0, 75, 0, "bossmusic");
	}

	/** Every track is a streamed sound in the music category. */
	private String soundsJson() {
		StringBuilder json = new StringBuilder("{");
		boolean first = true;
		// Example entry:
		// "boss_fights/ender_dragon":{"category":"music","sounds":[{"name":"bossmusic:boss_fights/ender_dragon","stream":true}]}.
		// The key is the bare path, and the name is the full id that getResource resolves under
		// sounds/. Paths need no escaping, since sanitising leaves only lowercase letters, digits,
		// underscore, dot, hyphen and slash. An empty folder gives {}.
		for (Identifier id : this.folder.tracks().keySet()) {
			if (!first) {
				json.append(',');
			}
			first = false;
			json.append("\"").append(id.getPath()).append("\":")
					.append("{\"category\":\"music\",\"sounds\":[{\"name\":\"")
					.append(id)
					.append("\",\"stream\":true}]}");
		}
		return json.append('}').toString();
	}

	private static IoSupplier<InputStream> bytes(String content) {
		// Encoded once; each call of the supplier opens a new stream over the same bytes, so the
		// resource can be read repeatedly.
		byte[] raw = content.getBytes(StandardCharsets.UTF_8);
		return () -> new ByteArrayInputStream(raw);
	}
}
