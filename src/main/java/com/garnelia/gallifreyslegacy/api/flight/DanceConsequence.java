/*
 * Single-method callback taking the server, TARDIS, control name, miss count and an artron cost in
 * galliciums.
 */
package com.garnelia.gallifreyslegacy.api.flight;

import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface DanceConsequence {
    void apply(MinecraftServer server, Tardis tardis, String control, int missCount, double artronCostInGalliciums);
}
