/*
 * Prints what was registered at start-up (items, creative tabs with their entry counts, applied
 * mixins), ticks once, then reads standard input line by line, skipping blank lines and lines
 * starting with #. Each line is split on whitespace and handed to run, which ticks once after most
 * commands, while tick runs its own count and an unknown command prints the list without ticking.
 * A RuntimeException from a command, such as a missing argument or a number that does not parse,
 * prints a message and the loop reads on. Only stop makes run return true, ending main without a
 * second stop; end of input stops the host instead.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import standin.launch.StandinMixinService;

/**
 * The example: starts the host on the world folder (system property nmesh.world, default
 * target/world) and plays one player from commands on standard input, one a line, each followed by
 * one tick. Run it with no input to see the command list.
 */
public final class Example {
    private static final String COMMANDS = """
            commands: hold <item id> [offhand] | eye <x> <y> <z> | look <dx> <dy> <dz> | sneak on|off
              block <x> <y> <z> | use | attack | pick | key <name> down|up | tick [n]
              screen | click <n> [x y] | type <n> <text> | slide <n> <0..1> | close
              hud | render | tooltip | inventory | move <dx> <dy> <dz> | dimension <id> | rejoin | stop""";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(System.getProperty("nmesh.world", "target/world"));
        Host host = Host.start(world);
        System.out.println("Loaded mod nmesh: entrypoints main and client ran.");
        List<Identifier> items = BuiltInRegistries.ITEM.entries().keySet().stream().toList();
        System.out.println("Registered " + items.size() + " items: " + items);
        BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((id, tab) -> System.out.println("Creative tab " + id
                + " \"" + tab.getDisplayName().getString() + "\" (icon " + tab.getIconItem().getItem() + ") with " + tab.getDisplayItems().size() + " entries"));
        System.out.println("Mixins applied: " + StandinMixinService.applied());
        System.out.println("Server started on world folder " + world.toAbsolutePath().normalize()
                + "; one player joined in minecraft:overworld.");
        System.out.println(COMMANDS);
        host.tick(1);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            try {
                if (run(host, words[0], Arrays.copyOfRange(words, 1, words.length), line)) {
                    return;
                }
            } catch (RuntimeException exception) {
                System.out.println("  cannot do that: " + exception.getMessage());
            }
        }
        host.stop();
        System.out.println("Server stopped; the world is saved.");
    }

    /** Carries out one command; true once the server has stopped. */
    private static boolean run(Host host, String command, String[] args, String line) throws Exception {
        switch (command) {
            case "hold" -> host.hold(args[0], args.length > 1 && args[1].equals("offhand"));
            case "eye" -> host.eye(vector(args));
            case "look" -> host.look(vector(args));
            case "sneak" -> host.sneak(args[0].equals("on"));
            case "block" -> host.block(new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2])));
            case "use" -> host.use();
            case "attack" -> {
                if (!host.attack()) {
                    System.out.println("  (the mod left the click to the game's own attack)");
                }
            }
            case "pick" -> host.pick();
            case "key" -> host.key(args[0], args[1].equals("down"));
            case "tick" -> {
                host.tick(args.length > 0 ? Integer.parseInt(args[0]) : 1);
                return false;
            }
            case "screen" -> printScreen(host);
            case "click" -> {
                boolean taken = args.length >= 3
                        ? host.click(Integer.parseInt(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]))
                        : host.click(Integer.parseInt(args[0]), null, null);
                if (!taken) {
                    System.out.println("  widget " + args[0] + " did not take the click");
                }
            }
            case "type" -> host.type(Integer.parseInt(args[0]), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "slide" -> host.slide(Integer.parseInt(args[0]), Double.parseDouble(args[1]));
            case "close" -> host.close();
            case "hud" -> print("HUD", host.hud());
            case "render" -> printRender(host.render());
            case "tooltip" -> print("Tooltip", host.tooltip());
            case "inventory" -> printInventory(host);
            case "move" -> {
                Vec3 eyes = host.move(vector(args));
                System.out.printf("  Eyes now at %.3f, %.3f, %.3f%n", eyes.x, eyes.y, eyes.z);
            }
            case "dimension" -> host.dimension(ResourceKey.create(Level.DIMENSION, Identifier.parse(args[0])));
            case "rejoin" -> host.rejoin();
            case "stop" -> {
                host.stop();
                System.out.println("Server stopped; the world is saved.");
                return true;
            }
            default -> {
                System.out.println("  unknown command\n" + COMMANDS);
                return false;
            }
        }
        host.tick(1);
        return false;
    }

    private static Vec3 vector(String[] args) {
        return new Vec3(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
    }

    private static void print(String heading, List<String> lines) {
        System.out.println("  " + heading + (lines.isEmpty() ? ": nothing" : ":"));
        lines.forEach(text -> System.out.println("    " + text));
    }

    private static void printScreen(Host host) {
        if (host.client().screen == null) {
            System.out.println("  No screen is open.");
            return;
        }
        List<String> text = host.screenText();
        System.out.println("  Screen \"" + text.getFirst() + "\"");
        text.subList(1, text.size()).forEach(line -> System.out.println("    text: " + line));
        List<AbstractWidget> widgets = host.client().screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String kind = widget instanceof Button ? "button" : widget instanceof EditBox ? "text box"
                    : widget instanceof AbstractSliderButton ? "slider" : "widget";
            String shown = widget instanceof EditBox box ? "\"" + box.getValue() + "\"" : "\"" + widget.getMessage().getString() + "\"";
            if (widget instanceof AbstractSliderButton slider) {
                shown += String.format(" at %.3f", slider.getValue());
            }
            System.out.println("    [" + i + "] " + kind + " " + shown + " at " + widget.getX() + "," + widget.getY()
                    + " size " + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " (inactive)"));
        }
    }

    private static void printRender(Map<RenderType, Integer> submitted) {
        System.out.println("  Level render" + (submitted.isEmpty() ? ": nothing submitted" : " submitted:"));
        printSubmitted("    ", submitted);
    }

    private static void printSubmitted(String indent, Map<RenderType, Integer> submitted) {
        submitted.forEach((type, vertices) -> System.out.println(indent + type.name() + " " + type.setup().textures().values()
                + ": " + vertices + " vertices (" + vertices / 4 + " triangles as quads)"));
    }

    private static void printItem(String heading, ItemStack stack) {
        System.out.println("    " + heading + ": " + Host.describe(stack));
        Map<RenderType, Integer> drawn = Host.drawItem(stack);
        if (drawn == null) {
            System.out.println("      drawn by no item model (none answers for it)");
        } else {
            System.out.println("      drawn by its item model, which submitted" + (drawn.isEmpty() ? " nothing" : ":"));
            printSubmitted("        ", drawn);
        }
    }

    private static void printInventory(Host host) {
        Inventory inventory = host.inventory();
        System.out.println("  Inventory:");
        for (int slot = 0; slot < Inventory.SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                printItem("slot " + slot + (slot == inventory.getSelectedSlot() ? " (main hand)" : ""), stack);
            }
        }
        if (!inventory.getOffhand().isEmpty()) {
            printItem("off hand", inventory.getOffhand());
        }
    }
}
