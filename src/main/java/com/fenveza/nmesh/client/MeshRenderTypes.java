/*
 * Creates and caches one RenderType per combination of resolved texture, translucency and
 * sidedness for drawing meshes. Each type uses an entity pipeline, lightmap, overlay, crumbling
 * and outline support. Each also shares a layering transform that depthPrecedenceLayer hands out.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.mixin.client.RenderTypeAccessor;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class MeshRenderTypes {
    private static final Map<Key, RenderType> CACHE = new HashMap<>();
    private static final LayeringTransform DEPTH_PRECEDENCE = LayeringTransform.VIEW_OFFSET_Z_LAYERING_FORWARD;

    private MeshRenderTypes() {
    }

    public static RenderType mesh(MeshRenderSettings settings, Identifier requestedTexture) {
        // Resolving before building the key lets different requested ids that resolve to one
        // texture share a cache entry.
        Identifier texture = MeshTextureResolver.resolve(requestedTexture);
        // Only the translucent flag enters the key, not alpha itself. Alphas of 0.5 and 0.8 share
        // one type, while 0.999 or above counts as opaque.
        Key key = new Key(texture, settings.alpha() < 0.999F, settings.doubleSided());
        return CACHE.computeIfAbsent(key, MeshRenderTypes::create);
    }

    public static LayeringTransform depthPrecedenceLayer() {
        return DEPTH_PRECEDENCE;
    }

    private static RenderType create(Key key) {
        // Double-sided meshes take the non-culling pipeline, and single-sided ones take the _CULL
        // variant.
        RenderPipeline pipeline = key.translucent
                ? (key.doubleSided ? RenderPipelines.ENTITY_TRANSLUCENT : RenderPipelines.ENTITY_TRANSLUCENT_CULL)
                : (key.doubleSided ? RenderPipelines.ENTITY_CUTOUT : RenderPipelines.ENTITY_CUTOUT_CULL);
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", key.texture)
                .useLightmap()
                .useOverlay()
                .affectsCrumbling()
                .setLayeringTransform(DEPTH_PRECEDENCE)
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE);
        // Only translucent types sort their geometry on upload.
        if (key.translucent) {
            setup.sortOnUpload();
        }
        return RenderTypeAccessor.nmesh$create("nmesh_mesh_depth_forward", setup.createRenderSetup());
    }

    private record Key(Identifier texture, boolean translucent, boolean doubleSided) {
    }
}
