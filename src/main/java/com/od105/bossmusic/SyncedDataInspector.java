/*
 * Turns an entity's synchronized data slots into records of slot id, a short type label and a
 * string form of the value, either for every slot or for one slot by id. Both public methods read
 * the raw item array through the mixin accessor. Each item's serializer and value then go through
 * typeName and stableValue, so the same slot state always gives the same comparable strings.
 * Track's synced-data conditions match against these strings.
 */
package com.od105.bossmusic;

import com.od105.bossmusic.mixin.SynchedEntityDataAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

/** Reads an entity's synchronized data slots as type names and stable string values. */
public final class SyncedDataInspector {
	private SyncedDataInspector() {
	}

	/**
	 * The id comes from each item's accessor, not its array position, and null holes are skipped.
	 * The result is an unmodifiable list.
	 */
	public static List<Value> snapshot(Entity entity) {
		SynchedEntityData.DataItem<?>[] items = items(entity);
		List<Value> values = new ArrayList<>(items.length);
		for (SynchedEntityData.DataItem<?> item : items) {
			if (item != null) {
				values.add(new Value(
						item.getAccessor().id(),
						typeName(item.getAccessor().serializer(), item.getValue()),
						stableValue(item.getValue())));
			}
		}
		return List.copyOf(values);
	}

	@Nullable
	public static Value value(Entity entity, int dataId) {
		SynchedEntityData.DataItem<?>[] items = items(entity);
		// A negative id, an id past the array or an unused slot gives null instead of an
		// exception; for example, id 254 on an entity with 20 slots returns null.
		if (dataId < 0 || dataId >= items.length || items[dataId] == null) {
			return null;
		}
		SynchedEntityData.DataItem<?> item = items[dataId];
		return new Value(
				dataId,
				typeName(item.getAccessor().serializer(), item.getValue()),
				stableValue(item.getValue()));
	}

	private static SynchedEntityData.DataItem<?>[] items(Entity entity) {
		return ((SynchedEntityDataAccessor) entity.getEntityData()).bossmusic$getItemsById();
	}

	/**
	 * Known serializers get fixed labels, and both component serializers share "component". Any
	 * other serializer falls back to "serializer_" plus its registered id, then to the value's
	 * lower-cased class name (an Integer gives "integer"), then to "unknown" when the value is
	 * null.
	 */
	private static String typeName(EntityDataSerializer<?> serializer, @Nullable Object value) {
		if (serializer == EntityDataSerializers.BYTE) return "byte";
		if (serializer == EntityDataSerializers.INT) return "int";
		if (serializer == EntityDataSerializers.LONG) return "long";
		if (serializer == EntityDataSerializers.FLOAT) return "float";
		if (serializer == EntityDataSerializers.STRING) return "string";
		if (serializer == EntityDataSerializers.BOOLEAN) return "boolean";
		if (serializer == EntityDataSerializers.POSE) return "pose";
		if (serializer == EntityDataSerializers.COMPONENT || serializer == EntityDataSerializers.OPTIONAL_COMPONENT) {
			return "component";
		}
		int id = EntityDataSerializers.getSerializedId(serializer);
		if (id >= 0) {
			return "serializer_" + id;
		}
		return value == null ? "unknown" : value.getClass().getSimpleName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Optionals are unwrapped recursively, so Optional.of(5) gives "5" and an empty one gives
	 * "empty". Components give plain text, and enums give their lower-cased name. Everything else
	 * goes through String.valueOf, so a Boolean true gives "true".
	 */
	private static String stableValue(@Nullable Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Optional<?> optional) {
			return optional.map(SyncedDataInspector::stableValue).orElse("empty");
		}
		if (value instanceof OptionalInt optionalInt) {
			return optionalInt.isPresent() ? Integer.toString(optionalInt.getAsInt()) : "empty";
		}
		if (value instanceof Component component) {
			return component.getString();
		}
		if (value instanceof Enum<?> enumeration) {
			return enumeration.name().toLowerCase(Locale.ROOT);
		}
		return String.valueOf(value);
	}

	public record Value(int id, String type, String value) {
	}
}
