/*
 * Lists the built-in door, flight and ambient sound slots, each holding a lowercase file token and
 * a category. The token also forms the translation key for the slot's display name.
 */
package com.garnelia.gallifreyslegacy.api.audio;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Built-in flight / door / ambient sound slots.
 */
public enum TardisAudioSlot {
    OPEN("open", Category.DOORS),
    CLOSE("close", Category.DOORS),
    LOCKED("locked", Category.DOORS),
    LOCK("lock", Category.DOORS),
    UNLOCK("unlock", Category.DOORS),
    REJECT("reject", Category.DOORS),
    TAKEOFF("takeoff", Category.FLIGHT),
    FLIGHT("flight", Category.FLIGHT),
    LAND("land", Category.FLIGHT),
    HUM("hum", Category.AMBIENT),
    CRASH("crash", Category.FLIGHT);

    public enum Category {
        DOORS,
        FLIGHT,
        AMBIENT,
        /**
         * No constant here uses CONSOLE, though ofCustom accepts any category.
         */
        CONSOLE
    }

    private final String fileSlot;
    private final Category category;

    TardisAudioSlot(String fileSlot, Category category) {
        this.fileSlot = fileSlot;
        this.category = category;
    }

    /** Lowercase id of this slot. */
    public String fileSlot() {
        return fileSlot;
    }

    public Category category() {
        return category;
    }

    public Component displayName() {
        // For HUM the key ends in ".slot.hum".
        return Component.translatable("gallifreys_legacy.console.gui.audio.slot." + fileSlot);
    }

    @Nullable
    public static TardisAudioSlot byId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        for (TardisAudioSlot s : values()) {
            if (s.fileSlot.equalsIgnoreCase(id) || s.name().equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }
}
