package com.fenveza.nmesh.client;

import com.fenveza.nmesh.modelimport.ImportedItemModelAsset;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

/**
 * Item model of one imported mesh. The renderer fits the geometry once, and every stack using the
 * model draws through it.
 */
final class ImportedMeshItemModel implements ItemModel {
    private final ImportedMeshSpecialRenderer renderer;

    ImportedMeshItemModel(ImportedItemModelAsset asset) {
        this.renderer = new ImportedMeshSpecialRenderer(asset.template(), asset.itemScale());
    }

    @Override
    public void update(ItemStackRenderState renderState, ItemStack stack) {
        ItemStackRenderState.LayerRenderState layer = renderState.newLayer();
        layer.setupSpecialModel(renderer);
        layer.setExtents(renderer::extents);
    }
}
