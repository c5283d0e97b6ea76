/*
 * Exposes one ship's sound settings. Per-slot pack choices, per-category volumes and the takeoff
 * and landing sound roots are read from the ship's handle. Each change runs inside
 * SessionGate.calling with the caller's source and is applied by TardisAudioApi for this ship's
 * server and id.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import net.minecraft.resources.ResourceLocation;

final class LiveAudio implements Tardis.Audio {

    private final LiveTardis ship;

    LiveAudio(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public String choice(TardisAudioSlot slot) {
        return ship.handle().audioChoice(slot);
    }

    @Override
    public Outcome<java.lang.Void> setChoice(TardisAudioSlot slot, String pack, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisAudioApi.setChoice(ship.server, ship.id(), slot, pack)));
    }

    @Override
    public Outcome<java.lang.Void> setAll(String pack, ActionSource source) {
        // Applies one pack to every slot in a single API call, with no slot argument, instead of
        // calling setChoice once per slot.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisAudioApi.setAllChoices(ship.server, ship.id(), pack)));
    }

    @Override
    public float volume(TardisAudioSlot.Category category) {
        return ship.handle().audioVolume(category);
    }

    @Override
    public Outcome<java.lang.Void> setVolume(TardisAudioSlot.Category category, float volume, ActionSource source) {
        // The volume is forwarded unchanged; this class does no range check of its own.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisAudioApi.setVolume(ship.server, ship.id(), category, volume)));
    }

    @Override
    public ResourceLocation takeoffRoot() {
        return ship.handle().flightSoundRoot();
    }

    @Override
    public ResourceLocation landRoot() {
        return ship.handle().landSoundRoot();
    }
}
