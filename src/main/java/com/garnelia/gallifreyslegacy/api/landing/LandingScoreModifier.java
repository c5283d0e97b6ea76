/*
 * Extension hook that receives the running candidate score and returns the next one; adjustScore
 * chains these, starting from the base score.
 */
package com.garnelia.gallifreyslegacy.api.landing;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface LandingScoreModifier {
    double modifyScore(MinecraftServer server, TardisHandle tardis, WorldLocation candidate, double currentScore);
}
