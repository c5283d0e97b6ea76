// Stand-in for Minecraft's StructureTemplateManager: keeps the templates it has read, and reads a
// template from the world's generated folder (generated/<namespace>/structures/<path>.nbt) on first use.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final java.nio.file.Path generatedDir;
    public StructureTemplateManager(java.nio.file.Path generatedDir) { this.generatedDir = generatedDir; }
    /**
     * Only the generated folder is searched, and a miss is not cached, so it is looked up again
     * next time.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.computeIfAbsent(id, key -> {
            java.nio.file.Path file = createAndValidatePathToGeneratedStructure(key, ".nbt");
            if (!Files.isRegularFile(file)) return null;
            try {
                StructureTemplate template = new StructureTemplate();
                template.load(BuiltInRegistries.BLOCK.asLookup(), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
                return template;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }
    /** Where a generated structure file of this id goes: generated/<namespace>/structures/<path><ext>. */
    public java.nio.file.Path createAndValidatePathToGeneratedStructure(ResourceLocation id, String ext) {
        // The path is not validated here, unlike Minecraft.
        return generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ext);
    }
}
