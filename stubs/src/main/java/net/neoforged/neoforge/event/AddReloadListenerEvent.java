// Stand-in for NeoForge's AddReloadListenerEvent: collects the server data reload listeners mods add.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives only registry access; NeoForge's event also gives the server resources and the condition
 * context.
 */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final RegistryAccess registryAccess;

    public AddReloadListenerEvent(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }

    public RegistryAccess getRegistryAccess() { return registryAccess; }
}
