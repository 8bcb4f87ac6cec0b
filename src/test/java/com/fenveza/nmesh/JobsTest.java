/*
 * Drives the mod end to end through Host. Each test holds a tool item, sets the eye position and
 * look direction, and fires use, attack or pick inputs. It then asserts on the server's
 * MeshWorldState, the player's MeshEditorService session, the client's MeshClientState mirror,
 * overlay messages, open screens and per-render-type vertex counts. Every input goes through act,
 * which adds one tick before anything is read. Most tests start from twoTriangleSquare, a
 * one-block square at z = 0 split into two triangle faces, and aim at it from EYE.
 */
package com.fenveza.nmesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.client.ImportedItemModelRegistry;
import com.fenveza.nmesh.client.ImportedTextureResourcePack;
import com.fenveza.nmesh.client.MeshClientState;
import com.fenveza.nmesh.client.MeshEditorVisibility;
import com.fenveza.nmesh.client.MeshTemplateDraftState;
import com.fenveza.nmesh.client.MeshTextureCatalog;
import com.fenveza.nmesh.client.screen.MeshCollisionSettingsScreen;
import com.fenveza.nmesh.client.screen.MeshRendererScreen;
import com.fenveza.nmesh.client.screen.ModelImportScreen;
import com.fenveza.nmesh.client.screen.SelectionToolScreen;
import com.fenveza.nmesh.collision.MeshCollisionIndex;
import com.fenveza.nmesh.editor.MeshEditorService;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.mesh.MeshTemplateStorage;
import com.fenveza.nmesh.mesh.MeshWorldState;
import com.fenveza.nmesh.modelimport.ImportedItemModelAsset;
import com.fenveza.nmesh.modelimport.ImportedItemModelState;
import com.fenveza.nmesh.modelimport.ImportedTextureAsset;
import com.fenveza.nmesh.modelimport.ImportedTextureState;
import com.fenveza.nmesh.network.MeshSyncPayload;
import com.fenveza.nmesh.network.ToolAttackPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** One test a job of the mod, played through the stand-in host as a player would. */
final class JobsTest {
    /**
     * Square corners in the plane z = 0, with x/y (0,65), (1,65), (1,66), (0,66). List indices
     * equal the vertex indices twoTriangleSquare creates, so its triangles {0,1,2} and {0,2,3}
     * share the diagonal from corner 0 to corner 2.
     */
    private static final List<Vec3> CORNERS = List.of(
            new Vec3(0, 65, 0), new Vec3(1, 65, 0), new Vec3(1, 66, 0), new Vec3(0, 66, 0));
    /**
     * Eye point used by aim, three blocks in front of the square's centre on the +z side, so every
     * aimed ray runs mostly along -z.
     */
    private static final Vec3 EYE = new Vec3(0.5, 65.5, 3);
    /**
     * Lies below the diagonal y - 65 = x (0.25 < 0.75), so it is only inside triangle {0,1,2};
     * tests use it to hit exactly one face group.
     */
    private static final Vec3 LOWER_RIGHT = new Vec3(0.75, 65.25, 0);
    /**
     * Lies above that diagonal (0.75 > 0.25), so it is inside triangle {0,2,3}.
     */
    private static final Vec3 UPPER_LEFT = new Vec3(0.25, 65.75, 0);

    /**
     * Per-test world directory. Host.start reads and writes it, template files appear under it,
     * and the glTF and notes files are written into it. The restart test starts a second host on
     * the same path.
     */
    @TempDir
    Path world;
    private Host host;

    /**
     * Starts a host on the fresh world and runs one tick before the first input.
     */
    @BeforeEach
    void start() {
        host = Host.start(world);
        host.tick(1);
    }

    /**
     * Stops whichever host is current, including the one the restart test starts in place of the
     * first.
     */
    @AfterEach
    void stop() throws IOException {
        host.stop();
    }

    /**
     * The meshmod ids count as tools too; the delete test uses meshmod:vertex_delete_tool. The two
     * HUD lines are the ones drawn for a held vertex tool.
     */
    @Test
    void startRegistersItemsTabPayloadsAndClientHooks() {
        assertEquals(11, BuiltInRegistries.ITEM.entries().keySet().stream().filter(id -> id.getNamespace().equals("nmesh")).count());
        assertEquals(8, BuiltInRegistries.ITEM.entries().keySet().stream().filter(id -> id.getNamespace().equals("meshmod")).count());
        assertEquals(9, BuiltInRegistries.CREATIVE_MODE_TAB.getValue(NeoMeshes.id("main")).getDisplayItems().size());
        assertTrue(ServerPlayNetworking.hasReceiver(ToolAttackPayload.TYPE));
        assertTrue(ClientPlayNetworking.hasReceiver(MeshSyncPayload.TYPE));
        host.hold("nmesh:vertex_tool", false);
        assertEquals(2, host.hud().size());
        assertEquals(4, Host.mixins().size());
    }

    /**
     * Three uses with the eye at (0.5, 65.6, 0.5) looking -z give three kinds of vertex. With
     * nothing in the way, the vertex is the point 3 blocks ahead at z -2.5, and its y comes out
     * 65.5 rather than the eye's 65.6. Once the block at (0,65,-2) exists, the vertex is the
     * centre of that block's face at z -1.0. While sneaking, it is the unrounded point 3 blocks
     * ahead, ignoring the block.
     */
    @Test
    void vertexToolPlacesSnappedAnchoredAndFreeVerticesAndMiddleClickSwitchesMeshes() {
        host.hold("nmesh:vertex_tool", false);
        host.eye(new Vec3(0.5, 65.6, 0.5));
        host.look(new Vec3(0, 0, -1));
        act(host::use);
        host.block(new BlockPos(0, 65, -2));
        act(host::use);
        host.sneak(true);
        act(host::use);
        EditableMesh first = onlyMesh();
        assertEquals("Mesh 1", first.name());
        assertEquals(List.of(new Vec3(0.5, 65.5, -2.5), new Vec3(0.5, 65.5, -1.0), new Vec3(0.5, 65.6, -2.5)), first.vertices());
        // The client mirror already holds all three vertices after the ticks in act.
        assertEquals(3, MeshClientState.mesh(first.id()).vertices().size());

        // Pick with nothing under the crosshair (looking straight up) finishes the current mesh
        // and starts a new, empty one.
        host.look(new Vec3(0, 1, 0));
        act(host::pick);
        assertEquals(2, state().meshes().size());
        assertEquals("Finished Mesh 1, started Mesh 2", lastMessage());
        // Looking back along -z, the ray meets the face-anchored vertex at z -1.0 before the two
        // at -2.5. Pick therefore selects index 1 and makes Mesh 1 current again.
        host.look(new Vec3(0, 0, -1));
        act(host::pick);
        assertEquals(first.id(), MeshClientState.editor().selectedMesh().orElseThrow());
        assertEquals(1, MeshClientState.editor().selectedVertex());
    }

    /**
     * Each tool removes its own unit. The mesh delete tool on LOWER_RIGHT drops triangle {0,1,2}'s
     * group. The meshmod vertex delete tool then removes corner 1, which no face uses by then. A
     * sneaking attack with the vertex delete tool removes the whole mesh, which also clears the
     * client mirror and the editor's selected mesh.
     */
    @Test
    void meshDeleteToolRemovesFaceGroupThenVertexThenWholeMesh() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:mesh_delete_tool", false);
        aimAndUse(LOWER_RIGHT);
        assertEquals(1, mesh.faces().size());
        host.hold("meshmod:vertex_delete_tool", false);
        aimAndUse(CORNERS.get(1));
        assertEquals(3, mesh.vertices().size());
        host.hold("nmesh:vertex_delete_tool", false);
        host.sneak(true);
        aim(CORNERS.get(0));
        act(host::attack);
        assertTrue(state().meshes().isEmpty());
        assertTrue(MeshClientState.meshes().isEmpty());
        assertTrue(MeshClientState.editor().selectedMesh().isEmpty());
    }

    /**
     * The fixture leaves the face tool in hand, with each triangle in its own group and neither
     * face rendered.
     */
    @Test
    void faceToolDraftsDeselectsCreatesAndDoubleClickDeletesFaces() {
        EditableMesh mesh = twoTriangleSquare();
        assertEquals(2, mesh.faces().stream().map(MeshFace::groupId).distinct().count());
        assertTrue(mesh.faces().stream().noneMatch(MeshFace::rendered));
        // Drafts corners 0 and 2. The attack while still aiming at corner 2 takes it out of the
        // draft, leaving [0], so pick refuses to close a one-vertex face.
        aimAndUse(CORNERS.get(0));
        aimAndUse(CORNERS.get(2));
        act(host::attack);
        assertEquals(List.of(0), MeshEditorService.session(host.serverPlayer()).faceDraft());
        act(host::pick);
        assertEquals("A face needs at least 3 vertices (1 selected)", lastMessage());

        // A sneaking attack on a face must come twice: both faces remain after the first, and the
        // second deletes the aimed one.
        host.sneak(true);
        aim(LOWER_RIGHT);
        act(host::attack);
        assertEquals(2, mesh.faces().size());
        act(host::attack);
        assertEquals(1, mesh.faces().size());
    }

    /**
     * Pick opens the texture screen. Clicking inside widget 2 fills the id box (widget 0) with the
     * first available texture. The apply button (widget 3) stays inactive for an id that matches
     * nothing. The short name stone resolves to minecraft:textures/block/stone.png, and applying
     * closes the screen and stores that id as the session's render texture.
     */
    @Test
    void renderToolPicksTextureAndTexturesFaceGroupThenWholeMesh() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:render_tool", false);
        act(host::pick);
        assertInstanceOf(MeshRendererScreen.class, host.client().screen);
        assertTrue(host.screenText().contains(MeshTextureCatalog.availableTextures().size() + " textures available"));
        host.click(2, host.widget(2).getX() + 10.0, host.widget(2).getY() + 10.0);
        assertEquals(MeshTextureCatalog.availableTextures().getFirst().toString(), ((EditBox) host.widget(0)).getValue());
        host.type(0, "nosuch");
        assertFalse(host.widget(3).active);
        host.type(0, "stone");
        act(() -> host.click(3, null, null));
        assertNull(host.client().screen);
        Identifier stone = Identifier.withDefaultNamespace("textures/block/stone.png");
        assertEquals(stone, MeshEditorService.session(host.serverPlayer()).renderTexture());

        // A plain use textures the aimed face group only; sneaking textures every face of the
        // mesh.
        aimAndUse(LOWER_RIGHT);
        assertEquals(1, mesh.faces().stream().filter(face -> face.rendered() && face.texture().equals(stone)).count());
        host.sneak(true);
        aimAndUse(LOWER_RIGHT);
        assertTrue(mesh.faces().stream().allMatch(face -> face.rendered() && face.texture().equals(stone)));
    }

    /**
     * Attack marks the aimed face group as collision, use clears it again, and a sneaking attack
     * marks every face. The last assert shows the change reached the client mirror.
     */
    @Test
    void collisionToolMarksAndClearsAGroupAndSneakMarksTheMesh() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:collision_tool", false);
        aim(LOWER_RIGHT);
        act(host::attack);
        assertEquals(1, mesh.faces().stream().filter(MeshFace::collision).count());
        act(host::use);
        assertTrue(mesh.faces().stream().noneMatch(MeshFace::collision));
        host.sneak(true);
        act(host::attack);
        assertTrue(mesh.faces().stream().allMatch(MeshFace::collision));
        assertTrue(MeshClientState.mesh(mesh.id()).faces().stream().allMatch(MeshFace::collision));
    }

    /**
     * Use on a face opens the settings screen. Clicking widgets 0 and 1, setting slider 2 to 0.5
     * and applying with widget 3 turns on slipperySlope and iceMode with slipperiness 0.5. This
     * affects the aimed group only, so the other triangle keeps DEFAULT.
     */
    @Test
    void collisionSettingsScreenAppliesSettingsToTheFaceGroup() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:collision_settings_tool", false);
        aimAndUse(LOWER_RIGHT);
        assertInstanceOf(MeshCollisionSettingsScreen.class, host.client().screen);
        host.click(0, null, null);
        host.click(1, null, null);
        host.slide(2, 0.5);
        act(() -> host.click(3, null, null));
        assertEquals("Collision settings applied to the face", lastMessage());
        List<CollisionMaterialSettings> materials = mesh.faces().stream().map(MeshFace::collisionMaterial).toList();
        assertTrue(materials.contains(CollisionMaterialSettings.DEFAULT));
        CollisionMaterialSettings applied = materials.stream().filter(m -> !m.equals(CollisionMaterialSettings.DEFAULT)).findFirst().orElseThrow();
        assertTrue(applied.slipperySlope() && applied.iceMode());
        assertEquals(0.5F, applied.slipperiness(), 0.01F);
    }

    /**
     * Makes the whole square solid, then puts the eye at y 66.12, which places the feet at 64.5
     * with the 1.62 eye height, and the box at z 0.5 to 1.1. Asked to move 1 block along -z, the
     * box meets the square at z 0 after 0.5, so the clipped z is -0.5. The calls run
     * prepareMovement, clipMovement, recordMovement, the same cycle the ice test in
     * MeshCollisionIndexTest relies on.
     */
    @Test
    void entityMovingIntoCollisionWallIsStoppedOnTheServer() {
        twoTriangleSquare();
        host.hold("nmesh:collision_tool", false);
        host.sneak(true);
        aim(LOWER_RIGHT);
        act(host::attack);
        host.eye(new Vec3(0.5, 66.12, 0.8));
        Vec3 prepared = MeshCollisionIndex.prepareMovement(host.serverPlayer(), new Vec3(0, 0, -1));
        Vec3 result = MeshCollisionIndex.clipMovement(level(), host.serverPlayer().getBoundingBox(), prepared);
        MeshCollisionIndex.recordMovement(host.serverPlayer(), result);
        assertEquals(-0.5, result.z, 1.0E-3);
    }

    /**
     * Two uses from eye points (-0.5, 64.5, 2.5) and (1.5, 66.5, 3.5) set opposite corners of the
     * selection box, which by the asserts encloses all four square corners. Pick opens the
     * selection screen, where widget 4, the typed name and widget 3 texture every face inside. A
     * second pick and widget 1 delete the enclosed vertices and report the counts.
     */
    @Test
    void selectionToolTexturesThenDeletesEverythingInsideTheBox() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:selection_tool", false);
        host.look(new Vec3(0, 0, -1));
        host.eye(new Vec3(-0.5, 64.5, 2.5));
        act(host::use);
        host.eye(new Vec3(1.5, 66.5, 3.5));
        act(host::use);
        act(host::pick);
        assertInstanceOf(SelectionToolScreen.class, host.client().screen);
        host.click(4, null, null);
        host.type(0, "stone");
        act(() -> host.click(3, null, null));
        assertTrue(mesh.faces().stream().allMatch(face -> face.rendered() && face.texture().getPath().equals("textures/block/stone.png")));
        act(host::pick);
        act(() -> host.click(1, null, null));
        assertEquals("Deleted 4 vertices in 1 meshes", lastMessage());
        assertTrue(mesh.vertices().isEmpty());
    }

    /**
     * The template tool used on the square captures it. The held item then carries a UUID
     * reference, and the data goes to nmesh_templates/<uuid>.dat in the world. A plain use places
     * a named copy where the player looks.
     */
    @Test
    void templateCapturesMeshIntoWorldFileAndPlacesCopiesAndDraftsAndMigratesOldItems() throws IOException {
        twoTriangleSquare();
        host.hold("nmesh:mesh_template", false);
        aimAndUse(CORNERS.get(0));
        ItemStack saved = host.serverPlayer().getMainHandItem();
        UUID reference = MeshTemplateData.referenceFromItem(saved).orElseThrow();
        assertTrue(Files.exists(world.resolve("nmesh_templates").resolve(reference + ".dat")));
        assertTrue(host.tooltip().contains("Template: Mesh 1"));
        host.eye(new Vec3(10.5, 65.5, 3));
        host.look(new Vec3(0, 0, -1));
        act(host::use);
        assertEquals("Mesh 1 Copy", lastMesh().name());

        // A sneaking use opens a draft at a placement point, and holding Shift+A for 90 ticks
        // turns it before the attack commits it. Vertex 1 then lands where transform puts template
        // vertex 1 at that placement with angles (0, 90, 0).
        host.sneak(true);
        act(host::use);
        assertTrue(MeshTemplateDraftState.active());
        Vec3 placement = MeshTemplateDraftState.placement();
        host.key("LEFT_SHIFT", true);
        host.key("A", true);
        host.tick(90);
        act(host::attack);
        MeshTemplateData template = MeshTemplateStorage.load(host.server(), reference).orElseThrow();
        Vec3 expected = MeshTemplateData.transform(template.relativeVertices().get(1), placement, 0, 90, 0);
        assertEquals(0.0, lastMesh().vertices().get(1).distanceTo(expected), 1.0E-6);

        // An item carrying the whole template under the nmesh_template custom data key is
        // converted on use: afterwards the embedded data is gone and the item points at a stored
        // file. The use also places a copy, giving 4 meshes: the original, the plain copy, the
        // drafted copy and this one.
        ItemStack legacy = new ItemStack(MeshItems.SAVED_MESH_TEMPLATE);
        CustomData.update(DataComponents.CUSTOM_DATA, legacy, tag -> tag.put("nmesh_template",
                MeshTemplateData.CODEC.encodeStart(NbtOps.INSTANCE, template).result().orElseThrow()));
        host.serverPlayer().setItemInHand(InteractionHand.MAIN_HAND, legacy);
        host.sneak(false);
        act(host::use);
        assertFalse(MeshTemplateData.hasLegacyEmbeddedData(legacy));
        assertTrue(MeshTemplateStorage.load(host.server(), MeshTemplateData.referenceFromItem(legacy).orElseThrow()).isPresent());
        assertEquals(4, state().meshes().size());
    }

    /**
     * Widget 0 takes a file path, widget 3 loads it and widget 4 imports. After a failed load the
     * screen shows the error and keeps import inactive. The triangle file has one material with
     * only a base colour and still reports 1 texture. Importing swaps the held item for a saved
     * template whose item model id is the name lowercased with the space as an underscore,
     * tri_angle. It also registers that model on the client, and the item places a copy named
     * after the model.
     */
    @Test
    void modelImportScreenLoadsGltfAndServerHandsOutSavedTemplateWithItsModel() throws IOException {
        Path model = triangleGltf("Tri Angle");
        Path notModel = Files.writeString(world.resolve("notes.glb"), "not a model");
        host.hold("nmesh:model_import_tool", true);
        act(host::use);
        assertInstanceOf(ModelImportScreen.class, host.client().screen);
        host.type(0, notModel.toString());
        act(() -> host.click(3, null, null));
        assertTrue(host.screenText().stream().anyMatch(line -> line.startsWith("Could not load the model: ")));
        assertFalse(host.widget(4).active);
        host.type(0, model.toString());
        act(() -> host.click(3, null, null));
        assertTrue(host.screenText().contains("Ready: 3 vertices, 1 triangles, 1 textures, 1 parts"));
        act(() -> host.click(4, null, null));
        assertEquals("Imported Tri Angle: 3 vertices, 1 triangles, 1 textures", lastMessage());
        ItemStack saved = host.serverPlayer().getMainHandItem();
        assertTrue(saved.is(MeshItems.SAVED_MESH_TEMPLATE));
        assertEquals(NeoMeshes.id("tri_angle"), saved.get(DataComponents.ITEM_MODEL));
        assertNotNull(ImportedItemModelRegistry.get(NeoMeshes.id("tri_angle")));
        host.eye(new Vec3(0.5, 65.6, 0.5));
        act(host::use);
        assertEquals("Tri Angle Copy", lastMesh().name());
    }

    /**
     * Puts a texture and an item model straight into the server's saved states, then rejoins so
     * the client receives them. The texture is then loaded in the texture manager, and the pack
     * from ImportedTextureResourcePack serves the same number of bytes. Drawing the item model
     * submits its one triangle as 4 vertices of the translucent entity type for that texture.
     */
    @Test
    void importedTexturesAndItemModelsReachTheClientAndAreDrawn() throws IOException {
        byte[] png = png();
        ImportedTextureAsset texture = new ImportedTextureAsset(
                Identifier.fromNamespaceAndPath("nmesh_imported", "textures/models/tri.png"), png);
        MeshFace face = new MeshFace(0, 1, 2, 0, 0, 1, 0, 0, 1, UUID.randomUUID(), true, texture.id(), false, CollisionMaterialSettings.DEFAULT);
        MeshTemplateData template = MeshTemplateData.imported("tri", CORNERS.subList(0, 3), List.of(), List.of(face));
        ImportedTextureState.get(host.server()).putAll(List.of(texture));
        ImportedItemModelState.get(host.server()).put(new ImportedItemModelAsset(NeoMeshes.id("tri"), template, 1.0F));
        host.rejoin();
        host.tick(1);

        assertNotNull(host.client().getTextureManager().getTexture(texture.id()));
        List<Pack> packs = new ArrayList<>();
        ImportedTextureResourcePack.addPack(packs::add);
        try (InputStream served = packs.getFirst().open().getResource(PackType.CLIENT_RESOURCES, texture.id()).get()) {
            assertEquals(png.length, served.readAllBytes().length);
        }
        ItemStackRenderState renderState = new ItemStackRenderState();
        ImportedItemModelRegistry.get(NeoMeshes.id("tri")).update(renderState, new ItemStack(MeshItems.SAVED_MESH_TEMPLATE));
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderState.submit(new PoseStack(), collector, 0xF000F0, 0, 0);
        assertEquals(Map.of(RenderTypes.entityTranslucent(texture.id()), 4), collector.vertexCounts());
        assertEquals(3, renderState.layers().getFirst().extents().length);
    }

    /**
     * No texture was chosen, so the rendered face uses oak planks. The one textured triangle
     * counts as 4 vertices under nmesh_mesh_depth_forward, and editor aids add text_see_through
     * vertices.
     */
    @Test
    void meshesSyncOnJoinAndDimensionChangeAndRenderWithTheirTextures() {
        EditableMesh mesh = twoTriangleSquare();
        host.hold("nmesh:render_tool", false);
        aimAndUse(LOWER_RIGHT);
        Map<RenderType, Integer> frame = host.render();
        RenderType meshType = frame.keySet().stream().filter(type -> type.name().equals("nmesh_mesh_depth_forward"))
                .findFirst().orElseThrow();
        assertEquals(List.of(Identifier.withDefaultNamespace("textures/block/oak_planks.png")),
                List.copyOf(meshType.setup().textures().values()));
        assertEquals(4, frame.get(meshType));
        assertTrue(aidVertices() > 0);

        // A mesh created in the Nether's state is the only one the client holds after switching
        // there. After switching back and rejoining, only the overworld mesh returns, still
        // textured.
        ServerLevel nether = host.server().getLevel(Level.NETHER);
        EditableMesh netherMesh = MeshWorldState.get(nether).create("Nether");
        host.dimension(Level.NETHER);
        host.tick(1);
        assertEquals(List.of(netherMesh.id()), MeshClientState.meshes().stream().map(EditableMesh::id).toList());
        host.dimension(Level.OVERWORLD);
        host.rejoin();
        host.tick(1);
        assertEquals(List.of(mesh.id()), MeshClientState.meshes().stream().map(EditableMesh::id).toList());
        assertTrue(MeshClientState.mesh(mesh.id()).faces().stream().anyMatch(MeshFace::rendered));
    }

    /**
     * The HUD lists the held tool and its controls, and shows nothing while a screen is open or
     * when the hand is empty.
     */
    @Test
    void hudShowsHeldToolAndHidesBehindScreensAndForOtherItems() {
        host.hold("nmesh:saved_mesh_template", false);
        assertEquals(List.of("Active tool: Saved Mesh Template",
                "Right-click: place copy | Sneak + right-click: precision draft"), host.hud());
        host.client().setScreen(new SelectionToolScreen(Identifier.withDefaultNamespace("textures/block/stone.png")));
        assertTrue(host.hud().isEmpty());
        host.close();
        host.serverPlayer().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(host.hud().isEmpty());
    }

    /**
     * A press of F4 toggles detail mode, seen after a tick, and detail mode draws fewer
     * text_see_through vertices than the normal view. The second press counts only because F4 is
     * released in between. Holding F1 turns detail mode on at once, with no tick, while the F4
     * toggle is off.
     */
    @Test
    void detailViewTogglesWithF4AndShowsWhileF1IsHeldDroppingEdges() {
        twoTriangleSquare();
        host.hold("nmesh:vertex_tool", false);
        int normal = aidVertices();
        host.key("F4", true);
        host.tick(1);
        assertTrue(MeshEditorVisibility.detailMode(host.client()));
        assertTrue(aidVertices() < normal);
        host.tick(1);
        host.key("F4", false);
        host.tick(1);
        host.key("F4", true);
        host.tick(1);
        assertFalse(MeshEditorVisibility.detailMode(host.client()));
        host.key("F1", true);
        assertTrue(MeshEditorVisibility.detailMode(host.client()));
        host.key("F1", false);
        host.key("F4", false);
    }

    /**
     * Saves a mesh, an imported texture, an item model with scale 2.0 and a template file, then
     * stops the host and starts a new one on the same directory. Each item is read back from the
     * new server and must match.
     */
    @Test
    void meshesImportedAssetsAndTemplatesSurviveARestart() throws IOException {
        EditableMesh mesh = twoTriangleSquare();
        byte[] png = png();
        ImportedTextureAsset texture = new ImportedTextureAsset(NeoMeshes.id("textures/models/x.png"), png);
        ImportedTextureState.get(host.server()).putAll(List.of(texture));
        MeshTemplateData template = MeshTemplateData.capture(mesh, 0).orElseThrow();
        ImportedItemModelState.get(host.server()).put(new ImportedItemModelAsset(NeoMeshes.id("square"), template, 2.0F));
        UUID reference = MeshTemplateStorage.store(host.server(), template);
        host.stop();

        host = Host.start(world);
        EditableMesh loaded = MeshWorldState.get(host.server().overworld()).get(mesh.id());
        assertEquals(mesh.vertices(), loaded.vertices());
        assertEquals(mesh.faces(), loaded.faces());
        assertTrue(ImportedTextureState.get(host.server()).contains(texture.id()));
        assertEquals(2.0F, ImportedItemModelState.get(host.server()).assets().iterator().next().itemScale());
        assertEquals(template.relativeVertices(), MeshTemplateStorage.load(host.server(), reference).orElseThrow().relativeVertices());
    }

    /** Places the four corners with the vertex tool and makes two triangle faces with the face tool. */
    private EditableMesh twoTriangleSquare() {
        // Sneaking makes the vertex tool place free vertices 3 blocks ahead of the eye. With the
        // eye 3 blocks in front of each corner looking -z, the vertex lands exactly on it: eye (1,
        // 66, 3) gives vertex (1, 66, 0). Corners are placed in list order, so vertex indices
        // equal CORNERS indices.
        host.hold("nmesh:vertex_tool", false);
        host.sneak(true);
        host.look(new Vec3(0, 0, -1));
        for (Vec3 corner : CORNERS) {
            host.eye(corner.add(0, 0, 3));
            act(host::use);
        }
        host.sneak(false);
        host.hold("nmesh:face_tool", false);
        // Each triangle is drafted by using on its three corners, and pick closes the draft into a
        // face in its own group.
        for (int[] triangle : new int[][] {{0, 1, 2}, {0, 2, 3}}) {
            for (int corner : triangle) {
                aimAndUse(CORNERS.get(corner));
            }
            act(host::pick);
        }
        return onlyMesh();
    }

    /**
     * Runs one input and then one host tick; every state read in the tests happens after that
     * tick.
     */
    private void act(Runnable action) {
        action.run();
        host.tick(1);
    }

    /**
     * The look vector is target minus EYE and is not normalized: corner 0 gives (-0.5, -0.5, -3).
     */
    private void aim(Vec3 target) {
        host.eye(EYE);
        host.look(target.subtract(EYE));
    }

    private void aimAndUse(Vec3 target) {
        aim(target);
        act(host::use);
    }

    private ServerLevel level() {
        return host.serverPlayer().level();
    }

    private MeshWorldState state() {
        return MeshWorldState.get(level());
    }

    /**
     * Fails the test unless exactly one mesh exists, then returns it.
     */
    private EditableMesh onlyMesh() {
        assertEquals(1, state().meshes().size());
        return state().meshes().iterator().next();
    }

    /**
     * Last mesh in the iteration order of meshes(), copied to a list so getLast can be used.
     */
    private EditableMesh lastMesh() {
        return List.copyOf(state().meshes()).getLast();
    }

    /**
     * Latest overlay message sent to the server player; getLast throws if none was sent.
     */
    private String lastMessage() {
        return host.serverPlayer().overlayMessages().getLast();
    }

    /**
     * Renders one frame and sums the vertices of render types named text_see_through, as a measure
     * of the editor aids drawn.
     */
    private int aidVertices() {
        return host.render().entrySet().stream().filter(entry -> entry.getKey().name().equals("text_see_through"))
                .mapToInt(Map.Entry::getValue).sum();
    }

    /**
     * Builds a single-triangle glTF with positions (0,0,0), (1,0,0) and (0,1,0) as 9 little-endian
     * floats, 36 bytes in all, embedded as a base64 data URI; componentType 5126 is glTF's FLOAT.
     * The file is named after the given model name and written into the world directory.
     */
    private Path triangleGltf(String name) throws IOException {
        ByteBuffer positions = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}) {
            positions.putFloat(value);
        }
        String json = """
                {"asset": {"version": "2.0"}, "scenes": [{"nodes": [0]}], "nodes": [{"mesh": 0}],
                 "meshes": [{"primitives": [{"attributes": {"POSITION": 0}, "material": 0}]}],
                 "materials": [{"pbrMetallicRoughness": {"baseColorFactor": [1, 0, 0, 1]}}],
                 "accessors": [{"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC3"}],
                 "bufferViews": [{"buffer": 0, "byteLength": 36}],
                 "buffers": [{"byteLength": 36, "uri": "data:application/octet-stream;base64,%s"}]}
                """.formatted(Base64.getEncoder().encodeToString(positions.array()));
        return Files.writeString(world.resolve(name + ".gltf"), json);
    }

    /**
     * Encodes a blank 2x2 ARGB image as PNG bytes for texture assets; callers compare served byte
     * counts against this array's length.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
