/*
 * Holds mesh-wide appearance: RGB color, alpha, texture, texture scale and offsets, and
 * double-sided and full-bright flags. The codec swaps in DEFAULT values for absent fields but does
 * not clamp them. sanitized() enforces the ranges and normalizeTexture. normalizeTexture expands
 * shorthand texture names into full texture paths.
 */
package com.fenveza.nmesh.mesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

public record MeshRenderSettings(
   int color,
   float alpha,
   Identifier texture,
   float textureScale,
   float textureOffsetU,
   float textureOffsetV,
   boolean doubleSided,
   boolean fullBright
) {
   public static final Identifier DEFAULT_TEXTURE = Identifier.withDefaultNamespace("textures/block/oak_planks.png");
   /**
    * White, fully opaque, oak planks at scale 1 with no offset, double-sided, and lit normally.
    */
   public static final MeshRenderSettings DEFAULT = new MeshRenderSettings(
      0xFFFFFF,
      1.0F,
      DEFAULT_TEXTURE,
      1.0F,
      0.0F,
      0.0F,
      true,
      false
   );

   public static final Codec<MeshRenderSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.INT.optionalFieldOf("color", DEFAULT.color).forGetter(MeshRenderSettings::color),
      Codec.FLOAT.optionalFieldOf("alpha", DEFAULT.alpha).forGetter(MeshRenderSettings::alpha),
      Identifier.CODEC.optionalFieldOf("texture", DEFAULT.texture).forGetter(MeshRenderSettings::texture),
      Codec.FLOAT.optionalFieldOf("texture_scale", DEFAULT.textureScale).forGetter(MeshRenderSettings::textureScale),
      Codec.FLOAT.optionalFieldOf("texture_offset_u", 0.0F).forGetter(MeshRenderSettings::textureOffsetU),
      Codec.FLOAT.optionalFieldOf("texture_offset_v", 0.0F).forGetter(MeshRenderSettings::textureOffsetV),
      Codec.BOOL.optionalFieldOf("double_sided", true).forGetter(MeshRenderSettings::doubleSided),
      Codec.BOOL.optionalFieldOf("full_bright", false).forGetter(MeshRenderSettings::fullBright)
   ).apply(instance, MeshRenderSettings::new));

   /**
    * The mask drops the top byte, so 0xFF112233 becomes 0x112233. Alpha never goes below 0.02,
    * scale stays within [0.01, 100], and each offset stays within ±1000.
    */
   public MeshRenderSettings sanitized() {
      return new MeshRenderSettings(
         this.color & 0xFFFFFF,
         Math.clamp(this.alpha, 0.02F, 1.0F),
         normalizeTexture(this.texture),
         Math.clamp(this.textureScale, 0.01F, 100.0F),
         Math.clamp(this.textureOffsetU, -1000.0F, 1000.0F),
         Math.clamp(this.textureOffsetV, -1000.0F, 1000.0F),
         this.doubleSided,
         this.fullBright
      );
   }

   /**
    * Keeps the namespace and rewrites only the path. A null identifier gives DEFAULT_TEXTURE,
    * "stone" becomes "textures/block/stone.png", "item/apple" becomes "textures/item/apple.png",
    * "entity/pig" becomes "textures/entity/pig.png", and "textures/x" becomes "textures/x.png".
    * Paths that already end in ".png" only gain the missing prefix.
    */
   public static Identifier normalizeTexture(Identifier identifier) {
      if (identifier == null) {
         return DEFAULT_TEXTURE;
      }

      String path = identifier.getPath();
      if (path.startsWith("textures/")) {
         if (!path.endsWith(".png")) {
            path += ".png";
         }
      } else if (path.startsWith("block/") || path.startsWith("item/")) {
         path = "textures/" + path + (path.endsWith(".png") ? "" : ".png");
      } else if (!path.contains("/")) {
         path = "textures/block/" + path + (path.endsWith(".png") ? "" : ".png");
      } else if (!path.endsWith(".png")) {
         path = "textures/" + path + ".png";
      }
      return Identifier.fromNamespaceAndPath(identifier.getNamespace(), path);
   }
}
