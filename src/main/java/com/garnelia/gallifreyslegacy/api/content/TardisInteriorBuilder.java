package com.garnelia.gallifreyslegacy.api.content;

import com.garnelia.gallifreyslegacy.content.TardisInteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder for custom TARDIS interiors. By default the interior structure uses the same
 * {@link ResourceLocation} as the interior id (e.g. {@code gallifreys_legacy:interiors/my_room}).
 * <pre>{@code
 * TardisInteriorBuilder.of(rl("my_room"))
 *     .structure(rl("interiors/my_room"))
 *     .register();
 * }</pre>
 */
public final class TardisInteriorBuilder {

    private final ResourceLocation id;
    private ResourceLocation structure;
    @Nullable private Component displayName;

    private TardisInteriorBuilder(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
        // Structure starts equal to the id, so register works without ever calling structure().
        this.structure = id;
    }

    public static TardisInteriorBuilder of(ResourceLocation id) {
        return new TardisInteriorBuilder(id);
    }

    /** Overrides the structure location, which defaults to the interior id. */
    public TardisInteriorBuilder structure(ResourceLocation structure) {
        // Null is rejected here, while displayName accepts null and falls back to the translation
        // key.
        this.structure = Objects.requireNonNull(structure, "structure");
        return this;
    }

    public TardisInteriorBuilder displayName(Component displayName) {
        this.displayName = displayName;
        return this;
    }

    /** Builds and registers this interior. */
    public ResourceLocation register() {
        TardisInteriorDef def = build();
        TardisInteriorRegistry.register(def);
        return def.id();
    }

    private TardisInteriorDef build() {
        // The key uses the last path segment. For example, mymod:rooms/den gives
        // gallifreys_legacy.interior.den.
        Component name = displayName != null ? displayName
                : Component.translatable("gallifreys_legacy.interior." + leaf(id.getPath()));
        return new TardisInteriorDef(id, structure, name);
    }

    private static String leaf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
