package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's player inventory: 36 slots, the selected hotbar slot and the offhand. */
public final class Inventory {
    public static final int SIZE = 36;
    private final ItemStack[] items = new ItemStack[SIZE];
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getOffhand() {
        return offhand;
    }

    public void setOffhand(ItemStack stack) {
        offhand = stack;
    }

    /** Puts the stack into the first empty slot; false when every slot is taken. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < SIZE; slot++) {
            if (items[slot].isEmpty()) {
                items[slot] = stack;
                return true;
            }
        }
        return false;
    }
}
