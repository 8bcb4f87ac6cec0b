package net.minecraft.client.resources;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.world.flag.FeatureFlagSet;

import java.util.List;

/** Stand-in for the client's built-in pack source; the client's resources are the packs it lists. */
public class ClientPackSource {
    /**
     * Only the default pack is listed; Minecraft's source also lists its built-in optional packs.
     */
    public void loadPacks(Consumer<Pack> consumer) {
        VanillaPackResources vanilla = new VanillaPackResources();
        consumer.accept(new Pack(vanilla.location(), new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                return vanilla;
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                return vanilla;
            }
        }, new Pack.Metadata(Component.literal("Default"), PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of()),
                new PackSelectionConfig(true, Pack.Position.BOTTOM, true)));
    }
}
