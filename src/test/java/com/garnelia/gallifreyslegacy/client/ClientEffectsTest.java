/*
 * Exercises the mod's client side without a server. A client level holding an interior door stands
 * in for a TARDIS cabin, and door state arrives through the same update-tag path a block update
 * uses. Tests then post client events on the NeoForge bus (tick, FOV, camera angles, highlight,
 * GUI render) or hand network payloads to the registry. They read back what the handlers produced:
 * sounds taken from the sound manager, overlay text, tooltip sizes, captured draw calls and camera
 * offsets. Setup and teardown reset the shared Minecraft instance, configuration values and queued
 * sounds so tests don't see each other's state.
 */
package com.garnelia.gallifreyslegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.sound.TardisOneShotSoundInstance;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.network.CabinCalmPayload;
import com.garnelia.gallifreyslegacy.network.ChronologySyncPayload;
import com.garnelia.gallifreyslegacy.network.LocalSoundPayload;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

/** What the client computes without drawing: flight feel, HUD cues, sounds, overlay and tooltip, from synced state and payloads. */
class ClientEffectsTest {
    /**
     * Dimension of the client level that stands in for the cabin; it is not the overworld, and the
     * HUD test uses an overworld player to be outside.
     */
    private static final ResourceKey<Level> INTERIOR = ResourceKey.create(Registries.DIMENSION, TardisMod.id("tardis_client_test"));
    /**
     * The interior door sits here; the player stands south of it at z 3.5, and the stone in the
     * highlight test goes three blocks east.
     */
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    private final Minecraft mc = Minecraft.getInstance();
    private TardisInteriorDoorBlockEntity door;

    @BeforeEach
    void insideAnInterior() {
        GameHost.loadMod();
        mc.level = new ClientLevel(INTERIOR, DimensionType.DEFAULT);
        // Flag 3 is the usual update-and-notify flag; the door's block entity must exist right
        // after, or the cast check fails setup.
        mc.level.setBlock(DOOR, ModBlocks.TARDIS_INTERIOR_DOOR.get().defaultBlockState(), 3);
        door = assertInstanceOf(TardisInteriorDoorBlockEntity.class, mc.level.getBlockEntity(DOOR));
        LocalPlayer player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Pilot"));
        player.setPos(0.5, 64, 3.5);
        mc.player = player;
        // Every test starts parked with 500 of 1000 Artron, and sounds queued during setup are
        // drained so each test sees only its own.
        sync(0, 500, 1000, 0);
        mc.getSoundManager().takePlaying();
    }

    @AfterEach
    void leave() {
        // Level and player are cleared first, so the extra flight and HUD ticks run with no world;
        // the logout event and the config reset follow so nothing carries into the next test.
        mc.level = null;
        mc.player = null;
        TardisClientFlight.clientTick();
        TardisClientHud.clientTick();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        TardisConfig.FLIGHT_FOV_KICK.set(TardisConfig.FLIGHT_FOV_KICK.getDefault());
        mc.getSoundManager().takePlaying();
    }

    /** The door's state as the server's block update hands it to the client. */
    private void sync(int flightState, double artron, double artronMax, int powerState) {
        sync(flightState, artron, artronMax, powerState, new CompoundTag());
    }

    private void sync(int flightState, double artron, double artronMax, int powerState, CompoundTag tag) {
        // nameUUIDFromBytes on a fixed byte gives the same id on every call, so every sync in a
        // test describes one TARDIS.
        tag.putUUID("TardisId", UUID.nameUUIDFromBytes(new byte[] {1}));
        tag.putInt("FlightState", flightState);
        tag.putDouble("ArtronEnergy", artron);
        tag.putDouble("ArtronMax", artronMax);
        tag.putInt("PowerState", powerState);
        // The null argument is the registry lookup the update path would otherwise receive.
        door.handleUpdateTag(tag, null);
    }

    private static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static float fov() {
        // Handlers scale a starting modifier of 1.0, so any value above 1 is kick added on this
        // tick.
        return NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(1.0F)).getNewFovModifier();
    }

    @Test
    void takeoffKicksTheFovByTheConfiguredStrengthAndTheKickDecays() {
        tick();
        assertEquals(1.0F, fov(), "parked: no kick");
        sync(1, 500, 1000, 0);
        tick();
        float kicked = fov();
        double strength = TardisConfig.FLIGHT_FOV_KICK.get();
        // A lower bound only: with strength s, the first flight tick must reach at least 1 + s ×
        // 0.32 × 0.86.
        assertTrue(kicked >= 1.0F + strength * 0.32F * 0.86F, "takeoff kick: " + kicked);
        TardisConfig.FLIGHT_FOV_KICK.set(0.0);
        assertEquals(1.0F, fov(), "strength 0 switches the kick off");
        TardisConfig.FLIGHT_FOV_KICK.set(strength);
        sync(0, 500, 1000, 0);
        // Forty parked ticks must bring the modifier back to within 0.001 of 1.
        for (int i = 0; i < 40; i++) tick();
        assertEquals(1.0F, fov(), 1e-3F, "the kick dies away after takeoff");
    }

    /**
     * takePlaying drains the sound manager's queue, so each call returns only sounds started since
     * the previous call, and a second call right after returns nothing.
     */
    private List<ResourceLocation> playing() {
        return mc.getSoundManager().takePlaying().stream().map(SoundInstance::getLocation).toList();
    }

    private List<SoundInstance> heard(ResourceLocation sound) {
        return mc.getSoundManager().takePlaying().stream().filter(s -> s.getLocation().equals(sound)).toList();
    }

    @Test
    void lowArtronInFlightSoundsOneWarningToneAndWaitsOutItsCooldown() {
        ResourceLocation bass = SoundEvents.NOTE_BLOCK_BASS.value().getLocation();
        // 100 of 1000 is 10 percent; parked it must stay silent, while the flight-state 2 sync
        // below makes the same level warn.
        sync(0, 100, 1000, 0);
        tick();
        assertEquals(List.of(), heard(bass), "parked with low Artron: silent");

        sync(2, 100, 1000, 0);
        tick();
        List<SoundInstance> tone = heard(bass);
        assertEquals(1, tone.size());
        assertEquals(0.6F, tone.get(0).getVolume());
        assertEquals(0.5F, tone.get(0).getPitch());
        for (int i = 0; i < 5; i++) tick();
        assertEquals(List.of(), heard(bass), "one tone per drop into low");

        // Rising to 900 and falling again two ticks after the first tone is a fresh drop, yet it
        // falls inside the cooldown.
        sync(2, 900, 1000, 0);
        tick();
        sync(2, 100, 1000, 0);
        tick();
        assertEquals(List.of(), heard(bass), "a new drop inside the 80-tick cooldown is silent");
        // After 80 more ticks the cooldown counted from the first tone has passed, and the
        // still-low level sounds a second tone.
        for (int i = 0; i < 80; i++) tick();
        assertEquals(1, heard(bass).size(), "the tone sounds once the cooldown has run out");
    }

    @Test
    void serverOneShotsPlayAsSentAndCabinCalmStopsTheCloisterBell() {
        ResourceLocation bell = TardisMod.id("tardis/cloister");
        ResourceLocation door = TardisMod.id("tardis/door_open");
        // The payloads are handled with a null context in order: the bell, then two door
        // one-shots, the second at a near-zero volume of 0.001.
        NetworkRegistry.handle(new LocalSoundPayload(bell, 1.0F, 1.0F), null);
        NetworkRegistry.handle(new LocalSoundPayload(door, 0.4F, 1.2F), null);
        NetworkRegistry.handle(new LocalSoundPayload(door, 0.001F, 1.0F), null);
        NetworkRegistry.handle(new CabinCalmPayload(), null);
        List<SoundInstance> playing = mc.getSoundManager().takePlaying();
        assertEquals(1, playing.size(), "the bell is stopped and a silent one-shot never starts");
        TardisOneShotSoundInstance shot = assertInstanceOf(TardisOneShotSoundInstance.class, playing.get(0));
        assertEquals(door, shot.getLocation());
        assertEquals(0.4F, shot.getVolume());
        assertEquals(1.2F, shot.getPitch());
        assertTrue(shot.isRelative(), "heard at the listener");
        shot.tick();
        assertFalse(shot.isStopped());
        mc.level = null;
        // With the level gone, the instance stops on its next tick.
        shot.tick();
        assertTrue(shot.isStopped(), "the one-shot ends with the world");
    }

    @Test
    void chronologySyncShowsTheViewedAndAnchorTicksOverTheHotbar() {
        // The arguments are the active flag, the viewed tick and the anchor tick; in this setup a
        // translation renders as its key with the arguments in brackets.
        NetworkRegistry.handle(new ChronologySyncPayload(true, 1200L, 800L), null);
        assertTrue(TardisClientChronology.isActive());
        assertEquals("gallifreys_legacy.chrono.hud[1200, 800]", mc.gui.overlayMessage().getString());
        NetworkRegistry.handle(new ChronologySyncPayload(false, 0L, 0L), null);
        assertFalse(TardisClientChronology.isActive());
        assertEquals("gallifreys_legacy.chrono.hud[1200, 800]", mc.gui.overlayMessage().getString(), "an inactive sync shows nothing new");
        mc.player = null;
        // Without a player, the viewed tick is still stored while the overlay keeps its old text.
        NetworkRegistry.handle(new ChronologySyncPayload(true, 5L, 5L), null);
        assertEquals(5L, TardisClientChronology.viewTick());
        assertEquals("gallifreys_legacy.chrono.hud[1200, 800]", mc.gui.overlayMessage().getString(), "no player, no overlay");
        // Ends inactive so the next test starts with no chronology view.
        NetworkRegistry.handle(new ChronologySyncPayload(false, 0L, 0L), null);
    }

    @Test
    void keyringTooltipShowsTheHighlightedKeysNameSerialAndTardisAboveTheIconRow() {
        // The mod bus fills a map from tooltip data class to client component factory; tooltip()
        // below looks up the ring's data class in it.
        var factories = GameHost.loadMod().getEventBus().post(new RegisterClientTooltipComponentFactoriesEvent()).getFactories();
        ItemStack linked = new ItemStack(ModItems.TARDIS_KEY.get());
        linked.set(ModDataComponents.KEY_CREDENTIAL.get(),
                new KeyCredential(UUID.fromString("991ee993-1111-2222-3333-444455556666"), UUID.randomUUID(), KeyRole.GUEST, 1, 7));
        ItemStack blank = new ItemStack(ModItems.TARDIS_KEY.get());
        ItemStack ring = new ItemStack(ModItems.TARDIS_KEYRING.get());
        var font = mc.font;

        // Selected index 1 highlights the linked key, the second of the two.
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(List.of(blank, linked), 1));
        ClientTooltipComponent tip = tooltip(factories, ring);
        // Heights add an 18-pixel icon row, 6 for the bar, 10 per text line and 2: three lines
        // give 56, one line gives 46, and with no highlight only 24 remains.
        assertEquals(18 + 6 + 3 * 10 + 2, tip.getHeight(), "name, serial and TARDIS id over the icons and bar");
        int serial = font.width(Component.translatable("gallifreys_legacy.tooltip.key.serial", "7"));
        // The width is the widest of the serial line, the key's name and a floor of 72, which is
        // four 18-pixel icon cells.
        assertEquals(Math.max(72, Math.max(serial, font.width(linked.getHoverName()))), tip.getWidth(font));

        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(List.of(blank, linked), 0));
        assertEquals(18 + 6 + 10 + 2, tooltip(factories, ring).getHeight(), "an unlinked key shows its name only");
        // Index 5 lies past both keys, so nothing is highlighted.
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(List.of(blank, linked), 5));
        tip = tooltip(factories, ring);
        assertEquals(18 + 6, tip.getHeight(), "no highlighted key, no text");
        assertEquals(4 * 18, tip.getWidth(font));
    }

    @Test
    void keyringDecorationDrawsTheActiveKeyClippedToItsSlotCell() {
        List<IItemDecorator> decorators = new ArrayList<>();
        GameHost.loadMod().getEventBus().post(new RegisterItemDecorationsEvent() {
            // Only the decorator registered for the keyring is kept; decorators for other items
            // are ignored.
            @Override public void register(ItemLike item, IItemDecorator decorator) { if (item.asItem() == ModItems.TARDIS_KEYRING.get()) decorators.add(decorator); }
        });
        List<ItemStack> drawn = new ArrayList<>();
        List<Integer> clip = new ArrayList<>();
        // The overrides record which stack is drawn and the scissor rectangle instead of drawing.
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override public void renderItem(ItemStack stack, int x, int y) { drawn.add(stack); }
            @Override public void enableScissor(int minX, int minY, int maxX, int maxY) { clip.addAll(List.of(minX, minY, maxX, maxY)); }
        };
        // A pose translation of 100, 50 moves the slot drawn at 8, 8 to screen 108, 58; the
        // 16-pixel cell then ends at 124, 74.
        graphics.pose().translate(100f, 50f, 0f);
        ItemStack key = new ItemStack(ModItems.TARDIS_KEY.get());
        key.set(ModDataComponents.KEY_CREDENTIAL.get(), new KeyCredential(UUID.randomUUID(), UUID.randomUUID(), KeyRole.GUEST, 1, 7));
        ItemStack ring = new ItemStack(ModItems.TARDIS_KEYRING.get());
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(List.of(new ItemStack(ModItems.TARDIS_KEY.get()), key), 1));
        assertTrue(decorators.get(0).render(graphics, mc.font, ring, 8, 8));
        // The drawn stack is compared by its credential, since it need not be the same object as
        // the key inside the ring.
        assertEquals(key.get(ModDataComponents.KEY_CREDENTIAL.get()), drawn.get(0).get(ModDataComponents.KEY_CREDENTIAL.get()));
        assertEquals(List.of(108, 58, 124, 74), clip, "the slot cell in screen space");
        assertFalse(decorators.get(0).render(graphics, mc.font, new ItemStack(ModItems.TARDIS_KEYRING.get()), 8, 8), "an empty ring draws nothing");
    }

    private static ClientTooltipComponent tooltip(
            java.util.Map<Class<? extends TooltipComponent>, java.util.function.Function<TooltipComponent, ClientTooltipComponent>> factories,
            ItemStack ring) {
        // Throws if the ring gives no tooltip image; factories.get returns null for a data class
        // with no registered factory.
        TooltipComponent data = ring.getItem().getTooltipImage(ring).orElseThrow();
        return factories.get(data.getClass()).apply(data);
    }

    @Test
    void walkingDryThroughAnOpenDoorwayHoldsWaterVisionAtZeroThroughTheEntryHandoff() {
        // Standing outside by an open shell...
        ClientLevel interior = mc.level;
        // The overworld shell at z 3 is opened on its left and given an id; the player stands dry
        // at z 1.5, beside it.
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        BlockPos shell = new BlockPos(0, 64, 3);
        mc.level.setBlock(shell, ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState().setValue(TardisExteriorBlock.OPEN_LEFT, true), 3);
        ((TardisExteriorBlockEntity) mc.level.getBlockEntity(shell)).setTardisId(UUID.randomUUID());
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Pilot"));
        mc.player.setPos(0.5, 64, 1.5);
        // Each round posts a Pre tick then a Post tick, as the game does, so handlers watching
        // either phase see a full tick.
        for (int i = 0; i < 2; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            tick();
        }
        assertFalse(TardisPortalFogFx.shouldForceDryInteriorWaterVision());

        // ...then stepping into the interior.
        mc.level = interior;
        LocalPlayer inside = new LocalPlayer(interior, new GameProfile(UUID.randomUUID(), "Pilot"));
        inside.setPos(0.5, 64, 1.5);
        mc.player = inside;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        assertTrue(TardisPortalFogFx.shouldForceDryInteriorWaterVision(), "no exterior water fog leaks into the dry cabin");
        int[] vision = {-1};
        // The setter passed in receives the seeded water vision; a -1 left in the array would mean
        // it was never called.
        TardisPortalFogFx.seedWaterVisionOnEntry(inside, v -> vision[0] = v);
        assertEquals(0, vision[0]);
        assertEquals(-1F, TardisPortalFogFx.instantPhysicalWaterVision(inside, v -> vision[0] = v), "vanilla water vision stands");
        // The 21 rounds end on a Pre tick, one past the 20 dry ticks.
        for (int i = 0; i < 21; i++) {
            tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        }
        assertFalse(TardisPortalFogFx.shouldForceDryInteriorWaterVision(), "the handoff ends after 20 dry ticks");
    }

    @Test
    void daylightFromTheOverworldFallsThroughTheOpenDoorwayIntoTheCabin() throws Exception {
        // The interior doorway's portal, facing into the cabin, opens onto open sky in the overworld.
        Portal portal = new Portal(Portal.ENTITY_TYPE, mc.level);
        // The tag holds the mod id, a random TARDIS id and the left door leaf.
        portal.portalTag = "gallifreys_legacy:" + UUID.randomUUID() + ":left";
        // Axes run along x and up, with width 1 and height 2, and the origin sits at the doorway
        // cell at z 1, facing into the cabin.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1, 2);
        portal.setOriginPos(new Vec3(0.5, 65, 1));
        portal.setDestinationDimension(Level.OVERWORLD);
        portal.setDestination(new Vec3(0.5, 65, 40));
        mc.level.addFreshEntity(portal);
        ClientTardisPortals.note(portal); // as the portal's first client tick does (index mixin)
        try {
            tick();
            // BlockAndTintGetter.getBrightness RETURN (MixinPortalBlockBrightness), at the cell inside the doorway.
            assertEquals(14, PortalLightBridge.skyLight(mc.level, new BlockPos(0, 65, 1)), "the overworld's open sky, one lost at the threshold");
        } finally {
            // Cleanup runs even if the assertion fails: the bridge state, the noted portal and the
            // overworld entry in the static client world map are removed so later tests don't see
            // them.
            PortalLightBridge.clear();
            ClientTardisPortals.forget(portal);
            ((java.util.Map<?, ?>) DoorwayPortalsTest.field(ClientWorldLoader.class, "CLIENT_WORLD_MAP").get(null)).remove(Level.OVERWORLD);
        }
    }

    @Test
    void theCabinHumAndTheVortexLoopResolveTheDefaultPacksSoundEvents() {
        CompoundTag hum = new CompoundTag();
        // The hum is named by a sound event id under the default pack.
        hum.putString("HumSound", TardisMod.id("sound_packs/default/hum").toString());
        sync(0, 500, 1000, 0, hum);
        // Two ticks give the loop time to start before the queue is read.
        for (int i = 0; i < 2; i++) tick();
        // playing() returns every sound started, so the list must hold the hum and nothing else.
        assertEquals(List.of(TardisMod.id("sound_packs/default/hum")), playing(), "parked: the hum alone");
        sync(2, 500, 1000, 0, hum);
        tick();
        assertTrue(playing().contains(TardisMod.id("sound_packs/default/flight")), "in flight the vortex loop plays");
    }

    @Test
    void takeoffAndLandingInTheCabinPlayTheCuesOfTheSyncedPack() {
        CompoundTag roots = new CompoundTag();
        roots.putString("FlightSoundRoot", TardisMod.id("sound_packs/default").toString());
        roots.putString("LandSoundRoot", TardisMod.id("sound_packs/default").toString());
        // In these tests flight state 1 is takeoff and 3 is landing; both cues are resolved from
        // the pack roots in the tag.
        sync(1, 500, 1000, 0, roots);
        for (int i = 0; i < 2; i++) tick();
        assertEquals(List.of(TardisMod.id("sound_packs/default/takeoff")), playing());
        sync(3, 500, 1000, 0, roots);
        for (int i = 0; i < 2; i++) tick();
        assertTrue(playing().contains(TardisMod.id("sound_packs/default/land")));
    }

    @Test
    void theInteriorDoorShowsNoBlockHighlightWhileAPlainBlockKeepsIt() {
        // A stone block three east of the door serves as the control case.
        BlockPos stone = DOOR.east(3);
        mc.level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        assertTrue(highlight(DOOR).isCanceled(), "no outline on the door");
        assertFalse(highlight(stone).isCanceled());
    }

    private RenderHighlightEvent.Block highlight(BlockPos pos) {
        // The hit is at the block's centre, on its south face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false);
        return NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(mc.gameRenderer.getMainCamera(), hit, new PoseStack(),
                mc.renderBuffers().bufferSource()));
    }

    /** One frame of the in-game GUI as the game posts it: the text drawn, and the fills' colours into {@code fills}. */
    private List<String> guiFrame(List<Integer> fills) {
        List<String> text = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            // Each drawn string is recorded as given; returning x only satisfies the signature.
            @Override public int drawString(Font font, String s, int x, int y, int color, boolean shadow) { text.add(s); return x; }
            @Override public void fill(int minX, int minY, int maxX, int maxY, int color) { fills.add(color); }
        };
        // The client's timer is passed as the game would, for handlers that read partial ticks.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, mc.getTimer()));
        return text;
    }

    @Test
    void theHudPanelShowsTheSyncedArtronOnlyInsideTheInterior() {
        tick();
        // 500 of 1000 shows as 50 percent and as both raw values with one decimal place.
        assertTrue(guiFrame(new ArrayList<>()).containsAll(List.of("gallifreys_legacy.hud.artron", "50%", "500.0 / 1000.0")));
        // A player in an overworld level counts as outside, so nothing is drawn.
        mc.player = new LocalPlayer(new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT), new GameProfile(UUID.randomUUID(), "Outside"));
        assertEquals(List.of(), guiFrame(new ArrayList<>()));
    }

    @Test
    void theCloisterBellWashesTheScreenRedInsideTheInteriorUntilTheCabinCalms() throws Exception {
        NetworkRegistry.handle(new LocalSoundPayload(TardisMod.id("tardis/cloister"), 1.0F, 1.0F), null);
        // The sound is passed straight to the flash, so the wash starts without a real sound
        // engine.
        CloisterFlash.hear(mc.getSoundManager().takePlaying().get(0)); // as the sound engine hook does when the bell plays
        List<Integer> fills = new ArrayList<>();
        for (int frame = 0; frame < 8; frame++) {
            // Frames are spaced by 50 ms of real time, so across eight frames the wash has had
            // time to show.
            Thread.sleep(50);
            guiFrame(fills);
        }
        // The low 24 bits hold the wash colour and the top 8 bits its alpha, which must be above
        // zero.
        assertTrue(fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0xC41216 && c >>> 24 > 0), "a red wash");
        NetworkRegistry.handle(new CabinCalmPayload(), null);
        fills.clear();
        guiFrame(fills);
        // After the calm, no fill in the wash colour is drawn.
        assertTrue(fills.stream().noneMatch(c -> (c & 0xFFFFFF) == 0xC41216));
    }

    @Test
    void previewWatermarkTakesTheBadgeAndCaptionHeightWhileOn() {
        // The badge PNG (1x1) fills the 88-wide budget as a square; then the gap and two caption lines at 0.52.
        assertEquals(2 + 88 + 2 + Math.round((9 * 2 + 1) * 0.52F), TardisPreviewWatermark.occupiedHeight(854, 480));
        TardisConfig.PREVIEW_WATERMARK.set(false);
        try {
            assertEquals(0, TardisPreviewWatermark.occupiedHeight(854, 480), "switched off it takes no room");
        } finally {
            TardisConfig.PREVIEW_WATERMARK.set(TardisConfig.PREVIEW_WATERMARK.getDefault());
        }
    }

    private static float shake() {
        // A null camera, partial tick 0.5 and zero yaw, pitch and roll mean that any angle left
        // afterwards was added by a handler.
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f));
        // Summing absolute values counts a rock in any direction, whatever its sign.
        return Math.abs(angles.getRoll()) + Math.abs(angles.getPitch()) + Math.abs(angles.getYaw());
    }

    @Test
    void flightRocksTheCabinCameraUnlessTheShakeSettingIsZero() {
        tick();
        assertEquals(0F, shake(), "parked: a still camera");
        sync(2, 500, 1000, 0);
        // Forty flight ticks give the rocking time to build before it is read.
        for (int i = 0; i < 40; i++) tick();
        assertTrue(shake() > 0F, "in flight the camera rocks");
        TardisConfig.FLIGHT_SHAKE_INTENSITY.set(0.0);
        try {
            assertEquals(0F, shake(), "intensity 0 switches the flight shake off");
        } finally {
            TardisConfig.FLIGHT_SHAKE_INTENSITY.set(TardisConfig.FLIGHT_SHAKE_INTENSITY.getDefault());
        }
    }
}
