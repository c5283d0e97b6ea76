/*
 * Emits compatibility log lines. logStartupCompat delegates to the render and Create compat
 * classes. logServerJoin writes one debug line per joining player, and only on a dedicated server,
 * choosing its wording by whether the render-compat mod summary is empty.
 */
package com.garnelia.gallifreyslegacy.compat;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.create.ImmersivePortalsCreateCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsRenderCompat;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public final class TardisModCompatibility {
	private TardisModCompatibility() {
	}

	public static void logStartupCompat() {
		ImmersivePortalsRenderCompat.logStartupCompat();
		ImmersivePortalsCreateCompat.logStartup();
	}

	public static void logServerJoin(@Nullable ServerPlayer player) {
		// A null player, or any environment that is not a dedicated server, logs nothing.
		if (player == null || !FMLEnvironment.dist.isDedicatedServer()) {
			return;
		}
		String renderMods = ImmersivePortalsRenderCompat.presentRenderCompatModSummary();
		if (renderMods.isEmpty()) {
			TardisMod.LOGGER.debug(
					"Player {} joined — TARDIS doorway portal compat active when Immersive Portals is installed",
					player.getGameProfile().getName()
			);
		} else {
			TardisMod.LOGGER.debug(
					"Player {} joined — client may load render compat mods: {}",
					player.getGameProfile().getName(),
					renderMods
			);
		}
	}
}
