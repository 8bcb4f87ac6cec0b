/*
 * Builds glTF 2.0 files in a temporary directory, as binary .glb or as text .gltf with a base64
 * buffer, and checks the importer's template, part count and textures. The Gltf helper collects
 * buffer views and accessors over one growing byte buffer: view and accessor calls come first,
 * then write attaches the buffer, view and accessor arrays to the given JSON and picks the
 * container by file extension. Texture ids are expected to be the SHA-256 of the stored PNG bytes
 * under the nmesh_imported namespace.
 */
package com.fenveza.nmesh.modelimport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class GltfImporterTest {
    private static final int FLOAT = 5126;

    @TempDir
    Path dir;

    @Test
    void importsAGlbWithItsBinChunkEmbeddedPngInterleavedDataAndBothIndexSizes() throws Exception {
        // The PNG bytes go into a buffer view unchanged, so the texture id must match the hash of
        // these exact bytes.
        byte[] png = image(2, 2, "png");
        Gltf gltf = new Gltf();
        // First primitive: a unit square at z 0 with UVs and six indices of two bytes each (12
        // bytes for count 6), drawn as triangles (0, 1, 2) and (0, 2, 3).
        gltf.accessor(floats(0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0), FLOAT, 4, "VEC3");
        gltf.accessor(floats(0, 1, 1, 1, 1, 0, 0, 0), FLOAT, 4, "VEC2");
        gltf.accessor(new byte[] {0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0}, 5123, 6, "SCALAR");
        // Stride 20 holds three position floats then two UV floats per vertex, so positions read
        // from offset 0 and UVs from offset 12 of the same view; the indices that follow take one
        // byte each.
        int interleaved = gltf.view(floats(0, 0, 1, 0.5F, 0.5F, 1, 0, 1, 0.25F, 0.75F, 0, 1, 1, 0.125F, 0.375F), 20);
        gltf.accessor(interleaved, 0, FLOAT, 3, "VEC3");
        gltf.accessor(interleaved, 12, FLOAT, 3, "VEC2");
        gltf.accessor(new byte[] {0, 1, 2}, 5121, 3, "SCALAR");
        int image = gltf.view(png, 0);
        Path file = gltf.write(dir.resolve("Crate.glb"), """
            {"asset":{"version":"2.0"},"scene":0,"scenes":[{"nodes":[0]}],"nodes":[{"mesh":0}],
             "meshes":[{"primitives":[
               {"attributes":{"POSITION":0,"TEXCOORD_0":1},"indices":2,"material":0},
               {"attributes":{"POSITION":3,"TEXCOORD_0":4},"indices":5,"material":0}]}],
             "materials":[{"pbrMetallicRoughness":{"baseColorTexture":{"index":0}}}],
             "textures":[{"source":0}],"images":[{"bufferView":%d,"mimeType":"image/png"}]}""".formatted(image));

        // Vertices of both primitives land in one list, so the second primitive's indices 0, 1, 2
        // become 4, 5, 6, and the model counts two parts.
        GltfImporter.ImportedModel model = GltfImporter.importFile(file);

        MeshTemplateData template = model.template();
        assertEquals("Crate", template.sourceName());
        assertEquals(2, model.parts());
        assertEquals(List.of(new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0), new Vec3(0, 1, 0),
            new Vec3(0, 0, 1), new Vec3(1, 0, 1), new Vec3(0, 1, 1)), template.relativeVertices());
        assertEquals(List.of(List.of(0, 1, 2), List.of(0, 2, 3), List.of(4, 5, 6)),
            template.faces().stream().map(face -> List.of(face.a(), face.b(), face.c())).toList());
        // Eight edges: the square's two triangles give five distinct edges including the diagonal
        // 0-2, and the second triangle adds three.
        assertEquals(8, template.edges().size());
        MeshFace last = template.faces().get(2);
        // These UVs come from the interleaved data, confirming the offset-12 read with the 20-byte
        // stride.
        assertArrayEquals(new float[] {0.5F, 0.5F, 0.25F, 0.75F, 0.125F, 0.375F},
            new float[] {last.uA(), last.vA(), last.uB(), last.vB(), last.uC(), last.vC()});
        assertEquals(List.of(textureId(png)), model.textures().stream().map(ImportedTextureAsset::id).toList());
        assertEquals(List.of(textureId(png)), template.faces().stream().map(MeshFace::texture).distinct().toList());
    }

    @Test
    void importsAGltfWithADataUriThroughRootlessNodeHierarchyAndMakesPngTextures() throws Exception {
        // The file name has a space, which the image URI gives as %20, so it has to be decoded to
        // find the file beside the .gltf.
        Files.write(dir.resolve("bark skin.jpg"), image(3, 2, "jpg"));
        Gltf gltf = new Gltf();
        gltf.accessor(floats(0, 0, 0, 1, 0, 0, 0, 0, 1), FLOAT, 3, "VEC3");
        // No scene is named, so node 1, which no node lists as a child, is the root, and node 0's
        // mesh is placed by both nodes' transforms.
        Path file = gltf.write(dir.resolve("Tree.gltf"), """
            {"asset":{"version":"2.0"},
             "nodes":[{"mesh":0,"translation":[0,1,0]},
                      {"children":[0],"translation":[10,0,0],"rotation":[0,0.70710678,0,0.70710678],"scale":[2,2,2]}],
             "meshes":[{"primitives":[{"attributes":{"POSITION":0},"material":0},
                                      {"attributes":{"POSITION":0},"material":1}]}],
             "materials":[{"pbrMetallicRoughness":{"baseColorFactor":[1,0,0,0.5]}},
                          {"pbrMetallicRoughness":{"baseColorTexture":{"index":0}}}],
             "textures":[{"source":0}],"images":[{"uri":"bark%20skin.jpg"}]}""");

        GltfImporter.ImportedModel model = GltfImporter.importFile(file);

        // Tracing (1, 0, 0): node 0's translation gives (1, 1, 0), the parent's scale 2 gives (2,
        // 2, 0), its quarter turn about y gives (0, 2, -2) and its translation gives (10, 2, -2).
        // Both primitives read the same accessor, hence six vertices repeating these three.
        List<Vec3> expected = List.of(new Vec3(10, 2, 0), new Vec3(10, 2, -2), new Vec3(12, 2, 0));
        List<Vec3> vertices = model.template().relativeVertices();
        assertEquals(6, vertices.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(0.0D, vertices.get(i).distanceTo(expected.get(i % 3)), 1.0e-6D);
        }
        assertEquals(2, model.textures().size());
        for (ImportedTextureAsset texture : model.textures()) {
            assertEquals(textureId(texture.png()), texture.id());
        }
        // The material with only a colour factor becomes a one-pixel PNG whose ARGB holds red with
        // alpha 0.5 stored as 0x80.
        BufferedImage colour = ImageIO.read(new ByteArrayInputStream(model.textures().get(0).png()));
        assertEquals(List.of(1, 1, 0x80FF0000), List.of(colour.getWidth(), colour.getHeight(), colour.getRGB(0, 0)));
        // The JPEG is re-encoded: the output starts with the PNG signature and keeps the 3 by 2
        // size.
        byte[] converted = model.textures().get(1).png();
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(converted, 4));
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(converted));
        assertEquals(List.of(3, 2), List.of(jpeg.getWidth(), jpeg.getHeight()));
    }

    @Test
    void rejectsFilesThatAreNotGltf2OrHoldNoTriangles() throws Exception {
        // JSON text in a .glb fails the binary check, version 1.0 is refused, and a primitive with
        // mode 1 yields no triangles, each with its exact message checked.
        Files.writeString(dir.resolve("notes.glb"), "{\"asset\":{\"version\":\"2.0\"}}");
        assertRejected("not a valid GLB file", dir.resolve("notes.glb"));
        Files.writeString(dir.resolve("old.gltf"), "{\"asset\":{\"version\":\"1.0\"}}");
        assertRejected("not a glTF 2.0 file", dir.resolve("old.gltf"));
        Files.writeString(dir.resolve("lines.gltf"), """
            {"asset":{"version":"2.0"},"nodes":[{"mesh":0}],
             "meshes":[{"primitives":[{"attributes":{"POSITION":0},"mode":1}]}]}""");
        assertRejected("the file holds no triangles", dir.resolve("lines.gltf"));
    }

    private static void assertRejected(String reason, Path file) {
        assertEquals(reason, assertThrows(GltfImporter.ImportException.class,
            () -> GltfImporter.importFile(file)).getMessage());
    }

    /**
     * Encodes a blank RGB image of the given size in the named ImageIO format.
     */
    private static byte[] image(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static Identifier textureId(byte[] png) throws Exception {
        return Identifier.fromNamespaceAndPath("nmesh_imported",
            "textures/models/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)) + ".png");
    }

    /**
     * glTF binary data is little-endian, so floats are packed in that byte order.
     */
    private static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /**
     * bin is the single shared buffer; views and accessors are the JSON arrays that write attaches
     * to the document.
     */
    private static final class Gltf {
        private final ByteArrayOutputStream bin = new ByteArrayOutputStream();
        private final JsonArray views = new JsonArray();
        private final JsonArray accessors = new JsonArray();

        /**
         * Pads the buffer before appending so every byteOffset is a multiple of four; tightly
         * packed views get byteStride 0, and the new view's index is returned for accessors to
         * point at.
         */
        int view(byte[] data, int stride) {
            pad(bin, 0);
            views.add(JsonParser.parseString("{\"buffer\":0,\"byteOffset\":%d,\"byteLength\":%d,\"byteStride\":%d}"
                .formatted(bin.size(), data.length, stride)));
            bin.writeBytes(data);
            return views.size() - 1;
        }

        void accessor(int view, int offset, int componentType, int count, String type) {
            accessors.add(JsonParser.parseString(
                "{\"bufferView\":%d,\"byteOffset\":%d,\"componentType\":%d,\"count\":%d,\"type\":\"%s\"}"
                    .formatted(view, offset, componentType, count, type)));
        }

        /**
         * Shortcut for a tightly packed accessor that starts at the beginning of its own new view.
         */
        void accessor(byte[] data, int componentType, int count, String type) {
            accessor(view(data, 0), 0, componentType, count, type);
        }

        Path write(Path file, String json) throws Exception {
            // A .glb keeps the buffer in its binary chunk and declares only its length; any other
            // name gets the buffer inlined as a base64 data URI.
            boolean glb = file.toString().endsWith(".glb");
            pad(bin, 0);
            byte[] data = bin.toByteArray();
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            root.add("buffers", JsonParser.parseString(glb ? "[{\"byteLength\":%d}]".formatted(data.length)
                : "[{\"uri\":\"data:application/octet-stream;base64,%s\"}]"
                    .formatted(Base64.getEncoder().encodeToString(data))));
            root.add("bufferViews", views);
            root.add("accessors", accessors);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            text.writeBytes(root.toString().getBytes(StandardCharsets.UTF_8));
            // Spaces are JSON whitespace, so the padded text still parses, while the binary buffer
            // is padded with zero bytes.
            pad(text, ' ');
            if (!glb) {
                return Files.write(file, text.toByteArray());
            }
            // 28 bytes cover the three-int file header plus the length and type ints of each of
            // the two chunks; the header's third int is the total file length, taken from the
            // buffer capacity.
            ByteBuffer out = ByteBuffer.allocate(28 + text.size() + data.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(0x46546C67).putInt(2).putInt(out.capacity()).putInt(text.size()).putInt(0x4E4F534A)
                .put(text.toByteArray()).putInt(data.length).putInt(0x004E4942).put(data);
            return Files.write(file, out.array());
        }

        /**
         * Writes the filler byte until the stream length is a multiple of four; an already aligned
         * stream is left as it is.
         */
        private static void pad(ByteArrayOutputStream out, int filler) {
            while (out.size() % 4 != 0) {
                out.write(filler);
            }
        }
    }
}
