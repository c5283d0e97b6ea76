// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag for the client (never sent here).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private ClientboundBlockEntityDataPacket(BlockPos pos) { this.pos = pos; }
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) { return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos()); }
}
