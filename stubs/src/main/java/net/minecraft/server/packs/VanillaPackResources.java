package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Stand-in for the game's own resources: every assets/ folder on the classpath (the mod's, and the
 * stand-in's placeholder vanilla files).
 */
public final class VanillaPackResources implements PackResources {
    private static final PackLocationInfo LOCATION = new PackLocationInfo("vanilla", Component.literal("Default"),
            PackSource.BUILT_IN, Optional.empty());
    private final List<Path> roots = new ArrayList<>();

    public VanillaPackResources() {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException notOpen) {
                        FileSystems.newFileSystem(uri, Map.of());
                    }
                }
                roots.add(Path.of(uri).getParent());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // Always null, where the game's vanilla pack serves root files such as pack.png.
        return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        for (Path root : roots) {
            Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                return () -> Files.newInputStream(file);
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        for (Path root : roots) {
            Path base = root.resolve(type.getDirectory()).resolve(namespace);
            Path folder = base.resolve(path);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(folder)) {
                files.filter(Files::isRegularFile).forEach(file -> output.accept(
                        Identifier.fromNamespaceAndPath(namespace, base.relativize(file).toString().replace('\\', '/')),
                        () -> Files.newInputStream(file)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // Collected from the folders found, where the game's vanilla pack reports a fixed
        // namespace set.
        Set<String> namespaces = new TreeSet<>();
        for (Path root : roots) {
            Path folder = root.resolve(type.getDirectory());
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> children = Files.list(folder)) {
                children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString().replace("/", "")));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return namespaces;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) {
        // Always null, where the game's vanilla pack returns its built-in metadata such as the
        // pack description.
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return LOCATION;
    }

    @Override
    public void close() {
    }
}
