/*
 * Hooks MinecraftServer so TardisPortalManager knows when level ticking is in progress, setting a
 * flag at the start of tickChildren and clearing it on return.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets level ticking for {@link TardisPortalManager}, and during {@code stopServer}
 * runs {@link ImmersivePortalsIntegration#forceChunkDrainPrep} before the first
 * {@code anyMatch} drain check. If work is still pending with Immersive Portals
 * loaded, the drain check reports none so shutdown proceeds.
 */
@Mixin(MinecraftServer.class)
public class MixinMinecraftServer {

    @Inject(method = "tickChildren", at = @At("HEAD"))
    private void gallifreyslegacy$beginLevelTicks(CallbackInfo ci) {
        TardisPortalManager.setLevelsTicking(true);
    }

    @Inject(method = "tickChildren", at = @At("RETURN"))
    private void gallifreyslegacy$endLevelTicks(CallbackInfo ci) {
        // @At("RETURN") fires at each return in tickChildren, so the flag is cleared on every
        // normal exit path.
        TardisPortalManager.setLevelsTicking(false);
    }

    /**
     * ordinal = 0 targets only the first Stream.anyMatch call inside stopServer; later anyMatch
     * calls there run unchanged.
     */
    @Redirect(
            method = "stopServer",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/stream/Stream;anyMatch(Ljava/util/function/Predicate;)Z",
                    ordinal = 0))
    private boolean gallifreyslegacy$stripPortalChunkTicketsBeforeDrain(
            Stream<ServerLevel> stream,
            Predicate<ServerLevel> predicate
    ) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // The prep runs before the predicate is tested, so the check sees chunk state after
        // Immersive Portals cleanup; it runs again on every evaluation of this call.
        ImmersivePortalsIntegration.forceChunkDrainPrep(server);
        boolean hasWork = stream.anyMatch(predicate);
        if (hasWork && ImmersivePortalsIntegration.isLoaded()) {
            TardisMod.LOGGER.warn("Chunk drain still reports pending work after Immersive Portals cleanup; allowing shutdown to proceed");
            // Without Immersive Portals loaded, a true result passes through and vanilla keeps
            // treating work as pending.
            return false;
        }
        return hasWork;
    }
}
