/*
 * Registers the mod's creative-mode tab under a key made with NeoMeshes.id, with a translatable
 * title, a vertex-tool icon and a fixed list of tool items. The icon and display lambdas run
 * later, when the tab is built for display, and read the item fields from MeshItems at that time.
 */
package com.fenveza.nmesh;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class MeshCreativeTab {
    /**
     * Resolves to nmesh:main in the creative-tab registry.
     */
    private static final ResourceKey<CreativeModeTab> KEY = ResourceKey.create(Registries.CREATIVE_MODE_TAB, NeoMeshes.id("main"));

    private MeshCreativeTab() {
    }

    public static void initialize() {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, KEY, FabricCreativeModeTab.builder()
                .title(Component.translatable("itemGroup.nmesh.main"))
                .icon(() -> new ItemStack(MeshItems.VERTEX_TOOL))
                .displayItems((parameters, output) -> {
                    // Items appear in the order they are accepted. VERTEX_DELETE_TOOL,
                    // SAVED_MESH_TEMPLATE and every legacy meshmod item are left out, so none of
                    // them shows in this tab.
                    output.accept(MeshItems.VERTEX_TOOL);
                    output.accept(MeshItems.MESH_DELETE_TOOL);
                    output.accept(MeshItems.FACE_TOOL);
                    output.accept(MeshItems.RENDER_TOOL);
                    output.accept(MeshItems.COLLISION_TOOL);
                    output.accept(MeshItems.COLLISION_SETTINGS_TOOL);
                    output.accept(MeshItems.MESH_TEMPLATE);
                    output.accept(MeshItems.MODEL_IMPORT_TOOL);
                    output.accept(MeshItems.SELECTION_TOOL);
                })
                .build());
    }
}
