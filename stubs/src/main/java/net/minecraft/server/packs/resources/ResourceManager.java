// Stand-in for Minecraft's ResourceManager: finds pack files by id. Empty has none; ofFolders reads "<root>/<data|assets>/<namespace>/<path>" from folders.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    Optional<Resource> getResource(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    enum Empty implements ResourceManager {
        INSTANCE;
        @Override public Set<String> getNamespaces() { return Set.of(); }
        @Override public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
        @Override public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) { return Map.of(); }
    }

    /** A manager over pack folders (later folders win), each holding "<data|assets>/<namespace>/<path>". */
    static ResourceManager ofFolders(PackType type, List<Path> roots) {
        return new ResourceManager() {
            private Stream<Path> namespaceDirs() {
                // Every folder under a root counts as a namespace here, while Minecraft's packs
                // skip folder names that are not valid namespaces.
                return roots.stream().map(r -> r.resolve(type.getDirectory())).filter(Files::isDirectory).flatMap(d -> {
                    try (Stream<Path> s = Files.list(d)) { return s.filter(Files::isDirectory).toList().stream(); } catch (IOException e) { throw new UncheckedIOException(e); }
                });
            }
            @Override public Set<String> getNamespaces() {
                Set<String> out = new LinkedHashSet<>();
                namespaceDirs().forEach(p -> out.add(p.getFileName().toString()));
                return out;
            }
            @Override public Optional<Resource> getResource(ResourceLocation id) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    Path p = roots.get(i).resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
                    if (Files.isRegularFile(p)) return Optional.of(new Resource(roots.get(i).toString(), () -> Files.newInputStream(p)));
                }
                return Optional.empty();
            }
            @Override public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> out = new TreeMap<>();
                namespaceDirs().forEach(nsDir -> {
                    Path base = nsDir.resolve(folder);
                    if (!Files.isDirectory(base)) return;
                    try (Stream<Path> s = Files.walk(base)) {
                        s.filter(Files::isRegularFile).forEach(f -> {
                            ResourceLocation id = ResourceLocation.tryBuild(nsDir.getFileName().toString(), nsDir.relativize(f).toString().replace('\\', '/'));
                            if (id != null && filter.test(id)) out.put(id, new Resource(nsDir.toString(), () -> Files.newInputStream(f)));
                        });
                    } catch (IOException e) { throw new UncheckedIOException(e); }
                });
                return out;
            }
        };
    }
}
