// Stand-in for the Configuration mod's file manager: reads and writes a config's JSON file.
package dev.toma.configuration.config.io;

import dev.toma.configuration.config.ConfigHolder;

public final class ConfigurationFileManager {
    private ConfigurationFileManager() {}

    public static <T> void load(ConfigHolder<T> holder) {
    }

    public static <T> void reloadClientValues(ConfigHolder<T> holder) {
        load(holder);
    }
}
