/*
 * Checks client state that is set when the client starts and changed by server payloads. Tests
 * load the mod through GameHost, then either post client events on its mod event bus or the
 * NeoForge bus and inspect what the listeners registered, or feed payloads to the network registry
 * and read the static client state they set. That state lives in static holders (scanner aim,
 * real-world flight, impact shake), so a LoggingOut event before and after every test clears it,
 * and server-bound packets are drained. Renderer, shader and resource reload tests build their
 * objects from the registration events just as the game would.
 */
package com.garnelia.gallifreyslegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.client.ClientHooks;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.client.renderer.TardisCloakRenderType;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorwayClipRenderType;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.network.TardisImpactShakePayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimStatePayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightStatePayload;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import com.garnelia.gallifreyslegacy.registry.ModEntities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** Client state set up at client start and driven by server payloads. */
class ClientStateTest {
    /**
     * Both annotations make this run around every test, so each starts and ends logged out with no
     * leftover state.
     */
    @BeforeEach
    @AfterEach
    void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        PacketDistributor.takeSentToServer();
    }

    @Test
    void clientSetupRegistersTheFlightDanceMark() {
        GameHost.loadMod();
        // The provider is found by returning this mark for the throttle with a positive dance
        // value (2).
        var mark = new ClientHooks.ControlMarkProvider.Mark(0x33CCFF, true, false);
        var dance = ClientHooks.marks().stream()
                .filter(p -> mark.equals(p.mark("throttle", 2, 0x33CCFF, true))).findFirst();
        assertTrue(dance.isPresent(), "a positive dance mark shows its colour");
        // A dance value of 0 yields no mark (null).
        assertEquals(null, dance.get().mark("throttle", 0, 0x33CCFF, true), "no dance mark, no mark");
    }

    @Test
    void impactShakeFromTheServerJoltsTheCameraScaledForANearbyPlayer() {
        GameHost.loadMod();
        // The impulse starts at zero because the preceding logout cleared it.
        assertEquals(0f, TardisImpactShake.impulse());
        NetworkRegistry.handle(new TardisImpactShakePayload(UUID.randomUUID(), 0.5f, TardisImpactShakePayload.KIND_GRAVITY_LAND), null);
        // No player to measure from: nearby multiplier 0.45 x fixed falloff 0.75.
        assertEquals(0.5f * 0.45f * 0.75f, TardisImpactShake.impulse(), 1e-5);

        // A camera-angle event with partial tick 0.5 and zero angles; the shake listener changes
        // roll and yaw, within 5.5 and 2.0.
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f));
        assertNotEquals(0f, angles.getRoll(), "the jolt rolls the camera");
        assertTrue(Math.abs(angles.getRoll()) <= 5.5f && Math.abs(angles.getYaw()) <= 2.0f);
    }

    @Test
    void disconnectEndsScannerAimFlightAndShake() {
        GameHost.loadMod();
        // Each payload switches on one piece of client state: scanner aiming, real-world flight,
        // and a shake of 0.4.
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 0f, 0f, 1f), null);
        NetworkRegistry.handle(new RealWorldFlightStatePayload(true), null);
        NetworkRegistry.handle(new TardisImpactShakePayload(UUID.randomUUID(), 0.4f, (byte) 0), null);
        assertTrue(ScannerAimClient.isAiming() && RealWorldFlightClient.isFlying() && TardisImpactShake.impulse() > 0f);

        // One logout must reset all of them, including the flight sound gain.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(ScannerAimClient.isAiming());
        assertFalse(RealWorldFlightClient.isFlying());
        assertEquals(0f, TardisImpactShake.impulse());
        assertEquals(0f, RealWorldFlightClient.soundGain());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDrawnConsoleHoldsEachControlAtItsSettledPose() {
        // The console's renderer is built from its registered provider with a null context.
        var providers = GameHost.loadMod().getEventBus().post(new EntityRenderersEvent.RegisterRenderers()).getBlockEntityRenderers();
        var renderer = (GeoBlockRenderer<TardisConsoleBlockEntity>)
                ((BlockEntityRendererProvider<TardisConsoleBlockEntity>) providers.get(ModBlockEntities.TARDIS_CONSOLE.get())).create(null);
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        // Block update flag 3; placing the console block creates the block entity read back on the
        // next line.
        level.setBlock(BlockPos.ZERO, ModBlocks.TARDIS_CONSOLE.get().defaultBlockState(), 3);
        var console = (TardisConsoleBlockEntity) level.getBlockEntity(BlockPos.ZERO);
        // 0xF000F0 is full-bright packed light. The first render puts the handbrake bone at its
        // settled pose, which is recorded below.
        renderer.render(console, 0F, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0, 0);
        GeoBone handbrake = renderer.getGeoModel().getBone("control_handbrake").orElseThrow();
        float settled = handbrake.getRotX();
        // The bone is moved off its pose to check that the next frame restores it.
        handbrake.setRotX(settled + 1F);
        renderer.render(console, 0F, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0, 0);
        assertEquals(settled, handbrake.getRotX(), "the next frame puts the lever back at its clip's end pose");
    }

    @Test
    void aKeyDrawsFromItsGeoWithItsMetalsTexture() {
        GameHost.loadMod();
        // A one-slot array lets the lambda hand out the renderer it receives.
        BlockEntityWithoutLevelRenderer[] renderer = new BlockEntityWithoutLevelRenderer[1];
        ModItems.TARDIS_KEY.get().createGeoRenderer(provider -> renderer[0] = provider.getGeoItemRenderer());
        List<RenderType> drawn = new ArrayList<>();
        // The buffer source records each requested render type and returns null, so the test
        // checks which types are requested, not what is drawn.
        MultiBufferSource buffers = type -> {
            drawn.add(type);
            return null;
        };
        // A blank iron key drawn in the GUI context must request exactly one cutout type with the
        // iron texture.
        renderer[0].renderByItem(KeyMaterial.blank(KeyMetal.IRON), ItemDisplayContext.GUI, new PoseStack(), buffers, 0xF000F0, 0);
        assertEquals(List.of(RenderType.entityCutoutNoCull(TardisMod.id("textures/item/key/iron.png"))), drawn);
    }

    @Test
    void theRenderersOfTheModsBlockEntitiesAndEntitiesAreRegisteredAndBuild() {
        var event = GameHost.loadMod().getEventBus().post(new EntityRenderersEvent.RegisterRenderers());
        // Compared as lists, so registration order matters as well as membership.
        assertEquals(List.of(ModBlockEntities.TARDIS_EXTERIOR.get(), ModBlockEntities.TARDIS_CONSOLE.get(), ModBlockEntities.TARDIS_INTERIOR_DOOR.get(),
                ModBlockEntities.TARDIS_INTERIOR_PORTAL_FRAME.get(), ModBlockEntities.TARDIS_DOOR_INSERTER.get()), List.copyOf(event.getBlockEntityRenderers().keySet()));
        assertEquals(List.of(ModEntities.FALLING_EXTERIOR.get(), ModEntities.PILOTED_EXTERIOR.get(), ModEntities.CONSOLE_CONTROL.get(),
                ModEntities.SCANNER_SCREEN_HITBOX.get()), List.copyOf(event.getEntityRenderers().keySet()));
        // The game builds every renderer when it loads its resources.
        event.getBlockEntityRenderers().values().forEach(provider -> assertNotNull(provider.create(new BlockEntityRendererProvider.Context())));
        // Entity renderers are built from empty contexts too, and each must produce a non-null
        // renderer.
        event.getEntityRenderers().values().forEach(provider -> assertNotNull(provider.create(new EntityRendererProvider.Context())));
    }

    @Test
    void theThreeCoreShadersAreRegisteredFromTheirFilesWithTheUniformsTheModSets() {
        var modBus = GameHost.loadMod().getEventBus();
        // Shaders load from the client's own resource manager; names come back in registration
        // order.
        var shaders = modBus.post(new RegisterShadersEvent(Minecraft.getInstance().getResourceManager())).getShaders();
        assertEquals(List.of("gallifreys_legacy:tardis_dissolve", "gallifreys_legacy:tardis_doorway_clip", "gallifreys_legacy:tardis_cloak"),
                shaders.keySet().stream().map(ShaderInstance::getName).toList());
        // The host's resource load handed each to its render type.
        ShaderInstance clip = TardisDoorwayClipRenderType.shader();
        // Every uniform the mod sets must exist in the loaded shader; a missing one fails with its
        // name.
        for (String uniform : List.of("ClipPlane", "DoorCenter", "DoorAxisW", "DoorAxisH", "DoorHalf")) assertNotNull(clip.getUniform(uniform), uniform);
        ShaderInstance cloak = TardisCloakRenderType.shader();
        for (String uniform : List.of("ScreenSize", "GameTime", "RefractAmount", "CloakPlanes")) assertNotNull(cloak.getUniform(uniform), uniform);
        // With an empty resource manager the shader files are missing, and registration throws
        // with a FileNotFoundException cause.
        var missing = assertThrows(RuntimeException.class, () -> modBus.post(new RegisterShadersEvent(ResourceManager.Empty.INSTANCE)));
        assertInstanceOf(FileNotFoundException.class, missing.getCause(), "without the files the resource load fails, as in the game");
    }

    @Test
    void aClientResourceReloadLabelsTheSoundPacksFromTheirLabelsFile(@TempDir Path pack) throws Exception {
        // A folder pack holding just the sound pack labels file.
        Path labels = pack.resolve("assets/gallifreys_legacy/sounds/sound_packs/labels.json");
        Files.createDirectories(labels.getParent());
        Files.writeString(labels, "{\"default\": \"Police Box Classic\"}");
        // Reload listeners are collected from the registration event and run directly through
        // reload.
        var listeners = GameHost.loadMod().getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners();
        reload(listeners, ResourceManager.ofFolders(PackType.CLIENT_RESOURCES, List.of(pack)));
        assertEquals("Police Box Classic", TardisAudioMatrix.folderDisplayName("default"));
        // Reloading with the mod's own resources drops the custom label and falls back to
        // "Default".
        reload(listeners, Minecraft.getInstance().getResourceManager());
        assertEquals("Default", TardisAudioMatrix.folderDisplayName("default"), "the mod's own resources label nothing");
    }

    @Test
    void aSoundPackInAResourcePackBecomesAChoiceOnTheClientsReload(@TempDir Path pack) throws Exception {
        // An empty file is enough for the retro folder to be listed as a hum variant.
        Path hum = pack.resolve("assets/gallifreys_legacy/sounds/sound_packs/retro/hum.ogg");
        Files.createDirectories(hum.getParent());
        Files.write(hum, new byte[0]);
        var listeners = GameHost.loadMod().getEventBus().post(new RegisterClientReloadListenersEvent()).getListeners();
        Minecraft mc = Minecraft.getInstance();
        ResourceManager modsOnly = mc.getResourceManager();
        // The player turns the resource pack on: the game's client resources then hold it, and they reload.
        Field resources = Minecraft.class.getDeclaredField("resourceManager");
        resources.setAccessible(true);
        resources.set(mc, ResourceManager.ofFolders(PackType.CLIENT_RESOURCES, List.of(pack)));
        try {
            reload(listeners, mc.getResourceManager());
            assertTrue(TardisAudioMatrix.listVariants(TardisAudioSlot.HUM).contains("retro"));
        } finally {
            resources.set(mc, modsOnly);
            reload(listeners, modsOnly);
        }
        assertFalse(TardisAudioMatrix.listVariants(TardisAudioSlot.HUM).contains("retro"), "the mod's own files hold no such pack");
    }

    /**
     * Each listener is cast to ResourceManagerReloadListener and run synchronously, so any other
     * listener kind fails with ClassCastException.
     */
    private static void reload(List<PreparableReloadListener> listeners, ResourceManager resources) {
        for (var listener : listeners) ((ResourceManagerReloadListener) listener).onResourceManagerReload(resources);
    }
}
