/*
 * Base GeckoLib model for door-frame overlays that serves a composed frame bake from
 * TardisDoorsGeoComposer and keeps only the latest bake for each model instance.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public abstract class AbstractTardisFrameHostGeoModel<T extends GeoAnimatable> extends GeoModel<T> {

    private ResourceLocation lastComposedFor;
    private BakedGeoModel lastComposed;
    private int lastComposedGeneration = -1;

    @Override
    public BakedGeoModel getBakedModel(ResourceLocation modelId) {
        int gen = TardisDoorsGeoComposer.reloadGeneration();
        // Rebakes when nothing is cached, the requested id changed or the composer's reload
        // generation moved on, so alternating between two ids rebakes on every switch.
        if (lastComposed == null || !modelId.equals(lastComposedFor) || gen != lastComposedGeneration) {
            lastComposed = TardisDoorsGeoComposer.bakeComposedFrame(modelId);
            lastComposedFor = modelId;
            lastComposedGeneration = gen;
            // Points the animation processor at the new bake so that bone lookups find its bones.
            getAnimationProcessor().setActiveModel(lastComposed);
        }
        return lastComposed;
    }
}
