package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's model manager; the stand-in bakes no item models, so every id is missing. */
public class ModelManager {
    public ItemModel getItemModel(Identifier id) {
        return null;
    }
}
