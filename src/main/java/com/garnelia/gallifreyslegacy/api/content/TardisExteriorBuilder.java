/*
 * Gathers asset locations, a door sound profile id and an optional display name for one exterior
 * id, then resolves every unset value to a default derived from that id and registers the
 * resulting TardisExteriorDef with TardisExteriorRegistry. Setters only store the value and return
 * the builder, so order is free, and passing null to a setter brings back the default. Defaults
 * are worked out only inside build(), at register() time, so they always follow the id given to
 * of().
 */
package com.garnelia.gallifreyslegacy.api.content;

import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.model.TardisExteriorAssets;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder for custom TARDIS exteriors. Call {@link #register()} from your registry bootstrap.
 * <pre>{@code
 * TardisExteriorBuilder.of(rl("my_exterior"))
 *     .geo(rl("geo/entity/tardis/tardis_classic.geo.json"))
 *     .texture(rl("textures/entity/tardis_my.png"))
 *     .doorsTexture(rl("textures/entity/tardis/tardis_doors_marine.png"))
 *     .frameTexture(rl("textures/entity/tardis/exterior/usa_phone.png"))
 *     .animation(rl("animations/tardis_classic.animation.json"))
 *     .register();
 * }</pre>
 */
public final class TardisExteriorBuilder {

    private final ResourceLocation id;
    @Nullable private ResourceLocation geo;
    @Nullable private ResourceLocation texture;
    @Nullable private ResourceLocation doorsTexture;
    @Nullable private ResourceLocation frameTexture;
    @Nullable private ResourceLocation animation;
    @Nullable private ResourceLocation doorSound;
    @Nullable private Component displayName;

    private TardisExteriorBuilder(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static TardisExteriorBuilder of(ResourceLocation id) {
        return new TardisExteriorBuilder(id);
    }

    public TardisExteriorBuilder geo(ResourceLocation geo) {
        this.geo = geo;
        return this;
    }

    public TardisExteriorBuilder texture(ResourceLocation texture) {
        this.texture = texture;
        return this;
    }

    public TardisExteriorBuilder doorsTexture(ResourceLocation doorsTexture) {
        this.doorsTexture = doorsTexture;
        return this;
    }

    public TardisExteriorBuilder frameTexture(ResourceLocation frameTexture) {
        this.frameTexture = frameTexture;
        return this;
    }

    public TardisExteriorBuilder animation(ResourceLocation animation) {
        this.animation = animation;
        return this;
    }

    public TardisExteriorBuilder doorSound(ResourceLocation doorSound) {
        this.doorSound = doorSound;
        return this;
    }

    public TardisExteriorBuilder displayName(Component displayName) {
        this.displayName = displayName;
        return this;
    }

    /** Builds and registers this exterior. */
    public ResourceLocation register() {
        TardisExteriorDef def = build();
        TardisExteriorRegistry.register(def);
        return def.id();
    }

    private TardisExteriorDef build() {
        // An unset geometry location falls back to the exterior id itself rather than to a derived
        // geo path.
        ResourceLocation resolvedGeo = geo != null ? geo : id;
        ResourceLocation resolvedTex = texture != null ? texture : TardisExteriorAssets.shellTexture(id);
        ResourceLocation resolvedDoorsTex = doorsTexture != null ? doorsTexture : TardisExteriorAssets.doorsTexture(id);
        ResourceLocation resolvedFrameTex = frameTexture != null ? frameTexture : TardisExteriorAssets.frameTexture(id);
        // The default animation sits in the id's namespace under animations/ and keeps the full id
        // path, so an id of ns:shells/box gives ns:animations/shells/box.animation.json.
        ResourceLocation resolvedAnim = animation != null ? animation
                : ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                        "animations/" + id.getPath() + ".animation.json");
        // With no explicit profile the exterior points at TardisDoorSoundRegistry.DEFAULT_ID; only
        // an id is stored here, not a door sound definition.
        ResourceLocation resolvedDoorSound = doorSound != null ? doorSound : TardisDoorSoundRegistry.DEFAULT_ID;
        // Unlike the animation path, the translation key uses only the last path segment, so
        // ns:shells/box gives gallifreys_legacy.exterior.box.
        Component name = displayName != null ? displayName
                : Component.translatable("gallifreys_legacy.exterior." + leaf(id.getPath()));
        return new TardisExteriorDef(id, resolvedGeo, resolvedTex, resolvedDoorsTex, resolvedFrameTex,
                resolvedAnim, resolvedDoorSound, name);
    }

    private static String leaf(String path) {
        // Returns the text after the final slash, or the whole path when it has no slash.
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
