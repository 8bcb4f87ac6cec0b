package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for the game client: level, player, open screen, options, window, resources, textures,
 * item models and a task queue that the host runs on the client's turn of each tick.
 */
public final class Minecraft {
    /**
     * Every screen gets this fixed size here, while in Minecraft the GUI size follows the window
     * and the GUI scale.
     */
    public static final int GUI_WIDTH = 400;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public ClientLevel level;
    public Player player;
    public Screen screen;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();
    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The client's resources are the packs its built-in pack source lists. */
    public Minecraft() {
        List<PackResources> packs = new ArrayList<>();
        new ClientPackSource().loadPacks(pack -> packs.add(pack.open()));
        resourceManager = new ResourceManager(packs);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued tasks, including any they queue, in order. */
    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /**
     * Only START_CLIENT_TICK fires here, while a Minecraft tick with Fabric API also runs the game
     * logic and ends with END_CLIENT_TICK.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
    }

    /**
     * A null screen just closes here; Minecraft's setScreen also calls removed() on the old screen
     * and may put a title or death screen in place of null.
     */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
