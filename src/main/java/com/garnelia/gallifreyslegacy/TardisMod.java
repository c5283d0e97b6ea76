/*
 * Bootstraps the mod. The constructor hands the block, item, entity, dimension and other
 * registries to the mod bus, fills the default door sound, exterior and console registries, puts
 * the event handlers on the game bus, registers the configs and queues setup work. Common and
 * client setup each clear the TardisStartupPhase flag, so collision shapes stop always taking the
 * cheap path. Common setup also registers the console actions, one control per Type40 slot, the
 * sound cues and the portal door guard. A config listener watches the server interior door depth
 * and drops the door model and portal profile caches when it changes.
 */
package com.garnelia.gallifreyslegacy;

import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.chronology.ChronologyEvents;
import com.garnelia.gallifreyslegacy.compat.TardisModCompatibility;
import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtl;
import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.StockConsoleActions;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.FlightAudio;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.network.ModNetworking;
import com.garnelia.gallifreyslegacy.portal.TardisImmPtlDoorGuard;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModCreativeTabs;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModDimensions;
import com.garnelia.gallifreyslegacy.registry.ModEntities;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.garnelia.gallifreyslegacy.registry.ModRecipes;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(TardisMod.MOD_ID)
public final class TardisMod {
    /**
     * Namespace for every id() result, so id("door") gives gallifreys_legacy:door.
     */
    public static final String MOD_ID = "gallifreys_legacy";
    public static final Logger LOGGER = LoggerFactory.getLogger("TardisMod");

    public TardisMod(IEventBus modBus, ModContainer container) {
        ModBlocks.register(modBus);
        ModDataComponents.register(modBus);
        ModItems.register(modBus);
        ModRecipes.register(modBus);
        ModBlockEntities.register(modBus);
        ModEntities.register(modBus);
        ModCreativeTabs.register(modBus);
        ModAttachments.register(modBus);
        ModDimensions.register(modBus);
        MicImmPtl.install(modBus);
        // ModNetworking::register is added as a listener, so it runs when the bus fires its event
        // rather than during construction.
        modBus.addListener(ModNetworking::register);

        TardisDoorSoundRegistry.registerDefaults();
        TardisExteriorRegistry.registerDefaults();
        TardisConsoleRegistry.registerDefaults();
        // These handlers go on the game bus, NeoForge.EVENT_BUS, which is separate from modBus,
        // where the lifecycle and config events above and below are delivered.
        NeoForge.EVENT_BUS.register(new TardisEvents());
        NeoForge.EVENT_BUS.register(new ChronologyEvents());

        container.registerConfig(ModConfig.Type.COMMON, TardisConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.SERVER, TardisConfig.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TardisConfig.CLIENT_SPEC);
        // This is a second COMMON config with its own file name, so the portal compat settings
        // live in their own toml beside the main common config.
        container.registerConfig(ModConfig.Type.COMMON, MicImmPtlConfig.SPEC, "gallifreys_legacy-portal-compat.toml");
        modBus.addListener(TardisMod::onConfigChanged);

        // enqueueWork defers the body to the main thread after the setup event, so these
        // registry-dependent steps run one after another there.
        modBus.addListener((FMLCommonSetupEvent e) -> {
            e.enqueueWork(() -> {
                // Once this flag is cleared, TardisStartupPhase.useCheapShapes returns true only
                // for a null or empty level.
                TardisStartupPhase.markRegistryReady();
                TardisDoorsGeoComposer.invalidateCaches();
                StockConsoleActions.register();
                for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
                    Gallifrey.registerControl(slot.id().getSerializedName());
                }
                ConsoleControlSounds.registerCues();
                FlightAudio.registerCues();
                TardisImmPtlDoorGuard.register();
                ImmersivePortalsIntegration.ensureCrossPortalInteractionEnabled();
            });
        });
        // The client side clears the startup flag too, because a client may never see common setup
        // work touch its shapes first; calling markRegistryReady twice is harmless since it only
        // sets false.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> {
            TardisStartupPhase.markRegistryReady();
            ImmersivePortalsIntegration.ensureCrossPortalInteractionEnabled();
        }));

        TardisModCompatibility.logStartupCompat();

        // Sound cues are registered here during construction as well as in common setup.
        ConsoleControlSounds.registerCues();
        FlightAudio.registerCues();

        LOGGER.info("Gallifrey's Legacy {} initialised", container.getModInfo().getVersion());
    }

    /**
     * NaN means no depth has been seen yet, so the first SERVER config load always counts as a
     * change and clears both caches.
     */
    private static double lastInteriorDoorDepth = Double.NaN;

    private static void onConfigChanged(ModConfigEvent event) {
        if (event instanceof ModConfigEvent.Unloading) {
            return;
        }
        // Loading or reloading the common, client or portal compat specs returns here without
        // touching the caches.
        if (event.getConfig().getSpec() != TardisConfig.SERVER_SPEC) {
            return;
        }
        double depth = TardisConfig.INTERIOR_DOOR_DEPTH.get();
        // Double.compare gives an exact comparison: a reload that keeps 0.5 does nothing, while a
        // change from 0.5 to 0.75 stores the new value and invalidates the door geometry and
        // portal profiles.
        if (Double.isNaN(lastInteriorDoorDepth) || Double.compare(lastInteriorDoorDepth, depth) != 0) {
            lastInteriorDoorDepth = depth;
            TardisDoorsGeoComposer.invalidateCaches();
            TardisPortalManager.invalidateProfiles();
        }
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
