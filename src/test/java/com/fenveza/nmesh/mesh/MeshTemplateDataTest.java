/*
 * Covers template data: how its codec clamps out-of-range values, the rotation order of transform,
 * capturing a mesh relative to one vertex and instantiating independent copies, and reading
 * templates embedded in item custom data under two keys before storeReference replaces them with
 * an id and a name.
 */
package com.fenveza.nmesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.MeshItems;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

final class MeshTemplateDataTest {
    private static final List<Vec3> POINTS = List.of(new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(0, 0, 1), new Vec3(2, 0.5, 1));

    /**
     * Collision resolution 100 and the given origin index are written unclamped so the codec's
     * limits show after a round trip.
     */
    private static MeshTemplateData template(String name, List<Vec3> vertices, int originVertex) {
        return new MeshTemplateData(name, vertices, List.of(), List.of(), MeshRenderSettings.DEFAULT, 100, 0.075F, originVertex);
    }

    private static Tag encode(MeshTemplateData data) {
        return MeshTemplateData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow(IllegalStateException::new);
    }

    private static MeshTemplateData roundTrip(MeshTemplateData data) {
        return MeshTemplateData.CODEC.parse(NbtOps.INSTANCE, encode(data)).getOrThrow(IllegalStateException::new);
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1.0E-9, actual::toString);
    }

    @Test
    void codecClampsNameOriginVertexAndCollisionResolution() {
        String longName = "n".repeat(100) + "m".repeat(100);
        MeshTemplateData decoded = roundTrip(template(longName, POINTS, 10));
        // Decoding keeps the first 128 characters of the name, pulls origin 10 down to 4, the last
        // of the five vertices, and caps resolution 100 at 32; the vertices come back unchanged.
        assertEquals(longName.substring(0, 128), decoded.sourceName());
        assertEquals(4, decoded.originVertex());
        assertEquals(32, decoded.collisionResolution());
        assertEquals(POINTS, decoded.relativeVertices());

        // A negative origin, or any origin with no vertices, decodes as -1.
        assertEquals(-1, roundTrip(template("Mesh", POINTS, -5)).originVertex());
        assertEquals(-1, roundTrip(template("Mesh", List.of(), 0)).originVertex());
    }

    @Test
    void transformAppliesPitchThenYawThenRollAroundTheOrigin() {
        Vec3 origin = new Vec3(10, 20, 30);
        // The third angle turns +y toward +z, the fourth turns +x toward -z and the fifth turns +x
        // toward +y, each by 90 degrees about origin.
        assertVec(new Vec3(10, 20, 29), MeshTemplateData.transform(new Vec3(1, 0, 0), origin, 0, 90, 0));
        assertVec(new Vec3(10, 20, 31), MeshTemplateData.transform(new Vec3(0, 1, 0), origin, 90, 0, 0));
        assertVec(new Vec3(10, 21, 30), MeshTemplateData.transform(new Vec3(1, 0, 0), origin, 0, 0, 90));
        // With the third and fourth both 90, +y first goes to +z and then to +x, so the third
        // rotation is applied before the fourth.
        assertVec(new Vec3(11, 20, 30), MeshTemplateData.transform(new Vec3(0, 1, 0), origin, 90, 90, 0));
    }

    @Test
    void captureByVertexIsRelativeToItAndInstancesGetFreshGroupsKeptTogether() {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Source");
        POINTS.forEach(mesh::addVertex);
        mesh.addPolygonFace(List.of(0, 1, 2, 3));
        mesh.addFace(2, 1, 4);
        // Index 5 is past the five vertices, so there is nothing to capture.
        assertTrue(MeshTemplateData.capture(mesh, 5).isEmpty());

        MeshTemplateData data = MeshTemplateData.capture(mesh, 1).orElseThrow();
        assertEquals(1, data.originVertex());
        // Each vertex is stored minus vertex 1 at (1, 0, 0), which therefore becomes zero.
        assertEquals(List.of(new Vec3(-1, 0, 0), Vec3.ZERO, new Vec3(0, 0, 1), new Vec3(-1, 0, 1), new Vec3(1, 0.5, 1)), data.relativeVertices());

        Vec3 target = new Vec3(5, 64, -3);
        // With zero rotations each instance's vertices are the target plus the relative offsets.
        EditableMesh first = data.instantiate(UUID.randomUUID(), "Copy", target, 0, 0, 0);
        EditableMesh second = data.instantiate(UUID.randomUUID(), "Copy", target, 0, 0, 0);
        assertEquals(data.relativeVertices().stream().map(target::add).toList(), first.vertices());
        assertEquals(mesh.edges(), first.edges());
        List<UUID> groups = first.faces().stream().map(MeshFace::groupId).toList();
        // The two square triangles keep a shared group and the triangle its own, but each instance
        // draws new group and vertex ids, matching neither the source nor the other copy.
        assertEquals(groups.get(0), groups.get(1));
        assertNotEquals(groups.get(0), groups.get(2));
        assertTrue(groups.stream().noneMatch(mesh::hasFaceGroup));
        assertTrue(groups.stream().noneMatch(second::hasFaceGroup));
        assertTrue(first.vertexIds().stream().noneMatch(mesh.vertexIds()::contains));
    }

    @Test
    void legacyEmbeddedTemplateIsReadAndReplacedByReference() {
        // Initialises the mod's items before any stack of MESH_TEMPLATE is built.
        MeshItems.initialize();
        MeshTemplateData data = template("Arch", POINTS, 0);
        ItemStack empty = new ItemStack(MeshItems.MESH_TEMPLATE);
        assertFalse(MeshTemplateData.hasLegacyEmbeddedData(empty));
        assertEquals(Optional.empty(), MeshTemplateData.legacyFromItem(empty));

        ItemStack older = new ItemStack(MeshItems.MESH_TEMPLATE);
        // Data under the meshmod_template key is still read back as an embedded template.
        CustomData.update(DataComponents.CUSTOM_DATA, older, tag -> tag.put("meshmod_template", encode(data)));
        assertEquals(roundTrip(data), MeshTemplateData.legacyFromItem(older).orElseThrow());

        ItemStack stack = new ItemStack(MeshItems.MESH_TEMPLATE);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put("nmesh_template", encode(data)));
        // Data under nmesh_template counts as legacy embedded data and decodes to the same clamped
        // template as a codec round trip.
        assertTrue(MeshTemplateData.hasLegacyEmbeddedData(stack));
        assertEquals(roundTrip(data), MeshTemplateData.legacyFromItem(stack).orElseThrow());

        UUID reference = UUID.randomUUID();
        // Afterwards the stack holds only the reference and the name with its surrounding spaces
        // trimmed; the older stack likewise reports no embedded data once a reference is stored.
        MeshTemplateData.storeReference(stack, reference, "  Arch  ");
        assertFalse(MeshTemplateData.hasLegacyEmbeddedData(stack));
        assertEquals(Optional.empty(), MeshTemplateData.legacyFromItem(stack));
        assertEquals(Optional.of(reference), MeshTemplateData.referenceFromItem(stack));
        assertEquals(Optional.of("Arch"), MeshTemplateData.nameFromItem(stack));
        MeshTemplateData.storeReference(older, reference, "Arch");
        assertFalse(MeshTemplateData.hasLegacyEmbeddedData(older));
    }
}
