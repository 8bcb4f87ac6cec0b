/*
 * Runs the mod's entrypoints once per process, then for each start builds a server on a world
 * folder and joins one player. It moves, clicks and ticks that player's server and client copies
 * together on the calling thread. Unlike Fabric Loader it applies no mixins itself and only lists
 * the configured mixin classes. Unlike the game it has no separate server thread.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in host: loads the mod from fabric.mod.json as Fabric Loader would (once per process),
 * runs a server and a client in this process over the loopback networking, joins one player and
 * carries out that player's input. The example and the tests drive it.
 */
public final class Host {
    private static final UUID PLAYER_ID = UUID.fromString("5f0c1a4e-9d1b-4a8e-8a55-3c2f1b7d9e01");
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("F1", GLFW.GLFW_KEY_F1), Map.entry("F4", GLFW.GLFW_KEY_F4), Map.entry("W", GLFW.GLFW_KEY_W),
            Map.entry("A", GLFW.GLFW_KEY_A), Map.entry("S", GLFW.GLFW_KEY_S), Map.entry("D", GLFW.GLFW_KEY_D),
            Map.entry("Q", GLFW.GLFW_KEY_Q), Map.entry("Z", GLFW.GLFW_KEY_Z), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT));
    private static final List<String> MIXINS = new ArrayList<>();
    private static Minecraft client;

    private final MinecraftServer server;
    /**
     * One inventory object is shared by the server player and the client player, so a change on
     * either side shows at once on the other, whereas in the game each side holds its own
     * inventory kept in step by packets.
     */
    private final Inventory inventory = new Inventory();
    private ServerPlayer serverPlayer;
    private Player clientPlayer;

    private Host(Path worldFolder) {
        this.server = new MinecraftServer(worldFolder);
        join(server.overworld());
    }

    /** Starts a server on the world folder and joins the player; the mod is loaded on first start. */
    public static synchronized Host start(Path worldFolder) {
        if (client == null) {
            client = new Minecraft();
            loadMod();
        }
        return new Host(worldFolder);
    }

    /** The mixin configs' entries; the launch applies them when the example starts through it. */
    public static List<String> mixins() {
        return MIXINS;
    }

    private static void loadMod() {
        JsonObject mod = readJson("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        try {
            // Each entry is read as a plain class name and built through its public no-argument
            // constructor, whereas Fabric Loader also accepts objects with an adapter and a value,
            // and references to static fields or methods after ::.
            for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create an entrypoint", exception);
        }
        // Mixin configs are read only for their class names, marked common or client; a server
        // list in a config is not read, and nothing here transforms classes as Mixin does under
        // Fabric Loader. Each entry must also be a string, where Fabric Loader also takes an
        // object with a config and an environment.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = readJson(config.getAsString());
            String prefix = mixins.get("package").getAsString() + ".";
            for (String side : List.of("mixins", "client")) {
                if (mixins.has(side)) {
                    mixins.getAsJsonArray(side).forEach(name -> MIXINS.add(prefix + name.getAsString() + (side.equals("client") ? " (client)" : " (common)")));
                }
            }
        }
    }

    private static JsonObject readJson(String resource) {
        URL url = Host.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalStateException(resource + " is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public Player clientPlayer() {
        return clientPlayer;
    }

    private void join(ServerLevel level) {
        Vec3 eye = serverPlayer == null ? new Vec3(0.5D, 65.62D, 0.5D) : serverPlayer.getEyePosition();
        Vec3 view = serverPlayer == null ? new Vec3(0.0D, 0.0D, -1.0D) : serverPlayer.getViewVector(1.0F);
        serverPlayer = new ServerPlayer(level, PLAYER_ID, inventory);
        clientPlayer = new Player(new ClientLevel(level.dimension(), level.blocks()), PLAYER_ID, inventory);
        server.getPlayerList().getPlayers().add(serverPlayer);
        client.level = (ClientLevel) clientPlayer.level();
        client.player = clientPlayer;
        client.screen = null;
        eye(eye);
        look(view);
        ClientPlayNetworking.connect(serverPlayer);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), new PacketSender() { }, client);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(serverPlayer),
                new PacketSender() { }, server);
    }

    private void leave() {
        client.runAllTasks();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(serverPlayer), server);
        server.getPlayerList().getPlayers().remove(serverPlayer);
        ClientPlayNetworking.connect(null);
        client.runAllTasks();
        client.level = null;
        client.player = null;
        client.screen = null;
    }

    public void rejoin() {
        ServerLevel level = serverPlayer.level();
        leave();
        join(level);
    }

    /** Leaves, saves every level's data and stops the server. */
    public void stop() throws IOException {
        leave();
        server.stopServer();
    }

    public void hold(String itemId, boolean offhand) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        if (item == null) {
            throw new IllegalArgumentException("No item " + itemId);
        }
        serverPlayer.setItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    public void eye(Vec3 position) {
        serverPlayer.setEyePosition(position);
        clientPlayer.setEyePosition(position);
    }

    /** Moves the player once on the server through Entity.move; the client's player follows. */
    public Vec3 move(Vec3 movement) {
        serverPlayer.move(MoverType.SELF, movement);
        clientPlayer.setEyePosition(serverPlayer.getEyePosition());
        return serverPlayer.getEyePosition();
    }

    public void look(Vec3 direction) {
        serverPlayer.setViewVector(direction);
        clientPlayer.setViewVector(direction);
    }

    public void sneak(boolean sneaking) {
        serverPlayer.setShiftKeyDown(sneaking);
        clientPlayer.setShiftKeyDown(sneaking);
    }

    public void block(BlockPos pos) {
        serverPlayer.level().blocks().add(pos);
    }

    /**
     * Right-click: the client's use callbacks and item first; unless a callback took the click,
     * the server then runs its callbacks and the held item's use, main hand before off hand.
     */
    public void use() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (clientPlayer.getItemInHand(hand).isEmpty()) {
                continue;
            }
            InteractionResult result = UseItemCallback.EVENT.invoker().interact(clientPlayer, client.level, hand);
            if (result != InteractionResult.PASS) {
                return;
            }
            if (clientPlayer.getItemInHand(hand).getItem().use(client.level, clientPlayer, hand) == InteractionResult.PASS) {
                continue;
            }
            ServerLevel level = serverPlayer.level();
            if (UseItemCallback.EVENT.invoker().interact(serverPlayer, level, hand) == InteractionResult.PASS) {
                serverPlayer.getItemInHand(hand).getItem().use(level, serverPlayer, hand);
            }
            return;
        }
    }

    /** Left-click: true when a callback took the click from the vanilla attack. */
    public boolean attack() {
        return ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(client, clientPlayer, 1);
    }

    public void pick() {
        client.options.keyPickItem.click();
    }

    public void key(String name, boolean down) {
        Integer key = KEYS.get(name);
        if (key == null) {
            throw new IllegalArgumentException("No key " + name + "; keys: " + KEYS.keySet());
        }
        client.getWindow().setKeyDown(key, down);
    }

    /** One tick: the client's input tick, the server's tick, then the client's queued tasks and payloads. */
    public void tick(int count) {
        // Client and server work runs in turn on the calling thread, whereas the game ticks its
        // integrated server on a thread of its own.
        for (int i = 0; i < count; i++) {
            Util.awaitBackgroundWork();
            client.tick();
            server.tickServer();
            client.runAllTasks();
        }
    }

    public void dimension(ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            throw new IllegalArgumentException("No dimension " + dimension.identifier());
        }
        serverPlayer.setLevel(level);
        client.level = new ClientLevel(dimension, level.blocks());
        clientPlayer.setLevel(client.level);
    }

    public AbstractWidget widget(int index) {
        if (client.screen == null || index < 0 || index >= client.screen.widgets().size()) {
            throw new IllegalArgumentException("No widget " + index + " on the open screen");
        }
        return client.screen.widgets().get(index);
    }

    /** Clicks the widget at the point, or at its centre; false when it did not take the click. */
    public boolean click(int index, Double x, Double y) {
        AbstractWidget widget = widget(index);
        return widget.mouseClicked(new MouseButtonEvent(x != null ? x : widget.getX() + widget.getWidth() / 2.0D,
                y != null ? y : widget.getY() + widget.getHeight() / 2.0D, 0), false);
    }

    public void type(int index, String text) {
        if (!(widget(index) instanceof EditBox box)) {
            throw new IllegalArgumentException("Widget " + index + " is not a text box");
        }
        box.setValue(text);
    }

    /** Moves a slider by clicking it at the fraction of its track. */
    public void slide(int index, double position) {
        if (!(widget(index) instanceof AbstractSliderButton slider)) {
            throw new IllegalArgumentException("Widget " + index + " is not a slider");
        }
        slider.mouseClicked(new MouseButtonEvent(slider.getX() + 4 + position * (slider.getWidth() - 8),
                slider.getY() + slider.getHeight() / 2.0D, 0), false);
    }

    public void close() {
        if (client.screen != null) {
            client.screen.onClose();
        }
    }

    /** What the open screen draws: its title, then the text it draws. */
    public List<String> screenText() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.screen.extractRenderState(graphics, -1, -1, 0.0F);
        List<String> lines = new ArrayList<>();
        lines.add(client.screen.getTitle().getString());
        lines.addAll(graphics.texts());
        return lines;
    }

    public List<String> hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        HudElementRegistry.render(graphics, DeltaTracker.ONE);
        return graphics.texts();
    }

    /** One level frame seen from the player's eyes: vertices submitted per render type. */
    public Map<RenderType, Integer> render() {
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = clientPlayer.getEyePosition();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(state, new PoseStack(), collector));
        return collector.vertexCounts();
    }

    /** The held item's name and tooltip lines. */
    public List<String> tooltip() {
        ItemStack stack = clientPlayer.getMainHandItem();
        List<String> lines = new ArrayList<>();
        lines.add(stack.getHoverName().getString());
        if (!stack.isEmpty()) {
            stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                    line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        }
        return lines;
    }

    public Inventory inventory() {
        return inventory;
    }

    /**
     * Draws the stack as the game does: the model manager's item model for its ITEM_MODEL updates a
     * render state, which is submitted once. Vertices per render type, or null when no model answers.
     */
    public static Map<RenderType, Integer> drawItem(ItemStack stack) {
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        ItemModel model = id == null ? null : client.getModelManager().getItemModel(id);
        if (model == null) {
            return null;
        }
        ItemStackRenderState state = new ItemStackRenderState();
        model.update(state, stack);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        state.submit(new PoseStack(), collector, LightCoordsUtil.pack(15, 15), OverlayTexture.NO_OVERLAY, 0);
        return collector.vertexCounts();
    }

    /** An item, its name, its item model and the other components set on it. */
    public static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getItem() + " \"" + stack.getHoverName().getString()
                + "\", item model " + stack.get(DataComponents.ITEM_MODEL));
        stack.components().forEach((type, value) -> {
            if (type != DataComponents.ITEM_MODEL) {
                text.append(", ").append(type.name()).append(' ')
                        .append(value instanceof Component component ? component.getString() : value);
            }
        });
        return text.toString();
    }
}
