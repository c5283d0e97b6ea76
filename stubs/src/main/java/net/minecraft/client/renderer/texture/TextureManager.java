// Stand-in for Minecraft's TextureManager: only the members this mod calls. Keeps the textures registered with it.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) { return textures.get(location); }
    public void register(ResourceLocation location, AbstractTexture texture) { textures.put(location, texture); }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}
