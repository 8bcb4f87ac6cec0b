/*
 * Collision material flags and a slipperiness factor, with a codec. Each field is optional and
 * defaults to the DEFAULT value, so an empty map decodes to DEFAULT. The codec does not check the
 * range of slipperiness; sanitized() clamps it.
 */
package com.fenveza.nmesh.mesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record CollisionMaterialSettings(
    boolean slipperySlope,
    boolean iceMode,
    float slipperiness
) {
    public static final CollisionMaterialSettings DEFAULT = new CollisionMaterialSettings(false, false, 0.0F);
    public static final Codec<CollisionMaterialSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.BOOL.optionalFieldOf("slippery_slope", false).forGetter(CollisionMaterialSettings::slipperySlope),
        Codec.BOOL.optionalFieldOf("ice_mode", false).forGetter(CollisionMaterialSettings::iceMode),
        Codec.FLOAT.optionalFieldOf("slipperiness", 0.0F).forGetter(CollisionMaterialSettings::slipperiness)
    ).apply(instance, CollisionMaterialSettings::new));

    /**
     * The flags pass through unchanged. Slipperiness is clamped to 0..1, so 1.5 becomes 1.0 and
     * -0.2 becomes 0.0.
     */
    public CollisionMaterialSettings sanitized() {
        return new CollisionMaterialSettings(
            this.slipperySlope,
            this.iceMode,
            Math.clamp(this.slipperiness, 0.0F, 1.0F)
        );
    }
}
