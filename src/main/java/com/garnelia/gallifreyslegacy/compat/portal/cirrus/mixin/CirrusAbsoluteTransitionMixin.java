package com.garnelia.gallifreyslegacy.compat.portal.cirrus.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the result of Cirrus's {@code shortestDayDelta} inside {@code startTransition} with
 * the absolute day-time difference between the transition target and start, unless the two
 * are within one tick of each other.
 */
@Mixin(targets = "com.jvn.cirrus.client.CirrusTimeTransition", remap = false)
public abstract class CirrusAbsoluteTransitionMixin {

    @Shadow private static double transitionStartDayTime;
    @Shadow private static long transitionTargetDayTime;

    @ModifyExpressionValue(
            method = "startTransition",
            at = @At(value = "INVOKE", target = "Lcom/jvn/cirrus/client/CirrusTimeTransition;shortestDayDelta(DJ)D"),
            require = 0) // optional: if the call site is not found, the injection is skipped
    private static double micimmptl$easeTheAbsoluteDistance(double shortest) {
        // The long target widens to double, and the result keeps its sign when the target is below
        // the start. For example, start 100.0 and target 24100 give 24000.0. A shortest of 0.0 is
        // then replaced, while a shortest of 23999.5 is kept.
        double absolute = transitionTargetDayTime - transitionStartDayTime;
        // Keep the shortest delta when it already matches the absolute one (within 1.0).
        return Math.abs(absolute - shortest) < 1.0 ? shortest : absolute;
    }
}
