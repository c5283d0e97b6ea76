/*
 * Overrides three Portal decisions for this mod's portals: whether the portal is interactable,
 * whether a given player can interact with it, and whether it may teleport an entity. Each hook
 * runs at the method head and either sets a return value, which ends the call, or does nothing,
 * which lets the original logic run. Scanner portals, recognised by their tag, are checked first
 * and are always refused. Visible TARDIS doorways are then always allowed. A falling exterior
 * shell is refused passage through any portal whose tag carries its own TARDIS id.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = Portal.class, remap = false)
public class MixinPortalTardisInteractable {
    @Inject(
            method = "isInteractable",
            at = @At("HEAD"),
            cancellable = true
    )
    private void gallifreys$tardisPortalInteractableFlag(CallbackInfoReturnable<Boolean> cir) {
        // Scanner is tested before doorway so that a tag such as "gallifreys_legacy:scanner:x",
        // which also has the doorway prefix, still yields false.
        Portal self = (Portal) (Object) this;
        if (isScannerPortal(self)) {
            cir.setReturnValue(false);
            return;
        }
        if (isTardisDoorwayPortal(self)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(
            method = "isInteractableBy",
            at = @At("HEAD"),
            cancellable = true
    )
    private void gallifreys$tardisPortalInteractableBy(Player player, CallbackInfoReturnable<Boolean> cir) {
        Portal self = (Portal) (Object) this;
        if (isScannerPortal(self)) {
            cir.setReturnValue(false);
            return;
        }
        if (isTardisDoorwayPortal(self)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Scanner portals never teleport, and a falling exterior shell cannot pass through a portal of its
     * own TARDIS.
     */
    @Inject(method = "canTeleportEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$scannerCannotTeleport(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        Portal portal = (Portal) (Object) this;
        // Any other portal or entity keeps the original teleport check.
        if (isScannerPortal(portal) || isOwnShell(portal, entity)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * True only for a falling exterior shell whose TARDIS id equals the id parsed from the portal
     * tag; a tag that yields no id gives false.
     */
    private static boolean isOwnShell(Portal portal, Entity entity) {
        if (entity instanceof TardisFallingExteriorEntity shell) {
            UUID tardisId = TardisPortalManager.tardisIdFromPortalTag(portal.portalTag);
            return tardisId != null && tardisId.equals(shell.tardisId());
        }
        return false;
    }

    private static boolean isScannerPortal(Portal portal) {
        String tag = portal.portalTag;
        return tag != null && tag.contains(":scanner:");
    }

    /**
     * An invisible portal or a scanner portal never counts as a doorway. A tag with the mod prefix
     * is enough, and other portals are left to TardisPortalManager to recognise.
     */
    private static boolean isTardisDoorwayPortal(Portal portal) {
        if (!portal.isVisible() || isScannerPortal(portal)) {
            return false;
        }
        String tag = portal.portalTag;
        if (tag != null && tag.startsWith("gallifreys_legacy:")) {
            return true;
        }
        return TardisPortalManager.isTardisPortalEntity(portal);
    }
}
