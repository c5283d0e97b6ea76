/*
 * Offers built-in server data packs that add see-through portals for Voidscape and Undergarden.
 * onAddPackFinders accepts only server-data pack discovery, and only when Immersive Portals is
 * present. offer() then registers each pack only if its host mod is loaded and logs one line for
 * each pack it offers. Each pack is read from gallifreys_legacy:packs/<packPath> in this mod's
 * resources.
 */
package com.garnelia.gallifreyslegacy.compat.portal.portals;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtl;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class SeamlessPortalPacks {

    private SeamlessPortalPacks() {
    }

    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        if (!ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
            return;
        }
        offer(event, "voidscape", "voidscape_imm_ptl",
                "Voidscape see-through portals (Make it Compatible)");
        offer(event, "undergarden", "undergarden_imm_ptl",
                "Undergarden see-through portals (Make it Compatible)");
    }

    private static void offer(final AddPackFindersEvent event,
                              final String hostModId,
                              final String packPath,
                              final String title) {
        if (!loaded(hostModId)) {
            return;
        }
        // The true argument marks the pack always active, and Pack.Position.TOP places it above
        // other packs, so its files win any overlap.
        event.addPackFinders(
                ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "packs/" + packPath),
                PackType.SERVER_DATA,
                Component.literal(title),
                PackSource.BUILT_IN,
                true,
                Pack.Position.TOP);
        MicImmPtl.LOGGER.info(
                "[Make it Compatible: Immersive Portals]   seamless portals for '{}' -> data pack '{}' offered.",
                hostModId, packPath);
    }

    private static boolean loaded(final String modId) {
        ModList mods = ModList.get();
        // If ModList.get() returns null, every host mod counts as absent and no pack is offered.
        return mods != null && mods.isLoaded(modId);
    }
}
