package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's slider: a click sets its 0..1 value from the mouse position. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    protected boolean canChangeValue;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Only a click moves the value here, while Minecraft's slider also follows a mouse drag and
     * the arrow keys.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValue((event.x() - (getX() + 4)) / (getWidth() - 8));
    }

    private void setValue(double requested) {
        double previous = value;
        value = Math.clamp(requested, 0.0D, 1.0D);
        if (previous != value) {
            applyValue();
        }
        updateMessage();
    }

    public double getValue() {
        return value;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF303030);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 6, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
