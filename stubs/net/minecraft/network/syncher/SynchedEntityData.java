// Stand-in for Minecraft's SynchedEntityData: an entity's synced data slots by id.
// As Mixin does at run time, it implements the mod's accessor over its real field.
package net.minecraft.network.syncher;

import com.od105.bossmusic.mixin.SynchedEntityDataAccessor;

import java.util.Arrays;

public class SynchedEntityData implements SynchedEntityDataAccessor {
    private DataItem<?>[] itemsById = new DataItem<?>[0];

    @Override
    public DataItem<?>[] bossmusic$getItemsById() {
        return itemsById;
    }

    /** Sets a slot's value, adding the slot (typed by the serializer) when it is missing. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (accessor.id() >= itemsById.length) itemsById = Arrays.copyOf(itemsById, accessor.id() + 1);
        itemsById[accessor.id()] = new DataItem<>(accessor, value);
    }

    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        public void setValue(T value) { this.value = value; }
    }
}
