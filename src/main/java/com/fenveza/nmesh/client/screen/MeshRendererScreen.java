/*
 * Texture picker that sets either the render texture or, when opened through forSelection, the
 * texture of a selection area's faces. A text box holds the chosen identifier. Each edit is
 * checked through MeshTextureResolver.parseExisting, and that check drives the text colour, the
 * status line and the Apply button. A search box filters the TextureGrid. Clicking a cell writes
 * its identifier into the text box, which checks it again. Apply sends a SetRenderTexturePayload
 * or a TEXTURE_FACES SelectionActionPayload, depending on the mode, and then closes.
 */
package com.fenveza.nmesh.client.screen;

import com.fenveza.nmesh.client.MeshTextureCatalog;
import com.fenveza.nmesh.client.MeshTextureResolver;
import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.network.SelectionActionPayload;
import com.fenveza.nmesh.network.SetRenderTexturePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class MeshRendererScreen extends Screen {
    /**
     * Read once when the screen is built; the grid copies it and the title counts it.
     */
    private final List<Identifier> availableTextures;
    /**
     * Last texture that passed validation; invalid text leaves it at the previous valid value.
     */
    private Identifier selectedTexture;
    private EditBox texture;
    private EditBox search;
    private TextureGrid browser;
    private Button apply;
    /**
     * True while the text box does not resolve to an existing texture; it disables Apply and makes
     * applyAndClose do nothing.
     */
    private boolean invalid;
    private final boolean selectionArea;

    public MeshRendererScreen(Identifier texture) {
        this(texture, false);
    }

    private MeshRendererScreen(Identifier texture, boolean selectionArea) {
        super(Component.translatable(selectionArea
            ? "screen.nmesh.selection.texture_title" : "screen.nmesh.render_texture"));
        // Normalized so the initial text and the grid highlight use the same form that
        // parseExisting returns.
        this.selectedTexture = MeshRenderSettings.normalizeTexture(texture);
        this.availableTextures = MeshTextureCatalog.availableTextures();
        this.selectionArea = selectionArea;
    }

    public static MeshRendererScreen forSelection(Identifier texture) {
        return new MeshRendererScreen(texture, true);
    }

    @Override
    protected void init() {
        Layout layout = layout();
        texture = addRenderableWidget(new EditBox(font, layout.x(), layout.selectedY(),
            layout.panelWidth(), 20, Component.translatable("screen.nmesh.texture_hint")));
        texture.setMaxLength(256);
        texture.setValue(selectedTexture.toString());
        texture.setHint(Component.translatable("screen.nmesh.selected_texture_hint"));
        // The responder runs on every change, including the setValue calls in chooseTexture, so
        // picked and typed textures are checked the same way.
        texture.setResponder(this::validate);

        search = addRenderableWidget(new EditBox(font, layout.x(), layout.searchY(),
            layout.panelWidth(), 20, Component.translatable("screen.nmesh.texture_search")));
        search.setMaxLength(128);
        search.setHint(Component.translatable("screen.nmesh.texture_search"));

        browser = addRenderableWidget(new TextureGrid(font, layout.x(), layout.browserY(),
            layout.panelWidth(), layout.browserHeight(), availableTextures, selectedTexture,
            this::chooseTexture));
        // Bound only after the browser exists, because a bound method reference fails on a null
        // receiver.
        search.setResponder(browser::filter);

        apply = addRenderableWidget(Button.builder(
                Component.translatable(selectionArea
                    ? "screen.nmesh.selection.apply_texture" : "screen.nmesh.apply_texture"),
                button -> applyAndClose())
            .bounds(layout.x(), layout.buttonsY(), layout.halfWidth(), 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
            .bounds(layout.secondButtonX(), layout.buttonsY(), layout.halfWidth(), 20).build());
        // The initial setValue ran before the responder was attached, so validation runs once
        // here, after every widget exists, to set the colour, status line and Apply state.
        validate(texture.getValue());
        setInitialFocus(search);
    }

    private void chooseTexture(Identifier textureId) {
        selectedTexture = textureId;
        texture.setValue(textureId.toString());
        browser.setSelected(textureId);
    }

    private void validate(String value) {
        Optional<Identifier> parsed = MeshTextureResolver.parseExisting(value);
        invalid = parsed.isEmpty();
        if (parsed.isPresent()) {
            selectedTexture = parsed.get();
            // Guarded because the responder is attached before the browser and Apply button are
            // created.
            if (browser != null) {
                browser.setSelected(selectedTexture);
            }
        }
        if (texture != null) {
            texture.setTextColor(invalid ? 0xFFFF5555 : 0xFFE0E0E0);
        }
        if (apply != null) {
            apply.active = !invalid;
        }
    }

    private void applyAndClose() {
        if (invalid) {
            return;
        }
        // If the server cannot receive the payload for the current mode, nothing is sent but the
        // screen still closes.
        if (selectionArea && ClientPlayNetworking.canSend(SelectionActionPayload.TYPE)) {
            ClientPlayNetworking.send(new SelectionActionPayload(
                SelectionActionPayload.Action.TEXTURE_FACES, selectedTexture));
        } else if (!selectionArea && ClientPlayNetworking.canSend(SetRenderTexturePayload.TYPE)) {
            ClientPlayNetworking.send(new SetRenderTexturePayload(selectedTexture));
        }
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Layout layout = layout();
        // Selection mode shows its own title; render mode shows the count of available textures
        // instead.
        graphics.centeredText(font, selectionArea
            ? title : Component.translatable("screen.nmesh.textures_available", availableTextures.size()),
            width / 2, layout.titleY(), 0xFFFFFFFF);
        graphics.text(font, Component.translatable(invalid
                ? "screen.nmesh.texture_missing" : "screen.nmesh.texture_ready"),
            layout.x() + 2, layout.selectedY() - 10, invalid ? 0xFFFF7777 : 0xFF9AF59A);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Layout layout() {
        int panelWidth = Math.min(540, Math.max(200, width - 20));
        int x = (width - panelWidth) / 2;
        int top = 6;
        int selectedY = top + 24;
        int searchY = top + 49;
        // Buttons sit 26 px above the bottom but never above y = 104, and the browser fills the
        // space between the search box and the buttons, at least 20 px tall; e.g. a height of 240
        // gives buttons at 214, the browser at 80, and a browser height of 214 - 80 - 6 = 128.
        int buttonsY = Math.max(104, height - 26);
        int browserY = top + 74;
        int browserHeight = Math.max(20, buttonsY - browserY - 6);
        // Two buttons split the panel around a 6-px gap; e.g. a panel width of 400 gives 197 each,
        // with the second at x + 203.
        int halfWidth = (panelWidth - 6) / 2;
        return new Layout(x, panelWidth, top, selectedY, searchY, browserY, browserHeight,
            buttonsY, halfWidth, x + halfWidth + 6);
    }

    private record Layout(int x, int panelWidth, int titleY, int selectedY, int searchY,
                          int browserY, int browserHeight, int buttonsY, int halfWidth,
                          int secondButtonX) {
    }

    /**
     * Scrollable grid of texture previews. visibleTextures is the filtered view of allTextures,
     * and scroll is a pixel offset kept within 0..maxScroll.
     */
    private static final class TextureGrid extends AbstractWidget {
        private static final int PADDING = 4;
        private static final int CELL_WIDTH = 82;
        private static final int CELL_HEIGHT = 58;
        private static final int PREVIEW_SIZE = 38;

        private final Font font;
        private final List<Identifier> allTextures;
        private final List<Identifier> visibleTextures = new ArrayList<>();
        private final Consumer<Identifier> onSelect;
        private Identifier selected;
        private double scroll;

        private TextureGrid(
            Font font,
            int x,
            int y,
            int width,
            int height,
            List<Identifier> textures,
            Identifier selected,
            Consumer<Identifier> onSelect
        ) {
            super(x, y, width, height, Component.translatable("screen.nmesh.texture_browser"));
            this.font = font;
            // An immutable copy kept as the source that every filter starts from.
            this.allTextures = List.copyOf(textures);
            this.selected = selected;
            this.onSelect = onSelect;
            visibleTextures.addAll(textures);
        }

        private void filter(String query) {
            // Case-insensitive substring match on the full namespace:path text; an empty or blank
            // query restores every texture.
            String needle = query.trim().toLowerCase(Locale.ROOT);
            visibleTextures.clear();
            if (needle.isEmpty()) {
                visibleTextures.addAll(allTextures);
            } else {
                allTextures.stream()
                    .filter(id -> id.toString().toLowerCase(Locale.ROOT).contains(needle))
                    .forEach(visibleTextures::add);
            }
            // Reset to the top because the old offset may be larger than the new, shorter content
            // allows.
            scroll = 0.0;
        }

        private void setSelected(Identifier texture) {
            this.selected = texture;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xCC101318);
            // The scissor clips cells to the box interior, so rows partly scrolled out are cut at
            // the edge.
            graphics.enableScissor(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1);

            int columns = columns();
            // Columns share the usable width equally; e.g. a widget width of 300 gives 288 usable,
            // 3 columns, 96 px per cell.
            int cellWidth = usableWidth() / columns;
            // Only rows that overlap the view are drawn: the first is scroll / 58, and up to
            // height / 58 + 2 rows follow, which covers partial rows at the top and bottom.
            int firstRow = Math.max(0, (int) (scroll / CELL_HEIGHT));
            int lastRow = Math.min(rowCount(), firstRow + (getHeight() / CELL_HEIGHT) + 2);
            for (int row = firstRow; row < lastRow; row++) {
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    if (index >= visibleTextures.size()) {
                        break;
                    }
                    Identifier id = visibleTextures.get(index);
                    int cellX = getX() + PADDING + column * cellWidth;
                    int cellY = getY() + PADDING + row * CELL_HEIGHT - (int) scroll;
                    int right = cellX + cellWidth - 3;
                    boolean chosen = id.equals(selected);
                    // Only inside the box: a cell the scissor clips is not hovered.
                    boolean hovered = isMouseOver(mouseX, mouseY) && mouseX >= cellX && mouseX < right
                        && mouseY >= cellY && mouseY < cellY + CELL_HEIGHT - 2;
                    graphics.fill(cellX, cellY, right, cellY + CELL_HEIGHT - 2,
                        chosen ? 0xFF3B7896 : hovered ? 0xCC37404A : 0xAA20262D);
                    int previewX = cellX + Math.max(2, (cellWidth - PREVIEW_SIZE) / 2);
                    graphics.fill(previewX - 1, cellY + 2, previewX + PREVIEW_SIZE + 1,
                        cellY + PREVIEW_SIZE + 4, chosen ? 0xFFFFFFFF : 0xFF65717D);
                    // The whole texture is scaled into the 38x38 preview box, because the texture
                    // size passed equals the drawn size.
                    graphics.blit(RenderPipelines.GUI_TEXTURED, id, previewX, cellY + 3,
                        0.0F, 0.0F, PREVIEW_SIZE, PREVIEW_SIZE, PREVIEW_SIZE, PREVIEW_SIZE);
                    String label = displayName(id);
                    int labelWidth = Math.max(8, cellWidth - 8);
                    // A long label is cut so the text plus "..." fits in the cell width minus 8.
                    if (font.width(label) > labelWidth) {
                        label = font.plainSubstrByWidth(label, Math.max(1, labelWidth - font.width("..."))) + "...";
                    }
                    graphics.centeredText(font, label, cellX + cellWidth / 2,
                        cellY + PREVIEW_SIZE + 7, 0xFFE5EAF0);
                    if (hovered) {
                        graphics.setTooltipForNextFrame(Component.literal(id.toString()), mouseX, mouseY);
                    }
                }
            }
            graphics.disableScissor();
            drawScrollbar(graphics);
        }

        private void drawScrollbar(GuiGraphicsExtractor graphics) {
            double maxScroll = maxScroll();
            // No bar is drawn when all rows fit.
            if (maxScroll <= 0.0) {
                return;
            }

            int barX = getRight() - 4;
            graphics.fill(barX, getY() + 1, getRight() - 1, getBottom() - 1, 0xAA050607);
            int contentHeight = Math.max(getHeight(), rowCount() * CELL_HEIGHT + PADDING * 2);
            // Thumb height is the visible fraction of the content, at least 18 px, and scroll
            // 0..maxScroll maps onto its travel; e.g. a 128-px box with 10 rows has 588 px of
            // content, a 27-px thumb and 99 px of travel.
            int thumbHeight = Math.max(18, getHeight() * getHeight() / contentHeight);
            int travel = getHeight() - thumbHeight - 2;
            int thumbY = getY() + 1 + (int) Math.round(travel * scroll / maxScroll);
            graphics.fill(barX, thumbY, getRight() - 1, thumbY + thumbHeight, 0xFFE0E5EA);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            Identifier hit = textureAt(event.x(), event.y());
            if (hit != null) {
                // The callback also updates the screen's text box, which marks this same cell
                // again through setSelected.
                selected = hit;
                onSelect.accept(hit);
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0.0) {
                return false;
            }
            // One wheel notch moves one row of 58 px, and a positive amount moves toward the top.
            // Returning false when there is nothing to scroll leaves the event to other widgets.
            scroll = Math.clamp(scroll - verticalAmount * CELL_HEIGHT, 0.0, maxScroll());
            return true;
        }

        /**
         * Reverses the drawing maths: it removes padding, adds scroll to y and divides by the cell
         * size. The 3-px gaps between cells count as the cell to their left or above, and points
         * past the last texture or beyond the last column give null.
         */
        private Identifier textureAt(double mouseX, double mouseY) {
            if (!isMouseOver(mouseX, mouseY)) {
                return null;
            }
            int columns = columns();
            int cellWidth = usableWidth() / columns;
            int localX = (int) mouseX - getX() - PADDING;
            int localY = (int) (mouseY - getY() - PADDING + scroll);
            if (localX < 0 || localY < 0) {
                return null;
            }
            int column = localX / cellWidth;
            int row = localY / CELL_HEIGHT;
            if (column >= columns) {
                return null;
            }
            int index = row * columns + column;
            return index >= 0 && index < visibleTextures.size() ? visibleTextures.get(index) : null;
        }

        private int usableWidth() {
            // Widget width minus padding on both sides and 4 px for the scrollbar, never less than
            // one cell width.
            return Math.max(CELL_WIDTH, getWidth() - PADDING * 2 - 4);
        }

        private int columns() {
            return Math.max(1, usableWidth() / CELL_WIDTH);
        }

        private int rowCount() {
            // Ceiling division, e.g. 7 textures in 3 columns take 3 rows.
            return (visibleTextures.size() + columns() - 1) / columns();
        }

        private double maxScroll() {
            // Content height (rows times 58 plus padding above and below) minus the view height;
            // e.g. 10 rows in a 128-px box allow 588 - 128 = 460 px.
            return Math.max(0.0, rowCount() * CELL_HEIGHT + PADDING * 2.0 - getHeight());
        }

        private static String displayName(Identifier id) {
            // Shortens an id for its label by dropping a leading textures/ and a trailing .png,
            // and dropping the namespace when it is minecraft; e.g.
            // minecraft:textures/block/stone.png becomes block/stone.
            String path = id.getPath();
            if (path.startsWith("textures/")) {
                path = path.substring("textures/".length());
            }
            if (path.endsWith(".png")) {
                path = path.substring(0, path.length() - 4);
            }
            return id.getNamespace().equals("minecraft") ? path : id.getNamespace() + ":" + path;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narration reads the widget title and, when set, the full id of the selected texture.
            output.add(NarratedElementType.TITLE, getMessage());
            if (selected != null) {
                output.add(NarratedElementType.USAGE, selected.toString());
            }
        }
    }
}
