package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's texture manager: the textures registered under ids. */
public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture removed = textures.remove(id);
        if (removed != null) {
            removed.close();
        }
    }

    /**
     * Unknown ids give null here; Minecraft loads and registers them from resources.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
