package com.garnelia.gallifreyslegacy.host;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Stops a test's server when the test ends, while its world folder still exists (registered for every test). */
public final class StopServerAfterEach implements AfterEachCallback {
    @Override
    public void afterEach(ExtensionContext context) {
        GameHost.stopRunning();
    }
}
