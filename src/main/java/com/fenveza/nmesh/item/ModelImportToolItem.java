/*
 * Right-clicking with the tool asks the server to open the import screen for that player, passing
 * whether the tool is in the off hand.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.network.MeshNetworking;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Opens the model import screen on the client, remembering which hand holds the tool.
 */
public final class ModelImportToolItem extends Item {
    public ModelImportToolItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // Only the server side sends the request; on the client the use just reports success.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            MeshNetworking.openModelImport(serverPlayer, hand == InteractionHand.OFF_HAND);
        }
        // Both sides report success, with SUCCESS on the client and SUCCESS_SERVER on the server.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
