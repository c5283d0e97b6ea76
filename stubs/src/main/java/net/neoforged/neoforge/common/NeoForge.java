// Stand-in for NeoForge's NeoForge class: the game event bus, a real bus that refuses mod-bus events.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType))
                    throw new IllegalArgumentException(eventType.getSimpleName() + " is an IModBusEvent, not allowed on the NeoForge bus");
            })
            .checkTypesOnDispatch()
            .build();
}
