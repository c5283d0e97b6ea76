/*
 * Shows a one-time chat warning per client session listing the mod combinations flagged by
 * detectIssues, and only when Immersive Portals is loaded. The static shown flag gates
 * onClientJoin, and a later join warns again only after clearSessionState resets it.
 */
package com.garnelia.gallifreyslegacy.compat;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;

public final class TardisRenderCompatWarnings {
	private static boolean shown;

	private TardisRenderCompatWarnings() {
	}

	public static void clearSessionState() {
		shown = false;
	}

	public static void onClientJoin() {
		if (shown || !FMLLoader.getDist().isClient() || !ImmersivePortalsIntegration.isLoaded()) {
			return;
		}
		LocalPlayer player =
				Minecraft.getInstance().player;
		// Returning here leaves shown false, so a later call with a player present still runs the
		// check.
		if (player == null) {
			return;
		}
		List<Component[]> issues = detectIssues();
		// shown is set even when nothing is found, so detection runs at most once per session.
		if (issues.isEmpty()) {
			shown = true;
			return;
		}
		shown = true;
		player.displayClientMessage(Component.translatable("gallifreys_legacy.compat.warning.header"), false);
		// Each issue is a two-element array, the mod label and its translated reason, passed as
		// the entry's two arguments.
		for (Component[] issue : issues) {
			player.displayClientMessage(
					Component.translatable("gallifreys_legacy.compat.warning.entry", issue[0], issue[1]),
					false
			);
		}
		player.displayClientMessage(Component.translatable("gallifreys_legacy.compat.warning.footer"), false);
	}

	private static List<Component[]> detectIssues() {
		List<Component[]> issues = new ArrayList<>();
		ModList mods = ModList.get();
		if (mods == null) {
			return issues;
		}
		if (mods.isLoaded("rubidium")) {
			issues.add(new Component[] {
					Component.literal("Rubidium"),
					Component.translatable("gallifreys_legacy.compat.reason.rubidium")
			});
		}
		// A duplicate install is reported only when the flywheel mod id is loaded and the
		// old-package Flywheel class is also on the classpath.
		if (mods.isLoaded("flywheel") && hasLegacyFlywheelJar()) {
			issues.add(new Component[] {
					Component.literal("Flywheel (duplicate)"),
					Component.translatable("gallifreys_legacy.compat.reason.legacy_flywheel")
			});
		}
		if (mods.isLoaded("veil") && (mods.isLoaded("iris") || mods.isLoaded("oculus"))) {
			issues.add(new Component[] {
					Component.literal("Veil + Iris"),
					Component.translatable("gallifreys_legacy.compat.reason.veil")
			});
		}
		if (mods.isLoaded("create")
				&& !ImmersivePortalsFlywheelCompat.isActive()) {
			issues.add(new Component[] {
					Component.literal("Create"),
					Component.translatable("gallifreys_legacy.compat.reason.create_missing_flywheel")
			});
		}
		return issues;
	}

	private static boolean hasLegacyFlywheelJar() {
		try {
			// Passing false for initialize means the class's static initialiser does not run; only
			// the class's presence is tested.
			Class.forName("com.jozufozu.flywheel.core.Flywheel", false, ImmersivePortalsClipCompat.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
