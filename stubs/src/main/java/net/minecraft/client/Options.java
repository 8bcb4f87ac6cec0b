package net.minecraft.client;

/** Stand-in for Minecraft's options, only the key bindings the mod reads or sets. */
public final class Options {
    public final KeyMapping keyUp = new KeyMapping();
    public final KeyMapping keyLeft = new KeyMapping();
    public final KeyMapping keyDown = new KeyMapping();
    public final KeyMapping keyRight = new KeyMapping();
    public final KeyMapping keyShift = new KeyMapping();
    public final KeyMapping keyDrop = new KeyMapping();
    public final KeyMapping keyPickItem = new KeyMapping();
}
