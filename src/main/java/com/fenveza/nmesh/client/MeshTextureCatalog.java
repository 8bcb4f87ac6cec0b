package com.fenveza.nmesh.client;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Lists the textures the texture picker offers. */
public final class MeshTextureCatalog {
    private MeshTextureCatalog() {
    }

    /**
     * Block and item textures of every namespace, plus the imported-model textures that the
     * imported pack serves, as sorted full texture ids such as minecraft:textures/block/stone.png.
     */
    public static List<Identifier> availableTextures() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Set<Identifier> textures = new TreeSet<>();
        for (String folder : List.of("textures/block", "textures/item")) {
            textures.addAll(resources.listResources(folder, id -> id.getPath().endsWith(".png")).keySet());
        }
        textures.addAll(resources.listResources("textures/models",
            id -> id.getNamespace().equals("nmesh_imported") && id.getPath().endsWith(".png")).keySet());
        return List.copyOf(textures);
    }
}
