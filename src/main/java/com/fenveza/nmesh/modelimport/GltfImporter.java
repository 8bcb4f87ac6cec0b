/*
 * Turns a glTF file into one flat template. The JSON is taken either from a GLB container or from
 * plain text. A fresh Reader then walks the scene's node tree depth-first, multiplying transforms
 * as it goes. Every triangle primitive adds world-space vertices, UV-carrying faces and
 * deduplicated undirected edges to shared lists. Each material's base-colour image, or a 1x1
 * swatch of its colour, becomes PNG bytes under a content-hash id. Known problems raise
 * ImportException with a short reason, and any other runtime failure during parsing becomes one
 * generic message.
 */
package com.fenveza.nmesh.modelimport;

import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.MeshEdge;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Client-side reader for glTF 2.0 (.gltf) and binary glTF (.glb) files. It builds an imported
 * mesh template and the PNG textures its faces use, in the form ModelImportService accepts.
 */
public final class GltfImporter {
    /**
     * Compared with the chunk-type field, which glbJson reads as a little-endian int.
     */
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;
    /**
     * toPng compares a file's first eight bytes with these to pass PNG data through untouched.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private GltfImporter() {
    }

    /** A parsed model; parts counts the primitives that contributed triangles. */
    public record ImportedModel(MeshTemplateData template, List<ImportedTextureAsset> textures, int parts) {
    }

    /** Import failure whose message is a short reason shown to the player. */
    public static final class ImportException extends Exception {
        private static final long serialVersionUID = 1L;

        public ImportException(String message) {
            super(message);
        }
    }

    /** Reads a .gltf or .glb file; the GLB magic decides the form, else the extension. */
    public static ImportedModel importFile(Path path) throws ImportException {
        // Read outside the try, so a read failure keeps its own message. A new Reader is needed
        // per import because its fields accumulate.
        byte[] file = readFile(path);
        try {
            return new Reader().read(path, file);
        } catch (JsonParseException exception) {
            // This catch must precede the RuntimeException one, since JsonParseException is a
            // subclass and Java rejects the reverse order.
            throw new ImportException("the glTF JSON is malformed");
        } catch (RuntimeException exception) {
            // Wrong JSON types, bad base64, bad paths and the like all end up here.
            throw new ImportException("the file is not a valid glTF model");
        }
    }

    /**
     * Also used for external buffer and image files, so the message names whichever file failed.
     * Unchecked failures map to the same message.
     */
    private static byte[] readFile(Path file) throws ImportException {
        try {
            return Files.readAllBytes(file);
        } catch (IOException | RuntimeException exception) {
            throw new ImportException("could not read " + file.getFileName());
        }
    }

    /** State of one import: the parsed JSON, loaded buffers and the mesh being built. */
    private static final class Reader {
        private Path path;
        private JsonObject root;
        private ByteBuffer binChunk;
        /**
         * Decoded buffers by index, so several views of one buffer load or decode it only once.
         */
        private final Map<Integer, ByteBuffer> buffers = new HashMap<>();
        /**
         * Texture id per material index; primitives without a material share key -1.
         */
        private final Map<Integer, Identifier> materialTextures = new HashMap<>();
        /**
         * Keyed by content id, so identical images become one asset; insertion order fixes the
         * returned list order.
         */
        private final Map<Identifier, ImportedTextureAsset> assets = new LinkedHashMap<>();
        /**
         * World-space positions for all primitives; faces store indices into this list.
         */
        private final List<Vec3> vertices = new ArrayList<>();
        private final List<MeshFace> faces = new ArrayList<>();
        /**
         * Keyed by the packed index pair from addEdge; insertion order is kept for the template.
         */
        private final Map<Long, MeshEdge> edges = new LinkedHashMap<>();
        private int parts;

        private ImportedModel read(Path path, byte[] file) throws ImportException {
            this.path = path;
            String fileName = path.getFileName().toString();
            // The magic decides before the extension, so a GLB container is recognised under any
            // file name.
            if (file.length >= 4 && file[0] == 'g' && file[1] == 'l' && file[2] == 'T' && file[3] == 'F') {
                root = JsonParser.parseString(glbJson(file)).getAsJsonObject();
            } else if (fileName.toLowerCase(Locale.ROOT).endsWith(".glb")) {
                // A .glb name without the magic is refused rather than parsed as JSON text.
                throw new ImportException("not a valid GLB file");
            } else {
                String text = new String(file, StandardCharsets.UTF_8);
                // A leading byte order mark is tolerated.
                text = text.startsWith("\uFEFF") ? text.substring(1) : text;
                root = JsonParser.parseString(text).getAsJsonObject();
            }
            JsonObject asset = root.getAsJsonObject("asset");
            // For example "2.0" passes and "1.0" is refused; a missing asset object is refused
            // too.
            if (asset == null || !asset.has("version") || !asset.get("version").getAsString().startsWith("2")) {
                throw new ImportException("not a glTF 2.0 file");
            }

            // Depth-first walk with an explicit stack. glTF nodes form a tree, so a node reached a
            // second time is a cycle (or an invalid shared child) and is skipped.
            boolean[] visited = new boolean[array(root, "nodes").size()];
            Deque<Visit> stack = new ArrayDeque<>();
            // Roots are pushed in reverse so the first root is popped first, keeping document
            // order.
            for (int node : rootNodes().reversed()) {
                stack.push(new Visit(node, new Matrix4d()));
            }
            while (!stack.isEmpty()) {
                Visit visit = stack.pop();
                // item checks the index before visited is indexed, so a bad node index yields the
                // specific missing-entry message.
                JsonObject node = item("nodes", visit.node());
                if (visited[visit.node()]) {
                    continue;
                }
                visited[visit.node()] = true;
                // The product goes into a new matrix, leaving the parent intact for siblings that
                // share it. A parent translated by (1,0,0) and a child by (0,2,0) place the
                // child's vertices at offset (1,2,0).
                Matrix4d world = visit.parent().mul(localTransform(node), new Matrix4d());
                if (node.has("mesh")) {
                    JsonObject mesh = item("meshes", integer(node, "mesh", -1));
                    for (JsonElement primitive : array(mesh, "primitives")) {
                        addPrimitive(primitive.getAsJsonObject(), world);
                    }
                }
                // Reversed for the same reason as the roots; each child gets this node's world
                // matrix as its parent.
                for (int child : ints(array(node, "children")).reversed()) {
                    stack.push(new Visit(child, world));
                }
            }
            // This also covers files whose primitives were all skipped or degenerate.
            if (faces.isEmpty()) {
                throw new ImportException("the file holds no triangles");
            }
            int dot = fileName.lastIndexOf('.');
            // "chair.glb" gives "chair"; the dot > 0 test keeps a name like ".glb" whole.
            String name = dot > 0 ? fileName.substring(0, dot) : fileName;
            MeshTemplateData template = MeshTemplateData.imported(
                name, List.copyOf(vertices), List.copyOf(edges.values()), List.copyOf(faces));
            return new ImportedModel(template, List.copyOf(assets.values()), parts);
        }

        /** Splits the GLB container, keeping the BIN chunk for buffer 0, and returns the JSON text. */
        private String glbJson(byte[] file) throws ImportException {
            ByteBuffer data = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            // Twenty bytes hold the 12-byte header plus the first chunk's 8-byte header. The
            // version field at offset 4 must be 2.
            if (file.length < 20 || data.getInt(4) != 2) {
                throw new ImportException("not a glTF 2.0 GLB file");
            }
            // Read unsigned so a huge length compares as large rather than negative.
            long end = Integer.toUnsignedLong(data.getInt(8));
            long jsonLength = Integer.toUnsignedLong(data.getInt(12));
            // For a 100-byte file with end 100 and jsonLength 60, the JSON occupies bytes 20 to 79
            // and next becomes 80.
            if (end > file.length || 20 + jsonLength > end || data.getInt(16) != CHUNK_JSON) {
                throw new ImportException("the GLB file is truncated or damaged");
            }
            int next = 20 + (int) jsonLength;
            // The BIN chunk is optional. Without it, buffer 0 can only come from a uri.
            if (next + 8 <= end && data.getInt(next + 4) == CHUNK_BIN) {
                long binLength = Integer.toUnsignedLong(data.getInt(next));
                // Continuing the example, the BIN data may be at most 12 bytes, since 80 + 8 + 12
                // = 100.
                if (next + 8 + binLength > end) {
                    throw new ImportException("the GLB file is truncated or damaged");
                }
                // The slice shares the file array without copying. It starts big-endian, which
                // view corrects.
                binChunk = ByteBuffer.wrap(file).slice(next + 8, (int) binLength);
            }
            // The cast fits an int because jsonLength was bounded by the file length above.
            return new String(file, 20, (int) jsonLength, StandardCharsets.UTF_8);
        }

        /**
         * The nodes of the default scene, else of scene 0. Without scenes, every node that is no
         * node's child is a root.
         */
        private List<Integer> rootNodes() throws ImportException {
            // When scenes exist but no default is named, scene 0 is used.
            if (root.has("scene") || !array(root, "scenes").isEmpty()) {
                return ints(array(item("scenes", integer(root, "scene", 0)), "nodes"));
            }
            JsonArray nodes = array(root, "nodes");
            boolean[] child = new boolean[nodes.size()];
            for (JsonElement node : nodes) {
                // Child indices outside the node list are ignored here; the walk reports them
                // later.
                ints(array(node.getAsJsonObject(), "children")).stream()
                    .filter(index -> index >= 0 && index < child.length)
                    .forEach(index -> child[index] = true);
            }
            // With node 0 having children [1] and node 2 having none, the roots are [0, 2].
            return IntStream.range(0, child.length).filter(i -> !child[i]).boxed().toList();
        }

        private static Matrix4d localTransform(JsonObject node) throws ImportException {
            if (node.has("matrix")) {
                // Both glTF and JOML's set(double[]) use column-major order.
                return new Matrix4d().set(doubles(node, "matrix", new double[16]));
            }
            // Missing fields fall back to identity: no translation, the identity quaternion and
            // unit scale.
            double[] t = doubles(node, "translation", 0, 0, 0);
            double[] r = doubles(node, "rotation", 0, 0, 0, 1);
            double[] s = doubles(node, "scale", 1, 1, 1);
            // The result is T * R * S, so points are scaled, then rotated, then translated. The
            // quaternion is normalized so a slightly off rotation adds no scale.
            return new Matrix4d().translationRotateScale(new Vector3d(t[0], t[1], t[2]),
                new Quaterniond(r[0], r[1], r[2], r[3]).normalize(), new Vector3d(s[0], s[1], s[2]));
        }

        private void addPrimitive(JsonObject primitive, Matrix4d world) throws ImportException {
            JsonObject attributes = primitive.getAsJsonObject("attributes");
            // Only mode 4, also the default when mode is absent, is read as triangle lists. Other
            // primitives are skipped without error.
            if (integer(primitive, "mode", 4) != 4 || attributes == null || !attributes.has("POSITION")) {
                return;
            }
            double[] positions = accessor(integer(attributes, "POSITION", -1), 3);
            int count = positions.length / 3;
            // Without TEXCOORD_0 every UV is (0, 0).
            double[] uvs = attributes.has("TEXCOORD_0")
                ? accessor(integer(attributes, "TEXCOORD_0", -1), 2) : new double[count * 2];
            // Null means unindexed: corners are consecutive vertices.
            double[] indices = primitive.has("indices") ? accessor(integer(primitive, "indices", -1), 1) : null;
            if (uvs.length < count * 2) {
                throw new ImportException("TEXCOORD_0 is shorter than POSITION");
            }
            int corners = indices != null ? indices.length : count;
            // A mirroring transform flips the winding, so two corners are swapped to keep facing.
            boolean flip = world.determinant() < 0;
            // Template index of each primitive vertex, added on first use so unused vertices are
            // left out. Vertices are never shared with other primitives.
            int[] remap = new int[count];
            Arrays.fill(remap, -1);
            Identifier texture = null;
            int before = faces.size();
            // Leftover corners are dropped; with 7 corners, triangles start at 0 and 3 only.
            for (int t = 0; t + 2 < corners; t += 3) {
                int[] corner = new int[3];
                for (int k = 0; k < 3; k++) {
                    double index = indices != null ? indices[t + k] : t + k;
                    if (index >= count) {
                        throw new ImportException("a triangle index is out of range");
                    }
                    // With flip, k = 1 writes slot 2 and k = 2 writes slot 1, so indices (4, 5, 6)
                    // are stored as [4, 6, 5].
                    corner[flip && k > 0 ? 3 - k : k] = (int) index;
                }
                // Triangles repeating a vertex index have no area and are skipped.
                if (corner[0] == corner[1] || corner[1] == corner[2] || corner[0] == corner[2]) {
                    continue;
                }
                // Resolved on the first kept triangle only, so a primitive with no kept triangles
                // registers no texture.
                if (texture == null) {
                    texture = materialTexture(integer(primitive, "material", -1));
                }
                int a = vertex(remap, positions, corner[0], world);
                int b = vertex(remap, positions, corner[1], world);
                int c = vertex(remap, positions, corner[2], world);
                // UVs are looked up by the primitive's own vertex index, not the remapped template
                // index.
                faces.add(new MeshFace(a, b, c,
                    (float) uvs[corner[0] * 2], (float) uvs[corner[0] * 2 + 1],
                    (float) uvs[corner[1] * 2], (float) uvs[corner[1] * 2 + 1],
                    (float) uvs[corner[2] * 2], (float) uvs[corner[2] * 2 + 1],
                    UUID.randomUUID(), true, texture, false, CollisionMaterialSettings.DEFAULT));
                addEdge(a, b);
                addEdge(b, c);
                addEdge(c, a);
            }
            // Counts only primitives that added at least one face.
            if (faces.size() > before) {
                parts++;
            }
        }

        private int vertex(int[] remap, double[] positions, int index, Matrix4d world) throws ImportException {
            // -1 marks a vertex not yet added; later uses reuse its template index.
            if (remap[index] < 0) {
                Vector3d point = world.transformPosition(
                    new Vector3d(positions[index * 3], positions[index * 3 + 1], positions[index * 3 + 2]));
                // Rejects NaN or infinite results from the data or the matrix.
                if (!point.isFinite()) {
                    throw new ImportException("the model has invalid vertex positions");
                }
                // The index is taken before the add, so it equals the new vertex's position.
                remap[index] = vertices.size();
                vertices.add(new Vec3(point.x, point.y, point.z));
            }
            return remap[index];
        }

        /** Same undirected, first-seen keying as ModelImportService.addEdge. */
        private void addEdge(int a, int b) {
            int low = Math.min(a, b);
            int high = Math.max(a, b);
            // The pair (5, 2) and the pair (2, 5) both give key (2 << 32) | 5, so either winding
            // finds the same edge.
            edges.putIfAbsent(((long) low << 32) | Integer.toUnsignedLong(high), new MeshEdge(low, high));
        }

        /** Reads a SCALAR, VEC2 or VEC3 accessor as doubles, applying normalization. */
        private double[] accessor(int index, int components) throws ImportException {
            JsonObject accessor = item("accessors", index);
            // For example, 2 components require "VEC2" and 1 requires "SCALAR".
            String type = components == 1 ? "SCALAR" : "VEC" + components;
            if (!accessor.has("type") || !accessor.get("type").getAsString().equals(type)) {
                throw new ImportException("an accessor has an unexpected type");
            }
            int componentType = integer(accessor, "componentType", 0);
            // Bytes per component: 5121 is read as an unsigned byte, 5123 as an unsigned short,
            // 5125 as an unsigned int and 5126 as a float.
            int size = switch (componentType) {
                case 5121 -> 1;
                case 5123 -> 2;
                case 5125, 5126 -> 4;
                default -> throw new ImportException("an accessor has an unsupported component type");
            };
            if (!accessor.has("bufferView")) {
                throw new ImportException("an accessor has no buffer view");
            }
            int viewIndex = integer(accessor, "bufferView", -1);
            ByteBuffer data = view(viewIndex);
            int count = integer(accessor, "count", -1);
            int element = size * components;
            // The stride belongs to the buffer view, not the accessor.
            int stride = integer(item("bufferViews", viewIndex), "byteStride", 0);
            // A stride of 0 (or none) means tightly packed elements.
            stride = stride == 0 ? element : stride;
            long start = integer(accessor, "byteOffset", 0);
            // For 3 tightly packed float VEC3 elements at offset 0, the check needs 0 + 12 * 2 +
            // 12 = 36 bytes in the view.
            if (count < 0 || start < 0 || stride < element
                || count > 0 && start + (long) stride * (count - 1) + element > data.limit()) {
                throw new ImportException("an accessor reaches outside its buffer");
            }
            boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
            // multiplyExact throws ArithmeticException on overflow, which importFile reports with
            // its generic message.
            double[] values = new double[Math.multiplyExact(count, components)];
            for (int i = 0; i < values.length; i++) {
                // Value i is component i % components of element i / components. For a VEC3 float
                // with stride 12, i = 4 reads offset 12 + 4 = 16.
                int at = (int) (start + (long) stride * (i / components) + (long) size * (i % components));
                values[i] = switch (componentType) {
                    // Normalized values divide by the type's maximum, so byte 255 becomes 1.0 and
                    // 128 becomes about 0.502.
                    case 5121 -> (data.get(at) & 0xFF) / (normalized ? 255.0 : 1.0);
                    case 5123 -> (data.getShort(at) & 0xFFFF) / (normalized ? 65535.0 : 1.0);
                    case 5125 -> Integer.toUnsignedLong(data.getInt(at)) / (normalized ? 4294967295.0 : 1.0);
                    // Floats are returned as stored; the normalized flag does not affect them.
                    default -> data.getFloat(at);
                };
            }
            return values;
        }

        /** The little-endian bytes of a buffer view, checked to lie inside its buffer. */
        private ByteBuffer view(int index) throws ImportException {
            JsonObject view = item("bufferViews", index);
            ByteBuffer buffer = buffer(integer(view, "buffer", -1));
            long offset = integer(view, "byteOffset", 0);
            long length = integer(view, "byteLength", -1);
            // Offsets are checked as longs so their sum cannot overflow before the comparison.
            if (offset < 0 || length < 0 || offset + length > buffer.limit()) {
                throw new ImportException("a buffer view reaches outside its buffer");
            }
            // slice resets the byte order to big-endian, so little-endian is set again.
            return buffer.slice((int) offset, (int) length).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Buffer 0 without a uri is the GLB's BIN chunk; others come from data: URIs or files. */
        private ByteBuffer buffer(int index) throws ImportException {
            ByteBuffer cached = buffers.get(index);
            if (cached != null) {
                return cached;
            }
            JsonObject entry = item("buffers", index);
            ByteBuffer data;
            // A uri wins over the BIN chunk, even for buffer 0.
            if (entry.has("uri")) {
                data = ByteBuffer.wrap(load(entry.get("uri").getAsString()));
            } else if (index == 0 && binChunk != null) {
                data = binChunk;
            } else {
                throw new ImportException("a buffer has no data");
            }
            // A missing byteLength reads as 0 and passes; a buffer longer than declared is
            // accepted.
            if (data.limit() < integer(entry, "byteLength", 0)) {
                throw new ImportException("a buffer is shorter than declared");
            }
            buffers.put(index, data);
            return data;
        }

        private byte[] load(String uri) throws ImportException {
            if (uri.startsWith("data:")) {
                int comma = uri.indexOf(',');
                // The part before the first comma must end in ";base64"; other data URI encodings
                // are refused.
                if (comma < 0 || !uri.substring(0, comma).endsWith(";base64")) {
                    throw new ImportException("a data URI is not base64");
                }
                // Invalid base64 throws IllegalArgumentException, which importFile reports
                // generically.
                return Base64.getDecoder().decode(uri.substring(comma + 1));
            }
            // Only paths relative to the model file are read; schemes and absolute paths are refused.
            if (uri.contains(":") || uri.startsWith("/") || uri.startsWith("\\")) {
                throw new ImportException("a file uses an unsupported URI");
            }
            // URIs are percent-encoded. '+' is escaped first because URLDecoder would make it a space.
            String relative = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
            // The path resolves against the model's folder, so "tex/b.png" next to /models/a.gltf
            // reads /models/tex/b.png.
            return readFile(path.toAbsolutePath().resolveSibling(relative));
        }

        /** The texture id for a material's base colour, registering its PNG as an asset once. */
        private Identifier materialTexture(int material) throws ImportException {
            // The -1 key caches the colour used by primitives without a material.
            Identifier cached = materialTextures.get(material);
            if (cached != null) {
                return cached;
            }
            // Each missing level becomes null, and the checks below fall back to a solid colour.
            JsonObject pbr = material >= 0
                ? item("materials", material).getAsJsonObject("pbrMetallicRoughness") : null;
            JsonObject baseTexture = pbr != null ? pbr.getAsJsonObject("baseColorTexture") : null;
            JsonObject texture = baseTexture != null ? item("textures", integer(baseTexture, "index", -1)) : null;
            byte[] png;
            try {
                // An image source is converted to PNG. Otherwise the base colour factor is used,
                // defaulting to opaque white when there is no material or no PBR block.
                png = texture != null && texture.has("source")
                    ? toPng(imageBytes(item("images", integer(texture, "source", -1))))
                    : solidPng(pbr != null
                        ? doubles(pbr, "baseColorFactor", 1, 1, 1, 1) : new double[] {1, 1, 1, 1});
            } catch (IOException exception) {
                throw new ImportException("a texture image cannot be decoded");
            }
            // Naming by the SHA-256 of the PNG bytes makes materials with identical images share
            // one id. This namespace and folder are the ones MeshTextureCatalog lists.
            Identifier id = Identifier.fromNamespaceAndPath(
                "nmesh_imported", "textures/models/" + sha256(png) + ".png");
            // An id already registered by another material keeps its first asset.
            assets.putIfAbsent(id, new ImportedTextureAsset(id, png));
            materialTextures.put(material, id);
            return id;
        }

        private byte[] imageBytes(JsonObject image) throws ImportException {
            if (image.has("uri")) {
                return load(image.get("uri").getAsString());
            }
            if (!image.has("bufferView")) {
                throw new ImportException("an image has no data");
            }
            ByteBuffer data = view(integer(image, "bufferView", -1));
            // Copies the view's bytes, because toPng and hashing need a plain array.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            return bytes;
        }

        private JsonObject item(String array, int index) throws ImportException {
            JsonArray list = array(root, array);
            if (index < 0 || index >= list.size()) {
                throw new ImportException("the file refers to missing " + array + " entry " + index);
            }
            // An entry that is not an object throws IllegalStateException, which importFile
            // reports generically.
            return list.get(index).getAsJsonObject();
        }
    }

    /**
     * parent is the world matrix of the node's parent. Siblings share one instance, which is never
     * modified.
     */
    private record Visit(int node, Matrix4d parent) {
    }

    /** PNG bytes are kept as they are; any other format ImageIO can read is re-encoded as PNG. */
    private static byte[] toPng(byte[] image) throws IOException {
        // A file shorter than eight bytes never matches, because ranges of different lengths are
        // unequal.
        if (Arrays.equals(image, 0, Math.min(image.length, 8), PNG_SIGNATURE, 0, 8)) {
            return image;
        }
        // ImageIO.read returns null when no installed reader accepts the format.
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) {
            throw new IOException("unsupported image format");
        }
        return encodePng(decoded);
    }

    /** A 1x1 texture of an RGBA colour given as 0..1 floats. */
    private static byte[] solidPng(double[] rgba) throws IOException {
        int argb = 0;
        // Packs alpha, red, green and blue from the rgba array into one ARGB int.
        for (int channel : new int[] {3, 0, 1, 2}) {
            // Each channel is clamped to 0..1 and rounded, so {1, 0.5, 0, 1} gives alpha 255, red
            // 128, green 0 and blue 0, or 0xFF800000.
            argb = argb << 8 | (int) Math.round(Math.clamp(rgba[channel], 0.0, 1.0) * 255.0);
        }
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        return encodePng(image);
    }

    private static byte[] encodePng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) {
        try {
            // Produces 64 lowercase hex digits, used directly as the file name.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this cannot occur.
            throw new AssertionError(impossible);
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        // A missing key reads as an empty array, so absent lists act as having no entries.
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static List<Integer> ints(JsonArray array) {
        // getAsInt throws on non-numeric entries, which importFile reports generically.
        return array.asList().stream().map(JsonElement::getAsInt).toList();
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    /** A number array as long as the fallback, which is returned when the key is absent. */
    private static double[] doubles(JsonObject object, String key, double... fallback) throws ImportException {
        JsonArray array = array(object, key);
        // An empty array is treated the same as an absent key.
        if (array.isEmpty()) {
            return fallback;
        }
        // The length must match the fallback, so a translation of two numbers is refused.
        if (array.size() != fallback.length) {
            throw new ImportException("the file has a malformed " + key);
        }
        return array.asList().stream().mapToDouble(JsonElement::getAsDouble).toArray();
    }
}
