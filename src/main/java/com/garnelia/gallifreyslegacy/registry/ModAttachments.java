package com.garnelia.gallifreyslegacy.registry;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-player attachments.
 *
 * <p>{@link #OWNED_TARDIS} holds the UUID of the player's claimed TARDIS. It is
 * persisted on the player and copied across death ({@code copyOnDeath}).</p>
 */
public final class ModAttachments {
    /**
     * "No TARDIS claimed" sentinel. The all-zero UUID can never be a real
     * {@link UUID#randomUUID()}, whose version/variant bits are always set.
     */
    public static final UUID EMPTY_UUID = new UUID(0L, 0L);

    /**
     * With this namespace the attachment id is gallifreys_legacy:owned_tardis, which is the target
     * of the tardismod alias.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "gallifreys_legacy");

    /** The player's claimed TARDIS UUID, or {@link #EMPTY_UUID}. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<UUID>> OWNED_TARDIS =
            ATTACHMENTS.register("owned_tardis", () -> AttachmentType
                    .builder(() -> EMPTY_UUID)
                    .serialize(UUIDUtil.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Players with no saved value read EMPTY_UUID through the builder's default supplier. Aliases
     * are added before the register is hooked to the bus.
     */
    public static void register(IEventBus modBus) {
        // Data saved under `tardismod:owned_tardis` resolves to
        // `gallifreys_legacy:owned_tardis`.
        LegacyAliases.addFor(ATTACHMENTS);
        ATTACHMENTS.register(modBus);
    }

    private ModAttachments() {}
}
