/*
 * Contract for an action the console can run against a TARDIS. The id() value is the key the
 * action is registered and found under, and execute reports whether it succeeded.
 */
package com.garnelia.gallifreyslegacy.api.console;

import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Contract for a console action. */
public interface ConsoleAction {
    ResourceLocation id();

    Component displayName();

    boolean execute(MinecraftServer server, Tardis tardis, ServerPlayer player);
}
