package com.garnelia.gallifreyslegacy.compat.portal.immptl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * C2S half of client-driven chunk tethering: "these are the portals whose
 * other side I can see right now, with how deeply I'm staring into them".
 *
 * <p>Each entry names the portal's SOURCE location (the server resolves the
 * portal there) and the view-derived window size: how far out into the
 * destination dimension the client rendered. The server turns reports into
 * short-lived {@code ChunkLoader}s on {@code portal.getDestDim()}; the pins
 * lapse on their own if reports stop, so no explicit "unregister" message
 * is needed.</p>
 *
 * @param entries Visible-and-tethered portals; bounded by
 *                {@link #MAX_ENTRIES} on the wire
 */
public record RenderedPortalReportPayload(List<Entry> entries) implements CustomPacketPayload {

    public static final Type<RenderedPortalReportPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "rendered_portal_report"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RenderedPortalReportPayload> STREAM_CODEC =
            StreamCodec.of(RenderedPortalReportPayload::write, RenderedPortalReportPayload::read);

    /** Wire bound on one report. */
    public static final int MAX_ENTRIES = 64;

    /**
     * One visible portal: where to find it, and how much of the far space the
     * client has rendered.
     *
     * @param dimension The SOURCE dimension holding the portal
     * @param portalId  The portal's entity UUID there
     * @param radius    View-derived window in destination chunks (clamped
     *                  server-side)
     * @param layer     Recursion depth (0 = top-level): at its pin budget the
     *                  server drops the HIGHEST layer first
     */
    public record Entry(ResourceKey<Level> dimension, UUID portalId, int radius, int layer) {
    }

    private static void write(RegistryFriendlyByteBuf buf, RenderedPortalReportPayload payload) {
        // Entries past MAX_ENTRIES are dropped silently from the end of the list.
        int count = Math.min(payload.entries.size(), MAX_ENTRIES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry entry = payload.entries.get(i);
            buf.writeResourceKey(entry.dimension());
            buf.writeUUID(entry.portalId());
            // Radius and layer travel as single bytes, so only their low 8 bits are sent.
            buf.writeByte(entry.radius());
            buf.writeByte(entry.layer());
        }
    }

    private static RenderedPortalReportPayload read(RegistryFriendlyByteBuf buf) {
        // The reader applies the same cap as the writer, so both sides agree on how many entries
        // follow.
        int count = Math.min(buf.readVarInt(), MAX_ENTRIES);
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(
                    buf.readResourceKey(Registries.DIMENSION),
                    buf.readUUID(),
                    buf.readByte(),
                    buf.readByte()));
        }
        return new RenderedPortalReportPayload(entries);
    }

    @Override
    public Type<RenderedPortalReportPayload> type() {
        return TYPE;
    }
}
