/*
 * Serializable pair of vertex indices with a membership test and an index shift for when a vertex
 * is deleted.
 */
package com.fenveza.nmesh.mesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Undirected topology edge between two indices in {@link EditableMesh#vertices()}. */
public record MeshEdge(int a, int b) {
   public static final Codec<MeshEdge> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.INT.fieldOf("a").forGetter(MeshEdge::a),
      Codec.INT.fieldOf("b").forGetter(MeshEdge::b)
   ).apply(instance, MeshEdge::new));

   public boolean contains(int vertex) {
      return this.a == vertex || this.b == vertex;
   }

   /**
    * Indices above removedIndex drop by one, so removing 2 turns (1,3) into (1,2). An edge that
    * holds removedIndex keeps it, so such edges must be discarded first, using contains.
    */
   public MeshEdge remapAfterRemoval(int removedIndex) {
      return new MeshEdge(
         this.a > removedIndex ? this.a - 1 : this.a,
         this.b > removedIndex ? this.b - 1 : this.b
      );
   }
}
