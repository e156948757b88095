// Stand-in for Minecraft's EntityDataSerializers: the slot types, with their registry ids.
package net.minecraft.network.syncher;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = Byte::parseByte;
    public static final EntityDataSerializer<Integer> INT = Integer::parseInt;
    public static final EntityDataSerializer<Long> LONG = Long::parseLong;
    public static final EntityDataSerializer<Float> FLOAT = Float::parseFloat;
    public static final EntityDataSerializer<String> STRING = text -> text;
    public static final EntityDataSerializer<Component> COMPONENT = Component::literal;
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT =
            text -> text.isEmpty() ? Optional.empty() : Optional.of(Component.literal(text));
    public static final EntityDataSerializer<Boolean> BOOLEAN = Boolean::parseBoolean;
    public static final EntityDataSerializer<Pose> POSE = text -> Pose.valueOf(text.toUpperCase(Locale.ROOT));
    private static final List<EntityDataSerializer<?>> BY_ID = List.of(BYTE, INT, LONG, FLOAT, STRING, COMPONENT,
            OPTIONAL_COMPONENT, BOOLEAN, POSE);

    private EntityDataSerializers() {}

    /**
     * Ids are positions in this nine-entry list, so BOOLEAN and POSE get smaller ids than in
     * Minecraft, whose registry holds more serializers between them.
     */
    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return BY_ID.indexOf(serializer);
    }

    /** The serializer a console type name stands for, as SyncedDataInspector names them. */
    public static EntityDataSerializer<?> byName(String name) {
        return switch (name) {
            case "byte" -> BYTE;
            case "int" -> INT;
            case "long" -> LONG;
            case "float" -> FLOAT;
            case "string" -> STRING;
            case "boolean" -> BOOLEAN;
            case "pose" -> POSE;
            case "component" -> COMPONENT;
            default -> throw new IllegalArgumentException("Unknown data type " + name);
        };
    }
}
