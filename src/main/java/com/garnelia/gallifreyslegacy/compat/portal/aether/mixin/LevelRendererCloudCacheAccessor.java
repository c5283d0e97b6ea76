package com.garnelia.gallifreyslegacy.compat.portal.aether.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the LevelRenderer's own cloud cache fields, so each renderer
 * instance can hold its own copy of the Aether cloud cache.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererCloudCacheAccessor {

    /**
     * Each getter and setter pair names the same LevelRenderer field. AetherCloudCachePerPassMixin
     * reads through the getters and writes through the setters, so renaming a field means changing
     * both.
     */
    @Accessor("prevCloudX")
    int mic$getPrevCloudX();

    @Accessor("prevCloudX")
    void mic$setPrevCloudX(int value);

    @Accessor("prevCloudY")
    int mic$getPrevCloudY();

    @Accessor("prevCloudY")
    void mic$setPrevCloudY(int value);

    @Accessor("prevCloudZ")
    int mic$getPrevCloudZ();

    @Accessor("prevCloudZ")
    void mic$setPrevCloudZ(int value);

    @Accessor("prevCloudColor")
    Vec3 mic$getPrevCloudColor();

    @Accessor("prevCloudColor")
    void mic$setPrevCloudColor(Vec3 value);
}
