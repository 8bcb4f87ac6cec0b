/*
 * A final class always reading client resources from a copied pack list, whereas Minecraft's
 * ResourceManager is an interface whose multi-pack implementation takes the pack type.
 */
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** Stand-in for Minecraft's client resource manager over its packs; a later pack wins. */
public final class ResourceManager {
    private final List<PackResources> packs;

    public ResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    public Optional<Resource> getResource(Identifier id) {
        for (PackResources pack : packs.reversed()) {
            IoSupplier<InputStream> supplier = pack.getResource(PackType.CLIENT_RESOURCES, id);
            if (supplier != null) {
                return Optional.of(new Resource(pack, supplier));
            }
        }
        return Optional.empty();
    }

    /** Every resource under the folder path in any namespace that the filter accepts, by id. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                pack.listResources(PackType.CLIENT_RESOURCES, namespace, path, (id, supplier) -> {
                    if (filter.test(id)) {
                        found.put(id, new Resource(pack, supplier));
                    }
                });
            }
        }
        return found;
    }
}
