/*
 * Registers five item data component types: key credential, key link, key material, keyring
 * contents and artron charge. Each one is saved with its stack through the type's CODEC and sent
 * to clients through its STREAM_CODEC. The holders resolve only once register has attached
 * COMPONENTS to the mod bus.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.access.ArtronCharge;
import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeyLink;
import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyringContents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    /**
     * createDataComponents yields a register whose registerComponentType takes a builder callback
     * instead of a finished type.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "gallifreys_legacy");

    /**
     * persistent sets the codec used when a stack carrying this component is saved and loaded.
     * networkSynchronized sets the codec used to send it to clients, and every entry below sets
     * both the same way.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<KeyCredential>>
            KEY_CREDENTIAL = COMPONENTS.registerComponentType("key_credential",
            builder -> builder
                    .persistent(KeyCredential.CODEC)
                    .networkSynchronized(KeyCredential.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<KeyLink>>
            KEY_LINK = COMPONENTS.registerComponentType("key_link",
            builder -> builder
                    .persistent(KeyLink.CODEC)
                    .networkSynchronized(KeyLink.STREAM_CODEC));

    /** The key's metal and copper stage. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<KeyMaterial>>
            KEY_MATERIAL = COMPONENTS.registerComponentType("key_material",
            builder -> builder
                    .persistent(KeyMaterial.CODEC)
                    .networkSynchronized(KeyMaterial.STREAM_CODEC));

    /** The keys held by a keyring. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<KeyringContents>>
            KEYRING = COMPONENTS.registerComponentType("keyring",
            builder -> builder
                    .persistent(KeyringContents.CODEC)
                    .networkSynchronized(KeyringContents.STREAM_CODEC));

    /** Artron charge state of a capacitor. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArtronCharge>>
            ARTRON_CHARGE = COMPONENTS.registerComponentType("artron_charge",
            builder -> builder
                    .persistent(ArtronCharge.CODEC)
                    .networkSynchronized(ArtronCharge.STREAM_CODEC));

    /**
     * This must run during mod setup, before any stack carrying these components is built or read,
     * because the holders resolve only after registration.
     */
    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }

    private ModDataComponents() {}
}
