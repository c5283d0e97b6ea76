/*
 * Lists coarse Artron power states, each serialized as a lowercase id, with byName accepting the
 * id or constant name in any case and returning null otherwise.
 */
package com.garnelia.gallifreyslegacy.api.power;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/** Coarse Artron power state. */
public enum PowerState implements StringRepresentable {
    NOMINAL("nominal"),
    LOW("low"),
    CRITICAL("critical"),
    BROWNOUT("brownout"),
    LIMP("limp"),
    /**
     * TardisPowerApi.getState reports OFFLINE when no data exists for the TARDIS, without
     * consulting PowerStateMachine.
     */
    OFFLINE("offline");

    private final String id;

    PowerState(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    @Nullable
    public static PowerState byName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (PowerState s : values()) {
            if (s.id.equalsIgnoreCase(name) || s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }
}
