/*
 * Maps the main hand to the selected slot and keeps the off hand apart.
 */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's player: hands, inventory and reach. */
public class Player extends Entity {
    private final Inventory inventory;

    public Player(Level level, UUID uuid, Inventory inventory) {
        super(level, uuid);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.getSelectedSlot());
    }

    public ItemStack getOffhandItem() {
        return inventory.getOffhand();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            inventory.setOffhand(stack);
        }
    }

    /** The stand-in draws no arm animation. */
    public void swing(InteractionHand hand) {
    }

    /**
     * Only prints a line, where the game spawns an item entity.
     */
    public void drop(ItemStack stack, boolean randomly) {
        System.out.println("[drop] " + stack + " at the player's feet");
    }

    public double blockInteractionRange() {
        return 4.5D;
    }
}
