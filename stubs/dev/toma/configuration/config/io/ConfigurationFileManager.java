// Stand-in for the Configuration mod's file manager: reads and writes a config's JSON file, and watches it.
package dev.toma.configuration.config.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.toma.configuration.config.ConfigHolder;
import dev.toma.configuration.config.Configurable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class ConfigurationFileManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Each loaded config with a hash of its file's content when last read or written. */
    private static final Map<ConfigHolder<?>, Integer> WATCHED = new LinkedHashMap<>();

    private ConfigurationFileManager() {}

    /** Reads the file into the holder's instance, or writes the instance out when there is no file. */
    public static <T> void load(ConfigHolder<T> holder) {
        Path file = holder.getFile();
        try {
            if (Files.exists(file)) {
                read(JsonParser.parseString(Files.readString(file)).getAsJsonObject(), holder.getConfigInstance());
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(write(holder.getConfigInstance())));
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Could not load config {}: {}", file, e.toString());
        }
        WATCHED.put(holder, state(file));
    }

    public static <T> void reloadClientValues(ConfigHolder<T> holder) {
        load(holder);
    }

    /** The file watcher: reloads each config whose file changed on disk. The host calls it once a tick. */
    public static void reloadChanged() {
        for (ConfigHolder<?> holder : List.copyOf(WATCHED.keySet())) {
            if (!state(holder.getFile()).equals(WATCHED.get(holder))) {
                LOGGER.info("Reloading config {}", holder.getFile());
                load(holder);
            }
        }
    }

    private static Integer state(Path file) {
        try {
            return Arrays.hashCode(Files.readAllBytes(file));
        } catch (IOException e) {
            return 0;
        }
    }

    private static void read(JsonObject json, Object target) throws ReflectiveOperationException {
        for (Field field : configurable(target.getClass())) {
            JsonElement element = json.get(field.getName());
            Object old = field.get(target);
            if (element == null) continue;
            if (!isValue(field.getType())) {
                if (element.isJsonObject() && old != null) read(element.getAsJsonObject(), old);
                continue;
            }
            Object value;
            try {
                value = GSON.fromJson(element, field.getType());
            } catch (RuntimeException e) {
                value = null;
            }
            if (value == null) {
                LOGGER.warn("Config value {} = {} is not a valid {}, keeping {}", field.getName(), element, field.getType().getSimpleName(), old);
            } else {
                field.set(target, corrected(field, value, old));
            }
        }
    }

    /** Clamps to Range / DecimalRange; a string failing its StringPattern keeps the old value. */
    private static Object corrected(Field field, Object value, Object old) {
        Configurable.Range range = field.getAnnotation(Configurable.Range.class);
        Configurable.DecimalRange decimal = field.getAnnotation(Configurable.DecimalRange.class);
        Configurable.StringPattern pattern = field.getAnnotation(Configurable.StringPattern.class);
        Object result = value;
        if (range != null) {
            long clamped = Math.max(range.min(), Math.min(range.max(), ((Number) value).longValue()));
            result = field.getType() == long.class ? (Object) clamped : (Object) (int) clamped;
        } else if (decimal != null) {
            double clamped = Math.max(decimal.min(), Math.min(decimal.max(), ((Number) value).doubleValue()));
            result = field.getType() == float.class ? (Object) (float) clamped : (Object) clamped;
        } else if (pattern != null && !Pattern.matches(pattern.value(), (String) value)) {
            LOGGER.warn("Config value {} = '{}' is rejected ({}), keeping '{}'", field.getName(), value, pattern.errorDescriptor(), old);
            return old;
        }
        if (!result.equals(value)) {
            LOGGER.warn("Config value {} = {} is out of range, corrected to {}", field.getName(), value, result);
        }
        return result;
    }

    private static JsonObject write(Object source) throws ReflectiveOperationException {
        JsonObject json = new JsonObject();
        for (Field field : configurable(source.getClass())) {
            Object value = field.get(source);
            json.add(field.getName(), isValue(field.getType()) ? GSON.toJsonTree(value) : write(value));
        }
        return json;
    }

    private static List<Field> configurable(Class<?> type) {
        return Arrays.stream(type.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(Configurable.class) && !Modifier.isStatic(f.getModifiers())).toList();
    }

    private static boolean isValue(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type.isArray() || type == String.class;
    }
}
