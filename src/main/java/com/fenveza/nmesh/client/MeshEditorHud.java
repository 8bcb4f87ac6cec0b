/*
 * Adds a HUD element, registered last in the HUD order, that names the main-hand mesh tool and
 * shows a one-line control hint for it. Nothing is drawn without a player, while any screen is
 * open, during a template draft, or when the held item matches none of the MeshItems checks.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.NeoMeshes;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class MeshEditorHud {
    private MeshEditorHud() {
    }

    public static void initialize() {
        HudElementRegistry.addLast(NeoMeshes.id("active_tool"), MeshEditorHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        // A draft uses its own keys, so these hints would not match the controls in use.
        if (client.player == null || client.screen != null || MeshTemplateDraftState.active()) {
            return;
        }

        ItemStack stack = client.player.getMainHandItem();
        String controls;
        // Checks run in order and the first match wins, so an item satisfying two predicates gets
        // the earlier hint.
        if (MeshItems.isVertexTool(stack)) {
            controls = "Right: place | Sneak + middle face/vertex: new/edit mesh";
        } else if (MeshItems.isMeshDeleteTool(stack)) {
            controls = "Right: delete face/vertex | Sneak + left: delete mesh";
        } else if (MeshItems.isFaceTool(stack)) {
            controls = "Right: select | Left: deselect | Sneak + double-left face: delete | Middle: create";
        } else if (MeshItems.isRenderTool(stack)) {
            controls = "Middle: texture browser | Right: face | Sneak + right: mesh";
        } else if (MeshItems.isCollisionTool(stack)) {
            controls = "Left: add face collision | Right: remove | Sneak + left face/vertex: whole mesh";
        } else if (MeshItems.isCollisionSettingsTool(stack)) {
            controls = "Right-click face: collision movement settings";
        } else if (MeshItems.isMeshTemplate(stack)) {
            controls = "Right-click a face or vertex: capture mesh template";
        } else if (MeshItems.isSavedMeshTemplate(stack)) {
            controls = "Right-click: place copy | Sneak + right-click: precision draft";
        } else if (MeshItems.isSelectionTool(stack)) {
            controls = "Right: place/reset 2 corners | Middle: area actions";
        } else {
            return;
        }

        Component title = Component.translatable("hud.nmesh.active_tool", stack.getHoverName());
        // The box fits the wider line plus 12 px. Text starts 6 px inside the box's left edge at
        // x=5, leaving 6 px on the right. An 80 px title and a 200 px hint give width 212, so the
        // box spans x 5 to 217.
        int width = Math.max(client.font.width(title), client.font.width(controls)) + 12;
        // The 26 px height (y 5 to 31) holds the title at y 9 and the hint at y 20.
        graphics.fill(5, 5, 5 + width, 31, 0x99000000);
        graphics.text(client.font, title, 11, 9, 0xFFFFFFFF, true);
        graphics.text(client.font, controls, 11, 20, 0xFF9FE7FF, true);
    }
}
