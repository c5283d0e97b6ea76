package com.garnelia.gallifreyslegacy.compat.portal.twilightforest;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Fog for the level the current pass renders. TF's handler keeps one eased fog for the player;
 * here the easing is kept per level, so a portal view and the player's view never pull each
 * other's fog. Where the level's sky effects call the camera column foggy, the fog eases in to a
 * close wall; elsewhere it eases back out to the fog the game computed for the pass.
 */
public final class PortalFog {

    /** Seconds for the fog to cover most of the way to its target. */
    private static final double EASE_SECONDS = 1.5D;

    /** Fog end, in blocks, of a fully foggy view. */
    private static final float THICK_FOG_END = 24.0F;

    private static final Map<ClientLevel, State> BY_LEVEL = new WeakHashMap<>();

    private PortalFog() {}

    public static void apply(ViewportEvent.RenderFog event) {
        ClientLevel level = PassLevel.current();
        if (level == null) return;
        BlockPos camera = PassLevel.cameraBlockPos();
        float target = level.effects().isFoggyAt(camera.getX(), camera.getZ()) ? 1F : 0F;
        State state = BY_LEVEL.computeIfAbsent(level, key -> new State(target));
        long now = System.nanoTime();
        double seconds = (now - state.lastNanos) / 1.0E9D;
        state.lastNanos = now;
        // Exponential approach, independent of the frame rate.
        float step = (float) (1.0D - Math.exp(-Math.max(0.0D, seconds) / EASE_SECONDS * 3.0D));
        state.thickness = Mth.lerp(step, state.thickness, target);
        if (state.thickness <= 0.001F) return;
        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        event.setFarPlaneDistance(Mth.lerp(state.thickness, far, Math.min(far, THICK_FOG_END)));
        event.setNearPlaneDistance(Mth.lerp(state.thickness, near, 0F));
        // The event's distances are only used when it is cancelled.
        event.setCanceled(true);
    }

    public static void onLevelUnload(LevelAccessor level) {
        BY_LEVEL.remove(level);
    }

    public static void reset() {
        BY_LEVEL.clear();
    }

    private static final class State {
        private float thickness;
        private long lastNanos = System.nanoTime();

        private State(float thickness) {
            this.thickness = thickness;
        }
    }
}
