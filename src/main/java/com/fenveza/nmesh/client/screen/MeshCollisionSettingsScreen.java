/*
 * Screen for editing one collision material. It copies the sanitized settings into local fields,
 * which two toggle buttons and a slider change. Either apply button sends a
 * SetCollisionSettingsPayload, aimed at the face's group or at the whole mesh, and then closes the
 * screen. Cancel closes without sending. Layout is recomputed from the current screen size on each
 * init and render, so widgets and the drawn labels line up.
 */
package com.fenveza.nmesh.client.screen;

import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.network.SetCollisionSettingsPayload;

import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MeshCollisionSettingsScreen extends Screen {
    /**
     * Mesh and group ids are only carried into the payload, never changed here.
     */
    private final UUID meshId;
    private final UUID groupId;
    private boolean slipperySlope;
    private boolean iceMode;
    /**
     * Edited value written by the slider callback; it is sanitized again when sent.
     */
    private float slipperiness;
    private Button slopeModeButton;
    private Button iceModeButton;

    public MeshCollisionSettingsScreen(UUID meshId, UUID groupId, CollisionMaterialSettings settings) {
        super(Component.translatable("screen.nmesh.collision_settings"));
        this.meshId = meshId;
        this.groupId = groupId;
        CollisionMaterialSettings value = settings.sanitized();
        this.slipperySlope = value.slipperySlope();
        this.iceMode = value.iceMode();
        this.slipperiness = value.slipperiness();
    }

    @Override
    protected void init() {
        Layout layout = layout();
        // Each toggle flips its field and rebuilds its own label, because the label text is made
        // from the field's current value.
        this.slopeModeButton = addRenderableWidget(Button.builder(slopeMessage(), button -> {
            slipperySlope = !slipperySlope;
            slopeModeButton.setMessage(slopeMessage());
        }).bounds(layout.x(), layout.slopeY(), layout.width(), 20).build());
        this.iceModeButton = addRenderableWidget(Button.builder(iceMessage(), button -> {
            iceMode = !iceMode;
            iceModeButton.setMessage(iceMessage());
        }).bounds(layout.x(), layout.iceY(), layout.width(), 20).build());
        addRenderableWidget(new SlipperinessSlider(layout.x(), layout.sliderY(), layout.width(), 20,
            slipperiness, value -> slipperiness = (float) value));
        int gap = 5;
        // Three buttons share the row with two 5-px gaps, and Cancel takes whatever width remains,
        // so rounding never leaves the row short; e.g. a width of 221 gives 70-px apply buttons
        // and a 71-px Cancel.
        int buttonWidth = (layout.width() - gap * 2) / 3;
        addRenderableWidget(Button.builder(Component.translatable("screen.nmesh.apply_face"),
                button -> applyAndClose(false))
            .bounds(layout.x(), layout.buttonsY(), buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.nmesh.apply_mesh"),
                button -> applyAndClose(true))
            .bounds(layout.x() + buttonWidth + gap, layout.buttonsY(), buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
            .bounds(layout.x() + (buttonWidth + gap) * 2, layout.buttonsY(),
                layout.width() - (buttonWidth + gap) * 2, 20).build());
    }

    private Component slopeMessage() {
        return Component.translatable("screen.nmesh.slope_mode", Component.translatable(
            slipperySlope ? "screen.nmesh.slope_slippery" : "screen.nmesh.slope_stairs"));
    }

    private Component iceMessage() {
        return Component.translatable("screen.nmesh.flat_ice",
            Component.translatable(iceMode ? "options.on" : "options.off"));
    }

    /**
     * wholeMesh is false for the face button and true for the mesh button. If the server cannot
     * take the payload, nothing is sent but the screen still closes.
     */
    private void applyAndClose(boolean wholeMesh) {
        if (ClientPlayNetworking.canSend(SetCollisionSettingsPayload.TYPE)) {
            ClientPlayNetworking.send(new SetCollisionSettingsPayload(meshId, groupId,
                new CollisionMaterialSettings(slipperySlope, iceMode, slipperiness).sanitized(), wholeMesh));
        }
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the widgets, and the text lines after them so the text
        // sits on top.
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Layout layout = layout();
        graphics.centeredText(font, title, width / 2, layout.titleY(), 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("screen.nmesh.collision_settings_help"),
            width / 2, layout.helpY(), 0xFFB8C4D0);
        graphics.centeredText(font, Component.translatable("screen.nmesh.collision_settings_flat_help"),
            width / 2, layout.flatHelpY(), 0xFF9FE7FF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Layout layout() {
        // Panel width is the screen width minus 20, clamped to 220..430; e.g. a 300-wide screen
        // gives 280 at x = 10. The 158-px panel is centred vertically but never starts above y =
        // 8.
        int panelWidth = Math.min(430, Math.max(220, width - 20));
        int panelHeight = 158;
        int top = Math.max(8, (height - panelHeight) / 2);
        return new Layout((width - panelWidth) / 2, panelWidth, top, top + 16, top + 38,
            top + 64, top + 90, top + 116, top + 142);
    }

    private record Layout(int x, int width, int titleY, int helpY, int slopeY, int iceY,
                          int sliderY, int flatHelpY, int buttonsY) {
    }

    private static final class SlipperinessSlider extends AbstractSliderButton {
        private final DoubleConsumer changed;

        private SlipperinessSlider(int x, int y, int width, int height, double value, DoubleConsumer changed) {
            // The starting value is clamped to the slider's 0..1 range, so a value outside it is
            // pinned to an end.
            super(x, y, width, height, Component.empty(), Math.clamp(value, 0.0, 1.0));
            this.changed = changed;
            // Called once here so the label shows the starting value before any drag.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.nmesh.slipperiness",
                String.format(Locale.ROOT, "%.2f", value)));
        }

        @Override
        protected void applyValue() {
            // Fires as the slider moves and pushes the new value into the screen's field; nothing
            // is sent until an apply button is pressed.
            changed.accept(value);
        }
    }
}
