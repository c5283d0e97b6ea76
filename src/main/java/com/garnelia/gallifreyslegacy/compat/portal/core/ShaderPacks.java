package com.garnelia.gallifreyslegacy.compat.portal.core;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

/**
 * Safe wrappers around Iris shader-pack queries. Iris classes are only touched through
 * {@link Inner}, and only once Iris is known to be loaded; any failure reports {@code false}.
 */
public final class ShaderPacks {

    private ShaderPacks() {}

    /**
     * This is null until the first inUse() call and then caches whether Iris is loaded. It is
     * neither volatile nor synchronized.
     */
    private static Boolean irisPresent;

    public static boolean inUse() {
        // When ModList.get() returns null, Iris counts as absent, and that false is cached for all
        // later calls.
        if (irisPresent == null) irisPresent = ModList.get() != null && ModList.get().isLoaded("iris");
        if (!irisPresent) return false;
        try {
            return Inner.inUse();
        } catch (Throwable t) {
            return false;
        }
    }

    // Relies on inUse() having resolved irisPresent first; reports false until then.
    public static boolean renderingShadowPass() {
        if (irisPresent == null || !irisPresent) return false;
        try {
            return Inner.shadowPass();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * IrisApi is referenced only from this nested class, so it is first touched when Inner is
     * used, after Iris has been confirmed loaded.
     */
    private static final class Inner {
        static boolean inUse() {
            return IrisApi.getInstance().isShaderPackInUse();
        }

        static boolean shadowPass() {
            return IrisApi.getInstance().isRenderingShadowPass();
        }

    }
}
