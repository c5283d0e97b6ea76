// Stand-in for Minecraft's ShaderInstance: only the members this mod calls. No shaders are read or compiled here:
// an instance keeps its name, program id 0 (none) and has no uniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.IOException;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final int programId;

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.programId = 0;
    }

    public String getName() { return name; }
    public int getId() { return programId; }
    public Uniform getUniform(String name) { return null; }

    @Override public void close() {}
}
