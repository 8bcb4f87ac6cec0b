/*
 * Checks the limits that ImportedItemModelState enforces: at most MAX_MODELS assets and at most
 * MAX_TOTAL_VERTICES vertices across all of them. A refused put must leave the assets, their order
 * and the dirty flag untouched, and replacing an existing id keeps its position. Loading through
 * the saved-data codec drops assets with invalid ids and stops at the first asset that would break
 * the vertex budget.
 */
package com.fenveza.nmesh.modelimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenveza.nmesh.mesh.MeshTemplateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class ImportedItemModelStateTest {
    /**
     * Eight assets of this size add up to the whole vertex budget that is asserted below.
     */
    private static final int FULL = 16_384;

    @Test
    void putRefusesNewModelsOverTheCapButReplacesExistingOnes() {
        ImportedItemModelState state = new ImportedItemModelState();
        for (int i = 0; i < ImportedItemModelAsset.MAX_MODELS; i++) {
            state.put(asset("model" + i, 1));
        }

        // A new id beyond the count cap throws and leaves no trace.
        assertThrows(IllegalArgumentException.class, () -> state.put(asset("extra", 1)));
        assertEquals(ImportedItemModelAsset.MAX_MODELS, state.assets().size());
        assertFalse(ids(state).contains(ImportedItemModelAsset.idForName("extra")));
        // An existing id is replaced even at the cap, and the replacement takes the first slot
        // that the old asset held.
        ImportedItemModelAsset replacement = asset("model0", 2);
        state.put(replacement);
        assertEquals(ImportedItemModelAsset.MAX_MODELS, state.assets().size());
        assertSame(replacement, List.copyOf(state.assets()).getFirst());
    }

    @Test
    void putRestoresThePreviousStateWhenGeometryOverflows() {
        ImportedItemModelState state = new ImportedItemModelState();
        ImportedItemModelAsset small = asset("small", 1);
        state.put(small);
        // 1 + 7 × 16384 + 16383 = 131072, which fills the vertex budget exactly.
        for (int i = 0; i < 7; i++) {
            state.put(asset("full" + i, FULL));
        }
        state.put(asset("last", FULL - 1));
        assertEquals(ImportedItemModelAsset.MAX_TOTAL_VERTICES, state.totalVertices());
        List<Identifier> before = ids(state);
        // The dirty flag is cleared so the test can show that a refused put does not set it.
        state.setDirty(false);

        // Replacing the 1-vertex asset with a 2-vertex one would reach 131073, so even a
        // replacement is refused. A new 1-vertex asset is refused as well.
        assertThrows(IllegalArgumentException.class, () -> state.put(asset("small", 2)));
        assertThrows(IllegalArgumentException.class, () -> state.put(asset("new", 1)));
        assertEquals(before, ids(state));
        // The original asset is still first, so the refused replacement neither removed it nor
        // moved it.
        assertSame(small, List.copyOf(state.assets()).getFirst());
        assertFalse(state.isDirty());
    }

    @Test
    void loadingSkipsInvalidIdsAndStopsAtTheFirstAssetThatOverflows() {
        // Both ids are invalid, one for its namespace and one for its leading underscore, so
        // loading skips them.
        List<ImportedItemModelAsset> saved = new ArrayList<>(List.of(
            asset(Identifier.parse("minecraft:crate"), 1),
            asset(Identifier.parse("nmesh:_crate"), 1)));
        for (int i = 0; i < 7; i++) {
            saved.add(asset("full" + i, FULL));
        }
        // 7 × 16384 + 16383 = 131071. Adding the 2-vertex asset would overflow, so loading stops
        // there. The 1-vertex asset after it would have fit, yet it is dropped too.
        saved.add(asset("almost", FULL - 1));
        saved.add(asset("overflow", 2));
        saved.add(asset("late", 1));
        CompoundTag data = new CompoundTag();
        data.put("models", ImportedItemModelAsset.CODEC.listOf().encodeStart(NbtOps.INSTANCE, saved)
            .getOrThrow(IllegalStateException::new));

        ImportedItemModelState loaded = ImportedItemModelState.TYPE.codec().parse(NbtOps.INSTANCE, data)
            .getOrThrow(IllegalStateException::new);

        // Indices 2 to 9 are the seven full assets and the 16383-vertex one.
        assertEquals(saved.subList(2, 10).stream().map(ImportedItemModelAsset::id).toList(), ids(loaded));
    }

    private static List<Identifier> ids(ImportedItemModelState state) {
        return state.assets().stream().map(ImportedItemModelAsset::id).toList();
    }

    private static ImportedItemModelAsset asset(String name, int vertices) {
        return asset(ImportedItemModelAsset.idForName(name), vertices);
    }

    private static ImportedItemModelAsset asset(Identifier id, int vertices) {
        // Only the vertex count matters here, so every vertex is the origin and the template takes
        // its name from the id path.
        return new ImportedItemModelAsset(id, MeshTemplateData.imported(id.getPath(),
            Collections.nCopies(vertices, Vec3.ZERO), List.of(), List.of()), 1.0F);
    }
}
