package com.garnelia.gallifreyslegacy.compat.portal.core;

/**
 * Mod id constants used by the portal compat code.
 */
public final class ModIds {

    /**
     * These values are mod ids, which can differ from display names (Immersive Portals is
     * imm_ptl). ShaderPacks and CirrusTransitionMixinPlugin use the literals "iris" and "cirrus"
     * rather than these constants, so change those literals along with the constants.
     */
    private ModIds() {}

    /** Voxy. */
    public static final String VOXY = "voxy";

    /** SimpleClouds. */
    public static final String SIMPLE_CLOUDS = "simpleclouds";

    /** BetterSimpleClouds. */
    public static final String BETTER_SIMPLE_CLOUDS = "bettersimpleclouds";

    /** Sable. */
    public static final String SABLE = "sable";

    /** Simulated. */
    public static final String SIMULATED = "simulated";

    /** Aeronautics. */
    public static final String AERONAUTICS = "aeronautics";

    /** Iris. */
    public static final String IRIS = "iris";

    /** Veil. */
    public static final String VEIL = "veil";

    /** LittleTiles. */
    public static final String LITTLETILES = "littletiles";

    /** Sodium. */
    public static final String SODIUM = "sodium";

    /** ReTerraForged. */
    public static final String RETERRAFORGED = "reterraforged";

    /** Vivecraft. */
    public static final String VIVECRAFT = "vivecraft";

    /** Immersive Portals. */
    public static final String IMMERSIVE_PORTALS = "imm_ptl";

    /** Distant Horizons. */
    public static final String DISTANT_HORIZONS = "distanthorizons";

    /** BetterClouds. */
    public static final String BETTER_CLOUDS = "betterclouds";

    /** Cirrus. */
    public static final String CIRRUS = "cirrus";

    /** CinematicZoom. */
    public static final String CINEMATIC_ZOOM = "cinematiczoom";

    /** The mic-voxy variant of Voxy. */
    public static final String MIC_VOXY = "micvoxy";

    /** TwilightForest. */
    public static final String TWILIGHT_FOREST = "twilightforest";

    /** Aether. */
    public static final String AETHER = "aether";

    /** Undergarden. */
    public static final String UNDERGARDEN = "undergarden";

    /** Voidscape. */
    public static final String VOIDSCAPE = "voidscape";

    /** Iron's Spells 'n Spellbooks. */
    public static final String IRONS_SPELLBOOKS = "irons_spellbooks";

    /** Create: Submarine. */
    public static final String CREATE_SUBMARINE = "create_submarine";
}
