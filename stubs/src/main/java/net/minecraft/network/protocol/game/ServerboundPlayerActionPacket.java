// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player's dig/drop action at a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    private final Action action;
    private final BlockPos pos;
    private final int sequence;
    /**
     * The direction argument is dropped, and neither the direction nor the sequence can be read
     * back, unlike the game's packet, which has getters for both.
     */
    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) { this.action = action; this.pos = pos; this.sequence = sequence; }
    public Action getAction() { return action; }
    public BlockPos getPos() { return pos; }
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND }
}
