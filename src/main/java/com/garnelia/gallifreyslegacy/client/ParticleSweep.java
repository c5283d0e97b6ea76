package com.garnelia.gallifreyslegacy.client;

/**
 * Hook interface for a sweep over the live particles.
 */
public interface ParticleSweep {

    /**
     * Mod-prefixed name avoids clashing with methods of the implementing class.
     */
    void gallifreyslegacy$sweep();
}
