package com.garnelia.gallifreyslegacy.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;

/**
 * Hook interface called before particles are rendered during a portal render.
 */
public interface PortalParticleQuad {

    /**
     * Mod-prefixed name avoids clashing with methods of the implementing class.
     */
    void gallifreyslegacy$beforePortalRender(VertexConsumer consumer, Camera camera, float deltaTick);
}
