/*
 * Takes its identity from the key set on Properties, and names itself by the translation key
 * item.<namespace>.<path>.
 */
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's item: its id, stack size and the overridable use and tooltip hooks. */
public class Item {
    private final ResourceKey<Item> key;

    public Item(Properties properties) {
        if (properties.key == null) {
            throw new IllegalStateException("Item id not set");
        }
        this.key = properties.key;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public Identifier id() {
        return key.identifier();
    }

    public Component getName() {
        return Component.translatable("item." + id().getNamespace() + "." + id().getPath());
    }

    @Override
    public String toString() {
        return id().toString();
    }

    public static class Properties {
        private ResourceKey<Item> key;

        /** The stand-in inventory never merges stacks, so the size is not kept. */
        public Properties stacksTo(int size) {
            return this;
        }

        public Properties setId(ResourceKey<Item> key) {
            this.key = key;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
