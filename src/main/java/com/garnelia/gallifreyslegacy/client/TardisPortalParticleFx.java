package com.garnelia.gallifreyslegacy.client;

import com.google.common.collect.EvictingQueue;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.mixin.MixinParticleView;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.LargeSmokeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.WhiteSmokeParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.ducks.IEParticleManager;
import qouteall.imm_ptl.core.mixin.client.particle.IEParticle;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Cannot be instantiated; the class keeps all of its state in static fields, so everything below
 * is shared by every caller and lasts for the client session until onClientDisconnect resets it.
 */
public final class TardisPortalParticleFx {

    /**
     * Tolerance for treating a portal rotation as the identity quaternion: x, y and z must each be
     * below it in magnitude and w within it of 1, as checked in quatNearIdentity, so near-identity
     * portals skip the extra multiply.
     */
    private static final float ROTATION_IDENTITY_EPSILON = 0.0001f;

    /**
     * Set on the first ensureInit call and never cleared, so the loaded-mod check and the
     * reflective lookup run once per run of the client.
     */
    private static boolean initialized;
    /**
     * True once Immersive Portals is found loaded; many entry points return early while it is
     * false.
     */
    private static boolean available;
    /**
     * Reflective handle to the particle engine's private level field, read by engineWorld; it
     * stays null if the lookup failed, and engineWorld then reports null.
     */
    @Nullable
    private static Field particleEngineLevelF;

    private TardisPortalParticleFx() {}

    /**
     * Camera information for the current particle pass: when active, cameraPos is the camera
     * position inside the portal picture being drawn, and billboards face it instead of the main
     * camera.
     */
    private record PortalFrame(Vec3 cameraPos, boolean active) {
        static PortalFrame inactive() {
            return new PortalFrame(Vec3.ZERO, false);
        }
    }

    /**
     * The body runs once: initialized is set before the mod check, so a client without Immersive
     * Portals never repeats the check and available stays false. A failed field lookup only leaves
     * particleEngineLevelF null; available is still true.
     */
    private static void ensureInit() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
            return;
        }
        available = true;
        try {
            particleEngineLevelF = ParticleEngine.class.getDeclaredField("level");
            particleEngineLevelF.setAccessible(true);
        } catch (Throwable t) {
            particleEngineLevelF = null;
            TardisMod.LOGGER.debug("TARDIS portal particle FX: could not resolve ParticleEngine.level: {}",
                    t.getMessage());
        }
    }

    /**
     * Order matters: refreshDoorPortals and ageViewedParticles both read SIMULATED_WORLDS, so
     * refreshSimulatedWorlds must run before them in the same tick. clientTicks is advanced first,
     * so stamps taken after this call use the new count.
     */
    public static void clientTick(Minecraft mc) {
        clientTicks++;
        ensureInit();
        refreshCachedExteriorLevelFromPortals(mc);
        refreshSimulatedWorlds(mc);
        refreshDoorPortals(mc);
        ageViewedParticles(mc);
        // The mask 0x13 keeps bits 0, 1 and 4, so the rescan runs when all three are clear: game
        // times 0, 4, 8 and 12 pass, 16 to 31 do not, then 32, 36, 40 and 44 pass again, four
        // ticks in every 32. ensureSoftZones also throttles each level to one scan per 20 game
        // ticks.
        if (mc.level != null && (mc.level.getGameTime() & 0x13) == 0) {
            ensureSoftZones(mc.level);
            for (ClientLevel world : SIMULATED_WORLDS) {
                ensureSoftZones(world);
            }
            // Dead particles are dropped here because the map is keyed by identity and would
            // otherwise keep them reachable.
            if (!SOFT_KEPT.isEmpty()) {
                SOFT_KEPT.entrySet().removeIf(e -> !e.getKey().isAlive());
            }
        }
    }

    /**
     * Identity lookup in the set rebuilt by refreshSimulatedWorlds; a null world yields false.
     */
    public static boolean shouldSimulate(ClientLevel world) {
        return world != null && SIMULATED_WORLDS.contains(world);
    }

    /**
     * Skipped while a portal picture is being drawn, so this ageing runs only from the plain
     * client tick. Entries whose world is missing or equal to the player's level are dropped
     * without being ticked here.
     */
    private static void ageViewedParticles(Minecraft mc) {
        if (!available || VIEWED.isEmpty() || PortalRendering.isRendering()) {
            return;
        }
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = VIEWED.size() - 1; i >= 0; i--) {
            Particle particle = VIEWED.get(i);
            if (!particle.isAlive()) {
                VIEWED.remove(i);
                continue;
            }
            ClientLevel world = particle instanceof IEParticle tagged ? tagged.portal_getWorld() : null;
            if (world == null || world == mc.level) {
                VIEWED.remove(i);
                continue;
            }
            // For a world outside SIMULATED_WORLDS the particle is ticked directly; an exception
            // during the tick removes the particle, and the isAlive check then drops it from the
            // list.
            if (!SIMULATED_WORLDS.contains(world)) {
                try {
                    particle.tick();
                } catch (Throwable t) {
                    particle.remove();
                }
                if (!particle.isAlive()) {
                    VIEWED.remove(i);
                }
                continue;
            }
            // For a simulated world ageOneViewedParticle does the tick; when it returns false its
            // own guards rejected the particle and the entry is kept unchanged.
            if (!ageOneViewedParticle(mc, particle)) {
                continue;
            }
            if (!particle.isAlive()) {
                VIEWED.remove(i);
            }
        }
    }

    /**
     * Returns true once a tick has been attempted, even when the tick threw and the particle was
     * removed, so the caller must still test isAlive; false means nothing was done because the
     * particle is untagged, dead, in the player's level, or in a world not currently simulated.
     */
    private static boolean ageOneViewedParticle(Minecraft mc, Particle particle) {
        if (!(particle instanceof IEParticle tagged) || !particle.isAlive()) {
            return false;
        }
        ClientLevel world = tagged.portal_getWorld();
        if (world == null || world == mc.level || !SIMULATED_WORLDS.contains(world)) {
            return false;
        }
        try {
            particle.tick();
        } catch (Throwable t) {
            particle.remove();
            TardisMod.LOGGER.debug("Viewed-world particle tick failed: {}", t.getMessage());
        }
        return true;
    }

    /**
     * Rebuilt from scratch every tick: doorway portals in the player's level first, then in each
     * simulated world, skipping a world identical to the player's level so it is not scanned
     * twice.
     */
    private static void refreshDoorPortals(Minecraft mc) {
        DOOR_PORTALS.clear();
        if (mc.level != null) {
            collectDoorPortals(mc.level);
        }
        for (ClientLevel world : SIMULATED_WORLDS) {
            if (world != mc.level) {
                collectDoorPortals(world);
            }
        }
    }

    private static void collectDoorPortals(ClientLevel level) {
        ClientTardisPortals.forEach(level, portal -> {
            if (isDoorwayPortal(portal)) {
                DOOR_PORTALS.add(portal);
            }
        });
    }

    /**
     * A doorway is a live portal whose tag has the gallifreys_legacy: prefix and lacks the
     * :scanner: segment; a null tag fails.
     */
    private static boolean isDoorwayPortal(Portal portal) {
        String tag = portal.portalTag;
        return portal.isAlive() && tag != null
                && tag.startsWith("gallifreys_legacy:") && !tag.contains(":scanner:");
    }

    /**
     * Only the three smoke classes are carried, and only when the particle exposes its world
     * through the portal-particle interface. After a move, a particle is left alone for two client
     * ticks: stamped at 100, calls at 100 and 101 return here and 102 may move it again.
     */
    public static void ferryDoorSmoke(Particle particle) {
        if (DOOR_PORTALS.isEmpty() || particle == null || !particle.isAlive()) {
            return;
        }
        if (!(particle instanceof CampfireSmokeParticle) && !(particle instanceof LargeSmokeParticle)
                && !(particle instanceof WhiteSmokeParticle)) {
            return;
        }
        if (!(particle instanceof IEParticle tagged)) {
            return;
        }
        ClientLevel world = tagged.portal_getWorld();
        if (world == null) {
            return;
        }
        Long held = FERRIED.get(particle);
        if (held != null && clientTicks - held < 2) {
            return;
        }
        // The particle is read through the accessor view for its current and previous coordinates;
        // prev is needed because the crossing test works on the segment travelled since the last
        // tick.
        MixinParticleView view = (MixinParticleView) particle;
        Vec3 pos = new Vec3(view.gallifreyslegacy$x(), view.gallifreyslegacy$y(), view.gallifreyslegacy$z());
        Vec3 prev = new Vec3(view.gallifreyslegacy$xo(), view.gallifreyslegacy$yo(), view.gallifreyslegacy$zo());
        for (int i = 0; i < DOOR_PORTALS.size(); i++) {
            Portal portal = DOOR_PORTALS.get(i);
            // A portal must belong to the particle's current world and sit within 6 blocks (36
            // squared) of it before the costlier crossing test runs.
            if (!portal.isAlive() || portal.level() != world) {
                continue;
            }
            if (portal.position().distanceToSqr(pos) > 36.0) {
                continue;
            }
            if (!smokeInsideDoor(portal, prev, pos)) {
                continue;
            }
            // The destination is taken from the portal when it is already a client world,
            // otherwise looked up by dimension; a missing world or a portal leading back into the
            // same world is skipped.
            Level dest = portal.getDestWorld();
            ClientLevel destLevel = dest instanceof ClientLevel cl ? cl
                    : ClientWorldLoader.getOptionalWorld(portal.getDestDim());
            if (destLevel == null || destLevel == world) {
                continue;
            }
            // Position, previous position and velocity are all mapped through the portal, so
            // render interpolation between old and new positions happens on the far side and the
            // drift direction turns with the portal rotation.
            Vec3 to = portal.transformPoint(pos);
            Vec3 toPrev = portal.transformPoint(prev);
            Vec3 vel = portal.transformLocalVec(new Vec3(view.gallifreyslegacy$xd(),
                    view.gallifreyslegacy$yd(), view.gallifreyslegacy$zd()));
            // Soft status is decided before the world changes, while the zone lookup in softSmoke
            // still uses the source level; keepSoft also caps the alpha at SOFT_SMOKE_ALPHA.
            if (softSmoke(particle)) {
                keepSoft(particle);
            }
            // If the level field cannot be rewritten the particle keeps its world and position,
            // and the method stops without trying other portals.
            if (!moveParticleWorld(particle, destLevel)) {
                return;
            }
            particle.setPos(to.x, to.y, to.z);
            view.gallifreyslegacy$setXo(toPrev.x);
            view.gallifreyslegacy$setYo(toPrev.y);
            view.gallifreyslegacy$setZo(toPrev.z);
            view.gallifreyslegacy$setXd(vel.x);
            view.gallifreyslegacy$setYd(vel.y);
            view.gallifreyslegacy$setZd(vel.z);
            FERRIED.put(particle, (long) clientTicks);
            // A particle that lands in the player's level leaves VIEWED, since ageViewedParticles
            // handles only particles in other worlds; otherwise it joins VIEWED so it keeps
            // ageing.
            if (destLevel == mc().level) {
                VIEWED.remove(particle);
            } else {
                noteViewed(particle);
            }
            // Stale stamps are pruned only once the map passes 512 entries: dead particles and
            // stamps more than 20 ticks old go, so at tick 500 a stamp of 479 is removed and one
            // of 480 is kept.
            if (FERRIED.size() > 512) {
                int stamp = clientTicks;
                FERRIED.entrySet().removeIf(e -> !e.getKey().isAlive()
                        || stamp - e.getValue() > 20);
            }
            // Stops after the first portal that moved the particle, so one call moves it at most
            // once.
            return;
        }
    }

    /**
     * Client tick counter advanced in clientTick and used as the clock for FERRIED stamps.
     */
    private static int clientTicks;

    /**
     * Lazily resolved sun.misc.Unsafe instance and the field offset of Particle.level, both cached
     * after the first successful move.
     */
    @Nullable
    private static Object particleUnsafe;
    private static long particleLevelOffset;
    /**
     * Latches after the first failure so later moves return false at once instead of retrying
     * reflection for every particle.
     */
    private static boolean levelWriteFailed;

    // Writes the particle's level field directly through Unsafe.
    private static boolean moveParticleWorld(Particle particle, ClientLevel dest) {
        if (levelWriteFailed) {
            return false;
        }
        try {
            // The Unsafe instance and the offset are fetched through reflection once; putObject is
            // then looked up and invoked reflectively on each call to store dest into the
            // particle's level field.
            if (particleUnsafe == null) {
                Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                particleUnsafe = theUnsafe.get(null);
                Field level = Particle.class.getDeclaredField("level");
                particleLevelOffset = (Long) particleUnsafe.getClass()
                        .getMethod("objectFieldOffset", Field.class).invoke(particleUnsafe, level);
            }
            particleUnsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class)
                    .invoke(particleUnsafe, particle, particleLevelOffset, dest);
            return true;
        } catch (Throwable t) {
            levelWriteFailed = true;
            TardisMod.LOGGER.debug("Could not move doorway smoke into the other world: {}", t.getMessage());
            return false;
        }
    }

    /**
     * Crossing is decided by the portal's own moved-through test on the segment from the previous
     * to the current position.
     */
    private static boolean smokeInsideDoor(Portal portal, Vec3 prev, Vec3 pos) {
        return portal.isMovedThroughPortal(prev, pos);
    }

    /**
     * Null and duplicate particles are ignored. The list holds at most 256: adding a 257th removes
     * the oldest entry at index 0 and kills it if still alive, so it is not left alive outside the
     * list.
     */
    private static void noteViewed(@Nullable Particle particle) {
        if (particle == null || VIEWED.contains(particle)) {
            return;
        }
        if (VIEWED.size() >= 256) {
            Particle oldest = VIEWED.remove(0);
            if (oldest.isAlive()) {
                oldest.remove();
            }
        }
        VIEWED.add(particle);
    }

    /**
     * Cleared every tick, so a world counts as simulated only while a qualifying portal is near
     * the player in this tick. Portals come from two sources, the per-level registry and portal
     * entities within 64 blocks of the eye; the identity set removes duplicates.
     */
    private static void refreshSimulatedWorlds(Minecraft mc) {
        SIMULATED_WORLDS.clear();
        if (!available || mc.player == null || mc.level == null) {
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        ClientTardisPortals.forEach(mc.level, portal -> noteSimulated(mc, portal, eye));
        if (mc.player != null) {
            TardisPortalManager.forEachNearbyTardisPortal(mc.level, eye, 64.0, entity -> {
                if (entity instanceof Portal portal) {
                    noteSimulated(mc, portal, eye);
                }
            });
        }
    }

    /**
     * Keeps live view portals within 64 blocks of the eye (compared squared, 4096) whose
     * destination is a loaded client world other than the player's own.
     */
    private static void noteSimulated(Minecraft mc, Portal portal, Vec3 eye) {
        if (!portal.isAlive() || !isViewPortal(portal.portalTag)) {
            return;
        }
        if (portal.position().distanceToSqr(eye) > 64.0 * 64.0) {
            return;
        }
        Level dest = portal.getDestWorld();
        if (dest instanceof ClientLevel cl && cl != mc.level) {
            SIMULATED_WORLDS.add(cl);
        }
    }

    /**
     * Creates particles in another client world by pointing the shared particle engine at that
     * world, creating them, then pointing it back at the player's world in the finally block, so
     * an exception during creation still leads to the switch back. Negative counts and the
     * player's own dimension are ignored.
     */
    public static void spawnInWorld(ResourceKey<Level> dimension, ParticleOptions particle,
                                    double x, double y, double z, float xDist, float yDist, float zDist,
                                    float speed, int count) {
        ensureInit();
        if (!available || dimension == null || particle == null || count < 0) {
            return;
        }
        Minecraft mc = mc();
        ClientLevel dest = ClientWorldLoader.getOptionalWorld(dimension);
        if (dest == null || dest == mc.level) {
            return;
        }
        // The restore target is resolved before switching; with no player world the method returns
        // without touching the engine.
        ClientLevel restore = playerWorld(mc);
        if (restore == null) {
            return;
        }
        // At most 24 particles per call: a count of 100 spawns 24.
        int capped = Math.min(count, 24);
        try {
            if (mc.particleEngine instanceof IEParticleManager duck) {
                duck.ip_setWorld(dest);
            }
            // A count of 0 creates one particle at the exact point and passes the spread values as
            // its velocity; speed is not used on this path.
            if (capped == 0) {
                noteViewed(mc.particleEngine.createParticle(particle, x, y, z, xDist, yDist, zDist));
            } else {
                // For positive counts each particle gets a Gaussian offset scaled by the spread on
                // each axis and a Gaussian velocity scaled by speed, drawn from the destination
                // world's random source.
                RandomSource random = dest.getRandom();
                for (int i = 0; i < capped; i++) {
                    double ox = random.nextGaussian() * xDist;
                    double oy = random.nextGaussian() * yDist;
                    double oz = random.nextGaussian() * zDist;
                    double vx = random.nextGaussian() * speed;
                    double vy = random.nextGaussian() * speed;
                    double vz = random.nextGaussian() * speed;
                    noteViewed(mc.particleEngine.createParticle(particle, x + ox, y + oy, z + oz, vx, vy, vz));
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not spawn particles through a TARDIS portal: {}", t.getMessage());
        } finally {
            // The restore is wrapped on its own so a failure there is swallowed rather than
            // escaping from the finally block.
            try {
                if (mc.particleEngine instanceof IEParticleManager duck) {
                    duck.ip_setWorld(restore);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Identity-based, so worlds are compared by reference rather than by equals.
     */
    private static final Set<ClientLevel> SIMULATED_WORLDS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Opening planes for the main-view particle pass, rebuilt by refreshGlass at the start of each
     * pass outside portal rendering.
     */
    private static final ArrayList<Glass> GLASS = new ArrayList<>();

    /**
     * Returns true when the sprite should be skipped because its whole billboard lies behind an
     * opening, as seen from the player, and within its rectangle. The radius is the quad's half
     * diagonal, quadSize times the square root of 2: with quadSize 0.2 it is about 0.283, so a
     * centre 0.3 behind a plane is omitted while one 0.1 behind only sets spriteCrossesGlass for
     * corner clipping. The flag is reset on every call, so it describes the last sprite tested.
     */
    public static boolean omitSpriteBehindGlass(double x, double y, double z, float quadSize) {
        spriteCrossesGlass = false;
        if (GLASS.isEmpty() || PortalRendering.isRendering()) {
            return false;
        }
        double radius = quadSize * BILLBOARD_CORNER;
        // Cheap rejection first: a sprite not within its radius plus 0.75 of any opening box skips
        // the per-plane side tests.
        if (!nearGlass(x, y, z, radius + 0.75)) {
            return false;
        }
        for (int i = 0; i < GLASS.size(); i++) {
            Glass glass = GLASS.get(i);
            double side = glass.side(x, y, z);
            if (side <= -radius) {
                if (glass.contains(x, y, z)) {
                    return true;
                }
            } else if (side < radius && glass.contains(x, y, z)) {
                spriteCrossesGlass = true;
            }
        }
        return false;
    }

    /** Whether the point lies within radius of any opening (see {@link Glass#reaches}). */
    private static boolean nearGlass(double x, double y, double z, double radius) {
        for (int i = 0; i < GLASS.size(); i++) {
            if (GLASS.get(i).reaches(x, y, z, radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a corner relative to the camera and returns it in the same frame. When the current
     * sprite crosses an opening, each plane that has the corner on its far side pulls it back onto
     * the plane along the normal: side -0.1 with normal (0, 0, 1) moves the corner 0.1 towards +z.
     * Every plane is tested, not only the one the sprite straddles.
     */
    public static void clipBillboardCorner(float x, float y, float z, Vector3f out) {
        if (!spriteCrossesGlass) {
            out.set(x, y, z);
            return;
        }
        Vec3 cam = mc().gameRenderer.getMainCamera().getPosition();
        double wx = cam.x + x;
        double wy = cam.y + y;
        double wz = cam.z + z;
        for (int i = 0; i < GLASS.size(); i++) {
            Glass glass = GLASS.get(i);
            double side = glass.side(wx, wy, wz);
            if (side < 0.0) {
                wx -= glass.nx * side;
                wy -= glass.ny * side;
                wz -= glass.nz * side;
            }
        }
        out.set((float) (wx - cam.x), (float) (wy - cam.y), (float) (wz - cam.z));
    }

    /**
     * One rectangular portal opening in world space, with its origin treated as the centre of the
     * rectangle and each axis normalised when built. Because n is chosen to face the viewer,
     * side() is positive on the viewer's side and negative behind the opening.
     */
    private static final class Glass {
        final double ox, oy, oz;          // a point on the plane (world)
        final double nx, ny, nz;          // unit normal facing the player
        final double fx, fy, fz;          // unit face normal, pointing out of the shell when one is known
        final double wx, wy, wz;          // unit width axis
        final double hx, hy, hz;          // unit height axis
        final double halfW, halfH;        // half extents along width / height
        final boolean shell;              // true: a TARDIS shell box lies near this opening
        final boolean scanner;            // true: a scanner view portal
        // Static TARDIS shell AABB (world); only meaningful when shell is true.
        final double minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * A null shellBox marks the opening as having no nearby shell; the bounds are then zero
         * and are not meaningful.
         */
        Glass(double ox, double oy, double oz, double nx, double ny, double nz,
              double fx, double fy, double fz,
              double wx, double wy, double wz, double hx, double hy, double hz,
              double halfW, double halfH, @Nullable AABB shellBox, boolean scanner) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.fx = fx;
            this.fy = fy;
            this.fz = fz;
            this.wx = wx;
            this.wy = wy;
            this.wz = wz;
            this.hx = hx;
            this.hy = hy;
            this.hz = hz;
            this.halfW = halfW;
            this.halfH = halfH;
            this.shell = shellBox != null;
            this.scanner = scanner;
            this.minX = shellBox == null ? 0.0 : shellBox.minX;
            this.minY = shellBox == null ? 0.0 : shellBox.minY;
            this.minZ = shellBox == null ? 0.0 : shellBox.minZ;
            this.maxX = shellBox == null ? 0.0 : shellBox.maxX;
            this.maxY = shellBox == null ? 0.0 : shellBox.maxY;
            this.maxZ = shellBox == null ? 0.0 : shellBox.maxZ;
        }

        /**
         * Signed distance of the point from the plane along n: positive on the viewer's side,
         * negative behind.
         */
        double side(double x, double y, double z) {
            return (x - ox) * nx + (y - oy) * ny + (z - oz) * nz;
        }

        /**
         * Box test around the opening: within half width plus margin and half height plus margin
         * in the plane, and within margin plus 1.5 along the normal on either side.
         */
        boolean reaches(double x, double y, double z, double margin) {
            double dx = x - ox;
            double dy = y - oy;
            double dz = z - oz;
            double alongW = Math.abs(dx * wx + dy * wy + dz * wz);
            double alongH = Math.abs(dx * hx + dy * hy + dz * hz);
            double alongN = Math.abs(dx * nx + dy * ny + dz * nz);
            return alongW <= halfW + margin && alongH <= halfH + margin && alongN <= margin + 1.5;
        }

        boolean contains(double x, double y, double z) {
            return contains(x, y, z, 0.0);
        }

        /**
         * Tests only the projection onto the width and height axes, ignoring distance along the
         * normal; expand pads both half extents, so a point 0.1 past an edge passes with expand
         * 0.2.
         */
        boolean contains(double x, double y, double z, double expand) {
            double dx = x - ox;
            double dy = y - oy;
            double dz = z - oz;
            double alongW = dx * wx + dy * wy + dz * wz;
            double alongH = dx * hx + dy * hy + dz * hz;
            return Math.abs(alongW) <= halfW + expand && Math.abs(alongH) <= halfH + expand;
        }
    }

    /**
     * Portal picture layers that get their own deferred-sprite buffers; valid indices are 1 to 7,
     * because layer 0 is the main view handled by GLASS and the main overlay and deeper layers are
     * ignored.
     */
    private static final int NESTED_LAYERS = 8;
    /**
     * Per-layer opening lists, recorded vertices, vertex counts, a matrices-captured flag and the
     * captured view and projection matrices, all indexed by portal layer.
     */
    private static final ArrayList<Glass>[] NESTED_GLASS = new ArrayList[NESTED_LAYERS];
    private static final float[][] NESTED_OVERLAY = new float[NESTED_LAYERS][];
    private static final int[] NESTED_VERTS = new int[NESTED_LAYERS];
    private static final boolean[] NESTED_MATRICES = new boolean[NESTED_LAYERS];
    private static final Matrix4f[] NESTED_VIEW = new Matrix4f[NESTED_LAYERS];
    private static final Matrix4f[] NESTED_PROJ = new Matrix4f[NESTED_LAYERS];

    static {
        for (int i = 0; i < NESTED_LAYERS; i++) {
            NESTED_GLASS[i] = new ArrayList<>();
            // 2560 floats hold 256 vertices, that is 64 quads, before recordNestedCorner grows the
            // array.
            NESTED_OVERLAY[i] = new float[2560];
            NESTED_VIEW[i] = new Matrix4f();
            NESTED_PROJ[i] = new Matrix4f();
        }
    }

    /**
     * Cached shell boxes near the player, reused while the game tick and camera chunk match or,
     * failing that, while the shell signature and chunk match; shellsReady marks the cache as
     * valid.
     */
    private static final ArrayList<AABB> SHELLS = new ArrayList<>();
    private static long shellsKeyTick = Long.MIN_VALUE;
    private static int shellsChunkX = Integer.MIN_VALUE;
    private static int shellsChunkZ = Integer.MIN_VALUE;
    private static long shellsSig;
    private static boolean shellsReady;

    /**
     * Resets the per-sprite crossing flag, then either rebuilds the current nested layer's list
     * during portal rendering or, for the main view, rebuilds GLASS with shell lookup against the
     * main camera.
     */
    private static void refreshGlass(Minecraft mc) {
        spriteCrossesGlass = false;
        if (!available || mc.level == null) {
            GLASS.clear();
            invalidateShells();
            return;
        }
        if (PortalRendering.isRendering()) {
            refreshNestedGlass();
            return;
        }
        GLASS.clear();
        collectShells(mc);
        collectGlass(mc.level, mc.gameRenderer.getMainCamera().getPosition(), GLASS, null, true);
    }

    /**
     * Works only for layers 1 to 7, and the list is cleared before the other checks, so a layer at
     * the maximum depth or a frame without shader-pack shading ends up with no planes. skipAt is
     * the destination of the portal being drawn, so that portal's own exit is not treated as an
     * opening inside its picture.
     */
    private static void refreshNestedGlass() {
        int layer = PortalRendering.getPortalLayer();
        if (layer <= 0 || layer >= NESTED_LAYERS) {
            return;
        }
        ArrayList<Glass> list = NESTED_GLASS[layer];
        list.clear();
        if (layer >= PortalRendering.getMaxPortalLayer() || !ShaderPackCompat.packShading()) {
            return;
        }
        Portal through = PortalRendering.getRenderingPortal();
        if (through == null || !(through.getDestWorld() instanceof ClientLevel dest)) {
            return;
        }
        collectGlass(dest, portalCameraPos(), list, through.getDestPos(), false);
    }

    /**
     * Builds one Glass per live view portal within 64 blocks of the eye, except the
     * fullscreen-scanner tag and any portal whose origin lies within 0.75 of skipAt. Portals with
     * a missing vector or an axis shorter than 1e-6 are skipped so the divisions below stay
     * finite.
     */
    private static void collectGlass(Level level, Vec3 eye, ArrayList<Glass> out,
                                     @Nullable Vec3 skipAt, boolean withShells) {
        ClientTardisPortals.forEach(level, portal -> {
            if (!portal.isAlive() || !isViewPortal(portal.portalTag)
                    || "fullscreen-scanner".equals(portal.portalTag)) {
                return;
            }
            if (portal.position().distanceToSqr(eye) > 64.0 * 64.0) {
                return;
            }
            if (skipAt != null && portal.getOriginPos() != null
                    && portal.getOriginPos().distanceToSqr(skipAt) < 0.75 * 0.75) {
                return;
            }
            Vec3 rawN = portal.getNormal();
            Vec3 origin = portal.getOriginPos();
            Vec3 rawW = portal.getAxisW();
            Vec3 rawH = portal.getAxisH();
            if (origin == null || rawN == null || rawW == null || rawH == null) {
                return;
            }
            double nLen = rawN.length();
            double wLen = rawW.length();
            double hLen = rawH.length();
            if (nLen < 1.0e-6 || wLen < 1.0e-6 || hLen < 1.0e-6) {
                return;
            }
            double fx = rawN.x / nLen;
            double fy = rawN.y / nLen;
            double fz = rawN.z / nLen;
            // n starts as the unit portal normal and is flipped when the eye is behind it, so each
            // Glass normal faces the eye it was built for.
            double nx = fx;
            double ny = fy;
            double nz = fz;
            double side = (eye.x - origin.x) * nx + (eye.y - origin.y) * ny + (eye.z - origin.z) * nz;
            if (side < 0.0) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }
            // The shell check compares the origin with the centre of the nearest shell box: with
            // origin x 10.5, box centre x 10 and normal (-1, 0, 0), outward is -0.5, so f flips to
            // (1, 0, 0) and points away from the shell.
            AABB shell = withShells ? shellFor(origin.x, origin.y, origin.z) : null;
            if (shell != null) {
                double outward = (origin.x - (shell.minX + shell.maxX) * 0.5) * fx
                        + (origin.y - (shell.minY + shell.maxY) * 0.5) * fy
                        + (origin.z - (shell.minZ + shell.maxZ) * 0.5) * fz;
                if (outward < 0.0) {
                    fx = -fx;
                    fy = -fy;
                    fz = -fz;
                }
            }
            // Width and height axes are normalised, half extents come from the portal size, and
            // the scanner flag is set for tags containing :scanner:.
            out.add(new Glass(origin.x, origin.y, origin.z, nx, ny, nz, fx, fy, fz,
                    rawW.x / wLen, rawW.y / wLen, rawW.z / wLen,
                    rawH.x / hLen, rawH.y / hLen, rawH.z / hLen,
                    portal.getWidth() * 0.5, portal.getHeight() * 0.5, shell,
                    portal.portalTag != null && portal.portalTag.contains(":scanner:")));
        });
    }

    /**
     * Three outcomes: same game tick and camera chunk returns at once; same signature and chunk
     * only advances the key tick; anything else rebuilds SHELLS. Chunk coordinates come from floor
     * then a shift by 4, so x -0.5 gives -1 and x 15.9 gives 0.
     */
    private static void collectShells(Minecraft mc) {
        if (mc.level == null) {
            invalidateShells();
            return;
        }
        Vec3 at = mc.gameRenderer.getMainCamera().getPosition();
        int cx = net.minecraft.util.Mth.floor(at.x) >> 4;
        int cz = net.minecraft.util.Mth.floor(at.z) >> 4;
        long tick = mc.level.getGameTime();
        if (shellsReady && tick == shellsKeyTick && cx == shellsChunkX && cz == shellsChunkZ) {
            return;
        }
        long sig = shellSignature(mc);
        if (shellsReady && sig == shellsSig && cx == shellsChunkX && cz == shellsChunkZ) {
            shellsKeyTick = tick;
            return;
        }
        shellsKeyTick = tick;
        shellsSig = sig;
        shellsChunkX = cx;
        shellsChunkZ = cz;
        shellsReady = true;
        SHELLS.clear();
        // Open exterior block entities in the player's level that have a facing property
        // contribute one box each, computed at their resting lift.
        for (TardisExteriorBlockEntity be : TardisClientScan.openExteriors()) {
            if (be.getLevel() != mc.level || be.isRemoved()) {
                continue;
            }
            var bs = be.getBlockState();
            if (!bs.hasProperty(TardisExteriorBlock.FACING)) {
                continue;
            }
            addShell(be.getLevel(), be.getBlockPos(),
                bs.getValue(TardisExteriorBlock.FACING),
                bs.getValue(TardisExteriorBlock.DIAGONAL), be.exteriorType(),
                TardisExteriorBlock.gridOffset(bs),
                TardisExteriorShapes.restLift(be.getLevel(), be.getBlockPos(),
                    bs.getValue(TardisExteriorBlock.FACING),
                    bs.getValue(TardisExteriorBlock.DIAGONAL),
                    be.exteriorType(), TardisExteriorBlock.gridOffset(bs)));
        }
        // Tracked shell entities contribute a box too, lifted only when they carry a pinned fall
        // pose.
        TrackedShells.forEach(mc.level, shell -> {
            Direction facing = Direction.from2DDataValue(shell.getFacing());
            double lift = shell.hasPinnedFallPose() ? shell.fallRestLift() : 0.0;
            addShell(shell.level(), shell.fallDoorPos(), facing, shell.isDiagonal(),
                shell.exteriorTypeId(), shell.gridOffset(), lift);
        });
    }

    /**
     * With shellsReady false and impossible key values, the next collectShells rebuilds the list.
     */
    private static void invalidateShells() {
        shellsReady = false;
        shellsKeyTick = Long.MIN_VALUE;
        shellsChunkX = Integer.MIN_VALUE;
        shellsChunkZ = Integer.MIN_VALUE;
        SHELLS.clear();
    }

    /**
     * Rolling hash with multiplier 31 over the fields that shape a shell box: position, facing,
     * diagonal and open flags, type and grid offset for block entities, then id, floored position,
     * facing, flags and type for tracked shells. Long overflow simply wraps. The one-element array
     * lets the lambda update the running value.
     */
    private static long shellSignature(Minecraft mc) {
        long sig = 17;
        for (TardisExteriorBlockEntity be : TardisClientScan.openExteriors()) {
            if (be.getLevel() != mc.level || be.isRemoved()) {
                continue;
            }
            var bs = be.getBlockState();
            if (!bs.hasProperty(TardisExteriorBlock.FACING)) {
                continue;
            }
            sig = sig * 31 + be.getBlockPos().asLong();
            sig = sig * 31 + bs.getValue(TardisExteriorBlock.FACING).ordinal();
            if (bs.hasProperty(TardisExteriorBlock.DIAGONAL)) {
                sig = sig * 31 + (bs.getValue(TardisExteriorBlock.DIAGONAL) ? 1 : 0);
            }
            if (bs.hasProperty(TardisExteriorBlock.OPEN_LEFT)) {
                sig = sig * 31 + (bs.getValue(TardisExteriorBlock.OPEN_LEFT) ? 1 : 0);
            }
            if (bs.hasProperty(TardisExteriorBlock.OPEN_RIGHT)) {
                sig = sig * 31 + (bs.getValue(TardisExteriorBlock.OPEN_RIGHT) ? 1 : 0);
            }
            sig = sig * 31 + java.util.Objects.hashCode(be.exteriorType());
            var g = TardisExteriorBlock.gridOffset(bs);
            sig = sig * 31 + (g == null ? 0 : g.hashCode());
        }
        final long[] h = {sig};
        TrackedShells.forEach(mc.level, shell -> {
            h[0] = h[0] * 31 + shell.getId();
            h[0] = h[0] * 31 + net.minecraft.util.Mth.floor(shell.getX());
            h[0] = h[0] * 31 + net.minecraft.util.Mth.floor(shell.getY());
            h[0] = h[0] * 31 + net.minecraft.util.Mth.floor(shell.getZ());
            h[0] = h[0] * 31 + shell.getFacing();
            h[0] = h[0] * 31 + (shell.isDiagonal() ? 1 : 0);
            h[0] = h[0] * 31 + (shell.isOpenLeft() ? 1 : 0);
            h[0] = h[0] * 31 + (shell.isOpenRight() ? 1 : 0);
            h[0] = h[0] * 31 + java.util.Objects.hashCode(shell.exteriorTypeId());
        });
        return h[0];
    }

    /**
     * Null inputs and any exception from the shape code drop the shell silently. A union box
     * spanning more than 8 blocks on any axis is also dropped, so such a box never takes part in
     * shellFor.
     */
    private static void addShell(Level level, BlockPos door, net.minecraft.core.Direction facing,
                                 boolean diagonal, net.minecraft.resources.ResourceLocation type,
                                 TardisExteriorGridOffset.Offset grid,
                                 double lift) {
        if (level == null || door == null || facing == null || type == null || grid == null) {
            return;
        }
        final AABB box;
        try {
            box = TardisExteriorShapes.unionBounds(
                    TardisExteriorShapes.shellCollisionPartsAt(level, door, facing, diagonal, type, grid,
                            TardisExteriorShapes.materialisedOpenShellPanels(), lift));
        } catch (Throwable t) {
            return;
        }
        if (box == null) {
            return;
        }
        if (box.maxX - box.minX > 8.0 || box.maxY - box.minY > 8.0 || box.maxZ - box.minZ > 8.0) {
            return;
        }
        SHELLS.add(box);
    }

    /**
     * Picks the box nearest to the point by point-to-box distance, starting from a 3-block limit:
     * a point at x 12 beside a box with maxX 10 and inside it on y and z is 2 away and qualifies,
     * one at x 13.5 does not. A point inside a box has distance 0.
     */
    @Nullable
    private static AABB shellFor(double x, double y, double z) {
        AABB best = null;
        double bestDist = 3.0;
        for (int i = 0; i < SHELLS.size(); i++) {
            AABB b = SHELLS.get(i);
            double dx = x < b.minX ? b.minX - x : (x > b.maxX ? x - b.maxX : 0.0);
            double dy = y < b.minY ? b.minY - y : (y > b.maxY ? y - b.maxY : 0.0);
            double dz = z < b.minZ ? b.minZ - z : (z > b.maxZ ? z - b.maxZ : 0.0);
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < bestDist) {
                bestDist = dist;
                best = b;
            }
        }
        return best;
    }

    /**
     * Returns 1 when the segment from the camera to the point does not enter any shell box between
     * 2% and 98% of its length. Otherwise the depth past the nearest entry fades visibility with a
     * smoothstep over 0.1 to 2.1 blocks: distance 5 and entry at t 0.8 give depth 1.0, linear
     * 0.45, smooth about 0.425 and a result near 0.575.
     */
    private static float shellVisibility(Vec3 camera, double x, double y, double z) {
        double dx = x - camera.x;
        double dy = y - camera.y;
        double dz = z - camera.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0e-4) {
            return 1.0f;
        }
        double nearest = 2.0;
        boolean any = false;
        for (int i = 0; i < GLASS.size(); i++) {
            Glass g = GLASS.get(i);
            if (!g.shell) {
                continue;
            }
            double t = rayEnterBox(dx, dy, dz,
                    g.minX - camera.x, g.minY - camera.y, g.minZ - camera.z,
                    g.maxX - camera.x, g.maxY - camera.y, g.maxZ - camera.z);
            if (t <= 0.02 || t >= 0.98) {
                continue;
            }
            if (!any || t < nearest) {
                nearest = t;
                any = true;
            }
        }
        if (!any) {
            return 1.0f;
        }
        double depth = (1.0 - nearest) * dist;
        float linear = net.minecraft.util.Mth.clamp((float) ((depth - 0.1) / 2.0), 0.0f, 1.0f);
        float smooth = linear * linear * (3.0f - 2.0f * linear);
        return 1.0f - smooth;
    }

    /**
     * Slab test with the box given relative to the camera and the ray scaled so that t 1 is the
     * point itself. Direction components under 1e-5 are replaced by 1e-5 to avoid dividing by
     * zero. A miss or a box wholly behind the camera returns 2, outside the range callers accept;
     * when the camera is inside the box tmin is negative.
     */
    private static double rayEnterBox(double dx, double dy, double dz,
                                      double minX, double minY, double minZ,
                                      double maxX, double maxY, double maxZ) {
        double sx = Math.abs(dx) < 1.0e-5 ? 1.0e-5 : dx;
        double sy = Math.abs(dy) < 1.0e-5 ? 1.0e-5 : dy;
        double sz = Math.abs(dz) < 1.0e-5 ? 1.0e-5 : dz;
        double tx1 = minX / sx, tx2 = maxX / sx;
        double ty1 = minY / sy, ty2 = maxY / sy;
        double tz1 = minZ / sz, tz2 = maxZ / sz;
        double tmin = Math.max(Math.max(Math.min(tx1, tx2), Math.min(ty1, ty2)), Math.min(tz1, tz2));
        double tmax = Math.min(Math.min(Math.max(tx1, tx2), Math.max(ty1, ty2)), Math.max(tz1, tz2));
        if (tmax < 0.0 || tmin > tmax) {
            return 2.0;
        }
        return tmin;
    }

    /**
     * Particles created in or carried into other worlds that this class ages itself, oldest first,
     * at most 256.
     */
    private static final ArrayList<Particle> VIEWED = new ArrayList<>();

    /**
     * Doorway portals from this tick, rebuilt by refreshDoorPortals and scanned by ferryDoorSmoke.
     */
    private static final ArrayList<Portal> DOOR_PORTALS = new ArrayList<>();

    /**
     * Client tick at which each particle was last carried, keyed by identity; blocks a second move
     * within two ticks.
     */
    private static final IdentityHashMap<Particle, Long> FERRIED = new IdentityHashMap<>();

    /**
     * Identity set of smoke particles that stay translucent and dimmed once marked, pruned of dead
     * entries in clientTick.
     */
    private static final IdentityHashMap<Particle, Boolean> SOFT_KEPT = new IdentityHashMap<>();

    /**
     * Alpha ceiling applied by keepSoft; higher alphas are lowered to it and lower ones are left
     * alone.
     */
    public static final float SOFT_SMOKE_ALPHA = 0.4f;

    /**
     * Boxes per level where smoke counts as soft, alongside the game tick of each level's last
     * scan.
     */
    private static final IdentityHashMap<ClientLevel, ArrayList<AABB>> SOFT_ZONES = new IdentityHashMap<>();
    private static final IdentityHashMap<ClientLevel, Long> SOFT_SCAN = new IdentityHashMap<>();

    /**
     * Marks the particle and clamps its alpha down to SOFT_SMOKE_ALPHA when it is higher: 0.9
     * becomes 0.4, 0.3 stays 0.3. The alpha is read and written through the accessor view only
     * when the particle implements it.
     */
    public static void keepSoft(Particle particle) {
        if (particle == null) {
            return;
        }
        SOFT_KEPT.put(particle, Boolean.TRUE);
        if (particle instanceof com.garnelia.gallifreyslegacy.mixin.MixinParticleView view
                && view.gallifreyslegacy$alpha() > SOFT_SMOKE_ALPHA) {
            view.gallifreyslegacy$setAlpha(SOFT_SMOKE_ALPHA);
        }
    }

    /**
     * Moves smoke between the opaque and translucent particle sheets before drawing. Inside an
     * interior with no open doorway, all three smoke classes go from translucent to opaque;
     * otherwise soft smoke goes from opaque to translucent and is marked kept. Matches are
     * gathered first and removed afterwards so the queue is not changed while being iterated, and
     * a missing target queue is created as an evicting queue of 16384 that drops its oldest
     * entries when full.
     */
    public static void promoteSoftSheet(Map<ParticleRenderType, Queue<Particle>> queues) {
        refreshViewedSoftZones();
        if (queues == null) {
            return;
        }
        if (cabinDoorsShut()) {
            Queue<Particle> translucent = queues.get(ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT);
            if (translucent == null || translucent.isEmpty()) {
                return;
            }
            ArrayList<Particle> back = null;
            for (Particle particle : translucent) {
                if (!cabinSmoke(particle)) {
                    continue;
                }
                if (back == null) {
                    back = new ArrayList<>();
                }
                back.add(particle);
            }
            if (back == null) {
                return;
            }
            translucent.removeAll(back);
            queues.computeIfAbsent(ParticleRenderType.PARTICLE_SHEET_OPAQUE, k -> EvictingQueue.create(16384))
                    .addAll(back);
            return;
        }
        Queue<Particle> opaque = queues.get(ParticleRenderType.PARTICLE_SHEET_OPAQUE);
        if (opaque == null || opaque.isEmpty()) {
            return;
        }
        ArrayList<Particle> move = null;
        for (Particle particle : opaque) {
            if (!softSmoke(particle)) {
                continue;
            }
            keepSoft(particle);
            if (move == null) {
                move = new ArrayList<>();
            }
            move.add(particle);
        }
        if (move == null) {
            return;
        }
        opaque.removeAll(move);
        Queue<Particle> translucent = queues.computeIfAbsent(ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT,
                k -> EvictingQueue.create(16384));
        translucent.addAll(move);
    }

    /**
     * True only while the player is in an interior and no doorway in the player's level is open.
     */
    private static boolean cabinDoorsShut() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && TardisClientScan.isPlayerInTardisInterior()
                && !TardisClientScan.hasOpenDoorway(mc.level);
    }

    /**
     * Only live particles of the three smoke classes can be soft. Kept particles and any in an
     * interior dimension are soft unless the cabin doors are shut; any other particle is soft only
     * when its position lies in one of its own level's zones.
     */
    public static boolean softSmoke(Particle particle) {
        if (!(particle instanceof CampfireSmokeParticle) && !(particle instanceof LargeSmokeParticle)
                && !(particle instanceof WhiteSmokeParticle)) {
            return false;
        }
        if (!particle.isAlive()) {
            return false;
        }
        if (SOFT_KEPT.containsKey(particle)) {
            return !cabinDoorsShut();
        }
        var view = (com.garnelia.gallifreyslegacy.mixin.MixinParticleView) particle;
        ClientLevel level = view.gallifreyslegacy$level();
        if (level != null && TardisClientScan.isTardisInterior(level.dimension())) {
            return !cabinDoorsShut();
        }
        ArrayList<AABB> zones = level == null ? null : SOFT_ZONES.get(level);
        if (zones == null) {
            return false;
        }
        double x = view.gallifreyslegacy$x();
        double y = view.gallifreyslegacy$y();
        double z = view.gallifreyslegacy$z();
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps zones current for the player's level and, during portal rendering, for the world seen
     * through the portal being drawn, so softSmoke can classify particles in either.
     */
    private static void refreshViewedSoftZones() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            ensureSoftZones(mc.level);
        }
        if (!PortalRendering.isRendering()) {
            return;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        if (portal != null && portal.getDestWorld() instanceof ClientLevel dest && dest != mc.level) {
            ensureSoftZones(dest);
        }
    }

    /**
     * Scans each level at most once per 20 game ticks: scanned at 100, calls through 119 return
     * early and 120 rescans. Interior levels get console zones, every level gets open-door zones,
     * and an empty result removes the level's entry so softSmoke finds none.
     */
    private static void ensureSoftZones(ClientLevel level) {
        long tick = level.getGameTime();
        Long scanned = SOFT_SCAN.get(level);
        if (scanned != null && tick - scanned < 20) {
            return;
        }
        SOFT_SCAN.put(level, tick);
        ArrayList<AABB> zones = new ArrayList<>();
        if (TardisClientScan.isTardisInterior(level.dimension())) {
            addConsoleZones(level, zones);
        }
        addOpenDoorZones(level, zones);
        if (zones.isEmpty()) {
            SOFT_ZONES.remove(level);
        } else {
            SOFT_ZONES.put(level, zones);
        }
    }

    /**
     * Anchors are interior doors, doorway doors, destinations of view portals leading into this
     * level and the player's position when the player is in it. Around each anchor a 5 by 5 chunk
     * square is searched, among already loaded chunks only, for consoles; each console adds its
     * block box widened by 1.35 sideways and 1.15 vertically, and equal boxes are added once.
     */
    private static void addConsoleZones(ClientLevel level, ArrayList<AABB> zones) {
        ArrayList<BlockPos> anchors = new ArrayList<>();
        collectDoorAnchors(anchors, level, TardisClientScan.interiorDoors());
        collectDoorAnchors(anchors, level, TardisClientScan.doorwayInteriorDoors(level));
        addPortalDestAnchors(anchors, level);
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.level() == level) {
            anchors.add(mc.player.blockPosition());
        }
        for (int i = 0; i < anchors.size(); i++) {
            BlockPos anchor = anchors.get(i);
            int cx0 = (anchor.getX() >> 4) - 2;
            int cz0 = (anchor.getZ() >> 4) - 2;
            for (int cx = cx0; cx <= cx0 + 4; cx++) {
                for (int cz = cz0; cz <= cz0 + 4; cz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        if (be instanceof TardisConsoleBlockEntity console && !console.isRemoved()) {
                            AABB box = new AABB(console.getBlockPos()).inflate(1.35, 1.15, 1.35);
                            if (!zones.contains(box)) {
                                zones.add(box);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the positions of live doors in the given level, skipping positions already present.
     */
    private static void collectDoorAnchors(ArrayList<BlockPos> anchors, ClientLevel level,
                                           List<TardisInteriorDoorBlockEntity> doors) {
        for (int i = 0; i < doors.size(); i++) {
            TardisInteriorDoorBlockEntity door = doors.get(i);
            if (door.getLevel() != level || door.isRemoved()) {
                continue;
            }
            BlockPos pos = door.getBlockPos();
            if (!anchors.contains(pos)) {
                anchors.add(pos);
            }
        }
    }

    /**
     * Collects the destination block of each live view portal in the player's level that leads
     * into the given level; a null destination is skipped and duplicates are ignored.
     */
    private static void addPortalDestAnchors(ArrayList<BlockPos> anchors, ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        ClientTardisPortals.forEach(mc.level, portal -> {
            if (!portal.isAlive() || portal.getDestWorld() != level || !isViewPortal(portal.portalTag)) {
                return;
            }
            Vec3 dest = portal.getDestPos();
            if (dest == null) {
                return;
            }
            BlockPos pos = BlockPos.containing(dest);
            if (!anchors.contains(pos)) {
                anchors.add(pos);
            }
        });
    }

    /**
     * Each open exterior in the level adds a box from 1.2 below to 2.2 above its block corner
     * horizontally and from 0.2 below to 3.4 above vertically: block (0, 64, 0) gives (-1.2, 63.8,
     * -1.2) to (2.2, 67.4, 2.2). Tracked shells with either door open add a box reaching 1.4 out
     * sideways and from 0.4 below to 3.0 above their position.
     */
    private static void addOpenDoorZones(ClientLevel level, ArrayList<AABB> zones) {
        for (TardisExteriorBlockEntity exterior : TardisClientScan.openExteriors()) {
            if (exterior.getLevel() != level || exterior.isRemoved()) {
                continue;
            }
            BlockPos pos = exterior.getBlockPos();
            zones.add(new AABB(pos.getX() - 1.2, pos.getY() - 0.2, pos.getZ() - 1.2,
                    pos.getX() + 2.2, pos.getY() + 3.4, pos.getZ() + 2.2));
        }
        TrackedShells.forEach(level, shell -> {
            if (!shell.isAlive() || !(shell.isOpenLeft() || shell.isOpenRight())) {
                return;
            }
            zones.add(new AABB(shell.getX(), shell.getY(), shell.getZ(),
                    shell.getX(), shell.getY(), shell.getZ())
                    .inflate(1.4, 0.4, 1.4)
                    .expandTowards(0, 2.6, 0));
        });
    }

    private static final int DOOR_GRID = 8;

    // Floats per recorded vertex: position, uv, colour and the packed light.
    private static final int OVERLAY_FLOATS = 10;
    /**
     * Cap on recorded vertices per buffer, 16384 vertices or 4096 quads; corners past it are
     * dropped.
     */
    private static final int OVERLAY_LIMIT = 16384;

    /**
     * Main-view deferred sprites at 10 floats per vertex, with the vertex count and whether the
     * camera matrices were captured this frame.
     */
    private static float[] overlay = new float[1024 * OVERLAY_FLOATS];
    private static int overlayVerts;
    private static boolean overlayMatrices;
    private static final Matrix4f OVERLAY_VIEW = new Matrix4f();
    private static final Matrix4f OVERLAY_PROJ = new Matrix4f();
    private static final float[] OVERLAY_MV = new float[16];
    private static final float[] OVERLAY_PR = new float[16];

    /**
     * Same layout for cabin smoke deferred inside a portal picture, with its own captured
     * matrices.
     */
    private static float[] portalOverlay = new float[1024 * OVERLAY_FLOATS];
    private static int portalVerts;
    private static boolean portalMatrices;
    private static final Matrix4f PORTAL_VIEW = new Matrix4f();
    private static final Matrix4f PORTAL_PROJ = new Matrix4f();
    private static final float[] PORTAL_MV = new float[16];
    private static final float[] PORTAL_PR = new float[16];

    /**
     * GPU vertex size of 11 values: 3 position, 2 uv and 4 colour floats plus 2 int light
     * coordinates, 44 bytes, matching attribute offsets 0, 12, 20 and 36 in overlayProgram. The
     * recorded form is one value shorter because light is kept as the bits of a single int.
     */
    private static final int OVERLAY_STRIDE = 11 * Float.BYTES;
    /**
     * Lazily built overlay program, its uniform locations, reusable off-heap upload buffers and
     * its VAO and buffers; overlayProgramFailed stops further build attempts after a compile or
     * link failure.
     */
    private static int overlayProgram;
    private static int overlayMvLoc = -1;
    private static int overlayPrLoc = -1;
    private static int overlayAtlasLoc = -1;
    private static int overlayLightLoc = -1;
    /** The lightmap's texture id, read from shader texture 2 while the particle pass records. */
    private static int overlayLightTexture;
    private static ByteBuffer overlayVertexBuf;
    private static ByteBuffer overlayIndexBuf;
    private static int overlayVao;
    private static int overlayVbo;
    private static int overlayEbo;
    private static boolean overlayProgramFailed;

    /**
     * Colour copy texture and its size, recreated by ensureSceneCopy when the size changes.
     */
    private static int sceneCopyTex;
    private static int sceneCopyW;
    private static int sceneCopyH;

    /**
     * True from beginShaderParticleFrame until compositeDoorParticles; in the main view
     * deferTranslucentOpening records only while it is set.
     */
    private static boolean shaderFrame;

    /**
     * Set by beginPortalParticleCoverage to whether portal rendering is active; the blend hooks
     * act only while it is true.
     */
    private static boolean portalParticleCoverage;

    /**
     * One-shot flag that makes the next keepPortalParticleCoverage call do nothing.
     */
    private static boolean skipCoverageBlend;
    private static boolean sceneCopiedThisFrame;
    private static boolean glErrorDrained;

    /**
     * Distance from a billboard's centre to a corner in units of its size, since corners sit at
     * plus or minus 1 on both local axes before scaling.
     */
    private static final double BILLBOARD_CORNER = Math.sqrt(2.0);
    /**
     * Whether the sprite last passed to omitSpriteBehindGlass straddles an opening; read by
     * clipBillboardCorner and writeCorner for that same sprite.
     */
    private static boolean spriteCrossesGlass;
    /**
     * Shared scratch vector for corner maths; each corner overwrites it, so a result must be
     * copied out before the next corner is computed.
     */
    private static final Vector3f CORNER_TMP = new Vector3f();

    /**
     * Cleared by onBeginPortalParticleRender and endExteriorPortalParticleRender and reported by
     * vanillaParticleQuads.
     */
    private static boolean vanillaParticleQuads;

    /**
     * One-shot request set by dropDoorQuad and taken by consumeDropDoorQuad.
     */
    private static boolean dropDoorQuad;

    /**
     * Result of the last markVanillaQuad call, also forced on by dropDoorQuad.
     */
    private static boolean vanillaQuad;

    /**
     * Whether the main view is inside a shader-pack particle frame.
     */
    public static boolean shaderParticleFrame() {
        return shaderFrame;
    }

    /**
     * True when the centre or any of the four corners of the billboard lies in front of an opening
     * along its camera ray; the five local sample points are (0, 0) and the corners.
     */
    private static boolean spriteInFrontOfOpening(Quaternionf rotation, float cx, float cy, float cz,
                                                  float size, Vec3 camera) {
        final float[] localS = {0.0f, 1.0f, 1.0f, -1.0f, -1.0f};
        final float[] localT = {0.0f, -1.0f, 1.0f, 1.0f, -1.0f};
        for (int i = 0; i < localS.length; i++) {
            billboard(rotation, cx, cy, cz, size, localS[i], localT[i], CORNER_TMP);
            if (inFrontOfOpening(camera, camera.x + CORNER_TMP.x, camera.y + CORNER_TMP.y,
                    camera.z + CORNER_TMP.z, size)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same five sample points, but any ray from the camera through a point that meets an opening
     * more than 2% along counts, including hits beyond the point.
     */
    private static boolean spriteAimsAtOpening(Quaternionf rotation, float cx, float cy, float cz,
                                               float size, Vec3 camera) {
        final float[] localS = {0.0f, 1.0f, 1.0f, -1.0f, -1.0f};
        final float[] localT = {0.0f, -1.0f, 1.0f, 1.0f, -1.0f};
        for (int i = 0; i < localS.length; i++) {
            billboard(rotation, cx, cy, cz, size, localS[i], localT[i], CORNER_TMP);
            if (aimsThroughOpening(camera, camera.x + CORNER_TMP.x, camera.y + CORNER_TMP.y,
                    camera.z + CORNER_TMP.z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples the centre and four corners of the sub-rectangle s0..s1 by t0..t1 of the billboard,
     * so one grid cell can be tested against the openings on its own.
     */
    private static boolean cellCoversOpening(Quaternionf rotation, float cx, float cy, float cz,
                                             float size, float s0, float s1, float t0, float t1,
                                             Vec3 camera) {
        final float sm = (s0 + s1) * 0.5f;
        final float tm = (t0 + t1) * 0.5f;
        final float[] localS = {sm, s0, s1, s0, s1};
        final float[] localT = {tm, t0, t0, t1, t1};
        for (int i = 0; i < localS.length; i++) {
            billboard(rotation, cx, cy, cz, size, localS[i], localT[i], CORNER_TMP);
            if (aimsThroughOpening(camera, camera.x + CORNER_TMP.x,
                    camera.y + CORNER_TMP.y, camera.z + CORNER_TMP.z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intersects the camera-to-point ray with each plane. A hit at t of at least 0.98, at or
     * beyond about 98% of the way to the point, that falls inside the rectangle means the point is
     * on the camera's side of the opening. Only scanner openings are padded by expand, and rays
     * parallel to a plane are skipped.
     */
    private static boolean inFrontOfOpening(Vec3 camera, double wx, double wy, double wz,
                                            float expand) {
        final double dx = wx - camera.x;
        final double dy = wy - camera.y;
        final double dz = wz - camera.z;
        for (int i = 0; i < GLASS.size(); i++) {
            Glass glass = GLASS.get(i);
            double denom = dx * glass.nx + dy * glass.ny + dz * glass.nz;
            if (Math.abs(denom) < 1.0e-6) {
                continue;
            }
            double t = ((glass.ox - camera.x) * glass.nx + (glass.oy - camera.y) * glass.ny
                    + (glass.oz - camera.z) * glass.nz) / denom;
            if (t < 0.98) {
                continue;
            }
            double pad = glass.scanner ? expand : 0.0;
            if (glass.contains(camera.x + dx * t, camera.y + dy * t, camera.z + dz * t, pad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like inFrontOfOpening, but any crossing beyond 2% of the ray counts, so points in front of
     * or behind the opening both qualify as long as the ray passes through it.
     */
    private static boolean aimsThroughOpening(Vec3 camera, double wx, double wy, double wz) {
        final double dx = wx - camera.x;
        final double dy = wy - camera.y;
        final double dz = wz - camera.z;
        for (int i = 0; i < GLASS.size(); i++) {
            Glass glass = GLASS.get(i);
            double denom = dx * glass.nx + dy * glass.ny + dz * glass.nz;
            if (Math.abs(denom) < 1.0e-6) {
                continue;
            }
            double t = ((glass.ox - camera.x) * glass.nx + (glass.oy - camera.y) * glass.ny
                    + (glass.oz - camera.z) * glass.nz) / denom;
            if (t <= 0.02) {
                continue;
            }
            if (glass.contains(camera.x + dx * t, camera.y + dy * t, camera.z + dz * t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps local billboard coordinates s and t, each from -1 to 1, to a camera-relative position:
     * rotate, scale by size, then add the sprite centre.
     */
    private static void billboard(Quaternionf rotation, float cx, float cy, float cz, float size,
                                  float s, float t, Vector3f out) {
        out.set(s, t, 0.0f).rotate(rotation).mul(size).add(cx, cy, cz);
    }

    /**
     * UVs follow the local coordinates: s -1 maps to u0 and 1 to u1, t -1 maps to v1 and 1 to v0,
     * so the top of the quad samples v0. Corners are clipped to openings only when the current
     * sprite was flagged as crossing one.
     */
    private static void writeCorner(VertexConsumer buffer, Quaternionf rotation, float cx, float cy,
                                    float cz, float size, float s, float t, float u0, float u1,
                                    float v0, float v1, float r, float g, float b, float a, int light) {
        billboard(rotation, cx, cy, cz, size, s, t, CORNER_TMP);
        if (spriteCrossesGlass) {
            clipBillboardCorner(CORNER_TMP.x, CORNER_TMP.y, CORNER_TMP.z, CORNER_TMP);
        }
        float u = u0 + (u1 - u0) * (s + 1.0f) * 0.5f;
        float v = v1 + (v0 - v1) * (t + 1.0f) * 0.5f;
        buffer.addVertex(CORNER_TMP.x, CORNER_TMP.y, CORNER_TMP.z).setUv(u, v).setColor(r, g, b, a).setLight(light);
    }

    /**
     * Appends one vertex to the main overlay, dropping it once OVERLAY_LIMIT is reached. The array
     * grows to twice the count plus 4, capped at the limit: full at 1024 vertices it grows to
     * 2052. Light is stored as the raw bits of a float so the array stays float-only.
     */
    private static void recordCorner(Quaternionf rotation, float cx, float cy, float cz, float size,
                                     float s, float t, float u, float v,
                                     float r, float g, float b, float a, int light) {
        if (overlayVerts >= OVERLAY_LIMIT) {
            return;
        }
        billboard(rotation, cx, cy, cz, size, s, t, CORNER_TMP);
        int base = overlayVerts * OVERLAY_FLOATS;
        if (base + OVERLAY_FLOATS > overlay.length) {
            int newLen = Math.min(OVERLAY_LIMIT, overlayVerts * 2 + 4) * OVERLAY_FLOATS;
            float[] grown = new float[newLen];
            System.arraycopy(overlay, 0, grown, 0, base);
            overlay = grown;
        }
        if (base + OVERLAY_FLOATS > overlay.length) {
            return;
        }
        overlay[base] = CORNER_TMP.x;
        overlay[base + 1] = CORNER_TMP.y;
        overlay[base + 2] = CORNER_TMP.z;
        overlay[base + 3] = u;
        overlay[base + 4] = v;
        overlay[base + 5] = r;
        overlay[base + 6] = g;
        overlay[base + 7] = b;
        overlay[base + 8] = a;
        overlay[base + 9] = Float.intBitsToFloat(light);
        overlayVerts++;
    }

    /**
     * Same cap, growth and storage rules as recordCorner, writing to the portal cabin smoke
     * buffer.
     */
    private static void recordPortalCorner(Quaternionf rotation, float cx, float cy, float cz, float size,
                                           float s, float t, float u, float v,
                                           float r, float g, float b, float a, int light) {
        if (portalVerts >= OVERLAY_LIMIT) {
            return;
        }
        billboard(rotation, cx, cy, cz, size, s, t, CORNER_TMP);
        int base = portalVerts * OVERLAY_FLOATS;
        if (base + OVERLAY_FLOATS > portalOverlay.length) {
            int newLen = Math.min(OVERLAY_LIMIT, portalVerts * 2 + 4) * OVERLAY_FLOATS;
            float[] grown = new float[newLen];
            System.arraycopy(portalOverlay, 0, grown, 0, base);
            portalOverlay = grown;
        }
        if (base + OVERLAY_FLOATS > portalOverlay.length) {
            return;
        }
        portalOverlay[base] = CORNER_TMP.x;
        portalOverlay[base + 1] = CORNER_TMP.y;
        portalOverlay[base + 2] = CORNER_TMP.z;
        portalOverlay[base + 3] = u;
        portalOverlay[base + 4] = v;
        portalOverlay[base + 5] = r;
        portalOverlay[base + 6] = g;
        portalOverlay[base + 7] = b;
        portalOverlay[base + 8] = a;
        portalOverlay[base + 9] = Float.intBitsToFloat(light);
        portalVerts++;
    }

    /**
     * Depth-only framebuffer and texture holding a copy of the scene depth, with its size and
     * whether a copy was taken this frame.
     */
    private static int depthCopyFbo;
    private static int depthCopyTex;
    private static int depthCopyW;
    private static int depthCopyH;
    private static boolean depthSaved;

    /**
     * Copies the depth of the bound draw framebuffer, or of the read one when the default
     * framebuffer is bound for drawing, into the saved copy at viewport size, then restores both
     * bindings. A zero or negative viewport size skips the copy.
     */
    private static void saveSceneDepth() {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int w = viewport[2];
        int h = viewport[3];
        if (w <= 0 || h <= 0) {
            return;
        }
        ensureDepthCopy(w, h);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int source = draw != 0 ? draw : read;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthCopyFbo);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        drainGlErrorOnce();
        depthSaved = true;
    }

    /**
     * Blits the saved depth back into the currently bound draw framebuffer at the saved size; it
     * does nothing until a copy exists for this frame.
     */
    private static void restoreSceneDepth() {
        if (!depthSaved || depthCopyFbo == 0) {
            return;
        }
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, depthCopyFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL30.glBlitFramebuffer(0, 0, depthCopyW, depthCopyH, 0, 0, depthCopyW, depthCopyH,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        drainGlErrorOnce();
    }

    /**
     * Reads and discards one pending GL error at most once per frame; beginShaderParticleFrame
     * clears the flag.
     */
    private static void drainGlErrorOnce() {
        if (glErrorDrained) {
            return;
        }
        glErrorDrained = true;
        GL11.glGetError();
    }

    /**
     * Reuses the copy while the size matches; otherwise deletes and recreates a nearest-filtered
     * depth texture attached to a framebuffer with no colour draw or read buffer. The previous
     * framebuffer binding is put back and the 2D texture binding is reset to 0.
     */
    private static void ensureDepthCopy(int w, int h) {
        if (depthCopyFbo != 0 && w == depthCopyW && h == depthCopyH) {
            return;
        }
        if (depthCopyFbo != 0) {
            GL30.glDeleteFramebuffers(depthCopyFbo);
            GL11.glDeleteTextures(depthCopyTex);
        }
        depthCopyW = w;
        depthCopyH = h;
        depthCopyTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthCopyTex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, w, h, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer) null);
        depthCopyFbo = GL30.glGenFramebuffers();
        int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthCopyFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthCopyTex, 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Same reuse-or-recreate rule for an RGBA8 colour texture clamped at its edges; sizes of zero
     * or less are ignored, and a newly created texture stays bound.
     */
    private static void ensureSceneCopy(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (sceneCopyTex != 0 && w == sceneCopyW && h == sceneCopyH) {
            return;
        }
        if (sceneCopyTex != 0) {
            GL11.glDeleteTextures(sceneCopyTex);
        }
        sceneCopyW = w;
        sceneCopyH = h;
        sceneCopyTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneCopyTex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }

    /**
     * Off-heap buffer reuse: a large enough buffer is cleared and returned, otherwise it is freed
     * and replaced by one of at least 4096 bytes. Ten quads need 40 vertices of 44 bytes, 1760
     * bytes, so the first allocation is 4096.
     */
    private static ByteBuffer takeBuffer(ByteBuffer current, int bytes) {
        if (current != null && current.capacity() >= bytes) {
            current.clear();
            return current;
        }
        if (current != null) {
            org.lwjgl.system.MemoryUtil.memFree(current);
        }
        return org.lwjgl.system.MemoryUtil.memAlloc(Math.max(bytes, 4096));
    }

    /**
     * Releases the upload buffers; they are off-heap memory that the garbage collector does not
     * reclaim.
     */
    private static void freeOverlayBuffers() {
        if (overlayVertexBuf != null) {
            org.lwjgl.system.MemoryUtil.memFree(overlayVertexBuf);
            overlayVertexBuf = null;
        }
        if (overlayIndexBuf != null) {
            org.lwjgl.system.MemoryUtil.memFree(overlayIndexBuf);
            overlayIndexBuf = null;
        }
    }

    /**
     * Calls GL directly rather than through RenderSystem.
     */
    private static void setCap(int cap, boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }

    /**
     * Snapshots the program, the active unit, the 2D textures of units 0 and 2, the VAO, the array
     * buffer, and the blend, depth-test, depth-mask and cull state. The finally block restores them
     * even if the draw throws.
     */
    private static void drawHeldQuads(int program, int atlasId, int quads, ByteBuffer vertices,
                                      IntBuffer indexInts, Matrix4f view, Matrix4f proj,
                                      float[] viewOut, float[] projOut, boolean depthTest) {
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Texture bindings are per unit, so each unit is activated before its binding is read, and
        // the restore below selects each unit again before ending on the unit that was active.
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        int prevLightTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        try {
            drawHeldQuadsBound(program, atlasId, quads, vertices, indexInts, view, proj, viewOut, projOut, depthTest);
        } finally {
            GL20.glUseProgram(prevProgram);
            GL30.glBindVertexArray(prevVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevArray);
            GL13.glActiveTexture(GL13.GL_TEXTURE2);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevLightTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTexture);
            GL13.glActiveTexture(prevActive);
            // Blend, depth and cull are restored through RenderSystem so its tracked state lines
            // up with GL again after the direct calls in drawHeldQuadsBound.
            if (prevBlend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (prevDepthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(prevDepthMask);
            if (prevCull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }
    }

    /**
     * Draws with standard alpha blending, set both globally and for draw buffer 0 so an indexed
     * blend function set earlier does not apply. Depth writes are off so the overlay does not
     * occlude later geometry, and culling is off so quads draw whichever way they are wound.
     */
    private static void drawHeldQuadsBound(int program, int atlasId, int quads, ByteBuffer vertices,
                                           IntBuffer indexInts, Matrix4f view, Matrix4f proj,
                                           float[] viewOut, float[] projOut, boolean depthTest) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GL30.glEnablei(GL11.GL_BLEND, 0);
        GL40.glBlendFunci(0, GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        if (depthTest) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The lightmap goes on unit 2 and the particle atlas on unit 0, matching the sampler
        // uniforms set to 2 and 0 below.
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, overlayLightTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasId);
        GL30.glBindVertexArray(overlayVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, overlayVbo);
        // Vertex and index data are uploaded fresh on every draw as stream data; the element
        // buffer binding is stored in the VAO bound just above.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, overlayEbo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexInts, GL15.GL_STREAM_DRAW);
        GL20.glUseProgram(program);
        view.get(viewOut);
        proj.get(projOut);
        GL20.glUniformMatrix4fv(overlayMvLoc, false, viewOut);
        GL20.glUniformMatrix4fv(overlayPrLoc, false, projOut);
        GL20.glUniform1i(overlayAtlasLoc, 0);
        GL20.glUniform1i(overlayLightLoc, 2);
        // Six indices per quad, two triangles, read from offset 0 of the bound element buffer.
        GL11.glDrawElements(GL11.GL_TRIANGLES, quads * 6, GL11.GL_UNSIGNED_INT, 0L);
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        // Leaves a known state; the caller's finally block then restores the snapshot it took.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
    }

    /**
     * Captures the camera matrices and the lightmap texture from the first deferred sprite of the
     * frame only; later sprites in the same frame reuse them.
     */
    private static void rememberOverlayCamera() {
        if (overlayMatrices) {
            return;
        }
        OVERLAY_VIEW.set(RenderSystem.getModelViewMatrix());
        OVERLAY_PROJ.set(RenderSystem.getProjectionMatrix());
        overlayLightTexture = RenderSystem.getShaderTexture(2);
        overlayMatrices = true;
    }

    /**
     * A point counts as covered when it is no more than reach behind a plane and its projection
     * onto the plane lies within the rectangle padded by reach. Points on the viewer's side pass
     * the side test at any distance, so coverage there depends only on the projected position.
     */
    private static boolean covered(ArrayList<Glass> pictures, double x, double y, double z, double reach) {
        for (int i = 0; i < pictures.size(); i++) {
            Glass glass = pictures.get(i);
            double side = glass.side(x, y, z);
            if (side < -reach) {
                continue;
            }
            if (glass.contains(x - glass.nx * side, y - glass.ny * side, z - glass.nz * side, reach)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the one-shot drop flag and also marks the current quad as vanilla.
     */
    public static void dropDoorQuad() {
        dropDoorQuad = true;
        vanillaQuad = true;
    }

    /**
     * Returns the drop flag and clears it, so each dropDoorQuad call is seen by one consumer.
     */
    public static boolean consumeDropDoorQuad() {
        if (!dropDoorQuad) {
            return false;
        }
        dropDoorQuad = false;
        return true;
    }

    public static void clearDropDoorQuad() {
        dropDoorQuad = false;
    }

    /**
     * True while a portal frame is active, or when the sprite is within its corner radius plus
     * 0.75 of any main-view opening.
     */
    public static void markVanillaQuad(double x, double y, double z, float quadSize) {
        vanillaQuad = activeFrame().active()
                || (!GLASS.isEmpty() && nearGlass(x, y, z, quadSize * BILLBOARD_CORNER + 0.75));
    }

    public static boolean vanillaQuad() {
        return vanillaQuad;
    }

    public static void clearVanillaQuad() {
        vanillaQuad = false;
    }

    /**
     * Returns true when the caller should not draw the sprite normally. During portal rendering
     * the nested layer decides; in the main view it applies only inside a shader-pack frame, and
     * only when the sprite's world centre is covered by an opening. With a null rotation the
     * sprite is claimed but nothing is recorded, so it is not drawn at all.
     */
    public static boolean deferTranslucentOpening(VertexConsumer buffer, Quaternionf rotation, float cx, float cy,
                                                  float cz, float size, float u0, float u1, float v0, float v1,
                                                  float r, float g, float b, float a, int light, Vec3 camera) {
        if (size <= 0.0f || camera == null) {
            return false;
        }
        if (PortalRendering.isRendering()) {
            return deferNestedOpening(rotation, cx, cy, cz, size, u0, u1, v0, v1, r, g, b, a, light, camera);
        }
        if (!shaderFrame || GLASS.isEmpty()) {
            return false;
        }
        double wx = camera.x + cx;
        double wy = camera.y + cy;
        double wz = camera.z + cz;
        double reach = size * BILLBOARD_CORNER;
        if (!covered(GLASS, wx, wy, wz, reach)) {
            return false;
        }
        if (rotation != null) {
            rememberOverlayCamera();
            // Corners are recorded as (1, -1), (1, 1), (-1, 1), (-1, -1) with matching UVs, the
            // order the packer turns into triangles 0, 1, 2 and 0, 2, 3.
            recordCorner(rotation, cx, cy, cz, size, 1.0f, -1.0f, u1, v1, r, g, b, a, light);
            recordCorner(rotation, cx, cy, cz, size, 1.0f, 1.0f, u1, v0, r, g, b, a, light);
            recordCorner(rotation, cx, cy, cz, size, -1.0f, 1.0f, u0, v0, r, g, b, a, light);
            recordCorner(rotation, cx, cy, cz, size, -1.0f, -1.0f, u0, v1, r, g, b, a, light);
        }
        return true;
    }

    /**
     * Same test against the layer's own opening list. The layer's matrices are captured on its
     * first recorded sprite, while overlayLightTexture is shared by all layers and the main view,
     * so it holds the value from the latest capture.
     */
    private static boolean deferNestedOpening(Quaternionf rotation, float cx, float cy, float cz,
                                              float size, float u0, float u1, float v0, float v1,
                                              float r, float g, float b, float a, int light, Vec3 camera) {
        int layer = PortalRendering.getPortalLayer();
        if (layer <= 0 || layer >= NESTED_LAYERS || NESTED_GLASS[layer].isEmpty()) {
            return false;
        }
        double reach = size * BILLBOARD_CORNER;
        if (!covered(NESTED_GLASS[layer], camera.x + cx, camera.y + cy, camera.z + cz, reach)) {
            return false;
        }
        if (rotation != null) {
            if (!NESTED_MATRICES[layer]) {
                NESTED_VIEW[layer].set(RenderSystem.getModelViewMatrix());
                NESTED_PROJ[layer].set(RenderSystem.getProjectionMatrix());
                overlayLightTexture = RenderSystem.getShaderTexture(2);
                NESTED_MATRICES[layer] = true;
            }
            recordNestedCorner(layer, rotation, cx, cy, cz, size, 1.0f, -1.0f, u1, v1, r, g, b, a, light);
            recordNestedCorner(layer, rotation, cx, cy, cz, size, 1.0f, 1.0f, u1, v0, r, g, b, a, light);
            recordNestedCorner(layer, rotation, cx, cy, cz, size, -1.0f, 1.0f, u0, v0, r, g, b, a, light);
            recordNestedCorner(layer, rotation, cx, cy, cz, size, -1.0f, -1.0f, u0, v1, r, g, b, a, light);
        }
        return true;
    }

    /**
     * Appends a vertex to the layer's buffer with the same cap and growth rule as recordCorner,
     * storing a grown array back into NESTED_OVERLAY so later calls see it.
     */
    private static void recordNestedCorner(int layer, Quaternionf rotation, float cx, float cy, float cz,
                                           float size, float s, float t, float u, float v,
                                           float r, float g, float b, float a, int light) {
        int verts = NESTED_VERTS[layer];
        if (verts >= OVERLAY_LIMIT) {
            return;
        }
        billboard(rotation, cx, cy, cz, size, s, t, CORNER_TMP);
        float[] store = NESTED_OVERLAY[layer];
        int base = verts * OVERLAY_FLOATS;
        if (base + OVERLAY_FLOATS > store.length) {
            int newLen = Math.min(OVERLAY_LIMIT, verts * 2 + 4) * OVERLAY_FLOATS;
            float[] grown = new float[newLen];
            System.arraycopy(NESTED_OVERLAY[layer], 0, grown, 0, base);
            store = NESTED_OVERLAY[layer] = grown;
        }
        if (base + OVERLAY_FLOATS > store.length) {
            return;
        }
        store[base] = CORNER_TMP.x;
        store[base + 1] = CORNER_TMP.y;
        store[base + 2] = CORNER_TMP.z;
        store[base + 3] = u;
        store[base + 4] = v;
        store[base + 5] = r;
        store[base + 6] = g;
        store[base + 7] = b;
        store[base + 8] = a;
        store[base + 9] = Float.intBitsToFloat(light);
        NESTED_VERTS[layer] = verts + 1;
    }

    /**
     * Claims smoke drawn inside a non-scanner portal picture so it is drawn later at half alpha:
     * alpha 0.8 is recorded as 0.4. A null rotation claims the sprite without recording it.
     */
    public static boolean deferPortalCabinSmoke(Particle particle, Quaternionf rotation, float cx, float cy, float cz,
                                                float size, float u0, float u1, float v0, float v1,
                                                float r, float g, float b, float a, int light) {
        if (!PortalRendering.isRendering() || size <= 0.0f || !cabinSmoke(particle)) {
            return false;
        }
        Portal rendering = PortalRendering.getRenderingPortal();
        if (rendering == null || rendering.portalTag == null || rendering.portalTag.contains(":scanner:")) {
            return false;
        }
        if (rotation == null) {
            return true;
        }
        if (!portalMatrices) {
            PORTAL_VIEW.set(RenderSystem.getModelViewMatrix());
            PORTAL_PROJ.set(RenderSystem.getProjectionMatrix());
            overlayLightTexture = RenderSystem.getShaderTexture(2);
            portalMatrices = true;
        }
        final float faded = a * 0.5f;
        recordPortalCorner(rotation, cx, cy, cz, size, 1.0f, -1.0f, u1, v1, r, g, b, faded, light);
        recordPortalCorner(rotation, cx, cy, cz, size, 1.0f, 1.0f, u1, v0, r, g, b, faded, light);
        recordPortalCorner(rotation, cx, cy, cz, size, -1.0f, 1.0f, u0, v0, r, g, b, faded, light);
        recordPortalCorner(rotation, cx, cy, cz, size, -1.0f, -1.0f, u0, v1, r, g, b, faded, light);
        return true;
    }

    private static boolean cabinSmoke(Particle particle) {
        return particle instanceof CampfireSmokeParticle || particle instanceof LargeSmokeParticle
                || particle instanceof WhiteSmokeParticle;
    }

    /**
     * Starts a fresh capture for the portal picture about to be drawn; outside portal rendering it
     * leaves the buffer alone.
     */
    public static void beginPortalCabinCapture() {
        if (!PortalRendering.isRendering()) {
            return;
        }
        portalVerts = 0;
        portalMatrices = false;
    }

    /**
     * The count and matrices flag are read and reset before any early return, so stale vertices
     * never carry into the next picture. Quads are whole groups of four vertices, and a trailing
     * partial group is ignored. The smoke is drawn into the main render target with depth testing
     * and stencil off and all colour channels writable.
     */
    public static void compositePortalCabinSmoke() {
        if (!PortalRendering.isRendering()) {
            return;
        }
        int verts = portalVerts;
        boolean ready = portalMatrices;
        portalVerts = 0;
        portalMatrices = false;
        int quads = verts / 4;
        if (quads <= 0 || !ready) {
            return;
        }
        int program = overlayProgram();
        Minecraft mc = mc();
        var atlas = mc.getTextureManager().getTexture(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES);
        if (program == 0 || atlas == null || atlas.getId() == 0 || mc.getMainRenderTarget() == null) {
            return;
        }
        overlayVertexBuf = takeBuffer(overlayVertexBuf, quads * 4 * OVERLAY_STRIDE);
        overlayIndexBuf = takeBuffer(overlayIndexBuf, quads * 6 * Integer.BYTES);
        ByteBuffer vertices = overlayVertexBuf;
        IntBuffer indexInts = overlayIndexBuf.asIntBuffer();
        packOverlay(portalOverlay, quads, vertices, indexInts);
        mc.getMainRenderTarget().bindWrite(false);
        GlStateManager._colorMask(true, true, true, true);
        setCap(GL11.GL_STENCIL_TEST, false);
        drawHeldQuads(program, atlas.getId(), quads, vertices, indexInts,
                PORTAL_VIEW, PORTAL_PROJ, PORTAL_MV, PORTAL_PR, false);
    }

    /**
     * Expands each 10-float record into the 44-byte GPU layout: nine floats, then the light split
     * into its low and high 16 bits as two ints. Light 0x00F000F0 gives 240 and 240, which the
     * vertex shader maps to texel 15 and samples at 15.5 / 16. Both buffers are flipped for
     * reading afterwards.
     */
    private static void packOverlay(float[] source, int quads, ByteBuffer vertices, IntBuffer indexInts) {
        for (int q = 0; q < quads; q++) {
            int base = q * OVERLAY_FLOATS * 4;
            for (int v = 0; v < 4; v++) {
                int o = base + v * OVERLAY_FLOATS;
                vertices.putFloat(source[o]);
                vertices.putFloat(source[o + 1]);
                vertices.putFloat(source[o + 2]);
                vertices.putFloat(source[o + 3]);
                vertices.putFloat(source[o + 4]);
                vertices.putFloat(source[o + 5]);
                vertices.putFloat(source[o + 6]);
                vertices.putFloat(source[o + 7]);
                vertices.putFloat(source[o + 8]);
                int light = Float.floatToRawIntBits(source[o + 9]);
                vertices.putInt(light & 0xFFFF);
                vertices.putInt((light >> 16) & 0xFFFF);
            }
            int b = q * 4;
            indexInts.put(b).put(b + 1).put(b + 2).put(b).put(b + 2).put(b + 3);
        }
        vertices.flip();
        indexInts.flip();
    }

    /**
     * Main-view counterpart of compositePortalCabinSmoke: it ends the shader frame and clears the
     * record state before any early return, then draws with depth testing on into whatever
     * framebuffer is bound.
     */
    public static void compositeDoorParticles() {
        if (PortalRendering.isRendering()) {
            return;
        }
        shaderFrame = false;
        int quads = overlayVerts / 4;
        boolean ready = overlayMatrices;
        overlayVerts = 0;
        overlayMatrices = false;
        depthSaved = false;
        if (quads <= 0 || !ready) {
            return;
        }
        int program = overlayProgram();
        Minecraft mc = mc();
        var atlas = mc.getTextureManager().getTexture(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES);
        if (program == 0 || atlas == null || atlas.getId() == 0) {
            return;
        }
        overlayVertexBuf = takeBuffer(overlayVertexBuf, quads * 4 * OVERLAY_STRIDE);
        overlayIndexBuf = takeBuffer(overlayIndexBuf, quads * 6 * Integer.BYTES);
        ByteBuffer vertices = overlayVertexBuf;
        IntBuffer indexInts = overlayIndexBuf.asIntBuffer();
        // Same packing as packOverlay, written out over the main overlay array.
        for (int q = 0; q < quads; q++) {
            int base = q * OVERLAY_FLOATS * 4;
            for (int v = 0; v < 4; v++) {
                int o = base + v * OVERLAY_FLOATS;
                vertices.putFloat(overlay[o]);
                vertices.putFloat(overlay[o + 1]);
                vertices.putFloat(overlay[o + 2]);
                vertices.putFloat(overlay[o + 3]);
                vertices.putFloat(overlay[o + 4]);
                vertices.putFloat(overlay[o + 5]);
                vertices.putFloat(overlay[o + 6]);
                vertices.putFloat(overlay[o + 7]);
                vertices.putFloat(overlay[o + 8]);
                int light = Float.floatToRawIntBits(overlay[o + 9]);
                vertices.putInt(light & 0xFFFF);
                vertices.putInt((light >> 16) & 0xFFFF);
            }
            int b = q * 4;
            indexInts.put(b).put(b + 1).put(b + 2).put(b).put(b + 2).put(b + 3);
        }
        vertices.flip();
        indexInts.flip();
        drawHeldQuads(program, atlas.getId(), quads, vertices, indexInts,
                OVERLAY_VIEW, OVERLAY_PROJ, OVERLAY_MV, OVERLAY_PR, true);
    }

    /**
     * Draws one layer's deferred sprites into that layer's picture target with depth testing off;
     * its count and flag are cleared before the early returns. The matrix scratch arrays are
     * shared with the cabin smoke path and are filled just before each upload.
     */
    public static void compositeNestedDoorParticles(int layer, @Nullable RenderTarget picture) {
        if (layer <= 0 || layer >= NESTED_LAYERS || picture == null) {
            return;
        }
        int quads = NESTED_VERTS[layer] / 4;
        boolean ready = NESTED_MATRICES[layer];
        NESTED_VERTS[layer] = 0;
        NESTED_MATRICES[layer] = false;
        if (quads <= 0 || !ready) {
            return;
        }
        int program = overlayProgram();
        var atlas = mc().getTextureManager().getTexture(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES);
        if (program == 0 || atlas == null || atlas.getId() == 0) {
            return;
        }
        overlayVertexBuf = takeBuffer(overlayVertexBuf, quads * 4 * OVERLAY_STRIDE);
        overlayIndexBuf = takeBuffer(overlayIndexBuf, quads * 6 * Integer.BYTES);
        ByteBuffer vertices = overlayVertexBuf;
        IntBuffer indexInts = overlayIndexBuf.asIntBuffer();
        packOverlay(NESTED_OVERLAY[layer], quads, vertices, indexInts);
        picture.bindWrite(false);
        GlStateManager._colorMask(true, true, true, true);
        setCap(GL11.GL_STENCIL_TEST, false);
        drawHeldQuads(program, atlas.getId(), quads, vertices, indexInts,
                NESTED_VIEW[layer], NESTED_PROJ[layer], PORTAL_MV, PORTAL_PR, false);
    }

    /**
     * If the GL context no longer recognises the cached program, all ids and the failure latch are
     * reset and the old VAO and buffers deleted so a new program can be built. After a failed
     * build the latch makes every later call return 0.
     */
    private static int overlayProgram() {
        if (overlayProgram != 0 && !GL20.glIsProgram(overlayProgram)) {
            overlayProgram = 0;
            overlayMvLoc = -1;
            overlayPrLoc = -1;
            overlayAtlasLoc = -1;
            overlayLightLoc = -1;
            overlayProgramFailed = false;
            if (overlayVao != 0) {
                GL30.glDeleteVertexArrays(overlayVao);
                overlayVao = 0;
            }
            if (overlayVbo != 0) {
                GL15.glDeleteBuffers(overlayVbo);
                overlayVbo = 0;
            }
            if (overlayEbo != 0) {
                GL15.glDeleteBuffers(overlayEbo);
                overlayEbo = 0;
            }
        }
        if (overlayProgram != 0 || overlayProgramFailed) {
            return overlayProgram;
        }
        final String vertexSrc = """
            #version 150
            in vec3 Position;
            in vec2 UV0;
            in vec4 Color;
            in ivec2 UV2;
            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            out vec2 vUv;
            out vec4 vColor;
            out vec2 vLight;
            void main() {
              gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
              vUv = UV0;
              vColor = Color;
              // block<<4 and sky<<4, sampled at the centre of that lightmap texel.
              vLight = clamp((floor(vec2(UV2) / 16.0) + 0.5) / 16.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0));
            }
            """;
        final String fragmentSrc = """
            #version 150
            uniform sampler2D Atlas;
            uniform sampler2D LightMap;
            in vec2 vUv;
            in vec4 vColor;
            in vec2 vLight;
            out vec4 fragColor;
            void main() {
              vec4 sprite = texture(Atlas, vUv) * vColor;
              if (sprite.a < 0.004) discard;
              fragColor = sprite * texture(LightMap, vLight);
            }
            """;
        // The vertex shader turns the packed block and sky light ints into lightmap texture
        // coordinates; the fragment shader discards texels whose alpha is under 0.004 and
        // multiplies the rest by the lightmap.
        int vertex = compileStage(GL20.GL_VERTEX_SHADER, vertexSrc);
        int fragment = compileStage(GL20.GL_FRAGMENT_SHADER, fragmentSrc);
        if (vertex == 0 || fragment == 0) {
            overlayProgramFailed = true;
            return 0;
        }
        // Attribute locations 0 to 3 are bound before linking so they match the VAO layout set up
        // below; the shader objects can be deleted right after linking.
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glBindAttribLocation(program, 1, "UV0");
        GL20.glBindAttribLocation(program, 2, "Color");
        GL20.glBindAttribLocation(program, 3, "UV2");
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            TardisMod.LOGGER.debug("Door particle overlay shader failed: {}", GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            overlayProgramFailed = true;
            return 0;
        }
        // Attribute 3 uses the integer pointer call so the light values reach the shader as ivec2
        // instead of being converted to floats. The element buffer is bound while the VAO is bound
        // so the VAO keeps it.
        overlayVao = GL30.glGenVertexArrays();
        overlayVbo = GL30.glGenBuffers();
        overlayEbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(overlayVao);
        GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, overlayVbo);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, OVERLAY_STRIDE, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, OVERLAY_STRIDE, 12L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, OVERLAY_STRIDE, 20L);
        GL20.glEnableVertexAttribArray(3);
        GL30.glVertexAttribIPointer(3, 2, GL11.GL_INT, OVERLAY_STRIDE, 36L);
        GL30.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, overlayEbo);
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        overlayMvLoc = GL20.glGetUniformLocation(program, "ModelViewMat");
        overlayPrLoc = GL20.glGetUniformLocation(program, "ProjMat");
        overlayAtlasLoc = GL20.glGetUniformLocation(program, "Atlas");
        overlayLightLoc = GL20.glGetUniformLocation(program, "LightMap");
        overlayProgram = program;
        return program;
    }

    /**
     * Returns 0 after logging and deleting the shader when compilation fails.
     */
    private static int compileStage(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            TardisMod.LOGGER.debug("Door particle overlay stage failed: {}", GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * During portal rendering this resets only the current layer's nested buffer; otherwise it
     * opens a main-view shader frame, clearing the overlay, the depth copy flag and the per-frame
     * scene copy and error-drain flags.
     */
    public static void beginShaderParticleFrame() {
        if (PortalRendering.isRendering()) {
            int layer = PortalRendering.getPortalLayer();
            if (layer > 0 && layer < NESTED_LAYERS) {
                NESTED_VERTS[layer] = 0;
                NESTED_MATRICES[layer] = false;
            }
            return;
        }
        shaderFrame = true;
        overlayVerts = 0;
        overlayMatrices = false;
        depthSaved = false;
        sceneCopiedThisFrame = false;
        glErrorDrained = false;
    }

    /**
     * Frame cached per rendering portal id, with null standing for the main view; cleared by
     * clearFrameCache at pass start and frame end.
     */
    @Nullable
    private static PortalFrame cachedFrame;
    @Nullable
    private static Integer cachedPortalEntityId;
    /**
     * Client world outside any interior that an open doorway leads to, refreshed each tick.
     */
    @Nullable
    private static ClientLevel cachedExteriorParticleLevel;

    /**
     * Filled only while the player is in an interior with an open doorway. Sources are tried in
     * order: registered portals in the player's level, portal entities within 256 blocks of the
     * eye, then open exterior block entities; the first world found that is not an interior wins,
     * and each lambda returns at once after a world is set.
     */
    private static void refreshCachedExteriorLevelFromPortals(Minecraft mc) {
        if (!available || mc.level == null || !TardisClientScan.isPlayerInTardisInterior()) {
            cachedExteriorParticleLevel = null;
            return;
        }
        if (!TardisClientScan.hasOpenDoorway(mc.level)) {
            cachedExteriorParticleLevel = null;
            return;
        }
        ClientTardisPortals.forEach(mc.level, portal -> {
            if (cachedExteriorParticleLevel != null || !portal.isAlive() || !isTardisPortalTag(portal.portalTag)) {
                return;
            }
            Level dest = portal.getDestWorld();
            if (dest instanceof ClientLevel cl && !TardisClientScan.isTardisInterior(dest.dimension())) {
                cachedExteriorParticleLevel = cl;
            }
        });
        if (cachedExteriorParticleLevel != null) {
            return;
        }
        if (mc.player != null) {
            TardisPortalManager.forEachNearbyTardisPortal(mc.level, mc.player.getEyePosition(), 256.0,
                    entity -> {
                        if (cachedExteriorParticleLevel != null || !(entity instanceof Portal portal)
                                || !portal.isAlive()) {
                            return;
                        }
                        if (!isTardisPortalTag(portal.portalTag)) {
                            return;
                        }
                        Level dest = portal.getDestWorld();
                        if (dest instanceof ClientLevel cl && !TardisClientScan.isTardisInterior(dest.dimension())) {
                            cachedExteriorParticleLevel = cl;
                        }
                    });
        }
        if (cachedExteriorParticleLevel != null) {
            return;
        }
        for (TardisExteriorBlockEntity ext : TardisClientScan.openExteriors()) {
            if (ext.getLevel() instanceof ClientLevel cl && !TardisClientScan.isTardisInterior(cl.dimension())) {
                cachedExteriorParticleLevel = cl;
                return;
            }
        }
    }

    /**
     * Clears every cache, list and flag tied to the session, frees the off-heap upload buffers,
     * and points the particle engine back at the player's world when it holds a different one.
     */
    public static void onClientDisconnect(Minecraft mc) {
        clearFrameCache();
        cachedExteriorParticleLevel = null;
        VIEWED.clear();
        DOOR_PORTALS.clear();
        FERRIED.clear();
        SOFT_KEPT.clear();
        SOFT_ZONES.clear();
        SOFT_SCAN.clear();
        invalidateShells();
        freeOverlayBuffers();
        indexedCoverageOverride = false;
        sceneCopiedThisFrame = false;
        glErrorDrained = false;
        dropDoorQuad = false;
        vanillaQuad = false;
        for (int i = 0; i < NESTED_LAYERS; i++) {
            NESTED_GLASS[i].clear();
            NESTED_VERTS[i] = 0;
            NESTED_MATRICES[i] = false;
        }
        portalParticleCoverage = false;
        portalVerts = 0;
        portalMatrices = false;
        skipCoverageBlend = false;
        heldCoverageBlend = false;
        recoverEngineWorld(mc);
    }

    /**
     * The player's world when the player exists and is in a client level, otherwise the client's
     * current level, which may be null.
     */
    @Nullable
    private static ClientLevel playerWorld(Minecraft mc) {
        if (mc.player != null && mc.player.level() instanceof ClientLevel playerLevel) {
            return playerLevel;
        }
        return mc.level;
    }

    /**
     * Reads the particle engine's current world reflectively; null when the field is unresolved,
     * unreadable, or not a client level.
     */
    @Nullable
    private static ClientLevel engineWorld(Minecraft mc) {
        if (particleEngineLevelF == null) {
            return null;
        }
        try {
            Object level = particleEngineLevelF.get(mc.particleEngine);
            return level instanceof ClientLevel cl ? cl : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Inactive unless Immersive Portals is available and a live view portal is being drawn. A
     * camera position with squared length under 1e-8, at the origin, is also treated as inactive.
     */
    private static PortalFrame captureFrame(Minecraft mc) {
        if (!available || !PortalRendering.isRendering()) {
            return PortalFrame.inactive();
        }
        Portal portal = PortalRendering.getRenderingPortal();
        if (portal == null || !portal.isAlive()) {
            return PortalFrame.inactive();
        }
        if (!isViewPortal(portal.portalTag)) {
            return PortalFrame.inactive();
        }
        Vec3 cameraPos = portalCameraPos();
        if (cameraPos.lengthSqr() < 1.0e-8) {
            return PortalFrame.inactive();
        }
        return new PortalFrame(cameraPos, true);
    }

    /**
     * Prefers the world render info's camera position while a world render info is rendering,
     * otherwise the portal renderer's camera position.
     */
    private static Vec3 portalCameraPos() {
        if (WorldRenderInfo.isRendering()) {
            return WorldRenderInfo.getCameraPos();
        }
        return PortalRendering.getRenderingCameraPos();
    }

    /**
     * Any tag with the gallifreys_legacy: prefix, scanner tags included, plus the exact
     * fullscreen-scanner tag; null and empty tags fail.
     */
    public static boolean isViewPortal(@Nullable String tag) {
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        return tag.startsWith("gallifreys_legacy:")
                || "fullscreen-scanner".equals(tag);
    }

    private static boolean isTardisPortalTag(@Nullable String tag) {
        return tag != null && tag.startsWith("gallifreys_legacy:");
    }

    /**
     * Reuses the cached frame while the rendering portal's entity id matches, null meaning the
     * main view: drawing through portal 42 twice reuses one capture, while switching to portal 43
     * captures anew.
     */
    private static PortalFrame activeFrame() {
        Minecraft mc = Minecraft.getInstance();
        Portal portal = PortalRendering.isRendering() ? PortalRendering.getRenderingPortal() : null;
        Integer portalId = portal != null ? portal.getId() : null;
        if (cachedFrame != null && Objects.equals(cachedPortalEntityId, portalId)) {
            return cachedFrame;
        }
        cachedPortalEntityId = portalId;
        cachedFrame = captureFrame(mc);
        return cachedFrame;
    }

    /**
     * Particles billboard against the portal picture's camera when a frame is active, otherwise
     * against the normal camera.
     */
    public static Vec3 particleCameraPos(Camera camera) {
        PortalFrame frame = activeFrame();
        if (!frame.active()) {
            return camera.getPosition();
        }
        return frame.cameraPos();
    }

    /**
     * The partial tick may first be swapped for the live one; outside an active portal frame the
     * vanilla rotation is used unchanged.
     */
    public static void applyParticleRotation(SingleQuadParticle.FacingCameraMode mode,
                                             Quaternionf dest, Camera camera, float partialTick) {
        float tick = particlePartialTick(partialTick);
        PortalFrame frame = activeFrame();
        if (!frame.active()) {
            mode.setRotation(dest, camera, tick);
            return;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        if (portal == null) {
            mode.setRotation(dest, camera, tick);
            return;
        }
        solveBillboardRotation(dest, camera, mode, tick, portal);
    }

    /**
     * Computes the normal camera-facing rotation, then premultiplies it by the portal's rotation
     * so the sprite turns with the view through the portal; a near-identity portal rotation is
     * left out.
     */
    private static void solveBillboardRotation(Quaternionf dest, Camera camera,
                                               SingleQuadParticle.FacingCameraMode mode,
                                               float partialTick, Portal portal) {
        mode.setRotation(dest, camera, partialTick);
        Quaternionf portalRotation = readPortalRotation(portal);
        if (quatNearIdentity(portalRotation)) {
            return;
        }
        portalRotation.mul(dest);
        dest.set(portalRotation);
    }

    /**
     * Converts the portal's rotation to a float quaternion; a missing rotation or any exception
     * gives the identity.
     */
    private static Quaternionf readPortalRotation(Portal portal) {
        try {
            DQuaternion dQuat = portal.getRotation();
            if (dQuat == null) {
                return new Quaternionf();
            }
            return new Quaternionf(dQuat.toMcQuaternion());
        } catch (Throwable ignored) {
            return new Quaternionf();
        }
    }

    private static boolean quatNearIdentity(Quaternionf q) {
        return Math.abs(q.x) < ROTATION_IDENTITY_EPSILON
                && Math.abs(q.y) < ROTATION_IDENTITY_EPSILON
                && Math.abs(q.z) < ROTATION_IDENTITY_EPSILON
                && Math.abs(q.w - 1.0f) < ROTATION_IDENTITY_EPSILON;
    }

    /**
     * Coverage handling is on only when the pass starts inside portal rendering; held blend state
     * from an earlier pass is discarded.
     */
    public static void beginPortalParticleCoverage() {
        portalParticleCoverage = PortalRendering.isRendering();
        heldCoverageBlend = false;
        indexedCoverageOverride = false;
    }

    /**
     * Puts back the blend functions recorded while coverage was on; the indexed one is restored
     * whenever it was overridden.
     */
    public static void endPortalParticleCoverage() {
        final boolean coverage = portalParticleCoverage;
        portalParticleCoverage = false;
        if (coverage && heldCoverageBlend) {
            heldCoverageBlend = false;
            GL14.glBlendFuncSeparate(heldSrcRgb, heldDstRgb, heldSrcAlpha, heldDstAlpha);
        }
        if (indexedCoverageOverride) {
            indexedCoverageOverride = false;
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(indexedBuf, indexedSrcRgb, indexedDstRgb,
                    indexedSrcAlpha, indexedDstAlpha);
        }
    }

    public static void skipNextPortalCoverageBlend() {
        skipCoverageBlend = true;
    }

    private static boolean heldCoverageBlend;
    private static int heldSrcRgb;
    private static int heldDstRgb;
    private static int heldSrcAlpha;
    private static int heldDstAlpha;
    private static boolean indexedCoverageOverride;
    private static int indexedBuf;
    private static int indexedSrcRgb;
    private static int indexedDstRgb;
    private static int indexedSrcAlpha;
    private static int indexedDstAlpha;

    /**
     * Records the requested blend function and applies it with the alpha factors replaced by ZERO
     * and ONE, so colour blends as asked while destination alpha keeps its value: SRC_ALPHA,
     * ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA becomes alpha ZERO, ONE. A pending skip flag
     * consumes this one call even outside coverage, and a request that already uses ZERO and ONE
     * for alpha makes no extra call.
     */
    public static void keepPortalParticleCoverage(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (skipCoverageBlend) {
            skipCoverageBlend = false;
            return;
        }
        if (!portalParticleCoverage) {
            return;
        }
        heldCoverageBlend = true;
        heldSrcRgb = srcRgb;
        heldDstRgb = dstRgb;
        heldSrcAlpha = srcAlpha;
        heldDstAlpha = dstAlpha;
        if (srcAlpha == GL11.GL_ZERO && dstAlpha == GL11.GL_ONE) {
            return;
        }
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, GL11.GL_ZERO, GL11.GL_ONE);
    }

    /**
     * Indexed form of the same rule, applied only to draw buffer 0; other buffers are left
     * untouched.
     */
    public static void keepPortalParticleCoverageIndexed(int buf, int srcRgb, int dstRgb,
                                                         int srcAlpha, int dstAlpha) {
        if (!portalParticleCoverage || buf != 0) {
            return;
        }
        indexedCoverageOverride = true;
        indexedBuf = buf;
        indexedSrcRgb = srcRgb;
        indexedDstRgb = dstRgb;
        indexedSrcAlpha = srcAlpha;
        indexedDstAlpha = dstAlpha;
        if (srcAlpha == GL11.GL_ZERO && dstAlpha == GL11.GL_ONE) {
            return;
        }
        ARBDrawBuffersBlend.glBlendFuncSeparateiARB(buf, srcRgb, dstRgb, GL11.GL_ZERO, GL11.GL_ONE);
    }

    /**
     * When the live partial tick is in use, the world behind the portal being drawn becomes the
     * cached exterior level.
     */
    public static void beginExteriorPortalParticleRender(float portalPartialTick) {
        if (shouldUseLiveExteriorPortalPartialTick()) {
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal != null && portal.getDestWorld() instanceof ClientLevel dest) {
                cachedExteriorParticleLevel = dest;
            }
        }
    }

    public static void endExteriorPortalParticleRender() {
        vanillaParticleQuads = false;
    }

    public static boolean shouldUseLiveExteriorPortalPartialTick() {
        return useLivePartialTickForExteriorPortalDest();
    }

    /**
     * Swaps in the client's live partial tick when useLivePartialTickForExteriorPortalDest says
     * so; otherwise the value passed in is returned.
     */
    public static float particlePartialTick(float portalPartialTick) {
        if (shouldUseLiveExteriorPortalPartialTick()) {
            return mc().getTimer().getGameTimeDeltaPartialTick(false);
        }
        return portalPartialTick;
    }

    /**
     * Checks in order: portal rendering with the mod present, the player in an interior, an open
     * doorway in the player's level. It then returns true if the particle engine holds a
     * non-interior world, or the portal being drawn is a tagged portal into a non-interior world,
     * or, failing both, when the portal renderer reports a nonzero rendered-portal count.
     */
    private static boolean useLivePartialTickForExteriorPortalDest() {
        if (!available || !PortalRendering.isRendering()) {
            return false;
        }
        if (!TardisClientScan.isPlayerInTardisInterior()) {
            return false;
        }
        Minecraft mc = mc();
        if (mc.level == null || !TardisClientScan.hasOpenDoorway(mc.level)) {
            return false;
        }
        ClientLevel engineWorld = engineWorld(mc);
        if (engineWorld != null && !TardisClientScan.isTardisInterior(engineWorld.dimension())) {
            return true;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        if (portal != null && isTardisPortalTag(portal.portalTag)) {
            Level dest = portal.getDestWorld();
            if (dest != null && !TardisClientScan.isTardisInterior(dest.dimension())) {
                return true;
            }
        }
        return RenderStates.getRenderedPortalNum() > 0;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    public static boolean vanillaParticleQuads() {
        return vanillaParticleQuads;
    }

    /**
     * Drops the cached frame so activeFrame captures this pass afresh, and rebuilds the opening
     * planes for it.
     */
    public static void onBeginPortalParticleRender(Minecraft mc) {
        ensureInit();
        clearFrameCache();
        refreshGlass(mc);
        vanillaParticleQuads = false;
    }

    public static void endFrame() {
        clearFrameCache();
    }

    private static void clearFrameCache() {
        cachedFrame = null;
        cachedPortalEntityId = null;
    }

    /**
     * Points the particle engine at the player's world only when it currently holds a different
     * one; a failure is logged at debug level and ignored.
     */
    private static void recoverEngineWorld(Minecraft mc) {
        if (!available || mc.level == null) {
            return;
        }
        ClientLevel target = playerWorld(mc);
        if (target == null) {
            return;
        }
        ClientLevel engineWorld = engineWorld(mc);
        if (target.equals(engineWorld)) {
            return;
        }
        try {
            if (mc.particleEngine instanceof IEParticleManager duck) {
                duck.ip_setWorld(target);
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not recover IP particle engine world after exterior swap: {}", t.getMessage());
        }
    }
}
