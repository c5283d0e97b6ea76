/*
 * Carries the two phases of a TARDIS audio change as event payloads. Pre is posted before the
 * change commits and lets listeners cancel it or replace the target choice and volume. Post is
 * immutable and reports what committed. Both phases normalise their input the same way, so
 * listeners see an empty string rather than null for choices, and a trimmed, lower-cased cue id or
 * null. Each phase has a convenience constructor that derives the cue id from the slot, and a full
 * constructor that takes it explicitly.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * A TARDIS audio choice or category volume is about to change / has changed.
 * Pre cancellable; mutate toChoice / toVolume. Post after commit.
 */
public final class TardisAudioChangedEvent {
    private TardisAudioChangedEvent() {}

    /**
     * Tag for the change; slot and volume category are nullable, so a listener should check the
     * kind before relying on them.
     */
    public enum Kind { SLOT_CHOICE, APPLY_ALL, VOLUME }

    public static final class Pre extends TardisCancellableEvent {
        private final Kind kind;
        @Nullable private final TardisAudioSlot slot;
        @Nullable private final String cueId;
        @Nullable private final TardisAudioSlot.Category volumeCategory;
        private final String fromChoice;
        /**
         * Non-final, unlike fromChoice, so listeners can redirect the change through setToChoice
         * before it commits.
         */
        private String toChoice;
        private final float fromVolume;
        private float toVolume;

        public Pre(MinecraftServer server, TardisHandle tardis, Kind kind,
                   @Nullable TardisAudioSlot slot, @Nullable TardisAudioSlot.Category volumeCategory,
                   String fromChoice, String toChoice, float fromVolume, float toVolume) {
            // Derives the cue id from slot.fileSlot(), or null when no slot is given, then defers
            // to the full constructor, where that id is normalised.
            this(server, tardis, kind, slot, slot != null ? slot.fileSlot() : null,
                    volumeCategory, fromChoice, toChoice, fromVolume, toVolume);
        }

        public Pre(MinecraftServer server, TardisHandle tardis, Kind kind,
                   @Nullable TardisAudioSlot slot, @Nullable String cueId,
                   @Nullable TardisAudioSlot.Category volumeCategory,
                   String fromChoice, String toChoice, float fromVolume, float toVolume) {
            super(server, tardis);
            this.kind = kind;
            this.slot = slot;
            // Null or blank ids become null; others are trimmed and lower-cased in the root
            // locale, so " Hum_A " becomes "hum_a".
            this.cueId = cueId == null || cueId.isBlank() ? null : cueId.trim().toLowerCase(Locale.ROOT);
            this.volumeCategory = volumeCategory;
            // Null choices are stored as empty strings, so neither choice getter returns null.
            this.fromChoice = fromChoice == null ? "" : fromChoice;
            this.toChoice = toChoice == null ? "" : toChoice;
            this.fromVolume = fromVolume;
            this.toVolume = toVolume;
        }

        public Kind getKind() { return kind; }
        @Nullable public TardisAudioSlot getSlot() { return slot; }
        @Nullable public String getCueId() { return cueId; }
        @Nullable public TardisAudioSlot.Category getVolumeCategory() { return volumeCategory; }
        public String getFromChoice() { return fromChoice; }
        public String getToChoice() { return toChoice; }
        /**
         * Applies the constructor's null-to-empty rule, keeping getToChoice non-null after a
         * listener edits it.
         */
        public void setToChoice(String toChoice) {
            this.toChoice = toChoice == null ? "" : toChoice;
        }
        public float getFromVolume() { return fromVolume; }
        public float getToVolume() { return toVolume; }
        public void setToVolume(float toVolume) { this.toVolume = toVolume; }
    }

    public static final class Post extends TardisEvent {
        private final Kind kind;
        @Nullable private final TardisAudioSlot slot;
        @Nullable private final String cueId;
        @Nullable private final TardisAudioSlot.Category volumeCategory;
        private final String fromChoice;
        private final String toChoice;
        private final float fromVolume;
        private final float toVolume;

        public Post(MinecraftServer server, TardisHandle tardis, Kind kind,
                    @Nullable TardisAudioSlot slot, @Nullable TardisAudioSlot.Category volumeCategory,
                    String fromChoice, String toChoice, float fromVolume, float toVolume) {
            // Same derivation as the Pre convenience constructor, so a Post built from the same
            // slot carries the same cue id.
            this(server, tardis, kind, slot, slot != null ? slot.fileSlot() : null,
                    volumeCategory, fromChoice, toChoice, fromVolume, toVolume);
        }

        public Post(MinecraftServer server, TardisHandle tardis, Kind kind,
                    @Nullable TardisAudioSlot slot, @Nullable String cueId,
                    @Nullable TardisAudioSlot.Category volumeCategory,
                    String fromChoice, String toChoice, float fromVolume, float toVolume) {
            super(server, tardis);
            this.kind = kind;
            this.slot = slot;
            // Same normalisation as Pre, so cue ids from both phases compare equal.
            this.cueId = cueId == null || cueId.isBlank() ? null : cueId.trim().toLowerCase(Locale.ROOT);
            this.volumeCategory = volumeCategory;
            this.fromChoice = fromChoice == null ? "" : fromChoice;
            this.toChoice = toChoice == null ? "" : toChoice;
            this.fromVolume = fromVolume;
            this.toVolume = toVolume;
        }

        public Kind getKind() { return kind; }
        @Nullable public TardisAudioSlot getSlot() { return slot; }
        @Nullable public String getCueId() { return cueId; }
        @Nullable public TardisAudioSlot.Category getVolumeCategory() { return volumeCategory; }
        public String getFromChoice() { return fromChoice; }
        public String getToChoice() { return toChoice; }
        public float getFromVolume() { return fromVolume; }
        public float getToVolume() { return toVolume; }
    }
}
