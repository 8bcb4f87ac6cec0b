package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/** Stand-in for Minecraft's language table: every assets/<namespace>/lang/en_us.json on the classpath. */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        VanillaPackResources classpath = new VanillaPackResources();
        // Only en_us is read, whatever language is selected, unlike Minecraft, which loads the
        // chosen language over its default.
        for (String namespace : classpath.getNamespaces(PackType.CLIENT_RESOURCES)) {
            IoSupplier<InputStream> file = classpath.getResource(PackType.CLIENT_RESOURCES,
                    Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"));
            if (file == null) {
                continue;
            }
            try (Reader reader = new InputStreamReader(file.get(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /** An unknown key stands for itself, as in the game. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
