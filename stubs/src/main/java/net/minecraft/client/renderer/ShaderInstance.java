// Stand-in for Minecraft's ShaderInstance: only the members this mod calls. Reads the core shader's JSON
// (shaders/core/<name>.json) and checks its vertex and fragment programs are there, failing with
// FileNotFoundException as the game does when one is absent; keeps a uniform for each the JSON declares. Nothing
// is compiled: the program id is 0 (none).
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final int programId;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.programId = 0;
        JsonObject json;
        try (Reader reader = find(resourceProvider, location.withPath("shaders/core/" + location.getPath() + ".json")).openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String[] stage : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation program = ResourceLocation.parse(json.get(stage[0]).getAsString());
            find(resourceProvider, program.withPath("shaders/core/" + program.getPath() + stage[1]));
        }
        for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
            uniforms.put(uniform.getAsJsonObject().get("name").getAsString(), new Uniform());
        }
    }

    private static Resource find(ResourceProvider resources, ResourceLocation id) throws FileNotFoundException {
        return resources.getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    public String getName() { return name; }
    public int getId() { return programId; }
    public Uniform getUniform(String name) { return uniforms.get(name); }

    @Override public void close() {}
}
