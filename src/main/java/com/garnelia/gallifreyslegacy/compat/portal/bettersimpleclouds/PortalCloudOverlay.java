package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Better Simple Clouds' in-cloud immersion is skipped in portal views. In its place, a portal
 * view whose camera shares the player's cloud gets the cloud haze as close shader fog, in
 * proportion to that view's envelopment.
 */
public final class PortalCloudOverlay {

    /** Fog end, in blocks, of a fully enveloped view. */
    private static final float ENVELOPED_FOG_END = 12.0F;

    private PortalCloudOverlay() {}

    public static void onRenderStage(RenderLevelStageEvent event) {
        // Only portal views after the sky is drawn: the terrain drawn next takes the haze.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        if (PortalCloudState.isVivecraftLoaded() || !PortalCloudState.isSecondaryWorldPass()) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float envelopment = Mth.clamp(PortalEnvelopment.current(partialTick), 0F, 1F);
        if (envelopment <= 0F) return;
        float end = RenderSystem.getShaderFogEnd();
        float start = RenderSystem.getShaderFogStart();
        // Fog is only ever pulled in, never pushed out.
        RenderSystem.setShaderFogStart(Mth.lerp(envelopment, start, 0F));
        RenderSystem.setShaderFogEnd(Mth.lerp(envelopment, end, Math.min(end, ENVELOPED_FOG_END)));
    }
}
