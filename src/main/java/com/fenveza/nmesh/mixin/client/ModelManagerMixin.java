/*
 * Gives imported models priority over the game's baked item models, which are still used for any
 * id the registry does not know.
 */
package com.fenveza.nmesh.mixin.client;

import com.fenveza.nmesh.client.ImportedItemModelRegistry;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers item-model lookups for imported models before the baked models. */
@Mixin(ModelManager.class)
public abstract class ModelManagerMixin {
    /**
     * At HEAD and cancellable, so setting a return value skips the baked-model lookup entirely.
     */
    @Inject(method = "getItemModel", at = @At("HEAD"), cancellable = true)
    private void nmesh$importedItemModel(Identifier id, CallbackInfoReturnable<ItemModel> info) {
        ItemModel imported = ImportedItemModelRegistry.get(id);
        // Null means the id is not an imported model, so the original method continues unchanged.
        if (imported != null) {
            info.setReturnValue(imported);
        }
    }
}
