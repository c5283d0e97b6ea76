package com.garnelia.gallifreyslegacy.api.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only registry for control mark providers ({@link #marks()}) and doorway clip providers
 * ({@link #clips()}).
 *
 * <p><b>Entry points:</b> {@link #registerMark(ResourceLocation, ControlMarkProvider)} and
 * {@link #registerClip(ResourceLocation, DoorwayClipProvider)}. Registration order is preserved;
 * registering again under an existing id replaces the earlier provider.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientHooks {
    
    /**
     * LinkedHashMap keeps registration order for marks(); the clip map below works the same way.
     */
    private static final Map<ResourceLocation, ControlMarkProvider> MARKS = new LinkedHashMap<>();

    private static final Map<ResourceLocation, DoorwayClipProvider> CLIPS = new LinkedHashMap<>();

    private ClientHooks() {
    }

    /** Registers a control mark provider under an id, replacing any provider with the same id. */
    public static void registerMark(ResourceLocation id, ControlMarkProvider provider) {
        // Re-registering an existing id swaps the provider but keeps its original position,
        // because re-putting a LinkedHashMap key does not change its insertion order.
        MARKS.put(id, provider);
    }

    /** Registers a doorway clip provider under an id, replacing any provider with the same id. */
    public static void registerClip(ResourceLocation id, DoorwayClipProvider provider) {
        CLIPS.put(id, provider);
    }

    /**
     * The registered mark providers, in registration order — a snapshot
     * copy, so callers cannot mutate the registry.
     */
    public static List<ControlMarkProvider> marks() {
        // List.copyOf returns an unmodifiable snapshot, so later registrations do not show up in a
        // list already handed out. A null provider registered earlier makes this call throw, since
        // copyOf rejects null elements.
        return List.copyOf(MARKS.values());
    }

    /**
     * The registered clip providers, in registration order — a
     * snapshot copy.
     */
    public static List<DoorwayClipProvider> clips() {
        return List.copyOf(CLIPS.values());
    }

    /**
     * Supplies a per-control mark for console controls. Return {@code null} for no mark.
     */
    public interface ControlMarkProvider {

        /**
         * @param controlId the control id being painted
         * @return a {@link Mark} for that control, or {@code null} for none
         */
        @Nullable
        Mark mark(String controlId);

        /**
         * Overload with additional control state. The default ignores the extra arguments and
         * delegates to {@link #mark(String)}.
         */
        @Nullable
        default Mark mark(String controlId, int danceMark, int rgb, boolean highlighted) {
            // The default ignores danceMark, rgb and highlighted, so providers that implement only
            // the one-argument form return the same mark in every state.
            return mark(controlId);
        }

        /**
         * A per-control mark: a colour plus opt-in flags. The two-argument constructor leaves
         * {@code particle} off.
         *
         * @param rgb the mark colour
         * @param pulse whether the mark pulses
         * @param particle whether the mark shows particles
         */
        record Mark(int rgb, boolean pulse, boolean particle) {
            /**
             * With this constructor, particle is always false.
             */
            public Mark(int rgb, boolean pulse) {
                this(rgb, pulse, false);
            }
        }
    }

    /**
     * Supplies extra boxes for the doorway clipping scene.
     */
    @FunctionalInterface
    public interface DoorwayClipProvider {

        /**
         * The extra boxes contributed by this provider.
         */
        List<AABB> boxes();
    }
}
