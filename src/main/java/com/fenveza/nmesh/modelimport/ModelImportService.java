/*
 * Handles a player's model import on the server. It first requires the import tool in the chosen
 * hand. It then validates and deduplicates the sent textures, checks the world's texture quota,
 * and rebuilds the template after checking it against new and stored textures. Only then does it
 * store the item model, template file and textures, give the player a saved-template item and
 * broadcast textures and item models. Faces are rebuilt with fresh ids and fixed flags, and edges
 * are derived from the triangles, so the sent edge list and per-face extras are not kept.
 */
package com.fenveza.nmesh.modelimport;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshEdge;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.mesh.MeshTemplateStorage;
import com.fenveza.nmesh.network.MeshNetworking;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Server-side validation and storage of imported models. */
public final class ModelImportService {
    private ModelImportService() {
    }

    /**
     * Order matters. Textures and the world quota are checked first, then the template is checked
     * against stored plus new textures. Only after that are the item model, template file and
     * textures saved and broadcast. Validation failures arrive as IllegalArgumentException and are
     * reported to the player.
     */
    public static void accept(
        ServerPlayer player, MeshTemplateData received,
        List<ImportedTextureAsset> receivedTextures, double receivedImportScale,
        boolean offhand
    ) {
        // The client's flag picks the hand. Without the tool there, the method returns before
        // touching any world state.
        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (!MeshItems.isModelImportTool(player.getItemInHand(hand))) {
            message(player, "nmesh.message.import_tool_missing");
            return;
        }
        try {
            ImportedTextureState state = ImportedTextureState.get(player.level().getServer());
            List<ImportedTextureAsset> textures = validateTextures(receivedTextures);
            // Only textures the world does not already hold count toward the quota, so a re-import
            // that reuses stored textures adds 0 bytes.
            long newBytes = textures.stream()
                .filter(asset -> !state.contains(asset.id()))
                .mapToLong(asset -> asset.png().length)
                .sum();
            long newCount = textures.stream().filter(asset -> !state.contains(asset.id())).count();
            // The world caps are 64 MiB of PNG data and 2048 textures, and going over either uses
            // the same message.
            if (state.totalBytes() + newBytes > 64L * 1024 * 1024
                || state.size() + newCount > 2048L) {
                throw invalid("this world's generated texture pack has reached its 64 MiB limit");
            }
            // Faces may refer to textures sent with this import or to ones stored earlier.
            Set<Identifier> available = new HashSet<>();
            textures.forEach(asset -> available.add(asset.id()));
            state.assets().forEach(asset -> available.add(asset.id()));

            MeshTemplateData template = validateTemplate(received, available);
            Identifier itemModelId = ImportedItemModelAsset.idForName(template.sourceName());
            // The received vertices stay as they are, and only the item model records this
            // normalized scale.
            float itemScale = (float) ImportScale.normalize(receivedImportScale);
            // The item model goes first: its world caps throw before anything else is stored.
            ImportedItemModelState.get(player.level().getServer())
                .put(new ImportedItemModelAsset(itemModelId, template, itemScale));
            UUID templateId = MeshTemplateStorage.store(player.level().getServer(), template);
            state.putAll(textures);
            ItemStack result = new ItemStack(MeshItems.SAVED_MESH_TEMPLATE);
            MeshTemplateData.storeReference(result, templateId, template.sourceName());
            result.set(DataComponents.ITEM_MODEL, itemModelId);
            // If the inventory cannot take the item, it is dropped at the player.
            if (!player.getInventory().add(result)) {
                player.drop(result, false);
            }
            // Broadcasts run after all states are updated, so clients receive the new textures and
            // models together.
            MeshNetworking.broadcastImportedTextures(player.level().getServer());
            MeshNetworking.broadcastImportedItemModels(player.level().getServer());
            // The texture count reported is the deduplicated list, including textures the world
            // already had.
            message(player, "nmesh.message.model_imported", template.sourceName(),
                template.relativeVertices().size(), template.faces().size(), textures.size());
        } catch (IllegalArgumentException exception) {
            message(player, "nmesh.message.model_import_failed", exception.getMessage());
        } catch (IOException exception) {
            NeoMeshes.LOGGER.error("Could not save imported model template", exception);
            message(player, "nmesh.message.model_import_failed", "could not write the world template file");
        }
    }

    /**
     * Checks, in order: at most 128 entries, then for each texture a non-empty array of at most 8
     * MiB, a running total within 32 MiB, an id matching its content hash, and a decodable PNG
     * header. Only the first copy of each id is kept.
     */
    private static List<ImportedTextureAsset> validateTextures(List<ImportedTextureAsset> textures) {
        if (textures.size() > 128) {
            throw invalid("too many embedded textures");
        }
        Map<Identifier, ImportedTextureAsset> unique = new LinkedHashMap<>();
        int total = 0;
        for (ImportedTextureAsset asset : textures) {
            byte[] png = asset.png();
            // The running total counts duplicates, so the same texture sent twice counts twice
            // toward 32 MiB.
            total += png.length;
            if (png.length == 0 || png.length > ImportedTextureAsset.MAX_PNG_BYTES
                || total > 32 * 1024 * 1024) {
                throw invalid("embedded textures exceed the size limit");
            }
            // HexFormat.of() writes lowercase hex, so an id whose hash uses uppercase letters does
            // not match.
            String expectedPath = "textures/models/" + sha256(png) + ".png";
            if (!asset.id().getNamespace().equals("nmesh_imported")
                || !asset.id().getPath().equals(expectedPath)) {
                throw invalid("an imported texture identifier does not match its content hash");
            }
            validatePng(png);
            unique.putIfAbsent(asset.id(), asset);
        }
        return List.copyOf(unique.values());
    }

    /**
     * Returns a new template built from the checked vertices and faces rather than the received
     * object.
     */
    private static MeshTemplateData validateTemplate(
        MeshTemplateData template, Set<Identifier> available
    ) {
        List<Vec3> vertices = template.relativeVertices();
        if (vertices.isEmpty() || vertices.size() > EditableMesh.MAX_VERTICES) {
            throw invalid("the model has an invalid vertex count");
        }
        for (Vec3 point : vertices) {
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                || Math.max(Math.abs(point.x), Math.max(Math.abs(point.y), Math.abs(point.z))) > 1_000_000.0D) {
                throw invalid("the model contains an invalid vertex coordinate");
            }
        }
        if (template.faces().isEmpty() || template.faces().size() > EditableMesh.MAX_FACES) {
            throw invalid("the model has an invalid triangle count");
        }

        List<MeshFace> faces = new ArrayList<>(template.faces().size());
        Map<Long, MeshEdge> edges = new LinkedHashMap<>();
        for (MeshFace face : template.faces()) {
            if (!face.isValidFor(vertices.size())
                || !finite(face.uA(), face.vA(), face.uB(), face.vB(), face.uC(), face.vC())) {
                throw invalid("the model contains invalid triangle topology or UV coordinates");
            }
            Identifier texture = face.texture();
            // The namespace check keeps faces from pointing at textures outside the imported set,
            // even if the id is available.
            if (!texture.getNamespace().equals("nmesh_imported") || !available.contains(texture)) {
                throw invalid("a face refers to an unavailable imported texture");
            }
            // Only indices, UVs and texture are carried over. The face id is new and random, and
            // the flags and collision settings are fixed values.
            MeshFace safe = new MeshFace(
                face.a(), face.b(), face.c(),
                face.uA(), face.vA(), face.uB(), face.vB(), face.uC(), face.vC(),
                UUID.randomUUID(), true, texture, false, CollisionMaterialSettings.DEFAULT);
            faces.add(safe);
            // Edges come from each triangle's three sides, deduplicated by unordered pair.
            addEdge(edges, face.a(), face.b());
            addEdge(edges, face.b(), face.c());
            addEdge(edges, face.c(), face.a());
        }
        return MeshTemplateData.imported(template.sourceName(), vertices, List.copyOf(edges.values()), faces);
    }

    /**
     * Checks the 8-byte PNG signature, then uses ImageIO to read only the header size of the first
     * image, so pixel data is not decoded. Width and height must each be from 1 to 4096.
     */
    private static void validatePng(byte[] png) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (png.length < signature.length) {
            throw invalid("an imported texture is not a PNG");
        }
        for (int i = 0; i < signature.length; i++) {
            if (png[i] != signature[i]) {
                throw invalid("an imported texture is not a PNG");
            }
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
            // createImageInputStream returns null when no stream provider handles the input.
            if (input == null) {
                throw invalid("an imported PNG cannot be decoded");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw invalid("an imported PNG cannot be decoded");
            }
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata mode is enough for reading the size.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                    || (long) width * height > 4096L * 4096L) {
                    throw invalid("an imported PNG exceeds 4096x4096 pixels");
                }
            } finally {
                // Disposing in finally frees the reader even when the size check throws.
                reader.dispose();
            }
        } catch (IOException exception) {
            throw invalid("an imported PNG is corrupt");
        }
    }

    private static void addEdge(Map<Long, MeshEdge> edges, int a, int b) {
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        // The smaller index goes in the high 32 bits and the larger, zero-extended, in the low 32,
        // so (5, 2) and (2, 5) both map to (2 << 32) | 5. Zero extension stops a negative int from
        // filling the high bits.
        long key = ((long) low << 32) | Integer.toUnsignedLong(high);
        edges.putIfAbsent(key, new MeshEdge(low, high));
    }

    /**
     * Returns false as soon as any value is NaN or infinite.
     */
    private static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Returns the exception instead of throwing it, so call sites read "throw invalid(...)".
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Shows a translatable message with arguments in the player's overlay.
     */
    private static void message(ServerPlayer player, String key, Object... arguments) {
        player.sendOverlayMessage(Component.translatable(key, arguments));
    }
}
