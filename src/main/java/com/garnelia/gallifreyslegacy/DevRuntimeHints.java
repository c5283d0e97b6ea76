package com.garnelia.gallifreyslegacy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Dev-only guardrails. Create worlds are very slow to chunk when Create isn't loaded.
 */
public final class DevRuntimeHints {
    /**
     * Defaults to true when the property is absent, so the Create warning below only runs when the
     * property is explicitly set to false.
     */
    private static final boolean HEAVY_DEV_MODE = Boolean.parseBoolean(System.getProperty("gallifreys_legacy.dev_heavy_mods", "true"));
    /**
     * Static and never reset, so the warning is logged and shown to at most one player per
     * process, not once per world.
     */
    private static boolean missingCreateWorldWarned;

    private DevRuntimeHints() {
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (HEAVY_DEV_MODE || missingCreateWorldWarned) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null || ModList.get().isLoaded("create")) {
            return;
        }
        if (!worldExpectsCreate(server)) {
            return;
        }
        missingCreateWorldWarned = true;
        TardisMod.LOGGER.warn(
                "This world was saved with Create but dev_heavy_mods=false (Create not loaded). Chunk load will be extremely slow. "
                        + "Create a new world or run with -Pdev_heavy_mods=true to load Create worlds.");
        player.sendSystemMessage(Component.literal(
                "This save was created with Create, but Create is not loaded in this dev run. Expect severe lag. "
                        + "Use a new world or launch with -Pdev_heavy_mods=true."));
    }

    private static boolean worldExpectsCreate(MinecraftServer server) {
        List<String> packs = server.getWorldData().getDataConfiguration().dataPacks().getEnabled();
        for (String id : packs) {
            // Create's mod data pack, or any enabled data pack in the create namespace, is taken as
            // a sign that the save was made with Create loaded.
            if (id.equals("mod/create") || id.startsWith("create:")) {
                return true;
            }
        }
        return false;
    }
}
