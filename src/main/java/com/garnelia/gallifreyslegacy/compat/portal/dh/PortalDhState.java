package com.garnelia.gallifreyslegacy.compat.portal.dh;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * State for the DH x Immersive Portals route. Distant Horizons classes are reached only
 * reflectively.
 */
public final class PortalDhState {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Distant Horizons x Immersive Portals] ";

    /**
     * Camera positions recorded during portal passes, keyed by both the current and the
     * destination dimension, so the DH level tick can find the camera for the level it
     * is ticking.
     */
    private static final Map<ResourceKey<Level>, Vec3> portalCameraByDimension = new ConcurrentHashMap<>();

    /**
     * The client level whose DH client tick is currently running on this thread.
     */
    private static final ThreadLocal<ClientLevel> tickingLevel = new ThreadLocal<>();

    /**
     * Each flag keeps its info message to at most once per run.
     */
    private static boolean loggedSwitch;
    private static boolean loggedActive;
    /**
     * Reflection handles are resolved on first use and cached. They are volatile so a handle set
     * on one thread is seen by others. A failed lookup leaves the field null, so the next call
     * tries again.
     */
    private static volatile Constructor<?> blockPosConstructor;
    private static volatile Constructor<?> chunkPosConstructor;
    private static volatile Constructor<?> vecConstructor;
    private static volatile Method levelWrapperFactory;

    /**
     * Tried in order. The first class with getWrapper(ClientLevel) is used, so the _neoforge
     * variant wins when both exist.
     */
    private static final String[] LEVEL_WRAPPERS = {
            "com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge",
            "com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper",
    };

    /**
     * Used only to log which accessor is present, in the same order as the level wrappers.
     */
    private static final String[] ACCESSORS = {
            "com.seibel.distanthorizons.common.wrappers.modAccessor.AbstractImmersivePortalsAccessorCommon_neoforge",
            "com.seibel.distanthorizons.common.wrappers.modAccessor.AbstractImmersivePortalsAccessorCommon",
    };

    private PortalDhState() {
    }

    /**
     * Logs which accessor class is present and, once, what the integration does.
     */
    public static void apply() {
        logAccessorBinding();
        if (!loggedSwitch) {
            loggedSwitch = true;
            LOGGER.info(LOG_PREFIX + "doorway passes draw Distant Horizons LODs from the door camera. "
                    + "Stencil rendering stays on so both door leaves still fill.");
        }
    }

    public static boolean enabled() {
        return MicImmPtlConfig.distantHorizonsInPortalViews();
    }

    /**
     * Whether the integration is enabled and Immersive Portals is rendering a portal on
     * the render thread.
     */
    public static boolean lodsInThisPortalPass() {
        if (!enabled()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        return mc.isSameThread() && PortalRendering.isRendering();
    }

    /**
     * Pushes the shader fog far out during portal passes that draw LODs.
     */
    public static void extendFogForPortalLods() {
        if (!lodsInThisPortalPass()) {
            return;
        }
        // The start is set below the end. Both sit far beyond any draw distance, so fog does not
        // fade the LODs drawn inside the portal view.
        RenderSystem.setShaderFogStart(4.206942E14F);
        RenderSystem.setShaderFogEnd(4.206942E19F);
    }

    /**
     * Whether Distant Horizons should be given portal values right now: the integration
     * is enabled and this is a portal pass on the render thread. Also records the current
     * portal camera for the current and destination dimensions.
     */
    public static boolean hideFromDh() {
        if (!enabled()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) {
            // Only the render thread reads Immersive Portals' rendering state.
            return false;
        }
        if (!PortalRendering.isRendering()) {
            return false;
        }
        // The camera is stored under both the current and the destination dimension. DH may ask
        // while either level is active, and portalCamera and tickingLevelCenter look it up by
        // dimension.
        ClientLevel level = mc.level;
        if (level != null) {
            // A failure here only skips recording. The pass still counts as a portal pass, and
            // true is returned.
            try {
                Vec3 camera = PortalRendering.getRenderingCameraPos();
                if (camera != null) {
                    portalCameraByDimension.put(level.dimension(), camera);
                    Portal portal = PortalRendering.getRenderingPortal();
                    if (portal != null && portal.getDestDim() != null) {
                        portalCameraByDimension.put(portal.getDestDim(), camera);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (!loggedActive) {
            loggedActive = true;
            LOGGER.info(LOG_PREFIX + "first portal pass with Distant Horizons rendering enabled.");
        }
        return true;
    }

    /**
     * The block containing the portal camera, or null when there is no camera.
     */
    public static BlockPos portalCameraBlockPos() {
        Vec3 camera = portalCamera();
        // containing floors each coordinate, e.g. (-0.5, 64.2, 3.9) becomes (-1, 64, 3).
        return camera == null ? null : BlockPos.containing(camera);
    }

    /**
     * The DH wrapper of the level the portal shows: the portal's destination level when
     * loaded, otherwise the client's current level.
     */
    public static Object destinationLevelWrapper() {
        ClientLevel level = renderedLevel();
        return level == null ? null : clientLevelWrapper(level);
    }

    /**
     * The portal camera as a {@code DhVec3d}, or null when unavailable.
     */
    public static Object portalCameraVec() {
        Vec3 camera = portalCamera();
        if (camera == null) {
            return null;
        }
        try {
            Constructor<?> constructor = vecConstructor;
            if (constructor == null) {
                vecConstructor = constructor = Class
                        .forName("com.seibel.distanthorizons.core.util.math.DhVec3d")
                        .getConstructor(double.class, double.class, double.class);
            }
            return constructor.newInstance(camera.x, camera.y, camera.z);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The recorded camera for the current or destination dimension, falling back to the
     * camera Immersive Portals reports as rendering.
     */
    private static Vec3 portalCamera() {
        // Lookup order is current dimension, then destination dimension, then the live camera.
        // Stored entries can come from an earlier pass, because the map is emptied only by
        // clear().
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != null) {
            Vec3 stored = portalCameraByDimension.get(level.dimension());
            if (stored != null) {
                return stored;
            }
        }
        try {
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal != null && portal.getDestDim() != null) {
                Vec3 stored = portalCameraByDimension.get(portal.getDestDim());
                if (stored != null) {
                    return stored;
                }
            }
            // This may be null, which callers treat as no camera.
            return PortalRendering.getRenderingCameraPos();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The level a portal pass is drawing, resolved through the rendering portal's
     * destination dimension, with the client's current level as fallback.
     */
    private static ClientLevel renderedLevel() {
        Minecraft mc = Minecraft.getInstance();
        try {
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal != null && portal.getDestDim() != null) {
                // Null when the destination level is not loaded on the client, which falls through
                // to the current level.
                ClientLevel destination = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
                if (destination != null) {
                    return destination;
                }
            }
        } catch (Throwable ignored) {
        }
        return mc.level;
    }

    private static Object clientLevelWrapper(ClientLevel level) {
        try {
            Method factory = levelWrapperFactory;
            if (factory == null) {
                // Only a successful lookup is cached. If no class has the factory, the search
                // repeats on every call.
                for (String name : LEVEL_WRAPPERS) {
                    try {
                        factory = Class.forName(name).getMethod("getWrapper", ClientLevel.class);
                        levelWrapperFactory = factory;
                        break;
                    } catch (Throwable ignored) {
                    }
                }
            }
            // getWrapper is static, so it is invoked with a null receiver.
            return factory == null ? null : factory.invoke(null, level);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void logAccessorBinding() {
        // Only ClassNotFoundException is caught. Any other loading error propagates out of
        // apply().
        for (String name : ACCESSORS) {
            try {
                Class.forName(name);
                LOGGER.info(LOG_PREFIX + "portal views use {}.", name);
                return;
            } catch (ClassNotFoundException ignored) {
            }
        }
        LOGGER.warn(LOG_PREFIX + "could not find Distant Horizons' portal accessor; "
                + "LOD terrain inside doorways stays dormant.");
    }

    /** Marks the DH level whose clientTick is about to run on this thread. */
    public static void beginLevelTick(Object levelWrapper) {
        // The vanilla level is stored so tickingLevelCenter can compare it with the player's
        // level. An unrecognised wrapper stores null, which turns off recentring for that tick.
        tickingLevel.set(unwrap(levelWrapper));
    }

    public static void endLevelTick() {
        // If clientTick exits by throwing, the RETURN hook does not run. The level then stays set
        // on this thread until the next beginLevelTick.
        tickingLevel.remove();
    }

    /**
     * The position to centre DH's LOD work on for the level currently being ticked: the
     * recorded portal camera's block when that level is not the player's level and a
     * camera was recorded for its dimension.
     *
     * Null leaves DH with the player.
     */
    public static BlockPos tickingLevelCenter() {
        if (!enabled()) {
            return null;
        }
        ClientLevel level = tickingLevel.get();
        if (level == null) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        // The player's own level is compared by identity and left to DH's normal centring.
        if (mc.player != null && mc.player.level() == level) {
            return null;
        }
        Vec3 camera = portalCameraByDimension.get(level.dimension());
        return camera == null ? null : BlockPos.containing(camera);
    }

    public static void clear() {
        portalCameraByDimension.clear();
    }

    private static ClientLevel unwrap(Object levelWrapper) {
        if (levelWrapper == null) {
            return null;
        }
        try {
            Method getWrapped = levelWrapper.getClass().getMethod("getWrappedMcObject");
            Object level = getWrapped.invoke(levelWrapper);
            // Anything other than a ClientLevel yields null.
            return level instanceof ClientLevel clientLevel ? clientLevel : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object dhBlockPos(BlockPos pos) {
        try {
            Constructor<?> constructor = blockPosConstructor;
            if (constructor == null) {
                blockPosConstructor = constructor = constructorOf(
                        new String[] {
                                "com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos",
                                "com.seibel.distanthorizons.core.pos.DhBlockPos",
                        },
                        int.class, int.class, int.class);
            }
            return constructor == null ? null
                    : constructor.newInstance(pos.getX(), pos.getY(), pos.getZ());
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object dhChunkPos(BlockPos pos) {
        try {
            Constructor<?> constructor = chunkPosConstructor;
            if (constructor == null) {
                chunkPosConstructor = constructor = constructorOf(
                        new String[] { "com.seibel.distanthorizons.core.pos.DhChunkPos" },
                        int.class, int.class);
            }
            // Shifting right by 4 floors the division by 16, so negative blocks land in the right
            // chunk. Block x -1 gives chunk -1, and x 31 gives chunk 1.
            return constructor == null ? null
                    : constructor.newInstance(pos.getX() >> 4, pos.getZ() >> 4);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Constructor<?> constructorOf(String[] classNames, Class<?>... parameters) {
        for (String name : classNames) {
            try {
                // The first class with a public constructor of these parameter types wins.
                return Class.forName(name).getConstructor(parameters);
            } catch (Throwable ignored) {
            }
        }
        // The null result is not cached, so this warning repeats on every failed lookup.
        LOGGER.warn(LOG_PREFIX + "could not find Distant Horizons' position class ({}); "
                + "portal-view LOD trees will centre on the player instead of the portal camera.", classNames[0]);
        return null;
    }
}
