package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

/**
 * Base model for TARDIS door hosts. Uses a composed geo bake from {@link TardisDoorsGeoComposer},
 * cached until the model id or the composer's reload generation changes.
 */
public abstract class AbstractTardisHostGeoModel<T extends GeoAnimatable> extends GeoModel<T> {

    private ResourceLocation lastComposedFor;
    private BakedGeoModel lastComposed;
    private int lastComposedGeneration = -1;

    @Override
    public BakedGeoModel getBakedModel(ResourceLocation modelId) {
        int gen = TardisDoorsGeoComposer.reloadGeneration();
        // Only one bake is cached per instance, so a model id that alternates between calls
        // rebakes every time.
        if (lastComposed == null || !modelId.equals(lastComposedFor) || gen != lastComposedGeneration) {
            lastComposed = TardisDoorsGeoComposer.bakeComposed(modelId);
            lastComposedFor = modelId;
            lastComposedGeneration = gen;
            // The animation processor must follow the new bake, or bone lookups keep acting on the
            // old one.
            getAnimationProcessor().setActiveModel(lastComposed);
        }
        return lastComposed;
    }

    /** Marker bones that are never drawn on the shell. */
    private static final String[] SHELL_PORTAL_MARKER_BONES =
            {"Main", "portal", "Vestibule", "Tucked"};

    /**
     * Bones absent from the current bake are skipped. Calling this every frame keeps the markers
     * hidden after each rebake.
     */
    protected void hideShellPortalMarkers() {
        for (String name : SHELL_PORTAL_MARKER_BONES) {
            getBone(name).ifPresent(bone -> bone.setHidden(true));
        }
    }
}
