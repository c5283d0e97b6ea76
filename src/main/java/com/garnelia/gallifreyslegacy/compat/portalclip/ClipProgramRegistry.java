/*
 * Keeps a map from GL program id to whether that program's shader key is on the eye-space
 * allowlist. register fills the map, and isEntityStyleProgram reads it with a fallback to
 * ImmersivePortalsClipCompat. ClipProgramBindHook.forget and clear also drop entries here, so the
 * two caches stay in step.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Records which shader programs take their clip plane in eye space. Classification is an allowlist of
 * shader names; {@link ClipProgramBindHook} uses it to pick between the eye-space and world-space equation.
 */
public final class ClipProgramRegistry {

    /**
     * Keys must match exactly; any name not listed here is recorded as world-space.
     */
    public static final Set<String> IS_ENTITY_STYLE = Set.of(
            "rendertype_entity_solid",
            "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull",
            "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_item_entity_translucent_cull",
            "rendertype_entity_translucent_cull",
            "rendertype_entity_translucent",
            "tardis_phasing",
            "tardis_phasing_fallback",
            "rendertype_entity_smooth_cutout",
            "rendertype_beacon_beam",
            "rendertype_entity_translucent_emissive",
            "rendertype_eyes",
            "entities_translucent",
            "entities_eyes",
            "entities_eyes_trans",
            "gbuffers_spidereyes",
            "geo_glowing_layer",
            "portal_area",
            "particle",
            "block_entity_diffuse",
            "moving_block",
            "particles",
            "simulated:end_sea",
            "simulated:spread_end_sea",
            "simulated:rope/rope",
            "simulated:redstone_accumulator/diode",
            "simulated:spring/spring",
            "simulated:laser_pointer/lens",
            "simulated:contraption_diagram/outline_diagram",
            "simulated:laser/laser",
            "aeronautics:levitite/levitite",
            "aeronautics:burner_flame",
            "aeronautics:hot_air_overlay",
            "aeronautics:soft_light",
            "glowing_shader",
            "rendertype_entity_unlit_translucent",
            "veil:necromancer/skinned_mesh"
    );

    /**
     * Holds false entries as well as true ones; a false entry still lets the fallback check run.
     */
    private static final ConcurrentMap<Integer, Boolean> ENTITY_STYLE_BY_PROGRAM = new ConcurrentHashMap<>();

    private ClipProgramRegistry() {}

    /** Classifies a program by its shader key. */
    public static void register(int programId, String key) {
        // Program 0 is skipped, and a null key leaves any earlier classification in place.
        if (programId == 0 || key == null) return;
        // Registering again overwrites the entry: the key "particle" stores true, and an unlisted
        // key stores false.
        ENTITY_STYLE_BY_PROGRAM.put(programId, IS_ENTITY_STYLE.contains(key));
    }

    public static boolean isEntityStyleProgram(int programId) {
        // Boolean.TRUE.equals treats an absent entry and a false entry alike, so both go on to the
        // fallback.
        if (Boolean.TRUE.equals(ENTITY_STYLE_BY_PROGRAM.get(programId))) return true;
        return ImmersivePortalsClipCompat.isEyeSpaceProgram(programId);
    }

    public static void forget(int programId) {
        // Lets a reused program id be classified again on its next register.
        ENTITY_STYLE_BY_PROGRAM.remove(programId);
    }

    public static void clear() {
        ENTITY_STYLE_BY_PROGRAM.clear();
    }
}
