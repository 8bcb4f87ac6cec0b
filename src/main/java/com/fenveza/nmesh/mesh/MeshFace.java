/*
 * Holds a triangle face as three vertex indices plus per-corner UVs, a group UUID, a render flag,
 * a texture, and collision settings. The codec fills absent fields with defaults and builds faces
 * through decoded, which parses the group string and normalizes the texture and collision
 * material. Each with method returns a copy with one attribute changed, and withTexture also turns
 * rendering back on. remapAfterRemoval keeps indices consistent after a vertex is deleted from the
 * mesh's vertex list.
 */
package com.fenveza.nmesh.mesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public record MeshFace(
   int a,
   int b,
   int c,
   float uA,
   float vA,
   float uB,
   float vB,
   float uC,
   float vC,
   UUID groupId,
   boolean rendered,
   Identifier texture,
   boolean collision,
   CollisionMaterialSettings collisionMaterial
) {
   /**
    * The group is written as a string through groupId.toString(), so a face must have a non-null
    * groupId to be encoded.
    */
   public static final Codec<MeshFace> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.INT.fieldOf("a").forGetter(MeshFace::a),
      Codec.INT.fieldOf("b").forGetter(MeshFace::b),
      Codec.INT.fieldOf("c").forGetter(MeshFace::c),
      Codec.FLOAT.optionalFieldOf("ua", 0.0F).forGetter(MeshFace::uA),
      Codec.FLOAT.optionalFieldOf("va", 0.0F).forGetter(MeshFace::vA),
      Codec.FLOAT.optionalFieldOf("ub", 1.0F).forGetter(MeshFace::uB),
      Codec.FLOAT.optionalFieldOf("vb", 0.0F).forGetter(MeshFace::vB),
      Codec.FLOAT.optionalFieldOf("uc", 0.0F).forGetter(MeshFace::uC),
      Codec.FLOAT.optionalFieldOf("vc", 1.0F).forGetter(MeshFace::vC),
      Codec.STRING.optionalFieldOf("group", "").forGetter(face -> face.groupId.toString()),
      Codec.BOOL.optionalFieldOf("rendered", true).forGetter(MeshFace::rendered),
      Identifier.CODEC.optionalFieldOf("texture", MeshRenderSettings.DEFAULT_TEXTURE).forGetter(MeshFace::texture),
      Codec.BOOL.optionalFieldOf("collision", false).forGetter(MeshFace::collision),
      CollisionMaterialSettings.CODEC.optionalFieldOf("collision_material", CollisionMaterialSettings.DEFAULT)
         .forGetter(MeshFace::collisionMaterial)
   ).apply(instance, MeshFace::decoded));

   private static MeshFace decoded(
      int a,
      int b,
      int c,
      float uA,
      float vA,
      float uB,
      float vB,
      float uC,
      float vC,
      String groupId,
      boolean rendered,
      Identifier texture,
      boolean collision,
      CollisionMaterialSettings collisionMaterial
   ) {
      UUID parsedGroupId;
      // Any group string that UUID.fromString rejects gets a fresh random id, so each such face
      // lands in a group of its own.
      try {
         parsedGroupId = UUID.fromString(groupId);
      } catch (IllegalArgumentException exception) {
         parsedGroupId = UUID.randomUUID();
      }
      return new MeshFace(
         a,
         b,
         c,
         uA,
         vA,
         uB,
         vB,
         uC,
         vC,
         parsedGroupId,
         rendered,
         MeshRenderSettings.normalizeTexture(texture),
         collision,
         collisionMaterial.sanitized()
      );
   }

   /**
    * All three indices must lie in [0, vertexCount) and be pairwise distinct. With vertexCount 4,
    * (0,1,1) and (0,1,4) both fail.
    */
   public boolean isValidFor(int vertexCount) {
      return this.a >= 0 && this.b >= 0 && this.c >= 0
         && this.a < vertexCount && this.b < vertexCount && this.c < vertexCount
         && this.a != this.b && this.b != this.c && this.a != this.c;
   }

   public boolean contains(int vertex) {
      return this.a == vertex || this.b == vertex || this.c == vertex;
   }

   /**
    * Assigning a texture also sets rendered to true, so a hidden face becomes visible again.
    */
   public MeshFace withTexture(Identifier texture) {
      return new MeshFace(
         this.a,
         this.b,
         this.c,
         this.uA,
         this.vA,
         this.uB,
         this.vB,
         this.uC,
         this.vC,
         this.groupId,
         true,
         MeshRenderSettings.normalizeTexture(texture),
         this.collision,
         this.collisionMaterial
      );
   }

   public MeshFace withRendered(boolean rendered) {
      return new MeshFace(
         this.a, this.b, this.c, this.uA, this.vA, this.uB, this.vB, this.uC, this.vC,
         this.groupId, rendered, this.texture, this.collision, this.collisionMaterial
      );
   }

   public MeshFace withCollision(boolean collision) {
      return new MeshFace(
         this.a, this.b, this.c, this.uA, this.vA, this.uB, this.vB, this.uC, this.vC,
         this.groupId, this.rendered, this.texture, collision, this.collisionMaterial
      );
   }

   /**
    * Unlike the other copies, this one sanitizes its argument, matching what decoding does.
    */
   public MeshFace withCollisionMaterial(CollisionMaterialSettings collisionMaterial) {
      return new MeshFace(
         this.a, this.b, this.c, this.uA, this.vA, this.uB, this.vB, this.uC, this.vC,
         this.groupId, this.rendered, this.texture, this.collision, collisionMaterial.sanitized()
      );
   }

   /**
    * The group id is taken as given; instantiating a template relies on this to remap groups.
    */
   public MeshFace withGroupId(UUID groupId) {
      return new MeshFace(
         this.a, this.b, this.c, this.uA, this.vA, this.uB, this.vB, this.uC, this.vC,
         groupId, this.rendered, this.texture, this.collision, this.collisionMaterial
      );
   }

   /**
    * Same result as withTexture followed by withCollision, done in a single copy.
    */
   public MeshFace migrateLegacy(Identifier texture, boolean collision) {
      return new MeshFace(
         this.a,
         this.b,
         this.c,
         this.uA,
         this.vA,
         this.uB,
         this.vB,
         this.uC,
         this.vC,
         this.groupId,
         true,
         MeshRenderSettings.normalizeTexture(texture),
         collision,
         this.collisionMaterial
      );
   }

   /**
    * Uses the same shift rule as MeshEdge, so removing vertex 1 turns (0,2,3) into (0,1,2). A face
    * that holds removedIndex would keep it, so it must be removed beforehand.
    */
   public MeshFace remapAfterRemoval(int removedIndex) {
      return new MeshFace(
         remap(this.a, removedIndex),
         remap(this.b, removedIndex),
         remap(this.c, removedIndex),
         this.uA,
         this.vA,
         this.uB,
         this.vB,
         this.uC,
         this.vC,
         this.groupId,
         this.rendered,
         this.texture,
         this.collision,
         this.collisionMaterial
      );
   }

   private static int remap(int vertex, int removedIndex) {
      return vertex > removedIndex ? vertex - 1 : vertex;
   }
}
