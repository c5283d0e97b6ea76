/*
 * Collects the portals the client renders and reports them to the server. Portal passes feed
 * notePortalPass, which keeps one entry per portal UUID at its shallowest layer. tick turns that
 * collection into a sorted list of entries, clears it and sends the list. After a quiet spell,
 * tick sends a single empty report. All state is static and is reset whenever the client has no
 * level, player or connection.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.client;

import com.garnelia.gallifreyslegacy.client.ScannerFullscreenClient;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.RenderedPortalReportPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;

public final class RenderedPortalReporter {
    private static final int MIN_SEND_INTERVAL_TICKS = 1;
    /**
     * Counts consecutive empty ticks, but only while the last report sent was non-empty. When the
     * count reaches this value, an empty report is sent.
     */
    private static final int EMPTY_AFTER_TICKS = 60;
    private static final int MAX_VIEW_CHUNKS = 32;

    private static final Map<UUID, Seen> SEEN_THIS_TICK = new HashMap<>();
    private static List<RenderedPortalReportPayload.Entry> lastSent = List.of();
    private static int ticksSinceSend = 0;
    private static int emptyTicks = 0;

    private RenderedPortalReporter() {
    }

    public static void notePortalPass(Portal portal, int layer) {
        if (portal == null || portal instanceof Mirror || portal.level() == null) {
            return;
        }
        // The fullscreen scanner portal stands in for the portal it mirrors.
        if ("fullscreen-scanner".equals(portal.portalTag)) {
            Portal source = ScannerFullscreenClient.sourcePortal();
            if (source == null || source.isRemoved() || source.level() == null) {
                return;
            }
            portal = source;
        }
        // A portal seen in several passes keeps its lowest layer: seen at layer 2 and then at
        // layer 1, the entry holds layer 1.
        SEEN_THIS_TICK.merge(portal.getUUID(), new Seen(portal, layer),
                (current, candidate) -> current.layer() <= candidate.layer() ? current : candidate);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no world or connection, all state is dropped, so a new session starts with no
        // pending portals and no send history.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            SEEN_THIS_TICK.clear();
            lastSent = List.of();
            ticksSinceSend = 0;
            emptyTicks = 0;
            return;
        }
        ticksSinceSend++;

        List<RenderedPortalReportPayload.Entry> report = new ArrayList<>(SEEN_THIS_TICK.size());
        for (Seen seen : SEEN_THIS_TICK.values()) {
            Portal portal = seen.portal();
            // Portals that were removed or became invalid after they were seen are left out of the
            // report.
            if (portal.isRemoved() || !portal.isPortalValid()) {
                continue;
            }
            report.add(new RenderedPortalReportPayload.Entry(
                    portal.level().dimension(),
                    portal.getUUID(),
                    wantedRadius(mc),
                    Math.min(seen.layer(), 127)));
        }
        SEEN_THIS_TICK.clear();
        // Sorting by portal UUID gives the report a fixed order that does not depend on HashMap
        // iteration.
        report.sort(Comparator.comparing(RenderedPortalReportPayload.Entry::portalId));

        if (report.isEmpty()) {
            // Because of the short-circuit, emptyTicks only advances while lastSent is non-empty.
            // On the 60th such tick, one empty report goes out and lastSent is cleared, so no
            // further empty reports follow until portals show up again.
            if (!lastSent.isEmpty() && ++emptyTicks >= EMPTY_AFTER_TICKS) {
                lastSent = List.of();
                ticksSinceSend = 0;
                PacketDistributor.sendToServer(new RenderedPortalReportPayload(List.of()));
            }
            return;
        }

        emptyTicks = 0;
        if (ticksSinceSend < MIN_SEND_INTERVAL_TICKS) {
            return;
        }

        lastSent = List.copyOf(report);
        ticksSinceSend = 0;
        PacketDistributor.sendToServer(new RenderedPortalReportPayload(lastSent));
    }

    /**
     * Clamps the client's render distance into 4..32 chunks: 2 gives 4, 12 gives 12 and 48 gives
     * 32.
     */
    private static int wantedRadius(Minecraft mc) {
        int renderDistance = mc.options.renderDistance().get();
        return Math.max(4, Math.min(MAX_VIEW_CHUNKS, renderDistance));
    }

    private record Seen(Portal portal, int layer) {
    }
}
