/*
 * Renders a falling exterior entity with the same composed shell bake, model and texture as a
 * placed exterior of its type, and poses its two door leaves by hand. On each frame it hides the
 * portal markers. It then turns door_left by up to π/2 and door_right by up to −π/2 around Y,
 * following the entity's open flags and, while a client swing runs, its eased swing progress.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Falling shell — same composed geo bake as the live exterior.
 */
public class TardisFallingExteriorModel extends AbstractTardisHostGeoModel<TardisFallingExteriorEntity> {

    private static final ResourceLocation DOOR_ANIMATION =
            TardisMod.id("animations/shared/doors_exterior.animation.json");

    private static TardisExteriorDef defFor(TardisFallingExteriorEntity e) {
        return TardisExteriorRegistry.getOrDefault(e.exteriorTypeId());
    }

    @Override
    public ResourceLocation getModelResource(TardisFallingExteriorEntity e) {
        return defFor(e).modelResource();
    }

    @Override
    public ResourceLocation getTextureResource(TardisFallingExteriorEntity e) {
        return defFor(e).textureLocation();
    }

    @Override
    public ResourceLocation getAnimationResource(TardisFallingExteriorEntity e) {
        return DOOR_ANIMATION;
    }

    @Override
    public void setCustomAnimations(TardisFallingExteriorEntity animatable, long instanceId,
            AnimationState<TardisFallingExteriorEntity> animationState) {
        hideShellPortalMarkers();
        float partial = animationState.getPartialTick();
        poseLeaf(animatable, partial, true, "door_left", (float) Math.PI / 2.0f);
        poseLeaf(animatable, partial, false, "door_right", -(float) Math.PI / 2.0f);
    }

    private void poseLeaf(TardisFallingExteriorEntity shell, float partialTick,
            boolean leftBone, String boneName, float openAngle) {
        // Leaves missing from the model are skipped.
        getBone(boneName).ifPresent(bone -> poseLeaf(shell, bone, partialTick, leftBone, openAngle));
    }

    /**
     * Rotates a door leaf between closed and open, easing while the client swing is running and
     * holding the open or closed angle otherwise.
     */
    private static void poseLeaf(TardisFallingExteriorEntity shell, GeoBone bone, float partialTick,
            boolean leftBone, float openAngle) {
        boolean open = leftBone ? shell.isOpenLeft() : shell.isOpenRight();
        // Outside a swing the leaf sits fully open at amount 1 or fully closed at amount 0.
        float amount = open ? 1.0f : 0.0f;
        if (shell.isClientDoorPanelSwinging(leftBone)) {
            float t = easeInOutSine(shell.clientDoorSwingProgress(leftBone, partialTick));
            // When opening, the eased value is used as is; when closing, it is inverted. For
            // example, progress 0.25 gives t of about 0.146, which becomes an amount of 0.854
            // while closing.
            amount = open ? t : 1.0f - t;
        }
        bone.setRotY(openAngle * amount);
        // The leaf is unhidden on every frame, so it shows even if it was hidden earlier.
        bone.setHidden(false);
    }

    private static float easeInOutSine(float t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, moving slowly at both ends.
        return (float) (0.5 - 0.5 * Math.cos(t * Math.PI));
    }

}
