// Stand-in for NeoForge's RegisterKeyMappingsEvent: keeps the key mappings mods register.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    /**
     * Only listed; NeoForge appends it to Options.keyMappings.
     */
    public void register(KeyMapping key) { keyMappings.add(key); }

    public List<KeyMapping> getKeyMappings() { return keyMappings; }
}
