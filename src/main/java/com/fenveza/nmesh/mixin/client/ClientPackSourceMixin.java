/*
 * Adds the imported-model texture pack to the client's pack list, so those textures can be loaded
 * as resources.
 */
package com.fenveza.nmesh.mixin.client;

import com.fenveza.nmesh.client.ImportedTextureResourcePack;

import java.util.function.Consumer;

import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offers the imported-model texture pack among the client's built-in packs. */
@Mixin(ClientPackSource.class)
public abstract class ClientPackSourceMixin {
    /**
     * TAIL runs after loadPacks has already offered its built-in packs, so this pack is offered to
     * the same consumer last.
     */
    @Inject(method = "loadPacks", at = @At("TAIL"))
    private void nmesh$addImportedModelPack(Consumer<Pack> consumer, CallbackInfo info) {
        ImportedTextureResourcePack.addPack(consumer);
    }
}
