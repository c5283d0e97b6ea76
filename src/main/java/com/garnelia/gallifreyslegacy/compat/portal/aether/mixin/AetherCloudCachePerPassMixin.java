package com.garnelia.gallifreyslegacy.compat.portal.aether.mixin;

import com.aetherteam.aether.client.renderer.level.AetherSkyRenderEffects;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The Aether's sky effects keep their cloud cache in fields of one shared
 * instance, while Immersive Portals renders the world in more than one pass,
 * so the passes overwrite each other's cache.
 *
 * <p>So the cache is moved onto the current LevelRenderer: every cache read in
 * renderClouds is answered from LevelRendererCloudCacheAccessor, and every
 * cache write is also stored there, field for field.</p>
 */
@Mixin(value = AetherSkyRenderEffects.class, remap = false)
public abstract class AetherCloudCachePerPassMixin {

    /**
     * The renderer whose cloud position the shared cloud buffer was last built for.
     */
    @Unique
    private static LevelRendererCloudCacheAccessor mic$cloudBufferOwner;

    /**
     * Looked up on every call rather than stored, so each read and write lands on whichever
     * LevelRenderer Minecraft holds at that moment, which is what keeps the passes apart.
     */
    @Unique
    private static LevelRendererCloudCacheAccessor mic$passCloudCache() {
        // The cast holds because LevelRendererCloudCacheAccessor is mixed into LevelRenderer.
        // These are LevelRenderer's own prevCloud fields, so vanilla cloud code uses the same
        // storage.
        return (LevelRendererCloudCacheAccessor) Minecraft.getInstance().levelRenderer;
    }

    // --- reads ---

    @ModifyExpressionValue(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudX:I"))
    private int mic$readPassPrevCloudX(int singletonValue) {
        // The shared field's value is read but discarded, so renderClouds only sees this
        // renderer's copy. Every descriptor here must match Aether's renderClouds signature
        // exactly, or the injection finds no target.
        // If the shared cloud buffer was last built for another renderer, a value that never
        // matches is returned so the buffer is rebuilt for this one.
        LevelRendererCloudCacheAccessor cache = mic$passCloudCache();
        return cache == mic$cloudBufferOwner ? cache.mic$getPrevCloudX() : Integer.MIN_VALUE;
    }

    @ModifyExpressionValue(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudY:I"))
    private int mic$readPassPrevCloudY(int singletonValue) {
        return mic$passCloudCache().mic$getPrevCloudY();
    }

    @ModifyExpressionValue(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudZ:I"))
    private int mic$readPassPrevCloudZ(int singletonValue) {
        return mic$passCloudCache().mic$getPrevCloudZ();
    }

    @ModifyExpressionValue(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudColor:Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 mic$readPassPrevCloudColor(Vec3 singletonValue) {
        return mic$passCloudCache().mic$getPrevCloudColor();
    }

    // --- writes ---

    @WrapOperation(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudX:I"))
    private void mic$writePassPrevCloudX(AetherSkyRenderEffects self, int value, Operation<Void> original) {
        // The shared field is still written first, so it holds the same value it would without
        // this mixin. The per-renderer copy then gets that value, so later reads in this pass
        // match their last write.
        original.call(self, value);
        // Each field needs both a read hook and a write hook. A read hook on its own would keep
        // returning this renderer's stale value.
        mic$passCloudCache().mic$setPrevCloudX(value);
        mic$cloudBufferOwner = mic$passCloudCache();
    }

    @WrapOperation(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudY:I"))
    private void mic$writePassPrevCloudY(AetherSkyRenderEffects self, int value, Operation<Void> original) {
        original.call(self, value);
        mic$passCloudCache().mic$setPrevCloudY(value);
    }

    @WrapOperation(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudZ:I"))
    private void mic$writePassPrevCloudZ(AetherSkyRenderEffects self, int value, Operation<Void> original) {
        original.call(self, value);
        mic$passCloudCache().mic$setPrevCloudZ(value);
    }

    @WrapOperation(method = "renderClouds(Lnet/minecraft/client/multiplayer/ClientLevel;IFLcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lcom/aetherteam/aether/client/renderer/level/AetherSkyRenderEffects;prevCloudColor:Lnet/minecraft/world/phys/Vec3;"))
    private void mic$writePassPrevCloudColor(AetherSkyRenderEffects self, Vec3 value, Operation<Void> original) {
        original.call(self, value);
        mic$passCloudCache().mic$setPrevCloudColor(value);
    }
}
