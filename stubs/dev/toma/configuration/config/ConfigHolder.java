// Stand-in for the Configuration mod's ConfigHolder: a registered config class, its file and its instance.
package dev.toma.configuration.config;

import java.nio.file.Path;

public class ConfigHolder<T> {
    private final Class<T> type;
    private final Path file;
    private T instance;

    public ConfigHolder(Class<T> type, Path file, T instance) {
        this.type = type;
        this.file = file;
        this.instance = instance;
    }

    public Class<T> getConfigClass() { return type; }
    public Path getFile() { return file; }
    public T getConfigInstance() { return instance; }
    public void setConfigInstance(T instance) { this.instance = instance; }

    /** Unsaved edits of a config screen; the stand-in has none. */
    public boolean isChanged() { return false; }
}
