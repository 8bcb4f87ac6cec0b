/*
 * Drives ModelImportService.accept for a server player on a Host running in a temporary world and
 * reads the result from the player's last overlay message. It then inspects the stored textures,
 * the item-model state, template storage and the player's inventory. Refused imports must store
 * nothing. Texture ids must be named by the SHA-256 of their PNG bytes. Item-model and texture
 * limits apply before anything is written. An accepted import stores a rebuilt template, its item
 * model and its new textures.
 */
package com.fenveza.nmesh.modelimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.MeshEdge;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.mesh.MeshTemplateStorage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

final class ModelImportServiceTest {
    private static final List<Vec3> QUAD = List.of(
        new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0), new Vec3(0, 1, 0));
    /**
     * Success message: source name, vertex count, triangle count and texture count.
     */
    private static final String IMPORTED = "Imported Triangle: 3 vertices, 1 triangles, 1 textures";
    /**
     * This is the quota message. The test below reaches it through the texture count, not through
     * the size of the bytes.
     */
    private static final String OVER_QUOTA = "this world's generated texture pack has reached its 64 MiB limit";

    /**
     * Each test gets a fresh world directory and its own Host, so stored state does not leak
     * between tests.
     */
    @TempDir
    Path world;
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start(world);
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    @Test
    void refusesTexturesWhoseIdDoesNotNameTheirPngContent() throws Exception {
        // The false flag matches offhand=false, which the accept helper passes to the service.
        host.hold("nmesh:model_import_tool", false);
        ImportedTextureAsset red = texture(0xFFFF0000);
        byte[] text = "not an image".getBytes(StandardCharsets.UTF_8);
        Identifier textId = textureId(text);
        String mismatch = "an imported texture identifier does not match its content hash";

        // A green id on red bytes fails the hash check. Moving red's path into the nmesh namespace
        // fails it too, so the namespace is part of the check.
        assertRefused(mismatch, triangle(red.id()), new ImportedTextureAsset(texture(0xFF00FF00).id(), red.png()));
        assertRefused(mismatch, triangle(red.id()),
            new ImportedTextureAsset(Identifier.fromNamespaceAndPath("nmesh", red.id().getPath()), red.png()));
        // These bytes are correctly hash-named but are not a PNG, so a matching hash alone is not
        // enough.
        assertRefused("an imported texture is not a PNG", triangle(textId), new ImportedTextureAsset(textId, text));
    }

    @Test
    void refusesTheWrongHandAndBadTemplatesWithoutStoringAnything() throws Exception {
        host.hold("nmesh:model_import_tool", false);
        ImportedTextureAsset red = texture(0xFFFF0000);

        // The tool is held in the main hand while offhand=true is requested, so the import is
        // refused with a prompt that lacks the failure prefix.
        ModelImportService.accept(host.serverPlayer(), triangle(red.id()), List.of(red), 1.0D, true);
        assertEquals("Hold the Model Import Tool to import a model", lastMessage());

        // 16,385 vertices exceeds the vertex limit by one.
        assertRefused("the model has an invalid vertex count", new MeshTemplateData("Big", Collections.nCopies(16_385,
            Vec3.ZERO), List.of(), triangle(red.id()).faces(), MeshRenderSettings.DEFAULT, 8, 0.075F, -1), red);
        // A template with no triangles is refused.
        assertRefused("the model has an invalid triangle count",
            MeshTemplateData.imported("Empty", QUAD, List.of(), List.of()), red);
        // The face names a blue texture that was never sent, while only red was.
        assertRefused("a face refers to an unavailable imported texture", triangle(texture(0xFF0000FF).id()), red);
        // None of the refusals above stored red's texture or any item model.
        assertFalse(textures().contains(red.id()));
        assertTrue(ImportedItemModelState.get(host.server()).assets().isEmpty());
    }

    @Test
    void itemModelLimitRefusesTheImportBeforeItsTemplateOrTexturesAreStored() throws Exception {
        host.hold("nmesh:model_import_tool", false);
        MeshTemplateData other = triangle(texture(0xFF00FF00).id());
        // The state is filled to MAX_MODELS directly, so the next import hits the item-model
        // limit.
        for (int i = 0; i < ImportedItemModelAsset.MAX_MODELS; i++) {
            ImportedItemModelState.get(host.server())
                .put(new ImportedItemModelAsset(Identifier.fromNamespaceAndPath("nmesh", "model" + i), other, 1.0F));
        }
        ImportedTextureAsset red = texture(0xFFFF0000);

        // The limit is checked before any storage happens: red is not kept and the template
        // directory is never created.
        assertRefused("this world has reached its imported item-model limit", triangle(red.id()), red);
        assertFalse(textures().contains(red.id()));
        assertFalse(Files.exists(world.resolve("nmesh_templates")));
    }

    @Test
    void limitsTheWorldTo2048TexturesCountingOnlyNewOnes() throws Exception {
        host.hold("nmesh:model_import_tool", false);
        // 2047 fillers with one-byte bodies, so the later refusal comes from the texture count
        // alone. Red brings the count to 2048.
        textures().putAll(IntStream.range(0, 2047).mapToObj(i -> new ImportedTextureAsset(
            Identifier.fromNamespaceAndPath("nmesh_imported", "fill" + i), new byte[] {1})).toList());
        ImportedTextureAsset red = texture(0xFFFF0000);

        accept(triangle(red.id()), red);
        assertEquals(IMPORTED, lastMessage());
        ImportedTextureAsset green = texture(0xFF00FF00);
        // Green would be the 2049th texture.
        assertRefused(OVER_QUOTA, triangle(green.id()), green);
        // Importing red again succeeds because a texture that is already stored is not counted as
        // new.
        accept(triangle(red.id()), red);
        assertEquals(IMPORTED, lastMessage());
    }

    @Test
    void acceptedImportRebuildsTheTemplateAndStoresItsModelAndTextures() throws Exception {
        // The tool is held in the offhand to match offhand=true below, and the saved template ends
        // up in inventory slot 0.
        host.hold("nmesh:model_import_tool", true);
        ImportedTextureAsset sent = texture(0xFFFF0000);
        ImportedTextureAsset stored = texture(0xFF00FF00);
        textures().putAll(List.of(stored));
        UUID group = UUID.randomUUID();
        // Edge (1, 3) lies on neither triangle, and both faces share one group and carry
        // non-default collision flags and material.
        MeshTemplateData received = MeshTemplateData.imported("Quad!", QUAD, List.of(new MeshEdge(1, 3)),
            List.of(face(0, 1, 2, sent.id(), group), face(0, 2, 3, stored.id(), group)));

        // sent appears twice, stored is already in the world and not sent, and a scale of 20
        // clamps to 10.
        ModelImportService.accept(host.serverPlayer(), received, List.of(sent, sent), 20.0D, true);

        // The duplicate sent texture is counted once.
        assertEquals("Imported Quad!: 4 vertices, 2 triangles, 1 textures", lastMessage());
        ItemStack result = host.inventory().getItem(0);
        assertTrue(result.is(MeshItems.SAVED_MESH_TEMPLATE));
        // "Quad!" maps to the path "quad".
        Identifier modelId = Identifier.fromNamespaceAndPath("nmesh", "quad");
        assertEquals(modelId, result.get(DataComponents.ITEM_MODEL));
        MeshTemplateData saved = MeshTemplateStorage.load(host.server(),
            MeshTemplateData.referenceFromItem(result).orElseThrow()).orElseThrow();
        // The vertices are saved unscaled, and the scale is kept instead as the item model's
        // itemScale.
        assertEquals(QUAD, saved.relativeVertices());
        // The sent edge list is discarded and the edges are rebuilt from the triangles in face
        // order: 0-1-2 gives 01, 12, 02 and 0-2-3 adds 23, 03. Edge (1, 3) is gone.
        assertEquals(List.of(new MeshEdge(0, 1), new MeshEdge(1, 2), new MeshEdge(0, 2), new MeshEdge(2, 3),
            new MeshEdge(0, 3)), saved.edges());
        assertEquals(List.of(sent.id(), stored.id()), saved.faces().stream().map(MeshFace::texture).toList());
        // Every face ends up rendered, without collision, with the default collision material and
        // a new group id.
        for (MeshFace face : saved.faces()) {
            assertTrue(face.rendered() && !face.collision());
            assertEquals(CollisionMaterialSettings.DEFAULT, face.collisionMaterial());
            assertNotEquals(group, face.groupId());
        }
        // Faces that shared a group on arrival get different groups.
        assertNotEquals(saved.faces().get(0).groupId(), saved.faces().get(1).groupId());
        ImportedItemModelAsset model = List.copyOf(ImportedItemModelState.get(host.server()).assets()).getFirst();
        assertEquals(modelId, model.id());
        assertEquals(10.0F, model.itemScale());
        // The texture stored earlier keeps its place and the new one is appended once, despite
        // being sent twice.
        assertEquals(List.of(stored.id(), sent.id()),
            textures().assets().stream().map(ImportedTextureAsset::id).toList());
    }

    private void accept(MeshTemplateData template, ImportedTextureAsset... textures) {
        ModelImportService.accept(host.serverPlayer(), template, List.of(textures), 1.0D, false);
    }

    /**
     * Refusals are reported as "Model import failed: " followed by the reason.
     */
    private void assertRefused(String reason, MeshTemplateData template, ImportedTextureAsset... textures) {
        accept(template, textures);
        assertEquals("Model import failed: " + reason, lastMessage());
    }

    private ImportedTextureState textures() {
        return ImportedTextureState.get(host.server());
    }

    private String lastMessage() {
        return host.serverPlayer().overlayMessages().getLast();
    }

    private static MeshTemplateData triangle(Identifier texture) {
        // The first three points of QUAD form the triangle, and each call gets a fresh group.
        return MeshTemplateData.imported("Triangle", QUAD.subList(0, 3), List.of(),
            List.of(face(0, 1, 2, texture, UUID.randomUUID())));
    }

    private static MeshFace face(int a, int b, int c, Identifier texture, UUID group) {
        return new MeshFace(a, b, c, 0, 0, 1, 0, 0, 1, group, false, texture, true,
            new CollisionMaterialSettings(true, true, 0.5F));
    }

    private static ImportedTextureAsset texture(int argb) throws Exception {
        // A 1×1 ARGB image encoded with ImageIO; its id is the hash of exactly these bytes.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ImportedTextureAsset(textureId(out.toByteArray()), out.toByteArray());
    }

    /**
     * The id path is textures/models/<SHA-256 hex of the bytes>.png in the nmesh_imported
     * namespace, which is the scheme the import checks.
     */
    private static Identifier textureId(byte[] bytes) throws Exception {
        return Identifier.fromNamespaceAndPath("nmesh_imported", "textures/models/"
            + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + ".png");
    }
}
