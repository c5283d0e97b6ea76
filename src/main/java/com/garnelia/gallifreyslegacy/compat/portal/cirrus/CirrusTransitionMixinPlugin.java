package com.garnelia.gallifreyslegacy.compat.portal.cirrus;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Gates the Cirrus time-transition mixins on Cirrus being present.
 */
public final class CirrusTransitionMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * The id "cirrus" here matches ModIds.CIRRUS, so keep the two equal.
     */
    public CirrusTransitionMixinPlugin() {
        super("Cirrus time-transition convergence", "cirrus");
    }
}
