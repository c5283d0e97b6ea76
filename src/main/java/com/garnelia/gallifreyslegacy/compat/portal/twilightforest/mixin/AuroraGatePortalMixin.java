package com.garnelia.gallifreyslegacy.compat.portal.twilightforest.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.PortalAurora;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import twilightforest.client.event.ClientGameEvents;

/**
 * TwilightForest draws the aurora from the {@code aurora} / {@code lastAurora} fields kept on
 * {@code ClientGameEvents}. Those reads inside {@code renderAurora} are swapped for the values of
 * the pass being rendered.
 *
 * <p>{@link PortalAurora} is sampled at the {@code AFTER_WEATHER} stage, before the field reads.
 */
@Mixin(value = ClientGameEvents.class, remap = false)
public abstract class AuroraGatePortalMixin {

    /**
     * Sampling runs at HEAD so the pass values are set before any field read later in
     * renderAurora.
     */
    @Inject(method = "renderAurora", at = @At("HEAD"))
    private void mic$sampleAuroraForThisPass(RenderLevelStageEvent event, CallbackInfo ci) {
        // Only the AFTER_WEATHER stage takes a new sample. Other stages read whatever the last
        // sample left in place.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) PortalAurora.sample();
    }

    @ModifyExpressionValue(
            method = "renderAurora",
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Ltwilightforest/client/event/ClientGameEvents;aurora:I"
            )
    )
    private int mic$passAurora(int playersValue) {
        // This replaces only the value read by each GETFIELD of aurora. TF's own field is never
        // written.
        return PortalAurora.aurora(playersValue);
    }

    @ModifyExpressionValue(
            method = "renderAurora",
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Ltwilightforest/client/event/ClientGameEvents;lastAurora:I"
            )
    )
    private int mic$passLastAurora(int playersValue) {
        // Swap lastAurora as well as aurora. Changing only one would mix the player's value and
        // the pass's value in a single draw.
        return PortalAurora.lastAurora(playersValue);
    }
}
