package net.minecraft.server.packs.repository;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.world.flag.FeatureFlagSet;

/** Stand-in for Minecraft's repository pack: where it comes from and how to open it. */
public final class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public PackLocationInfo location() {
        return location;
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public enum Position { TOP, BOTTOM }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures,
                           List<String> overlays) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
