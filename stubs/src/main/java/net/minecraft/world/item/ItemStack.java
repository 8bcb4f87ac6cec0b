package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's item stack: an item, a count and the components set on it. The item's
 * own item model is the default of ITEM_MODEL, as in the game.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public boolean is(Item other) {
        return !isEmpty() && item == other;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (components.containsKey(type)) {
            return (T) components.get(type);
        }
        return type == DataComponents.ITEM_MODEL && item != null ? (T) item.id() : null;
    }

    /** A null value removes the component. */
    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
    }

    /** A stack of another item that keeps this stack's count and components. */
    public ItemStack transmuteCopy(Item other) {
        ItemStack copy = new ItemStack(other, count);
        copy.components.putAll(components);
        return copy;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : isEmpty() ? Component.literal("Air") : item.getName();
    }

    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item;
    }
}
