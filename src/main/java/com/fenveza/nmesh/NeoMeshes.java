/*
 * Fabric entry point for the mod. It holds the mod id and shared logger and builds
 * nmesh-namespaced ids. On initialisation it sets up items, the creative tab, networking and the
 * editor service in that order, then logs that it is ready.
 */
package com.fenveza.nmesh;

import com.fenveza.nmesh.editor.MeshEditorService;
import com.fenveza.nmesh.network.MeshNetworking;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeoMeshes implements ModInitializer {
    public static final String MOD_ID = "nmesh";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * For example, id("main") gives nmesh:main. MeshItems and MeshCreativeTab use it for their
     * registry keys.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Items are loaded first so that their registrations exist before the tab that lists them
        // is registered.
        MeshItems.initialize();
        MeshCreativeTab.initialize();
        MeshNetworking.initialize();
        MeshEditorService.initialize();
        LOGGER.info("Neo's Meshes initialized: live visual and collision editing is ready.");
    }
}
