/*
 * Describes how a track repeats, read from JSON keys named by a prefix and kept as a mode plus an
 * interval in ticks, at 20 ticks per second.
 */
package com.od105.bossmusic;

import com.google.gson.JsonObject;

import java.util.Locale;

/** How a track repeats: its mode and the interval between plays. */
public record PlaybackSettings(Mode mode, int intervalTicks) {
	public static final int DEFAULT_INTERVAL_SECONDS = 30;
	public static final PlaybackSettings LOOP = new PlaybackSettings(Mode.LOOP, DEFAULT_INTERVAL_SECONDS * 20);
	public static final PlaybackSettings ONCE = new PlaybackSettings(Mode.ONCE, DEFAULT_INTERVAL_SECONDS * 20);

	/**
	 * A null mode becomes ONCE and the interval is raised to at least 20 ticks, so even direct
	 * construction holds one second or more.
	 */
	public PlaybackSettings {
		mode = mode == null ? Mode.ONCE : mode;
		intervalTicks = Math.max(20, intervalTicks);
	}

	/** Reads the prefixed mode and interval keys; for the "playback" prefix an unprefixed interval is accepted too. */
	public static PlaybackSettings read(JsonObject json, String prefix, Mode defaultMode, int defaultSeconds) {
		String modeKey = prefix + "_mode";
		String secondsKey = prefix + "_interval_seconds";
		Mode mode = defaultMode;
		if (json.has(modeKey)) {
			mode = Mode.from(json.get(modeKey).getAsString(), defaultMode);
		}
		int seconds = defaultSeconds;
		try {
			if (json.has(secondsKey)) {
				seconds = json.get(secondsKey).getAsInt();
			} else if (prefix.equals("playback") && json.has("interval_seconds")) {
				seconds = json.get("interval_seconds").getAsInt();
			}
		} catch (RuntimeException ignored) {
			// A value that getAsInt cannot read falls back to the default seconds.
			seconds = defaultSeconds;
		}
		// Clamped to between 1 and 86,400 seconds before converting: 0 becomes 20 ticks, and
		// 100000 becomes 1,728,000 ticks.
		return new PlaybackSettings(mode, Math.max(1, Math.min(86_400, seconds)) * 20);
	}

	public int intervalSeconds() {
		// Integer division floors, so 30 ticks reads as 1 second.
		return Math.max(1, this.intervalTicks / 20);
	}

	public enum Mode {
		LOOP,
		ONCE,
		INTERVAL;

		public static Mode from(String id, Mode fallback) {
			if (id == null) {
				return fallback;
			}
			try {
				// Trims and ignores case, so " Interval" gives INTERVAL; unknown names give the
				// fallback.
				return Mode.valueOf(id.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return fallback;
			}
		}

		public String id() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}
}
