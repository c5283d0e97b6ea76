/*
 * Switches a vessel's cloak on and off on the server and keeps its placed shell, falling exterior
 * entities and doorways in step. toggle checks power and hull, then calls set, which flips the
 * flag, stores a reveal tick or clears it, syncs the shell and flights, optionally plays a phase
 * sound and marks saved data dirty. maintainPortals is polled with the overworld game time and,
 * once the stored tick passes, shows the exterior doorways again. approach is a pure helper that
 * eases a visibility percent toward a target.
 */
package com.garnelia.gallifreyslegacy.cloak;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class TardisCloak {
    /**
     * Going from visible to hidden spans 1.5, which takes 3 seconds at the approach rate below.
     */
    public static final float VISIBLE_PERCENT = 1.0F;
    public static final float HIDDEN_PERCENT = -0.5F;
    public static final float APPROACH_PER_SECOND = 0.5F;
    public static final float BAND = 0.5F;
    public static final float ROOF_PAD_FRACTION = 0.2173913F;
    /**
     * Added to the overworld game time when cloaking; at 20 ticks per second this is a 3 second
     * delay.
     */
    public static final int PORTAL_REVEAL_TICKS = 60;

    private TardisCloak() {
    }

    /**
     * Moves by 0.5 per second of dt and clamps at the target so it never overshoots; negative dt
     * gives a zero step. Example: percent 1.0, target -0.5, dt 0.05 gives 0.975.
     */
    public static float approach(float percent, float target, float dtSeconds) {
        float step = APPROACH_PER_SECOND * Math.max(0.0F, dtSeconds);
        if (percent < target) {
            return Math.min(percent + step, target);
        }
        return Math.max(percent - step, target);
    }

    /**
     * Returns false silently if server or data is null, and with a failure message if power is off
     * or the hull is dead; otherwise toggles with sound and reports the new state.
     */
    public static boolean toggle(MinecraftServer server, @Nullable ServerPlayer player, TardisData data) {
        if (server == null || data == null) {
            return false;
        }
        if (!data.consolePowerOn() || TardisHull.isDead(data)) {
            tell(player, Component.translatable("gallifreys_legacy.console.control.cloak.fail"));
            return false;
        }
        boolean next = !data.consoleCloak();
        set(server, data, next, true);
        tell(player, Component.translatable("gallifreys_legacy.console.control.cloak.state",
                Component.translatable(next ? "gallifreys_legacy.console.gui.on" : "gallifreys_legacy.console.gui.off")));
        return true;
    }

    /**
     * The true flag shows the message on the action bar; a null player gets nothing.
     */
    private static void tell(@Nullable ServerPlayer player, Component message) {
        if (player != null) {
            player.displayClientMessage(message, true);
        }
    }

    /**
     * Does nothing when the flag already matches, so repeated calls neither restart the reveal
     * timer nor replay the sound.
     */
    public static void set(MinecraftServer server, TardisData data, boolean on, boolean playSound) {
        if (server == null || data == null || data.consoleCloak() == on) {
            return;
        }

        data.setConsoleCloak(on);
        // Overworld time is used, so maintainPortals must be given overworld time for its
        // comparison to line up.
        long now = server.overworld().getGameTime();
        if (on) {
            data.setCloakRevealAt(now + PORTAL_REVEAL_TICKS);
        } else {
            // Zero means no reveal is pending; maintainPortals only acts on a positive value.
            data.setCloakRevealAt(0L);
            // Uncloaking shows the doorways at once instead of waiting for the timer.
            TardisPortalManager.setExteriorDoorwaysVisible(server, data, true, true);
        }
        syncShell(server, data, on);
        if (playSound) {
            playPhase(server, data, on);
        }
        TardisSavedData.get(server.overworld()).setDirty();
    }

    /**
     * Acts at most once per cloak, because the timer is reset to zero after the doorways are
     * shown.
     */
    public static void maintainPortals(MinecraftServer server, TardisData data, long now) {
        if (server == null || data == null || !data.consoleCloak()) {
            return;
        }
        // Once the reveal delay has passed, show the exterior doorways again and clear the timer.
        if (data.cloakRevealAt() > 0L && now >= data.cloakRevealAt()) {
            TardisPortalManager.setExteriorDoorwaysVisible(server, data, true, true);
            data.setCloakRevealAt(0L);
        }
    }

    /**
     * Updates the block entity at the exterior position unless it is a vestibule, then every
     * falling exterior entity in that dimension whose id matches, so the vessel is covered whether
     * placed or in flight.
     */
    private static void syncShell(MinecraftServer server, TardisData data, boolean on) {
        if (data.exteriorDimension() != null && data.exteriorPos() != null) {
            ServerLevel level = server.getLevel(data.exteriorDimension());
            if (level != null && level.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity shell
                    && !shell.isVestibule()) {
                shell.syncCloak(on);
            }
        }
        if (data.exteriorDimension() == null) {
            return;
        }
        ServerLevel level = server.getLevel(data.exteriorDimension());
        if (level == null) {
            return;
        }
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof TardisFallingExteriorEntity flight && data.id().equals(flight.tardisId())) {
                flight.setCloaked(on);
            }
        }
    }

    /**
     * Plays at the placed exterior block if one is there, otherwise at the first matching falling
     * entity; the interior door gets the sound independently of the exterior.
     */
    private static void playPhase(MinecraftServer server, TardisData data, boolean on) {
        ResourceLocation id = TardisMod.id(on ? "tardis/phase_enable" : "tardis/phase_disable");
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
        if (data.exteriorDimension() != null) {
            ServerLevel level = server.getLevel(data.exteriorDimension());
            if (level != null && data.exteriorPos() != null && level.getBlockState(data.exteriorPos()).getBlock() instanceof TardisExteriorBlock) {
                level.playSound(null, data.exteriorPos(), sound, SoundSource.BLOCKS, 1.0F, 1.0F);
            } else if (level != null) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof TardisFallingExteriorEntity flight && data.id().equals(flight.tardisId())) {
                        level.playSound(null, flight.blockPosition(), sound, SoundSource.BLOCKS, 1.0F, 1.0F);
                        break;
                    }
                }
            }
        }
        if (data.interiorDimension() != null && data.interiorDoorPos() != null) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            if (interior != null) {
                interior.playSound(null, data.interiorDoorPos(), sound, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }
}
