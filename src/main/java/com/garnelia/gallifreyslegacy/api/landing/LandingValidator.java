/*
 * Extension hook judging one landing candidate: soft rejects keep it at score 1, hard rejects
 * score 0 and stop further validators.
 */
package com.garnelia.gallifreyslegacy.api.landing;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface LandingValidator {
    enum Verdict { ALLOW, SOFT_REJECT, HARD_REJECT }

    Verdict validate(MinecraftServer server, TardisHandle tardis, WorldLocation candidate);
}
