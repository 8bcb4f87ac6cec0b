/*
 * Makes imported-model textures available to the client in two ways. The first is a built-in,
 * always-enabled resource pack that serves PNG bytes from an in-memory map. The second is
 * DynamicTextures registered directly with the texture manager. accept and clear replace that map.
 * Uploads run on the client thread through client.execute, and each new map is published as an
 * immutable copy in a volatile field. Every pack instance reads the same static map, so what any
 * instance returns changes as soon as the map is replaced.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.modelimport.ImportedTextureAsset;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;

public final class ImportedTextureResourcePack implements PackResources {
    private static final String PACK_ID = "nmesh_imported_models";
    private static final PackLocationInfo LOCATION = new PackLocationInfo(
            PACK_ID,
            Component.literal("Neo's Meshes - Imported Models"),
            PackSource.BUILT_IN,
            Optional.empty());
    /**
     * The arguments are required, top position and fixed position; alwaysEnabled checks exactly
     * these three settings.
     */
    private static final PackSelectionConfig SELECTION = new PackSelectionConfig(true, Pack.Position.TOP, true);
    private static final Pack.Metadata METADATA = new Pack.Metadata(
            Component.literal("Required textures generated from imported glTF/GLB models"),
            PackCompatibility.COMPATIBLE,
            FeatureFlagSet.of(),
            List.of());
    /**
     * Both open paths ignore the location details and metadata beyond storing the location. Each
     * returns a new view over the shared static map.
     */
    private static final Pack.ResourcesSupplier RESOURCES = new Pack.ResourcesSupplier() {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new ImportedTextureResourcePack(location);
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return new ImportedTextureResourcePack(location);
        }
    };

    /**
     * Texture id to PNG bytes for the textures that were accepted last. Only applyTextures and
     * clear write this field.
     */
    private static volatile Map<Identifier, byte[]> textures = Map.of();

    private final PackLocationInfo location;

    private ImportedTextureResourcePack(PackLocationInfo location) {
        this.location = location;
    }

    public static void addPack(Consumer<Pack> consumer) {
        consumer.accept(new Pack(LOCATION, RESOURCES, METADATA, SELECTION));
    }

    /**
     * Builds the request map on the caller's thread, where a later duplicate id overwrites an
     * earlier one. Decoding and registering are deferred to the client thread.
     */
    public static void accept(Minecraft client, List<ImportedTextureAsset> assets) {
        Map<Identifier, byte[]> next = new LinkedHashMap<>();
        assets.forEach(asset -> next.put(asset.id(), asset.png()));
        client.execute(() -> applyTextures(client, next));
    }

    /**
     * Empties the map at once on the calling thread, so contains and getResource stop finding the
     * textures straight away. Releasing the registered textures is queued on the client thread.
     * When nothing was loaded, nothing is queued.
     */
    public static void clear(Minecraft client) {
        Map<Identifier, byte[]> previous = textures;
        textures = Map.of();
        if (previous.isEmpty()) {
            return;
        }
        client.execute(() -> previous.keySet().forEach(client.getTextureManager()::release));
    }

    public static boolean contains(Identifier texture) {
        return textures.containsKey(texture);
    }

    static boolean alwaysEnabled() {
        return SELECTION.required()
                && SELECTION.fixedPosition()
                && SELECTION.defaultPosition() == Pack.Position.TOP;
    }

    /**
     * For each requested texture, either reuses the texture already registered or decodes and
     * registers a new one. It then releases textures that were dropped and publishes the accepted
     * set.
     */
    private static void applyTextures(Minecraft client, Map<Identifier, byte[]> requested) {
        Map<Identifier, byte[]> previous = textures;
        Map<Identifier, byte[]> accepted = new LinkedHashMap<>();
        int uploaded = 0;

        for (Map.Entry<Identifier, byte[]> entry : requested.entrySet()) {
            Identifier id = entry.getKey();
            byte[] png = entry.getValue();
            // If the bytes are identical to the ones already loaded, the registered texture is
            // kept and no upload happens. A new id has no previous bytes, so the comparison is
            // false and it is uploaded.
            if (Arrays.equals(previous.get(id), png)) {
                accepted.put(id, png);
                continue;
            }
            NativeImage image = null;
            DynamicTexture texture = null;
            try {
                // Ownership passes step by step. image is set to null once the DynamicTexture
                // holds it, and texture is set to null once the manager holds it. The finally
                // block therefore closes only an object that nothing else took. An id whose upload
                // fails is not accepted.
                image = NativeImage.read(png);
                texture = new DynamicTexture(() -> "Neo's Meshes imported texture " + id, image);
                image = null;
                client.getTextureManager().register(id, texture);
                texture = null;
                accepted.put(id, png);
                uploaded++;
            } catch (IOException | RuntimeException exception) {
                NeoMeshes.LOGGER.error("Could not upload imported-model texture {}", id, exception);
            } finally {
                if (texture != null) {
                    texture.close();
                }
                if (image != null) {
                    image.close();
                }
            }
        }

        // Releases every previous id that was not accepted, whether it was left out of the request
        // or its re-upload just failed.
        previous.keySet().stream()
                .filter(id -> !accepted.containsKey(id))
                .forEach(client.getTextureManager()::release);
        textures = Map.copyOf(accepted);

        // Only changed textures are registered with the texture manager; no resource reload is requested.
        NeoMeshes.LOGGER.info(
                "Updated the always-enabled imported-model texture pack without a resource reload: {} available, {} uploaded",
                accepted.size(),
                uploaded);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // This pack offers no root-level files.
        return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // Serves any id in the map for client resources, whatever its namespace. Server data
        // requests get nothing.
        if (type != PackType.CLIENT_RESOURCES) {
            return null;
        }
        byte[] bytes = textures.get(id);
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        // Only the nmesh_imported namespace is listed. For example, the path prefix "textures"
        // would list nmesh_imported:textures/a.png.
        if (type != PackType.CLIENT_RESOURCES || !namespace.equals("nmesh_imported")) {
            return;
        }
        textures.forEach((id, bytes) -> {
            if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path)) {
                output.accept(id, () -> new ByteArrayInputStream(bytes));
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // Advertises one client namespace, matching the filter in listResources.
        return type == PackType.CLIENT_RESOURCES ? Set.of("nmesh_imported") : Set.of();
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) {
        // No metadata sections are provided.
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    /**
     * Nothing to close, because instances hold only their location, and the bytes belong to the
     * static map.
     */
    @Override
    public void close() {
    }
}
