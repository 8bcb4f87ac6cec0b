package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's GUI draw recorder: it keeps the text, fills and textures it is handed. */
public final class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();
    private final List<Identifier> blits = new ArrayList<>();
    private int fills;

    /**
     * Only the count is kept here; the bounds and colour are ignored, while Minecraft draws the
     * rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        texts.add(text.text());
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    /**
     * Does nothing here, so drawing outside the area is still recorded; in Minecraft drawing is
     * clipped to the area until disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        texts.add("tooltip: " + text.getString());
    }

    public List<String> texts() {
        return texts;
    }

    public List<Identifier> blits() {
        return blits;
    }

    public int fills() {
        return fills;
    }
}
