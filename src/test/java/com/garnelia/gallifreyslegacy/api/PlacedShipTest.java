package com.garnelia.gallifreyslegacy.api;

import com.garnelia.gallifreyslegacy.console.TestShip;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Base of the API tests that each run on a freshly placed TARDIS ({@link TestShip}), closed after the test. */
abstract class PlacedShipTest {
    @TempDir
    Path world;
    TestShip t;

    @BeforeEach
    void place() throws Exception {
        t = TestShip.place(world);
    }

    @AfterEach
    void close() {
        t.close();
    }
}
