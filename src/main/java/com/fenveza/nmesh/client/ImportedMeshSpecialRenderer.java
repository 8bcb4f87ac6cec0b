/*
 * Renders an imported mesh template as a special item model. The constructor fits the template's
 * vertices into the unit cube, drops faces that are hidden, invalid or of zero area, and groups
 * the remaining triangles by texture with one flat normal per face. submit sends one translucent
 * geometry batch per texture, and adds a glint pass of the same geometry when the stack is foiled.
 * getExtents reports every fitted vertex, including vertices that no rendered face uses.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.modelimport.ImportScale;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class ImportedMeshSpecialRenderer implements NoDataSpecialModelRenderer {
    private static final int WHITE = 0xFFFFFFFF;

    private record Vertex(Vec3 position, float u, float v, Vec3 normal) {
    }

    /**
     * Texture id to a flat vertex list, three entries per triangle.
     */
    private final Map<Identifier, List<Vertex>> batches;
    /**
     * All fitted vertex positions, computed once in the constructor.
     */
    private final Vector3fc[] extents;

    ImportedMeshSpecialRenderer(MeshTemplateData template, double requestedItemScale) {
        List<Vec3> source = template.relativeVertices();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 vertex : source) {
            minX = Math.min(minX, vertex.x);
            minY = Math.min(minY, vertex.y);
            minZ = Math.min(minZ, vertex.z);
            maxX = Math.max(maxX, vertex.x);
            maxY = Math.max(maxY, vertex.y);
            maxZ = Math.max(maxZ, vertex.z);
        }
        // size is the longest edge of the bounding box; for example, a 2×1×4 box gives 4. With no
        // vertices, the bounds stay infinite, size becomes negative infinity and fails the test
        // below.
        double size = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        double itemScale = ImportScale.normalize(requestedItemScale);
        // Maps the longest edge to 0.90 and then applies the item scale. For example, size 4 with
        // item scale 1 gives 0.225, so the 4-unit edge spans 0.9. When size is zero, tiny or not
        // finite, the item scale is used on its own.
        double scale = size > 1.0e-9 && Double.isFinite(size) ? (0.90D / size) * itemScale : itemScale;
        // Centres the box on 0.5 in each axis. For example, with min 0, max 4 and scale 0.225, the
        // centre 2 maps to 0.45, so the offset is 0.05 and the vertices span 0.05 to 0.95.
        double offsetX = 0.5D - ((minX + maxX) * 0.5D * scale);
        double offsetY = 0.5D - ((minY + maxY) * 0.5D * scale);
        double offsetZ = 0.5D - ((minZ + maxZ) * 0.5D * scale);
        List<Vec3> normalized = source.stream()
                .map(vertex -> new Vec3(
                        vertex.x * scale + offsetX,
                        vertex.y * scale + offsetY,
                        vertex.z * scale + offsetZ))
                .toList();

        Map<Identifier, List<Vertex>> mutable = new LinkedHashMap<>();
        for (MeshFace face : template.faces()) {
            // Skips faces that are not rendered, or whose isValidFor check fails against the
            // number of fitted vertices, before any index lookup.
            if (!face.rendered() || !face.isValidFor(normalized.size())) {
                continue;
            }
            Vec3 a = normalized.get(face.a());
            Vec3 b = normalized.get(face.b());
            Vec3 c = normalized.get(face.c());
            // The cross product of edges a→b and a→c gives a normal that follows the a, b, c
            // winding. Its length is twice the triangle's area.
            Vec3 normal = b.subtract(a).cross(c.subtract(a));
            // Skips degenerate triangles, whose squared normal length is below 1e-12, so that
            // normalize is never given a near-zero vector.
            if (normal.lengthSqr() < 1.0e-12) {
                continue;
            }
            normal = normal.normalize();
            // Keeps one list per texture, and triangles are appended as whole triples, so each
            // list's length is a multiple of three.
            List<Vertex> vertices = mutable.computeIfAbsent(face.texture(), ignored -> new ArrayList<>());
            vertices.add(new Vertex(a, face.uA(), face.vA(), normal));
            vertices.add(new Vertex(b, face.uB(), face.vB(), normal));
            vertices.add(new Vertex(c, face.uC(), face.vC(), normal));
        }
        // Each list is frozen with List.copyOf. Map.copyOf does not keep the insertion order, so
        // the order in which batches are submitted is unspecified.
        Map<Identifier, List<Vertex>> immutable = new LinkedHashMap<>();
        mutable.forEach((texture, vertices) -> immutable.put(texture, List.copyOf(vertices)));
        this.batches = Map.copyOf(immutable);
        this.extents = normalized.stream()
                .map(vertex -> new Vector3f((float) vertex.x, (float) vertex.y, (float) vertex.z))
                .toArray(Vector3fc[]::new);
    }

    Vector3fc[] extents() {
        return this.extents;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor) {
        // One geometry submission per texture, using that texture's translucent entity render
        // type. The light and overlay values are captured for emit.
        this.batches.forEach((texture, vertices) -> {
            collector.submitCustomGeometry(
                    poseStack,
                    RenderTypes.entityTranslucent(texture),
                    (pose, consumer) -> emit(vertices, pose, consumer, light, overlay));
            // A foiled stack gets a second pass over the same vertices with the glint render type.
            if (foil) {
                collector.submitCustomGeometry(
                        poseStack,
                        RenderTypes.entityGlint(),
                        (pose, consumer) -> emit(vertices, pose, consumer, light, overlay));
            }
        });
    }

    @Override
    public void getExtents(Consumer<Vector3fc> consumer) {
        for (Vector3fc extent : this.extents) {
            consumer.accept(extent);
        }
    }

    private static void emit(List<Vertex> vertices, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Steps through whole triples; the i + 2 bound stops any trailing incomplete triple from
        // being read.
        for (int i = 0; i + 2 < vertices.size(); i += 3) {
            Vertex a = vertices.get(i);
            Vertex b = vertices.get(i + 1);
            Vertex c = vertices.get(i + 2);
            emit(a, pose, consumer, light, overlay);
            emit(b, pose, consumer, light, overlay);
            emit(c, pose, consumer, light, overlay);
            // The third corner is sent twice, so each triangle fills the four vertices of a quad
            // for the entity render types.
            emit(c, pose, consumer, light, overlay);
        }
    }

    /**
     * The colour is fixed to opaque white so the texture shows unchanged. Position and normal are
     * both transformed by the pose.
     */
    private static void emit(Vertex vertex, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        consumer
                .addVertex(pose, (float) vertex.position.x, (float) vertex.position.y, (float) vertex.position.z)
                .setColor(WHITE)
                .setUv(vertex.u, vertex.v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, (float) vertex.normal.x, (float) vertex.normal.y, (float) vertex.normal.z);
    }
}
