/*
 * Drives the client-side helpers that the portal mixins call, invoking each helper or private
 * mixin handler directly with what its injection point would pass, then checking the resulting
 * state or the payloads queued for the server. Every test starts from a fresh overworld
 * ClientLevel and LocalPlayer on the shared Minecraft instance, with "imm_ptl" registered as
 * loaded for the test's duration. Teardown posts a logout, clears the connection, runs one
 * reporter tick, nulls the client fields and drains the sent-to-server queue, so no helper state
 * or queued payload reaches the next test. Private fields and methods are reached by reflection
 * through DoorwayPortalsTest.field.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;
import com.garnelia.gallifreyslegacy.client.DoorwayFlightGuard;
import com.garnelia.gallifreyslegacy.client.TardisPortalHopClientFix;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.RenderedPortalReportPayload;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.client.RenderedPortalReporter;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.mixin.MixinMinecraftPortalEntity;
import com.garnelia.gallifreyslegacy.mixin.MixinSoundEngine;
import com.garnelia.gallifreyslegacy.network.PortalEntityPayload;
import com.garnelia.gallifreyslegacy.network.TardisDimensionPayload;
import com.garnelia.gallifreyslegacy.network.TardisWorldStatePayload;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

/** The client-side helpers the portal mixins call, driven with what each mixin passes at its injection point. */
class PortalClientHelpersTest {
    /**
     * Destination dimension of every doorway built here; tests that put a world into Immersive
     * Portals' client world map under this key take it out again in a finally block.
     */
    private static final ResourceKey<Level> INTERIOR =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("gallifreys_legacy:tardis_interior"));
    /**
     * Minecraft.getInstance() is one shared object, so level, player, gameMode and connection set
     * on it outlive a test unless teardown clears them.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * JUnit builds a new instance per test method, so each test gets its own TARDIS id; doorway
     * tags embed it and setPiloted is matched against it.
     */
    private final UUID tardis = UUID.randomUUID();
    /**
     * Opened in setup and closed in teardown, so "imm_ptl" counts as loaded only while a test
     * runs, unless it was loaded already.
     */
    private PortalPatchInstallTest.Mods mods;

    @BeforeEach
    void client() throws Exception {
        GameHost.loadMod();
        mods = new PortalPatchInstallTest.Mods("imm_ptl");
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer"));
    }

    @AfterEach
    void logOut() throws Exception {
        // The logout goes out first so the mod's logout listeners can drop per-session client
        // state while the level and player still exist.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        connection(null);
        // One reporter tick with no connection, followed by draining the queue below, keeps a
        // report left pending by the last test out of the next test's takeSentToServer.
        RenderedPortalReporter.tick();
        mc.level = null;
        mc.player = null;
        mc.gameMode = null;
        PacketDistributor.takeSentToServer();
        mods.close();
    }

    private void connection(ClientPacketListener connection) throws Exception {
        // Minecraft's connection field is written by reflection; passing null gives a client with
        // no server connection.
        DoorwayPortalsTest.field(Minecraft.class, "connection").set(mc, connection);
    }

    /** A client copy of a doorway portal facing north at z 3, leading into the interior at z 100. */
    private Portal doorway(String leaf) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, mc.level);
        portal.setOriginPos(new Vec3(0.5, 65, 3));
        // Width axis +x and height axis +y with width 1 and height 2 make a 1×2 opening across x
        // from 0 to 1, facing along z.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1, 2);
        portal.setDestinationDimension(INTERIOR);
        portal.setDestination(new Vec3(0.5, 65, 100));
        // The leaf carries its own colon, so ":left" yields "gallifreys_legacy:<uuid>:left" and
        // ":scanner:0" yields a scanner tag for the same TARDIS.
        portal.portalTag = "gallifreys_legacy:" + tardis + leaf;
        // Added to the client level so lookups that search mc.level, such as the attack test's,
        // can find it.
        mc.level.addFreshEntity(portal);
        return portal;
    }

    @Test
    void tardisPortalsTickingOnTheClientAreIndexedUntilTheyLoseTheirTag() {
        Portal ours = doorway(":left");
        Portal other = doorway(":right");
        // Moved into another mod's tag namespace, so only the first portal qualifies for the
        // index.
        other.portalTag = "other_mod:portal";
        // Portal.tick HEAD, on the first tick and whenever the tag changes.
        ClientTardisPortals.note(ours);
        ClientTardisPortals.note(other);
        List<Portal> seen = new ArrayList<>();
        // forEach yields only noted portals whose tag is still the mod's, here exactly the one
        // left doorway.
        ClientTardisPortals.forEach(mc.level, seen::add);
        assertEquals(List.of(ours), seen);

        // Clearing the tag and noting the portal again is what drops it from the index; forEach
        // alone does not re-read the tag.
        ours.portalTag = null;
        ClientTardisPortals.note(ours);
        seen.clear();
        ClientTardisPortals.forEach(mc.level, seen::add);
        assertTrue(seen.isEmpty());
    }

    @Test
    void theDoorsOfAPilotedShellSkipTheDynamicTeleportSweep() {
        Portal door = doorway(":left");
        Portal scanner = doorway(":scanner:0");
        // What the flight weld reports each frame; then TeleportationUtil.checkDynamicTeleportation HEAD.
        DoorwayFlightGuard.setPiloted(Set.of(tardis));
        // A piloted TARDIS's door leaf is left out of the dynamic teleport sweep while the shell
        // moves.
        assertTrue(DoorwayFlightGuard.ignoreMovingDoor(door));
        assertFalse(DoorwayFlightGuard.ignoreMovingDoor(scanner), "a scanner picture is no door");
        // An empty piloted set stands for a landed TARDIS.
        DoorwayFlightGuard.setPiloted(Set.of());
        assertFalse(DoorwayFlightGuard.ignoreMovingDoor(door), "landed: the door sweeps again");
    }

    @Test
    void aPortalDimensionHopIsRecentForTwentyClientTicks() {
        // ClientTeleportationManager.changePlayerDimension RETURN.
        TardisPortalHopClientFix.onImmPtlDimensionChange();
        assertTrue(TardisPortalHopClientFix.recentlyHopped());
        // Exactly twenty posts of ClientTickEvent.Post are enough for the hop to stop counting as
        // recent.
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(TardisPortalHopClientFix.recentlyHopped());
    }

    @Test
    void anAttackThroughTheDoorwayIsSentForTheEntityOnTheFarSide() throws Exception {
        doorway(":left");
        ClientLevel interior = new ClientLevel(INTERIOR, DimensionType.DEFAULT);
        LocalPlayer inside = new LocalPlayer(interior, new GameProfile(UUID.randomUUID(), "Inside"));
        // The inside player stands 1.5 blocks past the doorway's destination at z 100, in the
        // interior world.
        inside.moveTo(0.5, 64, 101.5, 0f, 0f);
        interior.addFreshEntity(inside);
        @SuppressWarnings("unchecked")
        Map<ResourceKey<Level>, ClientLevel> worlds = (Map<ResourceKey<Level>, ClientLevel>) DoorwayPortalsTest.field(ClientWorldLoader.class, "CLIENT_WORLD_MAP").get(null);
        // With the interior in Immersive Portals' client world map, the mixin can look up the
        // far-side world by the portal's destination dimension.
        worlds.put(INTERIOR, interior);
        try {
            // A game mode is set because an attack goes through it.
            mc.gameMode = new MultiPlayerGameMode();
            // Yaw 0 faces +z, so from z 2 the view crosses the doorway at z 3 after 1 block and
            // continues from z 100 to the inside player at z 101.5.
            mc.player.moveTo(0.5, 64, 2, 0f, 0f);
            // Minecraft.startAttack HEAD.
            Method send = MixinMinecraftPortalEntity.class.getDeclaredMethod("send", boolean.class);
            send.setAccessible(true);
            assertEquals(true, send.invoke(null, true));
            // The payload names the far dimension, the far entity's id and the boolean handed to
            // send.
            assertEquals(List.of(new PortalEntityPayload(INTERIOR, inside.getId(), true)), PacketDistributor.takeSentToServer());
        } finally {
            worlds.remove(INTERIOR);
        }
    }

    @Test
    void leavingTheInteriorReleasesTheExteriorWorldItMirrored() throws Exception {
        // Flywheel is loaded as well, because the release under test belongs to the Flywheel
        // compat.
        PortalPatchInstallTest.Mods flywheel = new PortalPatchInstallTest.Mods("flywheel");
        // Nulling the cached flag makes the compat check again for Flywheel now that it is loaded.
        DoorwayPortalsTest.field(ImmersivePortalsFlywheelCompat.class, "active").set(null, null);
        @SuppressWarnings("unchecked")
        Map<ResourceKey<Level>, ClientLevel> worlds = (Map<ResourceKey<Level>, ClientLevel>) DoorwayPortalsTest.field(ClientWorldLoader.class, "CLIENT_WORLD_MAP").get(null);
        try {
            // Handled as if received from the server: the interior dimension is announced with the
            // flag true.
            NetworkRegistry.handle(new TardisDimensionPayload(INTERIOR, true), mc.player);
            // The overworld sits in Immersive Portals' world map as the exterior world the
            // interior mirrors.
            worlds.put(Level.OVERWORLD, mc.level);
            mc.level = new ClientLevel(INTERIOR, DimensionType.DEFAULT);
            // A world-state payload for the overworld arrives while the player stands in the
            // interior.
            NetworkRegistry.handle(new TardisWorldStatePayload(Level.OVERWORLD, 100L, 100L, 0f, 0f, 0L, (byte) 0), mc.player);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // The player then leaves for the Nether, neither the interior nor the mirrored world.
            mc.level = new ClientLevel(Level.NETHER, DimensionType.DEFAULT);
            // Six further ticks pass, after which the mirrored overworld must be gone from the
            // world map.
            for (int i = 0; i < 6; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertFalse(worlds.containsKey(Level.OVERWORLD));
        } finally {
            worlds.remove(Level.OVERWORLD);
            flywheel.close();
            // Cleared again so the Flywheel answer cached here does not carry into later tests.
            DoorwayPortalsTest.field(ImmersivePortalsFlywheelCompat.class, "active").set(null, null);
        }
    }

    /** A channel that records whether the engine pinned it to the listener. */
    private static final class Pinned extends Channel {
        boolean relative;

        @Override
        public void setRelative(boolean relative) {
            this.relative = relative;
        }
    }

    private static SoundInstance soundAt(double atX, double atY, double atZ) {
        // Anonymous sound whose protected x, y and z fields are set in an instance initializer,
        // since the constructor takes no position.
        return new AbstractSoundInstance(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("gallifreys_legacy:test")), SoundSource.BLOCKS, RandomSource.create()) {
            {
                x = atX;
                y = atY;
                z = atZ;
            }
        };
    }

    @Test
    void soundsAudibleBeforeAHopKeepPlayingAtTheEarAfterIt() throws Exception {
        // The last listener stands at (0, 64, 0) facing +z; the engine subclass returns it as its
        // current listener transform.
        ListenerTransform before = new ListenerTransform(new Vec3(0, 64, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        MixinSoundEngine engine = new MixinSoundEngine() {
            @Override
            public ListenerTransform getListenerTransform() {
                return before;
            }
        };
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels = new HashMap<>();
        Pinned near = new Pinned(), far = new Pinned();
        // The near sound is 3 blocks from the listener, the far one 60.
        for (var sound : Map.of(soundAt(3, 64, 0), near, soundAt(0, 64, 60), far).entrySet()) {
            channels.put(sound.getKey(), new ChannelAccess().new ChannelHandle() {
                @Override
                public void execute(Consumer<Channel> action) {
                    // Each handle runs its action straight away on the sound's recording channel,
                    // so the handler's setRelative calls land on Pinned.
                    action.accept(sound.getValue());
                }
            });
        }
        // The engine's private sound-to-channel map is replaced with these two handles.
        DoorwayPortalsTest.field(MixinSoundEngine.class, "instanceToChannel").set(engine, channels);
        Camera hopped = new Camera() {
            @Override
            public Vec3 getPosition() {
                // The camera has moved 500 blocks along z from the listener, as after a portal
                // hop.
                return new Vec3(0, 64, 500);
            }
        };
        // SoundEngine.updateSource HEAD, the camera 500 blocks from the last listener position.
        Method update = MixinSoundEngine.class.getDeclaredMethod("gallifreyslegacy$keepAudibleSoundsAcrossHop", Camera.class, CallbackInfo.class);
        update.setAccessible(true);
        // The callback is not cancellable, as at updateSource HEAD.
        update.invoke(engine, hopped, new CallbackInfo("updateSource", false));
        // The near sound becomes listener-relative, so it keeps playing at the ear after the hop.
        assertTrue(near.relative);
        assertFalse(far.relative, "out of earshot before the hop");
    }

    @Test
    void portalsDrawnThisTickAreReportedOnceAtTheirLowestLayerThenAnEmptyReportAfterSixtyQuietTicks() throws Exception {
        // A connection is present so the reporter has somewhere to send its report.
        connection(new ClientPacketListener());
        Portal door = doorway(":left");
        // PortalRendering.pushPortalLayer TAIL, the door drawn at two layers.
        RenderedPortalReporter.notePortalPass(door, 3);
        // The same door at layers 3 and 1 in one tick makes a single entry carrying layer 1.
        RenderedPortalReporter.notePortalPass(door, 1);
        RenderedPortalReporter.tick();
        // The entry's radius is the client's render-distance option.
        int radius = mc.options.renderDistance().get();
        assertEquals(List.of(new RenderedPortalReportPayload(List.of(new RenderedPortalReportPayload.Entry(Level.OVERWORLD, door.getUUID(), radius, 1)))),
                PacketDistributor.takeSentToServer());

        // Sixty ticks with no passes produce exactly one more payload, an empty report.
        for (int i = 0; i < 60; i++) RenderedPortalReporter.tick();
        assertEquals(List.of(new RenderedPortalReportPayload(List.of())), PacketDistributor.takeSentToServer());
    }
}
