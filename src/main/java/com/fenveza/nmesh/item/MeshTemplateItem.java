/*
 * Item holding saved mesh template data on its stack. Using it in the air or on a block passes the
 * player and the hand holding it to MeshTemplateService, but only on the server; the client only
 * reports success. The tooltip reads the stack's template data. A stack with no data shows a
 * capture hint if MeshItems.isMeshTemplate accepts it, and a missing warning otherwise. A stack
 * with data shows the saved name, or an unknown-name fallback, and then a placement hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.editor.MeshTemplateService;
import com.fenveza.nmesh.mesh.MeshTemplateData;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MeshTemplateItem extends Item {
    public MeshTemplateItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // Only a ServerPlayer on the server reaches the service, and it receives the hand along
        // with the player, unlike the tool items, which send only a kind.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            MeshTemplateService.use(serverPlayer, hand);
        }

        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // A use with no acting player passes so that other handling can run, since the service
        // needs a ServerPlayer.
        if (player == null) {
            return InteractionResult.PASS;
        }

        if (!context.getLevel().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // A block click does the same as an air click: the clicked position and face are never
            // sent, only the hand.
            MeshTemplateService.use(serverPlayer, context.getHand());
        }

        return context.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(
        final ItemStack stack,
        final TooltipContext context,
        final TooltipDisplay display,
        final Consumer<Component> textConsumer,
        final TooltipFlag tooltipFlag
    ) {
        // Data counts as present if the stack has a template reference or legacy embedded data.
        // With neither, a stack recognised as a mesh template shows only the capture hint.
        if (MeshItems.isMeshTemplate(stack) && MeshTemplateData.referenceFromItem(stack).isEmpty() && !MeshTemplateData.hasLegacyEmbeddedData(stack)) {
            textConsumer.accept(Component.translatable("nmesh.template.capture_hint").withColor(0xA9B7C6));
            return;
        }

        // This is reached with no data only when isMeshTemplate rejected the stack, so the missing
        // warning replaces the capture hint.
        if (MeshTemplateData.referenceFromItem(stack).isEmpty() && !MeshTemplateData.hasLegacyEmbeddedData(stack)) {
            textConsumer.accept(Component.translatable("nmesh.template.missing").withColor(0xFF7777));
            return;
        }

        // The stack has a reference or legacy data. Show the stored name if nameFromItem finds
        // one, or else the unknown line; copy() yields a mutable component so that withColor can
        // be applied.
        textConsumer.accept(
            MeshTemplateData.nameFromItem(stack)
                .map(name -> Component.translatable("nmesh.template.saved_name", name))
                .orElseGet(() -> Component.translatable("nmesh.template.saved_unknown"))
                .copy()
                .withColor(0x6FE7FF)
        );
        // Always follows the name line, in the same colour as the capture hint.
        textConsumer.accept(Component.translatable("nmesh.template.place_hint").withColor(0xA9B7C6));
    }
}
