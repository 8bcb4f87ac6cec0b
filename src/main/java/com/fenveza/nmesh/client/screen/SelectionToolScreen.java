/*
 * Offers one-click edits to the current mesh selection. Each action button sends a
 * SelectionActionPayload carrying one enum value to the server and then closes. The texture button
 * instead opens MeshRendererScreen for the selection and passes along the texture the screen was
 * opened with. Buttons sit in a two-column grid of fixed rows whose positions come from layout(),
 * with a full-width Cancel row at the bottom.
 */
package com.fenveza.nmesh.client.screen;

import com.fenveza.nmesh.network.SelectionActionPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class SelectionToolScreen extends Screen {
    /**
     * Used only to seed the texture screen opened from this one.
     */
    private final Identifier currentTexture;

    public SelectionToolScreen(Identifier currentTexture) {
        super(Component.translatable("screen.nmesh.selection"));
        this.currentTexture = currentTexture;
    }

    @Override
    protected void init() {
        Layout layout = layout();
        addAction(layout.left, layout.row1, layout.buttonWidth,
                "screen.nmesh.selection.deselect", SelectionActionPayload.Action.DESELECT_FACE_VERTICES);
        addAction(layout.right, layout.row1, layout.buttonWidth,
                "screen.nmesh.selection.delete_vertices", SelectionActionPayload.Action.DELETE_VERTICES);
        addAction(layout.left, layout.row2, layout.buttonWidth,
                "screen.nmesh.selection.delete_faces", SelectionActionPayload.Action.DELETE_FACES);
        addAction(layout.right, layout.row2, layout.buttonWidth,
                "screen.nmesh.selection.unrender", SelectionActionPayload.Action.UNRENDER_FACES);
        // Replaces this screen rather than sending an action, so nothing is sent when switching to
        // the texture screen.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.nmesh.selection.texture"),
                        button -> minecraft.setScreen(MeshRendererScreen.forSelection(currentTexture)))
                .bounds(layout.left, layout.row3, layout.buttonWidth, 20)
                .build());
        addAction(layout.right, layout.row3, layout.buttonWidth,
                "screen.nmesh.selection.clear", SelectionActionPayload.Action.CLEAR_SELECTION);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(layout.left, layout.row4, layout.panelWidth, 20)
                .build());
    }

    /**
     * Builds a 20 px high button that sends the given action when clicked.
     */
    private void addAction(int x, int y, int width, String key,
                           SelectionActionPayload.Action action) {
        addRenderableWidget(Button.builder(Component.translatable(key), button -> send(action))
                .bounds(x, y, width, 20)
                .build());
    }

    private void send(SelectionActionPayload.Action action) {
        // When the server cannot receive this payload type, nothing is sent, but the screen still
        // closes.
        if (ClientPlayNetworking.canSend(SelectionActionPayload.TYPE)) {
            ClientPlayNetworking.send(new SelectionActionPayload(action));
        }
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Layout layout = layout();
        graphics.centeredText(this.font, title, this.width / 2, layout.titleY, 0xFFFFFFFF);
        // The help text is wrapped to the panel width and cut to two lines, so it stays above the
        // first button row.
        List<FormattedCharSequence> helpLines = this.font.split(
                Component.translatable("screen.nmesh.selection.help"), layout.panelWidth);
        for (int i = 0; i < Math.min(2, helpLines.size()); i++) {
            FormattedCharSequence line = helpLines.get(i);
            graphics.centeredText(this.font, line, this.width / 2, layout.helpY + i * 10, 0xFFB8C6D1);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Layout layout() {
        // Screen width less a 12 px margin on each side, clamped to 200..440; e.g. width 300 gives
        // 276, so each button is (276 - 6) / 2 = 135 wide and the right column starts at left +
        // 141.
        int panelWidth = Math.min(440, Math.max(200, this.width - 24));
        int left = (this.width - panelWidth) / 2;
        int gap = 6;
        int buttonWidth = (panelWidth - gap) / 2;
        // Rows are fixed offsets from the top of the screen, 26 px apart, so the panel is centred
        // horizontally but not vertically.
        return new Layout(left, left + buttonWidth + gap, panelWidth, buttonWidth, 16, 36,
                62, 88, 114, 140);
    }

    private record Layout(int left, int right, int panelWidth, int buttonWidth, int titleY, int helpY,
                          int row1, int row2, int row3, int row4) {
    }
}
