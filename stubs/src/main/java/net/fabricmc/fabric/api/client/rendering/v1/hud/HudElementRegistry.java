package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD element registry: elements drawn in order after the vanilla HUD. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** Draws every element, as the game does each frame. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        ELEMENTS.values().forEach(element -> element.render(graphics, deltaTracker));
    }

    @FunctionalInterface
    public interface HudElement {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }
}
