/*
 * Lets the player pick a glTF or GLB file, parse it off the render thread, check the result, and
 * send a scaled mesh template with its textures to the server. A browsed or typed path goes to
 * load(), which sets busy and runs GltfImporter.importFile on the background executor. The outcome
 * comes back on the client thread and passes through finish(), the only place busy is cleared.
 * refreshButtons keeps Browse and Load disabled while busy and enables Create only while a parsed
 * model is held. submit applies the slider's factor and sends the payload, then closes the screen.
 */
package com.fenveza.nmesh.client.screen;

import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.modelimport.GltfImporter;
import com.fenveza.nmesh.modelimport.ImportScale;
import com.fenveza.nmesh.network.ImportModelPayload;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.DoubleConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Client screen for importing external glTF/GLB model files. */
public final class ModelImportScreen extends Screen {
    /**
     * Only passed through into the payload; the screen does nothing else with it.
     */
    private final boolean offhand;
    private EditBox path;
    private Button browse;
    private Button load;
    private Button importButton;
    /**
     * The last successfully parsed model; load clears it first, so a failed reload leaves nothing
     * to submit.
     */
    private GltfImporter.ImportedModel imported;
    /**
     * Kept current by the slider callback; because init reads it back into a new slider, the
     * chosen factor survives init being run again.
     */
    private double scaleFactor = 1.0;
    private Component status = Component.translatable("screen.nmesh.model_import.choose");
    /**
     * True from the start of load until finish runs; it guards load and submit and drives the
     * button states and the status colour.
     */
    private boolean busy;

    public ModelImportScreen(boolean offhand) {
        super(Component.translatable("screen.nmesh.model_import"));
        this.offhand = offhand;
    }

    @Override
    protected void init() {
        Layout layout = layout();

        path = addRenderableWidget(new EditBox(this.font, layout.x, layout.pathY, layout.pathWidth, 20,
                Component.translatable("screen.nmesh.model_import.path")));
        // Raised so long absolute file paths fit in the box.
        path.setMaxLength(2048);
        path.setHint(Component.translatable("screen.nmesh.model_import.path_hint"));

        browse = addRenderableWidget(Button.builder(
                        Component.translatable("screen.nmesh.model_import.browse"), button -> browse())
                .bounds(layout.browseX, layout.pathY, layout.browseWidth, 20)
                .build());

        addRenderableWidget(new ImportScaleSlider(layout.x, layout.scaleY, layout.panelWidth, 20,
                scaleFactor, value -> scaleFactor = value));

        load = addRenderableWidget(Button.builder(
                        Component.translatable("screen.nmesh.model_import.load"), button -> load())
                .bounds(layout.x, layout.buttonsY, layout.thirdWidth, 20)
                .build());
        importButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.nmesh.model_import.create"), button -> submit())
                .bounds(layout.middleX, layout.buttonsY, layout.thirdWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(layout.rightX, layout.buttonsY, layout.thirdWidth, 20)
                .build());
        // Run after all widgets exist so a re-run of init during a pending parse still shows
        // disabled buttons.
        refreshButtons();
        setInitialFocus(path);
    }

    private void browse() {
        // The filter strings are native memory on the LWJGL stack and are released when this block
        // ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer pattern = stack.UTF8("*.glb");
            ByteBuffer gltfPattern = stack.UTF8("*.gltf");
            PointerBuffer filters = stack.pointers(pattern, gltfPattern);
            // Blocks the calling thread until the dialog closes; null means the user cancelled.
            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    "Import glTF/GLB into Neo's Meshes", null, filters, "glTF 2.0 model files", false);
            if (selected != null) {
                path.setValue(selected);
                // A file picked in the dialog is parsed at once, without pressing Load.
                load();
            }
        }
    }

    private void load() {
        // Ignores a second request while a parse is still running, and a blank path.
        if (busy || path.getValue().isBlank()) {
            return;
        }
        busy = true;
        imported = null;
        status = Component.translatable("screen.nmesh.model_import.reading");
        refreshButtons();

        final Path selected;
        // Path.of throws an unchecked exception for malformed strings; routing it through finish
        // clears busy again.
        try {
            selected = Path.of(path.getValue().trim());
        } catch (RuntimeException exception) {
            finish(null, Component.translatable(
                    "screen.nmesh.model_import.failed", "Invalid file path"));
            return;
        }

        // Parsing runs on the background executor so a large file does not stall frames.
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return new ParseResult(GltfImporter.importFile(selected), null);
                    } catch (GltfImporter.ImportException exception) {
                        return new ParseResult(null, exception.getMessage());
                    }
                }, Util.backgroundExecutor())
                // Anything else the parse throws fails the load too, so finish still runs.
                .exceptionally(error -> new ParseResult(null, String.valueOf(error.getCause())))
                .thenAccept(result -> minecraft.execute(() -> {
                    if (result.model != null) {
                        MeshTemplateData template = result.model.template();
                        // The ready message receives the vertex count, face count, texture count
                        // and the model's parts value.
                        finish(result.model, Component.translatable(
                                "screen.nmesh.model_import.ready",
                                template.relativeVertices().size(),
                                template.faces().size(),
                                result.model.textures().size(),
                                result.model.parts()));
                    } else {
                        finish(null, Component.translatable(
                                "screen.nmesh.model_import.failed", result.error));
                    }
                }));
    }

    private void finish(GltfImporter.ImportedModel result, Component newStatus) {
        imported = result;
        status = newStatus;
        busy = false;
        refreshButtons();
    }

    private void refreshButtons() {
        // Each widget is null until init has created it.
        if (browse != null) {
            browse.active = !busy;
        }
        if (load != null) {
            load.active = !busy;
        }
        if (importButton != null) {
            importButton.active = imported != null && !busy;
        }
    }

    private void submit() {
        // If the server cannot receive this payload type, the click does nothing and the screen
        // stays open.
        if (imported == null || busy || !ClientPlayNetworking.canSend(ImportModelPayload.TYPE)) {
            return;
        }
        // The scale is baked into the template here, and the factor is also sent alongside it.
        ClientPlayNetworking.send(new ImportModelPayload(
                ImportScale.apply(imported.template(), scaleFactor),
                imported.textures(), scaleFactor, offhand));
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Layout layout = layout();
        graphics.centeredText(this.font, title, this.width / 2, layout.titleY, 0xFFFFFFFF);
        drawCenteredWrapped(graphics, Component.translatable("screen.nmesh.model_import.explanation"),
                layout.explanationY, layout.panelWidth, 0xFFB8C6D1, 2);
        // Green once a model is loaded, yellow while parsing, light red otherwise, including the
        // first prompt and failures.
        int statusColor = imported != null ? 0xFF8FEA9A : (busy ? 0xFFFFDD77 : 0xFFFFAAAA);
        drawCenteredWrapped(graphics, status, layout.statusY, layout.panelWidth, statusColor, 3);
    }

    /**
     * Wraps text to the panel width and draws at most maximumLines lines, 10 px apart and centred;
     * extra lines are dropped.
     */
    private void drawCenteredWrapped(GuiGraphicsExtractor graphics, Component text, int y,
                                     int maximumWidth, int color, int maximumLines) {
        List<FormattedCharSequence> lines =
                this.font.split(text, maximumWidth);
        for (int i = 0; i < Math.min(maximumLines, lines.size()); i++) {
            graphics.centeredText(this.font, lines.get(i), this.width / 2, y + i * 10, color);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Layout layout() {
        // Screen width less a 12 px margin on each side, clamped to 220..620; e.g. width 400 gives
        // 376, width 1000 gives 620, and width 200 still gives 220.
        int panelWidth = Math.min(620, Math.max(220, this.width - 24));
        int x = (this.width - panelWidth) / 2;
        // A fifth of the panel, clamped to 64..100; for a 376 panel that is 75, leaving 376 - 75 -
        // 6 = 295 for the path box.
        int browseWidth = Math.min(100, Math.max(64, panelWidth / 5));
        int pathWidth = panelWidth - browseWidth - 6;
        // Three buttons with two 6 px gaps; for 376 that gives (376 - 12) / 3 = 121, so middleX is
        // x + 127 and rightX is x + 254.
        int thirdWidth = Math.max(60, (panelWidth - 12) / 3);
        int panelHeight = 178;
        // Centres the 178 px panel vertically but never starts it above y = 8.
        int top = Math.max(8, (this.height - panelHeight) / 2);
        int pathY = top + 50;
        int scaleY = pathY + 27;
        // On short screens the button row is pulled up to 28 px above the bottom edge.
        int buttonsY = Math.min(this.height - 28, top + 150);
        return new Layout(x, panelWidth, top, top + 18, pathY, x + pathWidth + 6, pathWidth,
                browseWidth, scaleY, scaleY + 28, buttonsY, thirdWidth, x + thirdWidth + 6,
                x + (thirdWidth + 6) * 2);
    }

    /**
     * Recomputed from the current size on each call, so init and rendering always agree.
     */
    private record Layout(int x, int panelWidth, int titleY, int explanationY,
                          int pathY, int browseX, int pathWidth, int browseWidth,
                          int scaleY, int statusY, int buttonsY, int thirdWidth,
                          int middleX, int rightX) {
    }

    /**
     * load fills exactly one of model or error.
     */
    private record ParseResult(GltfImporter.ImportedModel model, String error) {
    }

    /**
     * Slider whose knob position is converted to and from a scale factor through ImportScale; each
     * change is reported through changed.
     */
    private static final class ImportScaleSlider extends AbstractSliderButton {
        private final DoubleConsumer changed;
        private double scale;

        private ImportScaleSlider(int x, int y, int width, int height, double scale,
                                  DoubleConsumer changed) {
            super(x, y, width, height, Component.empty(), ImportScale.toSlider(scale));
            this.changed = changed;
            // scale keeps the normalized form of the starting factor, while the knob starts at its
            // slider position.
            this.scale = ImportScale.normalize(scale);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.nmesh.model_import.scale",
                    String.format(Locale.ROOT, "%.2f", scale)));
        }

        @Override
        protected void applyValue() {
            // Converts the knob position to a factor and then snaps the knob back to that factor's
            // position, so the knob and the label stay in step.
            scale = ImportScale.fromSlider(value);
            value = ImportScale.toSlider(scale);
            changed.accept(scale);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Left and right arrows step the factor itself by 0.01, matching the two-decimal
            // label, instead of using the default slider step.
            if (canChangeValue && (event.isLeft() || event.isRight())) {
                scale = ImportScale.normalize(scale + (event.isLeft() ? -0.01 : 0.01));
                value = ImportScale.toSlider(scale);
                changed.accept(scale);
                updateMessage();
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
