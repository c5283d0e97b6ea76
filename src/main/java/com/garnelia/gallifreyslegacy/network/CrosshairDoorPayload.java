package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a main-hand right-click on empty air, for the crosshair door toggle.
 */
public record CrosshairDoorPayload() implements CustomPacketPayload {

    /**
     * Shared singleton. The unit codec writes no bytes and decodes every packet to this instance.
     */
    public static final CrosshairDoorPayload INSTANCE = new CrosshairDoorPayload();

    public static final Type<CrosshairDoorPayload> TYPE =
            new Type<>(TardisMod.id("crosshair_door"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CrosshairDoorPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The packet carries no data: the server reads the sender's held item and look itself. The
     * exterior door is tried before the interior doorway, and a non-ServerPlayer sender is ignored.
     */
    public static void handleServer(CrosshairDoorPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var exterior = TardisExteriorBlock.tryUseExteriorDoorFromCrosshair(player.level(), player);
                if (exterior.consumesAction()) return;
                TardisInteriorDoorBlock.tryUseDoorwayFromCrosshair(player.level(), player);
            }
        });
    }
}
