package com.garnelia.gallifreyslegacy.compat.portal.aether.mixin;

import com.aetherteam.aether.client.event.hooks.LevelClientHooks;
import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Aether draws its dungeon block overlays from a level-render hook, which
 * also runs during secondary render passes. The overlays are skipped on those
 * passes so they only appear in the player's own view.
 */
@Mixin(value = LevelClientHooks.class, remap = false)
public abstract class DungeonKeyOverlayMainPassMixin {

    /**
     * HEAD plus cancellable lets the whole overlay draw be skipped before it touches the pose
     * stack. The handler is static because the target method is static.
     */
    @Inject(method = "renderDungeonBlockOverlays(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent$Stage;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;Lnet/minecraft/client/Minecraft;)V", at = @At("HEAD"), cancellable = true)
    private static void mic$dungeonOverlaysAreForThePlayersViewOnly(RenderLevelStageEvent.Stage stage,
                                                                    PoseStack poseStack, Camera camera,
                                                                    Frustum frustum, Minecraft minecraft,
                                                                    CallbackInfo ci) {
        // Only secondary passes are cancelled. On the main pass this returns without effect and
        // the overlays draw as usual.
        if (PassLevel.isSecondaryPass()) {
            ci.cancel();
        }
    }
}
