package com.garnelia.gallifreyslegacy.internal;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Internal-only accessors used to wrap/unwrap live TARDIS state. <strong>Never call these
 * from addon code</strong> — they are {@code @ApiStatus.Internal}.
 */
@ApiStatus.Internal
public final class ApiInternals {

    private ApiInternals() {}

    /** Look up the live {@link TardisData} for an id, or {@code null} if it does not exist. */
    @Nullable
    public static TardisData data(MinecraftServer server, UUID id) {
        // All TARDIS records live in the overworld's saved data, whatever dimension the TARDIS is
        // in.
        return TardisSavedData.get(server.overworld()).get(id).orElse(null);
    }

    /** Extract the live {@link TardisData} backing a handle, or {@code null} if it wraps none. */
    @Nullable
    public static TardisData data(TardisHandle handle) {
        // A handle from any other TardisHandle implementation yields null.
        return handle instanceof TardisHandleImpl impl ? impl.data() : null;
    }

    /** Wrap a live {@link TardisData} in a read-only handle. */
    public static TardisHandle wrap(TardisData data) {
        return new TardisHandleImpl(data);
    }

    /** Mark the overworld {@link TardisSavedData} dirty. */
    public static void markDirty(MinecraftServer server) {
        // Changes made through data(...) are only persisted once the saved data is marked dirty.
        TardisSavedData.get(server.overworld()).setDirty();
    }

    public static TardisSavedData saved(MinecraftServer server) {
        return TardisSavedData.get(server.overworld());
    }
}
