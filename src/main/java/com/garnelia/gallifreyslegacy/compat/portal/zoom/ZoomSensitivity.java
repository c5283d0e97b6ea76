package com.garnelia.gallifreyslegacy.compat.portal.zoom;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;

import java.lang.reflect.Method;

/**
 * The look-speed factor to apply while CinematicZoom is zoomed in.
 *
 * <p>CinematicZoom is reached through reflection, resolved lazily on first use, so this class loads
 * fine when the mod is absent. Any reflection failure disables the lookup for good.
 */
public final class ZoomSensitivity {

    private static final String ZOOM_MANAGER = "com.kubepixel.cinematiczoom.ZoomManager";

    private enum Lookup { UNTRIED, OK, FAILED }

    private static Lookup lookup = Lookup.UNTRIED;
    private static Method isZoomActive;
    private static Method getCurrentFovMul;

    private ZoomSensitivity() {}

    /**
     * The multiplier applied to look-speed: {@code 1.0} when not zoomed (or the feature is switched off),
     * otherwise {@code fovMul ^ MicImmPtlConfig.zoomLookStrength()}.
     */
    public static double lookFactor() {
        if (!MicImmPtlConfig.scaleLookWithZoom()) return 1.0;
        // Resolution runs once. FAILED is permanent, and OK turns into FAILED on the first invoke
        // failure.
        if (lookup == Lookup.UNTRIED) resolve();
        if (lookup != Lookup.OK) return 1.0;
        try {
            if (!(Boolean) isZoomActive.invoke(null)) return 1.0;
            double fovMul = (Double) getCurrentFovMul.invoke(null);
            // Also rejects NaN.
            if (!(fovMul > 0.0) || fovMul >= 1.0) return 1.0;
            // Example: fovMul 0.25 with strength 0.5 gives 0.25^0.5 = 0.5. Strength 0 always gives
            // 1.0.
            return Math.pow(fovMul, MicImmPtlConfig.zoomLookStrength());
        } catch (Throwable t) {
            // This also catches a null return failing to unbox, and it disables both public
            // methods for good.
            lookup = Lookup.FAILED;
            return 1.0;
        }
    }

    /** Whether CinematicZoom currently has zoom engaged; {@code false} when it is unavailable. */
    public static boolean isZoomActive() {
        // Unlike lookFactor, this ignores the scaleLookWithZoom setting.
        if (lookup == Lookup.UNTRIED) resolve();
        if (lookup != Lookup.OK) return false;
        try {
            return (Boolean) isZoomActive.invoke(null);
        } catch (Throwable t) {
            lookup = Lookup.FAILED;
            return false;
        }
    }

    /**
     * Both methods must be found. If either is missing, the whole lookup is marked FAILED.
     */
    private static void resolve() {
        try {
            Class<?> manager = Class.forName(ZOOM_MANAGER);
            isZoomActive = manager.getMethod("isZoomActive");
            getCurrentFovMul = manager.getMethod("getCurrentFovMul");
            lookup = Lookup.OK;
        } catch (Throwable t) {
            lookup = Lookup.FAILED;
        }
    }
}
