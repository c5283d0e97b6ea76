package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.model.TardisExteriorAssets;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One TARDIS exterior shell.
 *
 * <p>The exterior owns the geometry and the asset locations; the sound for its doors is
 * NAMED by id and resolved against the door-sound registry, so shells and sound sets mix
 * freely.
 */
public record TardisExteriorDef(
        ResourceLocation id,
        ResourceLocation geoId,
        ResourceLocation textureLocation,
        ResourceLocation doorsTextureLocation,
        ResourceLocation frameTextureLocation,
        ResourceLocation animationLocation,
        ResourceLocation doorSound,
        Component displayName) {

    /**
     * Builds a def whose geo id is the id itself, whose textures come from
     * {@link TardisExteriorAssets}, whose animation is {@code animations/<id.path>.animation.json}
     * and whose door sound is the default set.
     *
     * @param id          the registry id, e.g. {@code gallifreys_legacy:exteriors/factory}
     * @param displayName display name
     */
    public static TardisExteriorDef of(ResourceLocation id, Component displayName) {
        // The geo id is the registry id itself, same namespace and path.
        ResourceLocation geoId = id; // (namespace=id.namespace, path=id.path)

        ResourceLocation texture = TardisExteriorAssets.shellTexture(id);
        ResourceLocation doorsTexture = TardisExteriorAssets.doorsTexture(id);
        ResourceLocation frameTexture = TardisExteriorAssets.frameTexture(id);

        // Id path "exteriors/factory" gives "animations/exteriors/factory.animation.json" in the
        // id's namespace.
        ResourceLocation animation = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "animations/" + id.getPath() + ".animation.json");

        // A DEFAULT_ID door sound makes TardisDoorSoundRegistry.forExterior use the sound-pack
        // convention for this shell.
        return new TardisExteriorDef(id, geoId, texture, doorsTexture, frameTexture, animation,
                TardisDoorSoundRegistry.DEFAULT_ID, displayName);
    }

    /**
     * The combined geo's location under {@code assets/<geoId.ns>/} — see {@link TardisExteriorAssets#shellGeoPath}.
     */
    public net.minecraft.resources.ResourceLocation modelResource() {
        // The model is "geo/<shellGeoPath>.geo.json" under geoId's namespace, so any file-name
        // rules live in shellGeoPath.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                geoId.getNamespace(), "geo/" + com.garnelia.gallifreyslegacy.model.TardisExteriorAssets.shellGeoPath(geoId) + ".geo.json");
    }

    /** The canonical fallback shell, {@code gallifreys_legacy:exteriors/factory}. */
    public static TardisExteriorDef factory() {
        // Builds a new instance on each call; getOrDefault relies on this when the factory shell
        // is unregistered.
        return of(TardisMod.id("exteriors/factory"), Component.translatable("gallifreys_legacy.exterior.factory"));
    }
}
