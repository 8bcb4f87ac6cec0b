package net.minecraft.world.flag;

/** Stand-in for Minecraft's feature flag set; the stand-in has no experimental features. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
