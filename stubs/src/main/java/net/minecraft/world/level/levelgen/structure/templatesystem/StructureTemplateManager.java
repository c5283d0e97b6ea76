// Stand-in for Minecraft's StructureTemplateManager: keeps the templates it is given (none until then).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final java.nio.file.Path generatedDir;
    public StructureTemplateManager(java.nio.file.Path generatedDir) { this.generatedDir = generatedDir; }
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(templates.get(id)); }
    /** Where a generated structure file of this id goes: generated/<namespace>/structures/<path><ext>. */
    public java.nio.file.Path createAndValidatePathToGeneratedStructure(ResourceLocation id, String ext) {
        return generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ext);
    }
}
