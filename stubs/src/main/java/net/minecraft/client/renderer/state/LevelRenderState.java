package net.minecraft.client.renderer.state;

/** Stand-in for Minecraft's level render state of one frame. */
public final class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
