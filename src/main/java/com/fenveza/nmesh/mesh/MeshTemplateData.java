/*
 * Stores a mesh as a reusable template: vertex positions relative to an origin, plus edges, faces,
 * render settings and collision settings. Codec decoding, capture and imported all build through
 * decoded, which caps list sizes, clamps the numeric settings and the origin index, and truncates
 * the name. instantiate rotates and translates the vertices into a new EditableMesh and gives the
 * faces fresh group ids. The item helpers store a template id and name in an item's custom data,
 * and they can read or remove template data embedded directly in the item under either a current
 * or an older key. write and read carry a template over the network through the same codec.
 */
package com.fenveza.nmesh.mesh;

import com.fenveza.nmesh.NeoMeshes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public record MeshTemplateData(
   String sourceName,
   List<Vec3> relativeVertices,
   List<MeshEdge> edges,
   List<MeshFace> faces,
   MeshRenderSettings renderSettings,
   int collisionResolution,
   float collisionThickness,
   int originVertex
) {
   /**
    * Keys for template data embedded in an item; LEGACY_ITEM_TAG is only consulted when ITEM_TAG
    * is absent.
    */
   private static final String ITEM_TAG = "nmesh_template";
   private static final String LEGACY_ITEM_TAG = "meshmod_template";
   private static final String ITEM_REFERENCE_TAG = "nmesh_template_id";
   private static final String ITEM_NAME_TAG = "nmesh_template_name";
   /**
    * Length limit in Java chars, applied both to decoded names and to names stored on items.
    */
   private static final int MAX_NAME_LENGTH = 128;

   /**
    * Only "vertices" is required; the other defaults match the values imported uses.
    */
   public static final Codec<MeshTemplateData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.STRING.optionalFieldOf("source_name", "Mesh").forGetter(MeshTemplateData::sourceName),
      Vec3.CODEC.listOf().fieldOf("vertices").forGetter(MeshTemplateData::relativeVertices),
      MeshEdge.CODEC.listOf().optionalFieldOf("edges", List.of()).forGetter(MeshTemplateData::edges),
      MeshFace.CODEC.listOf().optionalFieldOf("faces", List.of()).forGetter(MeshTemplateData::faces),
      MeshRenderSettings.CODEC.optionalFieldOf("render", MeshRenderSettings.DEFAULT).forGetter(MeshTemplateData::renderSettings),
      Codec.INT.optionalFieldOf("collision_resolution", 8).forGetter(MeshTemplateData::collisionResolution),
      Codec.FLOAT.optionalFieldOf("collision_thickness", 0.075F).forGetter(MeshTemplateData::collisionThickness),
      Codec.INT.optionalFieldOf("origin_vertex", 0).forGetter(MeshTemplateData::originVertex)
   ).apply(instance, MeshTemplateData::decoded));

   private static MeshTemplateData decoded(
      String sourceName,
      List<Vec3> vertices,
      List<MeshEdge> edges,
      List<MeshFace> faces,
      MeshRenderSettings renderSettings,
      int collisionResolution,
      float collisionThickness,
      int originVertex
   ) {
      // Oversized input is cut down silently rather than rejected. Edges are allowed three times
      // the face limit.
      List<Vec3> vertexCopy = List.copyOf(vertices.stream().limit(EditableMesh.MAX_VERTICES).toList());
      List<MeshEdge> edgeCopy = List.copyOf(edges.stream().limit(EditableMesh.MAX_FACES * 3).toList());
      List<MeshFace> faceCopy = List.copyOf(faces.stream().limit(EditableMesh.MAX_FACES).toList());
      // -1 means no origin vertex. Otherwise the index is clamped, so origin 10 with 4 vertices
      // becomes 3.
      int safeOriginVertex = vertexCopy.isEmpty() || originVertex < 0
         ? -1
         : Math.clamp(originVertex, 0, vertexCopy.size() - 1);
      // Unlike sanitizeName, this does not strip whitespace or replace a blank name.
      String safeName = sourceName.length() <= MAX_NAME_LENGTH
         ? sourceName
         : sourceName.substring(0, MAX_NAME_LENGTH);
      return new MeshTemplateData(
         safeName,
         vertexCopy,
         edgeCopy,
         faceCopy,
         renderSettings.sanitized(),
         Math.clamp(collisionResolution, 2, 32),
         Math.clamp(collisionThickness, 0.01F, 0.5F),
         safeOriginVertex
      );
   }

   /**
    * The chosen vertex becomes (0,0,0) in template space. A null mesh or an index outside the
    * vertex list gives empty.
    */
   public static Optional<MeshTemplateData> capture(EditableMesh mesh, int originVertex) {
      if (mesh == null || originVertex < 0 || originVertex >= mesh.vertices().size()) {
         return Optional.empty();
      }
      return captureFromOrigin(mesh, mesh.vertices().get(originVertex), originVertex);
   }

   /**
    * Non-finite coordinates are rejected because subtracting them would make every relative vertex
    * non-finite.
    */
   public static Optional<MeshTemplateData> capture(EditableMesh mesh, Vec3 origin) {
      if (mesh == null || origin == null || !Double.isFinite(origin.x) || !Double.isFinite(origin.y)
         || !Double.isFinite(origin.z)) {
         return Optional.empty();
      }
      return captureFromOrigin(mesh, origin, -1);
   }

   /**
    * Uses default render settings, resolution 8, thickness 0.075 and no origin vertex, while still
    * passing through decoded's caps.
    */
   public static MeshTemplateData imported(
      String name,
      List<Vec3> relativeVertices,
      List<MeshEdge> edges,
      List<MeshFace> faces
   ) {
      return decoded(
         name,
         relativeVertices,
         edges,
         faces,
         MeshRenderSettings.DEFAULT,
         8,
         0.075F,
         -1
      );
   }

   /**
    * The render settings are sanitized again by decoded, and the name is truncated but not
    * stripped.
    */
   private static Optional<MeshTemplateData> captureFromOrigin(EditableMesh mesh, Vec3 origin, int originVertex) {
      List<Vec3> relativeVertices = mesh.vertices().stream()
         .map(vertex -> vertex.subtract(origin))
         .toList();
      return Optional.of(decoded(
         mesh.name(),
         relativeVertices,
         mesh.edges(),
         mesh.faces(),
         mesh.renderSettings(),
         mesh.collisionResolution(),
         mesh.collisionThickness(),
         originVertex
      ));
   }

   /**
    * Angles are in degrees and applied through transform. Faces that share a group in the template
    * still share one in the new mesh, but under a new random UUID, so separate instances never
    * share group ids with each other or with the template.
    */
   public EditableMesh instantiate(UUID id, String name, Vec3 assemblyOrigin, float pitch, float yaw, float roll) {
      List<Vec3> transformed = this.relativeVertices.stream()
         .map(vertex -> transform(vertex, assemblyOrigin, pitch, yaw, roll))
         .toList();
      Map<UUID, UUID> groupMap = new HashMap<>();
      List<MeshFace> independentFaces = new ArrayList<>(this.faces.size());
      for (MeshFace face : this.faces) {
         UUID group = groupMap.computeIfAbsent(face.groupId(), ignored -> UUID.randomUUID());
         independentFaces.add(face.withGroupId(group));
      }
      return EditableMesh.fromTemplate(
         id,
         name,
         transformed,
         this.edges,
         independentFaces,
         this.renderSettings,
         this.collisionResolution,
         this.collisionThickness
      );
   }

   /**
    * Rotates about X by pitch, then Y by yaw, then Z by roll, and only then adds the origin. With
    * yaw 90, (1,0,0) becomes (0,0,-1) up to rounding, because x2 = z1·1 = 0 and z2 = -1·1 = -1.
    */
   public static Vec3 transform(Vec3 relativeVertex, Vec3 assemblyOrigin, float pitch, float yaw, float roll) {
      double rx = Math.toRadians(pitch);
      double ry = Math.toRadians(yaw);
      double rz = Math.toRadians(roll);

      double x = relativeVertex.x;
      double y = relativeVertex.y;
      double z = relativeVertex.z;

      double cosX = Math.cos(rx);
      double sinX = Math.sin(rx);
      double y1 = y * cosX - z * sinX;
      double z1 = y * sinX + z * cosX;

      double cosY = Math.cos(ry);
      double sinY = Math.sin(ry);
      double x2 = x * cosY + z1 * sinY;
      double z2 = -x * sinY + z1 * cosY;

      double cosZ = Math.cos(rz);
      double sinZ = Math.sin(rz);
      double x3 = x2 * cosZ - y1 * sinZ;
      double y3 = x2 * sinZ + y1 * cosZ;

      return assemblyOrigin.add(x3, y3, z2);
   }

   /**
    * A stack with no custom data gives empty; otherwise the reference is read from a copy of the
    * tag.
    */
   public static Optional<UUID> referenceFromItem(ItemStack stack) {
      CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
      if (customData == null) {
         return Optional.empty();
      }

      return referenceFromTag(customData.copyTag());
   }

   static Optional<UUID> referenceFromTag(CompoundTag tag) {
      // An absent key gives empty without logging; only a malformed UUID string is logged.
      String referenceString = tag.getStringOr(ITEM_REFERENCE_TAG, "");
      if (referenceString.isEmpty()) {
         return Optional.empty();
      }
      try {
         return Optional.of(UUID.fromString(referenceString));
      } catch (IllegalArgumentException exception) {
         NeoMeshes.LOGGER.warn("Saved Mesh Template has an invalid template reference: {}", referenceString);
         return Optional.empty();
      }
   }

   public static Optional<String> nameFromItem(ItemStack stack) {
      CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
      if (customData == null) {
         return Optional.empty();
      }
      return nameFromTag(customData.copyTag());
   }

   static Optional<String> nameFromTag(CompoundTag tag) {
      // A blank name counts as absent; any other name is truncated to MAX_NAME_LENGTH.
      String explicitName = tag.getStringOr(ITEM_NAME_TAG, "").strip();
      return explicitName.isEmpty() ? Optional.empty() : Optional.of(sanitizeName(explicitName));
   }

   /** Reads template data embedded directly in the item's custom data. */
   public static Optional<MeshTemplateData> legacyFromItem(ItemStack stack) {
      CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
      if (customData == null) {
         return Optional.empty();
      }

      CompoundTag root = customData.copyTag();
      // ITEM_TAG wins when both keys are present.
      Tag encoded = root.get(ITEM_TAG);
      if (encoded == null) {
         encoded = root.get(LEGACY_ITEM_TAG);
      }
      if (encoded == null) {
         return Optional.empty();
      }

      // resultOrPartial logs the error and still returns a partially decoded template when one is
      // available.
      return CODEC.parse(NbtOps.INSTANCE, encoded)
         .resultOrPartial(error -> NeoMeshes.LOGGER.warn("Could not decode Mesh Template item: {}", error));
   }

   /**
    * Checks only that a key is present, not that its payload decodes.
    */
   public static boolean hasLegacyEmbeddedData(ItemStack stack) {
      CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
      if (customData == null) {
         return false;
      }
      CompoundTag root = customData.copyTag();
      return root.contains(ITEM_TAG) || root.contains(LEGACY_ITEM_TAG);
   }

   public static void storeReference(ItemStack stack, UUID templateId, String templateName) {
      CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> storeReferenceInTag(tag, templateId, templateName));
   }

   /**
    * Writing a reference removes the embedded payload under both keys, so afterwards
    * hasLegacyEmbeddedData is false and legacyFromItem returns empty. templateId must be non-null
    * because toString is called on it.
    */
   static void storeReferenceInTag(CompoundTag tag, UUID templateId, String templateName) {
      tag.putString(ITEM_REFERENCE_TAG, templateId.toString());
      tag.putString(ITEM_NAME_TAG, sanitizeName(templateName));
      tag.remove(ITEM_TAG);
      tag.remove(LEGACY_ITEM_TAG);
   }

   private static String sanitizeName(String supplied) {
      // Null or blank input becomes "Mesh"; the result is then truncated to MAX_NAME_LENGTH.
      String trimmed = supplied == null ? "" : supplied.strip();
      if (trimmed.isEmpty()) {
         trimmed = "Mesh";
      }
      return trimmed.length() <= MAX_NAME_LENGTH ? trimmed : trimmed.substring(0, MAX_NAME_LENGTH);
   }

   public void write(FriendlyByteBuf buf) {
      // Encoded through the NBT codec, so reading applies the same bounds as decoded item data.
      buf.writeWithCodec(NbtOps.INSTANCE, CODEC, this);
   }

   public static MeshTemplateData read(FriendlyByteBuf buf) {
      return buf.readWithCodecTrusted(NbtOps.INSTANCE, CODEC);
   }
}
