/*
 * Carries one console-screen interaction from client to server and applies it there. The codec
 * writes the TARDIS id, panel byte, action name and argument in a fixed order, and read consumes
 * them in that same order. On the server, the handler drops the packet if the sender is not a
 * server player, if the TARDIS id is unknown, or if the player is neither authorized on that
 * TARDIS nor at permission level 2. Otherwise it routes the action to ConsoleMonitor as a close, a
 * panel switch or a general action. A general action sends a fresh console snapshot only when
 * ConsoleMonitor reports success.
 */
package com.garnelia.gallifreyslegacy.network.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: single button press / interaction from the console screen.
 */
public record ConsoleActionPayload(
        UUID tardisId,
        byte panel,
        String action,
        String arg
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConsoleActionPayload> TYPE =
            new CustomPacketPayload.Type<>(TardisMod.id("console_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConsoleActionPayload> STREAM_CODEC =
            StreamCodec.of(ConsoleActionPayload::write, ConsoleActionPayload::read);

    public static ConsoleActionPayload read(RegistryFriendlyByteBuf buf) {
        // Field order must match write. The action is capped at 64 characters and the argument at
        // 256, and readUtf fails the decode on anything longer.
        return new ConsoleActionPayload(buf.readUUID(), buf.readByte(), buf.readUtf(64), buf.readUtf(256));
    }

    public static void write(RegistryFriendlyByteBuf buf, ConsoleActionPayload p) {
        buf.writeUUID(p.tardisId());
        buf.writeByte(p.panel());
        buf.writeUtf(p.action(), 64);
        // A null argument goes over the wire as an empty string, so the decoded payload on the
        // server never holds null here.
        buf.writeUtf(p.arg() == null ? "" : p.arg(), 256);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Server-side handler. */
    public static void handleServer(ConsoleActionPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main server thread instead of the network thread,
        // because the body reads TARDIS data and calls into ConsoleMonitor.
        context.enqueueWork(() -> {
            Player sender = context.player();
            if (!(sender instanceof ServerPlayer player)) return;
            MinecraftServer server = player.server;
            ConsolePanel panel = ConsolePanel.byOrdinal(payload.panel());
            TardisData data = ApiInternals.data(server, payload.tardisId());
            if (data == null) return;
            // Being authorized on the TARDIS or having operator level 2 is enough to pass. Anyone
            // else is ignored silently, with no reply.
            if (!data.isAuthorized(player.getUUID()) && !player.hasPermissions(2)) return;
            if ("console_close".equals(payload.action())) {
                ConsoleMonitor.markClosed(player.getUUID());
                return;
            }
            if ("open_panel".equals(payload.action())) {
                ConsolePanel target = panel;
                // A non-blank argument names the panel by id and overrides the panel byte. For
                // example, arg "x" resolves through ConsolePanel.byId("x"), while a blank argument
                // keeps the panel the client sent.
                if (payload.arg() != null && !payload.arg().isBlank()) {
                    target = ConsolePanel.byId(payload.arg());
                }
                ConsoleMonitor.selectPanel(payload.tardisId(), target);
                ConsoleMonitor.syncOpen(server, player, data, target);
                return;
            }
            boolean ok = ConsoleMonitor.handleAction(server, player, payload.tardisId(), panel, payload.action(), payload.arg());
            // A false result sends nothing back, so the client keeps showing its current snapshot.
            if (!ok) return;
            ConsoleMonitor.syncOpen(server, player, data, panel);
        });
    }
}
