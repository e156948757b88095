// Stand-in for the Configuration mod's ConfigHolder: a registered config's file and its instance.
package dev.toma.configuration.config;

import java.nio.file.Path;

public class ConfigHolder<T> {
    private final Path file;
    private final T instance;

    public ConfigHolder(Path file, T instance) {
        this.file = file;
        this.instance = instance;
    }

    public Path getFile() { return file; }
    public T getConfigInstance() { return instance; }

    /** Unsaved edits of a config screen; the stand-in has none. */
    public boolean isChanged() { return false; }
}
