/*
 * Turns a requested texture identifier into one that can be drawn by normalizing it through
 * MeshRenderSettings.normalizeTexture and then checking it exists. The check looks in
 * ImportedTextureResourcePack first and then the client resource manager; resolve falls back to
 * DEFAULT_TEXTURE, while parseExisting reports a missing texture as empty.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.mesh.MeshRenderSettings;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class MeshTextureResolver {
    private MeshTextureResolver() {
    }

    public static Identifier resolve(Identifier requested) {
        Identifier normalized = MeshRenderSettings.normalizeTexture(requested);
        return exists(normalized) ? normalized : MeshRenderSettings.DEFAULT_TEXTURE;
    }

    public static Optional<Identifier> parseExisting(String value) {
        // Trimming means surrounding spaces in typed text still parse, and an unparseable string
        // returns empty before any lookup.
        Identifier parsed = Identifier.tryParse(value.trim());
        if (parsed == null) {
            return Optional.empty();
        }
        Identifier normalized = MeshRenderSettings.normalizeTexture(parsed);
        return exists(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    private static boolean exists(Identifier texture) {
        return ImportedTextureResourcePack.contains(texture)
            || Minecraft.getInstance().getResourceManager().getResource(texture).isPresent();
    }
}
