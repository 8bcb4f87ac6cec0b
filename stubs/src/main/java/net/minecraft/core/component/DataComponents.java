package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

/** Stand-in for Minecraft's data components, only those the mod reads or writes. */
public final class DataComponents {
    /**
     * Types carry only a name here, without Minecraft's codecs.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("minecraft:item_model");

    private DataComponents() {
    }
}
