package com.garnelia.gallifreyslegacy.registry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry-level backward compatibility for worlds saved under the old mod id.
 *
 * <p>The mod id was {@code tardismod}. Each entry of a {@link DeferredRegister}
 * gets an alias from its {@code tardismod:}-namespaced id to its current id, so
 * saved data that still uses the old ids resolves to the current entries.</p>
 *
 * <p>One call per {@code DeferredRegister}, inside {@code ModX.register()} next
 * to the register's own {@code register(bus)} call.</p>
 */
public final class LegacyAliases {
    /** The old mod id, as used in id-based save data. */
    public static final String LEGACY_NAMESPACE = "tardismod";

    /** Alias every entry to its {@code tardismod:}-namespaced twin. */
    public static void addFor(DeferredRegister<?> register) {
        // Only entries already added to this register get an alias, so call this after all of its
        // holders are declared.
        for (DeferredHolder<?, ?> holder : register.getEntries()) {
            ResourceLocation current = holder.getId();
            // An entry already in the old namespace would alias to itself, so it is skipped.
            if (!LEGACY_NAMESPACE.equals(current.getNamespace())) {
                // Only the namespace changes: "gallifreys_legacy:tardis_console" gains the alias
                // "tardismod:tardis_console".
                register.addAlias(ResourceLocation.fromNamespaceAndPath(LEGACY_NAMESPACE, current.getPath()), current);
            }
        }
    }

    private LegacyAliases() {}
}
