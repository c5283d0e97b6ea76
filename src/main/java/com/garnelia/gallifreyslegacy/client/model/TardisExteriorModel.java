/*
 * Renders a placed TARDIS exterior with the model and texture of its exterior definition, composed
 * by the inherited host model, and a shared exterior-door animation. On each frame it hides the
 * shell's portal marker bones. On the client it then decides whether each door panel is drawn.
 * Both panels are shown while the shell is phasing or phase rendering is active. Otherwise
 * TardisExteriorDoorPortalLinkFx decides for each panel, so the portal link can stand in for it.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.renderer.TardisExteriorDoorPortalLinkFx;
import com.garnelia.gallifreyslegacy.client.renderer.TardisPhaseRender;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;

public class TardisExteriorModel extends AbstractTardisHostGeoModel<TardisExteriorBlockEntity> {

    private static final ResourceLocation DOOR_ANIMATION =
            TardisMod.id("animations/shared/doors_exterior.animation.json");

    private static TardisExteriorDef defFor(TardisExteriorBlockEntity be) {
        return TardisExteriorRegistry.getOrDefault(be.exteriorType());
    }

    @Override
    public ResourceLocation getModelResource(TardisExteriorBlockEntity be) {
        return defFor(be).modelResource();
    }

    @Override
    public ResourceLocation getTextureResource(TardisExteriorBlockEntity be) {
        return defFor(be).textureLocation();
    }

    @Override
    public ResourceLocation getAnimationResource(TardisExteriorBlockEntity be) {
        return DOOR_ANIMATION;
    }

    @Override
    public void setCustomAnimations(TardisExteriorBlockEntity be, long instanceId,
            AnimationState<TardisExteriorBlockEntity> animationState) {
        // Markers are hidden before the client check, so they stay hidden whichever side runs
        // this.
        hideShellPortalMarkers();
        if (be.getLevel() == null || !be.getLevel().isClientSide()) {
            // Door panel visibility is only handled on the client.
            return;
        }
        // Phasing forces both panels to show and returns before the portal link can hide either
        // one.
        if (be.isPhasing() || TardisPhaseRender.active()) {
            getBone("door_left").ifPresent(bone -> bone.setHidden(false));
            getBone("door_right").ifPresent(bone -> bone.setHidden(false));
            return;
        }
        float partial = animationState.getPartialTick();
        // The flag is true for door_left and false for door_right, which tells the link effect
        // which leaf it is being asked about.
        applyPortalLinkedPanelVisibility(be, partial, true, "door_left");
        applyPortalLinkedPanelVisibility(be, partial, false, "door_right");
    }

    /**
     * Hides a door panel while {@link TardisExteriorDoorPortalLinkFx} says the portal link should
     * replace it, and shows it otherwise.
     */
    private void applyPortalLinkedPanelVisibility(
            TardisExteriorBlockEntity be, float partialTick, boolean leftBone, String boneName) {
        getBone(boneName).ifPresent(bone ->
                bone.setHidden(TardisExteriorDoorPortalLinkFx.hidePanelForPortalLink(
                        be, leftBone, partialTick)));
    }

}
