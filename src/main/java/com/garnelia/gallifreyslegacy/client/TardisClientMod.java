/*
 * Registers five flight key mappings and, once client setup runs, installs the audio slot scan and
 * a control mark provider under the flight_dance id. Both handlers are static methods on the mod
 * event bus and subscribe only on the client distribution.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.client.ClientHooks;
import com.garnelia.gallifreyslegacy.client.sound.TardisAudioSlotClientScan;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "gallifreys_legacy", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TardisClientMod {
    private TardisClientMod() {
    }

    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        // Key mappings are only accepted during this registration event, so all five must be added
        // here.
        event.register(RealWorldFlightClient.TOGGLE);
        event.register(RealWorldFlightClient.DOORS);
        event.register(RealWorldFlightClient.ANTIGRAV);
        event.register(RealWorldFlightClient.SPIN);
        event.register(RealWorldFlightClient.CLOAK);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        TardisAudioSlotClientScan.install();
        // The provider's one-argument lookup always yields no mark.
        ClientHooks.registerMark(TardisMod.id("flight_dance"), new ClientHooks.ControlMarkProvider() {
            @Override
            public Mark mark(String control) {
                return null;
            }

            @Override
            public Mark mark(String control, int danceMark, int rgb, boolean highlighted) {
                // A dance mark of zero or below gives no mark, while 3 gives a Mark carrying the
                // given colour and highlight flag.
                if (danceMark <= 0) {
                    return null;
                }
                return new Mark(rgb, highlighted, false);
            }
        });
    }
}
