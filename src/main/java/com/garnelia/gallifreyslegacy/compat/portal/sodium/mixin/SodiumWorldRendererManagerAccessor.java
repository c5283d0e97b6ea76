package com.garnelia.gallifreyslegacy.compat.portal.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and swaps the world renderer's live render section manager, so a portal context can put
 * its own manager in place and restore the main one afterwards.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererManagerAccessor {
    @Accessor("renderSectionManager")
    RenderSectionManager mic$getRenderSectionManager();

    @Accessor("renderSectionManager")
    void mic$setRenderSectionManager(RenderSectionManager manager);
}
