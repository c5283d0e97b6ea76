package com.garnelia.gallifreyslegacy.api.console;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Interaction delegate for a console control. The user may be {@code null}. Returns whether the
 * click was acted on.
 */
@FunctionalInterface
public interface ControlUse {

    /**
     * The user may be null, so implementations must not assume a player. Return false when the
     * click was not acted on.
     */
    boolean run(MinecraftServer server, @Nullable ServerPlayer user, Tardis tardis, Click click);
}
