package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's item model: sets up the render state of a stack. */
public interface ItemModel {
    void update(ItemStackRenderState renderState, ItemStack stack);
}
