/*
 * Supplies the geo, texture and animation for a console block entity from its console definition,
 * then poses the physical controls by hand on each frame. For every slot of the Type 40 layout it
 * finds that control's bone. Unless a flick is still under way, it snaps the bone to the final
 * keyframe values of the clip that the console visuals name as settled. It also sets the bone's
 * scale. settle reads those final values from GeckoLib's baked animation cache, so the file
 * returned by getAnimationResource has to be loaded.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleModelContract;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleVisuals;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.TardisConsoleDef;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;

public class TardisConsoleModel extends GeoModel<TardisConsoleBlockEntity> {

    /**
     * A null block entity passes a null type, which leaves the choice of definition to the
     * registry's default handling.
     */
    private static TardisConsoleDef def(TardisConsoleBlockEntity be) {
        return TardisConsoleRegistry.getOrDefault(be == null ? null : be.consoleType());
    }

    @Override
    public ResourceLocation getModelResource(TardisConsoleBlockEntity be) {
        return def(be).model();
    }

    @Override
    public ResourceLocation getTextureResource(TardisConsoleBlockEntity be) {
        return def(be).texture();
    }

    @Override
    public ResourceLocation getAnimationResource(TardisConsoleBlockEntity be) {
        return def(be).animation();
    }

    @Override
    public void setCustomAnimations(TardisConsoleBlockEntity be, long instanceId,
            AnimationState<TardisConsoleBlockEntity> animationState) {
        ConsoleVisuals visuals = be.visuals();
        // Without a level the time is 0, so swing and flick state are worked out as if at game
        // time zero.
        long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            ConsoleControlId id = slot.id();
            // Controls whose bone is absent from the current model are skipped.
            getBone(ConsoleModelContract.controlBone(id)).ifPresent(bone -> {
                float active = visuals.swing(id, now);
                // Hold the settled pose unless a flick is still in its first half.
                boolean transient_ = visuals.flicking(id, now);
                // Because the test is a negation, a NaN swing still settles the bone. The bone is
                // left to the playing animation only while a flick runs with a swing below 0.5.
                if (!transient_ || !(active < 0.5f)) {
                    settle(be, bone, visuals.settledClip(id));
                }
                // Dance-marked controls are drawn 45% larger.
                float s = visuals.danceMarked(id) ? 1.45f : 1.0f;
                // Scale is written on every frame, including back to 1.0, so a control loses its
                // enlargement as soon as its mark is cleared.
                bone.setScaleX(s);
                bone.setScaleY(s);
                bone.setScaleZ(s);
            });
        }
    }

    /** Hold the bone at the end pose of the given clip. */
    private void settle(TardisConsoleBlockEntity be, GeoBone bone, String clip) {
        BoneSnapshot initial = bone.getInitialSnapshot();
        if (initial == null) return; // no rest pose yet
        // Every axis starts at zero, so if the clip has no track for this bone, the bone goes back
        // to its rest pose.
        float rx = 0, ry = 0, rz = 0, px = 0, py = 0, pz = 0;
        BoneAnimation match = boneAnimation(be, clip, bone.getName());
        if (match != null) {
            rx = end(match.rotationKeyFrames().xKeyframes());
            ry = end(match.rotationKeyFrames().yKeyframes());
            rz = end(match.rotationKeyFrames().zKeyframes());
            px = end(match.positionKeyFrames().xKeyframes());
            py = end(match.positionKeyFrames().yKeyframes());
            pz = end(match.positionKeyFrames().zKeyframes());
        }
        // Apply the clip's final values on top of the rest pose.
        bone.updateRotation(initial.getRotX() + rx, initial.getRotY() + ry, initial.getRotZ() + rz);
        bone.updatePosition(initial.getOffsetX() + px, initial.getOffsetY() + py, initial.getOffsetZ() + pz);
    }

    /**
     * Returns the first track in the named clip whose bone name matches. It returns null if the
     * animation file is not baked yet, the clip is absent or no track matches.
     */
    private BoneAnimation boneAnimation(TardisConsoleBlockEntity be, String clip, String boneName) {
        BakedAnimations baked =
                GeckoLibCache.getBakedAnimations().get(getAnimationResource(be));
        if (baked == null) return null;
        Animation animation = baked.getAnimation(clip);
        if (animation == null) return null;
        for (BoneAnimation entry : animation.boneAnimations()) {
            if (boneName.equals(entry.boneName())) return entry;
        }
        return null;
    }

    private static float end(List<Keyframe<MathValue>> frames) {
        if (frames == null || frames.isEmpty()) return 0.0f;
        // Takes the end value of the last keyframe, so keyframes ending at 0, 30 and -45 give -45.
        // A missing or empty axis gives 0.
        return (float) frames.get(frames.size() - 1).endValue().get();
    }
}
