package com.fenveza.nmesh.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches RenderType's factory, so the mod can build its own mesh render types. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    /**
     * Mixin replaces this body with the invoker; a host that applies no mixins reaches the factory
     * directly.
     */
    @Invoker("create")
    static RenderType nmesh$create(String name, RenderSetup setup) {
        return RenderType.create(name, setup);
    }
}
