// Stand-in for the Configuration mod's entry point: registers a config class and loads its file.
package dev.toma.configuration;

import dev.toma.configuration.config.Config;
import dev.toma.configuration.config.ConfigHolder;
import dev.toma.configuration.config.format.ConfigFormats;
import dev.toma.configuration.config.io.ConfigurationFileManager;

import net.neoforged.fml.loading.FMLPaths;

public final class Configuration {
    private Configuration() {}

    public static <T> ConfigHolder<T> registerConfig(Class<T> type, ConfigFormats format) {
        Config config = type.getAnnotation(Config.class);
        String name = config.filename().isEmpty() ? config.id() : config.filename();
        try {
            // The format argument is ignored; the mod picks the file's extension from it.
            ConfigHolder<T> holder = new ConfigHolder<>(FMLPaths.CONFIGDIR.get().resolve(name + ".json"),
                    type.getDeclaredConstructor().newInstance());
            ConfigurationFileManager.load(holder);
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create config " + type, e);
        }
    }
}
