package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;

/**
 * Stand-in for Minecraft's text component: literal text or a translation key with arguments, plus
 * a colour. getString resolves keys through the lang files.
 */
public final class Component {
    private final String key;
    private final String literal;
    private final Object[] args;
    private int color = -1;

    private Component(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, null, args.clone());
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    /** Sets the colour of this component and returns it, as the game's mutable components do. */
    public Component withColor(int rgb) {
        this.color = rgb;
        return this;
    }

    public Component copy() {
        return new Component(key, literal, args.clone()).withColor(color);
    }

    public int color() {
        return color;
    }

    public String getString() {
        if (key == null) {
            return literal;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        String template = Language.getInstance().getOrDefault(key);
        try {
            return String.format(Locale.ROOT, template, resolved);
        } catch (IllegalFormatException exception) {
            return template;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
