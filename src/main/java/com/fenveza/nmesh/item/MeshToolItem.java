/*
 * Base item for the mesh editing tools, where each subclass fixes a tool kind and a tooltip
 * translation key at construction. A right click in the air or on a block sends the player and
 * that kind to MeshEditorService, only on the server, while the client just reports success. The
 * tooltip is one fixed hint line.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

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

public abstract class MeshToolItem extends Item {
    /**
     * Fixed per subclass and sent with every server-side click so that the editor service can tell
     * which tool was used.
     */
    private final MeshEditorService.ToolKind kind;
    /**
     * This is a translation key, not display text; Component.translatable resolves it when the
     * tooltip is built.
     */
    private final String hintKey;

    protected MeshToolItem(final Properties properties, final MeshEditorService.ToolKind kind, final String hintKey) {
        super(properties);
        this.kind = kind;
        this.hintKey = hintKey;
    }

    /**
     * Lets callers read the tool kind without checking which subclass they hold.
     */
    public MeshEditorService.ToolKind kind() {
        return this.kind;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // Editor work runs only on the server for a ServerPlayer. The client skips the call but
        // still returns a success result, so both sides treat the use as handled.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            MeshEditorService.rightClick(serverPlayer, this.kind);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // A use with no acting player passes, because the click can only be sent for a
        // ServerPlayer.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // A block click acts like an air click: the clicked block, the face and the hand in the
        // context are never sent, only the kind.
        if (!context.getLevel().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            MeshEditorService.rightClick(serverPlayer, this.kind);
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
        // One hint line per tool, in the same colour as the template item's hint lines.
        textConsumer.accept(Component.translatable(this.hintKey).withColor(0xA9B7C6));
    }
}
