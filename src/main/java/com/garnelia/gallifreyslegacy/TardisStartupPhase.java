package com.garnelia.gallifreyslegacy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks early boot so collision shapes stay cheap while registries are still loading.
 * Cleared once common or client setup runs.
 */
public final class TardisStartupPhase {
    /**
     * Volatile so that the setup write is seen by threads that query collision shapes.
     */
    private static volatile boolean registryLoading = true;

    private TardisStartupPhase() {
    }

    public static boolean isRegistryLoading() {
        return registryLoading;
    }

    public static void markRegistryReady() {
        registryLoading = false;
    }

    public static boolean useCheapShapes(@Nullable BlockGetter level, BlockPos pos) {
        if (registryLoading) {
            return true;
        }
        // After startup, cheap shapes are used only when no real level is available: a null getter
        // or the shared empty getter.
        return level == null || level == EmptyBlockGetter.INSTANCE;
    }
}
