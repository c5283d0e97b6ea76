package com.garnelia.gallifreyslegacy.compat.portal.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the level a render section manager builds terrain for.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public interface RenderSectionManagerLevelAccessor {
    @Accessor("level")
    ClientLevel mic$getLevel();
}
