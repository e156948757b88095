// Stand-in for the Configuration mod's ConfigFormats: the file formats.
package dev.toma.configuration.config.format;

public enum ConfigFormats {
    JSON
}
