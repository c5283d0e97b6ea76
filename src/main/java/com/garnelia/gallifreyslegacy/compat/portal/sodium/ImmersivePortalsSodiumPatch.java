package com.garnelia.gallifreyslegacy.compat.portal.sodium;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;

import qouteall.imm_ptl.core.compat.sodium_compatibility.SodiumInterface;

/**
 * Make it Compatible: Immersive Portals x Sodium 0.8+.
 *
 * <p>Immersive Portals' Sodium compatibility targets Sodium 0.6-era internals. On a Sodium 0.8+
 * install its occlusion, viewport, world-renderer and render-section-manager mixins are cancelled
 * (see {@link #IP_BROKEN_SODIUM_MIXINS}), and portal terrain is rendered through our own
 * {@link SodiumInterface.Invoker} ({@link #installPortalTerrainInvoker}), which builds terrain from the
 * portal camera over the destination chunks Immersive Portals streams to the client.</p>
 */
public final class ImmersivePortalsSodiumPatch {

    public static final Logger LOGGER = LogUtils.getLogger();
    public static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] ";

    // ── Mixins we cancel whenever Sodium's generation has the 0.8 shapes ────────────────────
    // Pinned to their exact mixin class name. If Immersive Portals renames one, the
    // cancellation silently stops matching.
    public static final Set<String> IP_BROKEN_SODIUM_MIXINS = Set.of(
            "qouteall.imm_ptl.core.compat.mixin.sodium.MixinSodiumOcclusionCuller",
            "qouteall.imm_ptl.core.compat.mixin.sodium.MixinSodiumViewport",
            "qouteall.imm_ptl.core.compat.mixin.sodium.MixinSodiumWorldRenderer",
            "qouteall.imm_ptl.core.compat.mixin.sodium.MixinSodiumRenderSectionManager"
    );

    /**
     * Null means not detected yet; it is boxed so the first call can tell that apart from a cached
     * false.
     */
    private static Boolean sodiumIs08;

    /**
     * Install portal terrain rendering for the Sodium 0.8 generation (see the class javadoc).
     * Wraps Immersive Portals' own {@code SodiumInterface.Invoker}: delegates sprite and chunk
     * load/unload handling to it, and replaces only the context create/switch handling with
     * portal-terrain handling.
     */
    public static void installPortalTerrainInvoker() {
        try {
            // Captured before the field is replaced, so the wrapper delegates to Immersive
            // Portals' own invoker rather than to itself.
            final SodiumInterface.Invoker original = SodiumInterface.invoker;
            // A null or Sodium-less invoker is left alone, and the portal-terrain path is then
            // never installed.
            if (original == null || !original.isSodiumPresent()) {
                LOGGER.warn(LOG_PREFIX + "Immersive Portals' Sodium invoker is not installed as expected; leaving "
                        + "it untouched (portal views will not render real terrain).");
                return;
            }
            SodiumInterface.invoker = new SodiumInterface.Invoker() {
                @Override
                public boolean isSodiumPresent() {
                    return original.isSodiumPresent();
                }

                // Without @Override this still compiles if the interface drops these methods,
                // though they would then never be called. Context handling goes to
                // PortalTerrainState instead of the original.
                public Object createNewContext(int renderDistance) {
                    return PortalTerrainState.createContext(renderDistance);
                }

                public void switchContextWithCurrentWorldRenderer(Object context) {
                    PortalTerrainState.switchContext(context);
                }

                @Override
                public void markSpriteActive(TextureAtlasSprite sprite) {
                    original.markSpriteActive(sprite);
                }

                @Override
                public void onClientChunkLoaded(ClientLevel world, int x, int z) {
                    original.onClientChunkLoaded(world, x, z);
                }

                @Override
                public void onClientChunkUnloaded(ClientLevel world, int x, int z) {
                    original.onClientChunkUnloaded(world, x, z);
                }
            };
            LOGGER.info(LOG_PREFIX + "installed Sodium 0.8 portal-terrain renderer: portal views build their own "
                    + "terrain from the portal camera (the real destination chunks Immersive Portals "
                    + "streams to the client), replacing Immersive Portals' Sodium-0.6-era render-list "
                    + "context switching.");
        } catch (Throwable t) {
            LOGGER.warn(LOG_PREFIX + "could not install the Sodium 0.8 portal-terrain invoker: {}", t.toString());
        }
    }

    /** True iff the installed Sodium is the 0.8 generation or newer. Cached; never throws. */
    public static boolean sodiumIsGeneration08() {
        if (sodiumIs08 == null) {
            sodiumIs08 = detectSodium08();
        }
        return sodiumIs08;
    }

    private static boolean detectSodium08() {
        try {
            LoadingModList mods = LoadingModList.get();
            if (mods == null) {
                return false;
            }
            ModFileInfo sodiumFile = mods.getModFileById("sodium");
            if (sodiumFile == null || sodiumFile.getMods().isEmpty()) {
                return false;
            }
            // Only the first mod declared in Sodium's file is read.
            return isGeneration08(sodiumFile.getMods().get(0).getVersion().toString());
        } catch (Throwable t) {
            LOGGER.warn(LOG_PREFIX + "could not determine the installed Sodium generation ({}); leaving Immersive "
                    + "Portals' own Sodium compat untouched.", t.toString());
            return false;
        }
    }

    /** 0.8+ means major>0 or minor>=8. */
    static boolean isGeneration08(String rawVersion) {
        // Only the leading major.minor is read, after an optional v. "0.8.1+mc1.21" gives 0.8
        // (patched), "0.6.13" gives 0.6 (not patched), and "v1.0" gives 1.0 (patched).
        Matcher m = MAJOR_MINOR.matcher(rawVersion.trim());
        if (!m.find()) {
            LOGGER.warn(LOG_PREFIX + "could not read a major.minor version out of Sodium's '{}'; leaving Immersive "
                    + "Portals' own Sodium compat untouched.", rawVersion);
            return false;
        }
        // A digit run too large for int makes parseInt throw. Through detectSodium08 that is
        // caught and the answer is false.
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        boolean is08 = major > 0 || minor >= 8;
        LOGGER.info(LOG_PREFIX + "detected Sodium {} -> generation {}.{} ({}).", rawVersion, major, minor,
                is08 ? "0.8+, patching" : "pre-0.8, leaving Immersive Portals' own compat");
        return is08;
    }

    private ImmersivePortalsSodiumPatch() {
    }

    /**
     * Anchored at the start, so a version with leading text before the digits does not match.
     */
    private static final Pattern MAJOR_MINOR = Pattern.compile("^[vV]?(\\d+)\\.(\\d+)");
}
