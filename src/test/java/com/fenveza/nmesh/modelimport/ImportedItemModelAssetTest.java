/*
 * Checks how ImportedItemModelAsset turns any name into an nmesh identifier path, and that validId
 * accepts only ids this mapping gives back unchanged.
 */
package com.fenveza.nmesh.modelimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.mesh.MeshTemplateData;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class ImportedItemModelAssetTest {
    @Test
    void idForNameMakesACanonicalPathFromAnyName() {
        // Letters are lowercased, each run of other characters becomes one underscore and dots
        // stay, so " My Model!.OBJ" gives "my_model_.obj" with no leading underscore.
        assertPath("my_model_.obj", " My Model!.OBJ");
        assertPath("a_b-c", "a !?# b-c");
        assertPath("hello", "__Hello");
        // The non-ASCII first letter leaves nothing behind, giving "bc".
        assertPath("bc", "\u00c4BC");
        assertPath("model", "model!!!");
        assertPath("a".repeat(128), "a".repeat(200));
        // 127 a's plus " b" reads as "a..._b", 129 characters. Cutting to 128 would leave a
        // trailing underscore, and that underscore does not survive.
        assertPath("a".repeat(127), "a".repeat(127) + " b");
        assertPath("...", "...");
        // Some names gain a "_model" suffix instead of being used as they are.
        assertPath("vertex_tool_model", "Vertex Tool");
        assertPath("saved_mesh_template_model", "saved_mesh_template");
        // Input with nothing usable left falls back to imported_model, and this includes the
        // dot-only names "." and "..". Three dots are kept.
        for (String name : new String[] {null, "", "  ", "!!", ".", ".."}) {
            assertPath("imported_model", name);
        }
    }

    @Test
    void validIdAcceptsOnlyNmeshIdsThatIdForNameReproduces() {
        assertTrue(asset("nmesh:crate_v2.final").validId());
        assertTrue(asset("nmesh:imported_model").validId());
        assertFalse(asset("minecraft:crate").validId());
        assertFalse(asset("nmesh_imported:crate").validId());
        // idForName never produces a leading underscore, a double underscore or a slash, so ids
        // with these are rejected.
        assertFalse(asset("nmesh:_crate").validId());
        assertFalse(asset("nmesh:a__b").validId());
        assertFalse(asset("nmesh:models/crate").validId());
        // This path is refused even though every one of its characters is allowed.
        assertFalse(asset("nmesh:face_tool").validId());
        assertFalse(asset("nmesh:.").validId());
    }

    private static void assertPath(String expected, String name) {
        assertEquals(Identifier.fromNamespaceAndPath("nmesh", expected), ImportedItemModelAsset.idForName(name), name);
    }

    private static ImportedItemModelAsset asset(String id) {
        return new ImportedItemModelAsset(Identifier.parse(id),
            MeshTemplateData.imported("Crate", List.of(Vec3.ZERO), List.of(), List.of()), 1.0F);
    }
}
