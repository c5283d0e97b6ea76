package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.ScannerAimClient;
import com.garnelia.gallifreyslegacy.network.PortalEntityPayload;
import com.garnelia.gallifreyslegacy.portal.TardisPortalEntityReach;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes a vanilla attack/use aimed through a live TARDIS portal to the entity
 * on the far side, sending it to the server as a {@link PortalEntityPayload}.
 * Aiming is handled by {@link TardisPortalEntityReach}.
 */
@Mixin(Minecraft.class)
public class MixinMinecraftPortalEntity {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void gallifreys$attackThroughDoorway(CallbackInfoReturnable<Boolean> cir) {
        // Returning true from HEAD skips vanilla's own attack on the current hit result.
        if (send(true)) cir.setReturnValue(true);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void gallifreys$useThroughDoorway(CallbackInfo ci) {
        // A scanner toggle through the portal takes precedence over routing the use.
        if (ScannerAimClient.tryToggleFromPortal()) {
            // The method returns straight after the scanner toggle, so one click never both
            // toggles a scanner and routes a use.
            ci.cancel();
            return;
        }
        if (send(false)) ci.cancel();
    }

    /** @return true if the click was routed through a portal to a far-side entity. */
    private static boolean send(boolean attack) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gameMode == null) return false;

        // A directly targeted entity that is not a TARDIS portal is left to vanilla.
        if (mc.hitResult instanceof EntityHitResult eh
                && !TardisPortalManager.isTardisPortalEntity(eh.getEntity())) {
            return false;
        }

        // Scanner portals are never routed.
        double reach = Math.max(player.entityInteractionRange(), player.blockInteractionRange()) + 1.0;
        Entity seam = TardisPortalManager.findTardisPortalOnLookRay(mc.level, player, reach);
        String portalTag = TardisPortalManager.portalTagOf(seam);
        if (portalTag != null && portalTag.contains(":scanner:")) return false;

        TardisPortalEntityReach.Aim aim = TardisPortalEntityReach.aim(player, reach);
        if (aim == null) return false;

        ClientLevel dest = remoteWorld(aim.destDim());
        // The destination dimension must already be loaded on the client, otherwise there are no
        // far-side entities to aim at.
        if (dest == null) return false;

        Entity target = TardisPortalEntityReach.entityOnAim(player, dest, aim);
        if (target == null) return false;

        // Only the dimension key, the entity id and the attack flag are sent to the server.
        PacketDistributor.sendToServer(
                new PortalEntityPayload(aim.destDim(), target.getId(), attack),
                new CustomPacketPayload[0]);
        player.swing(InteractionHand.MAIN_HAND);
        // This resets the attack cooldown the way a vanilla attack does, so routed hits charge at
        // the same rate.
        if (attack) player.resetAttackStrengthTicker();
        return true;
    }

    /** The client level for {@code dim}: the current level if it matches, otherwise
     *  Immersive Portals' client world looked up reflectively, or {@code null}. */
    private static ClientLevel remoteWorld(ResourceKey<Level> dim) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.dimension().equals(dim)) return mc.level;
        try {
            // Immersive Portals is reached by class name. Any failure, including the class being
            // absent, yields null.
            Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
            Object world = loader.getMethod("getWorld", ResourceKey.class).invoke(null, dim);
            return world instanceof ClientLevel cl ? cl : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
