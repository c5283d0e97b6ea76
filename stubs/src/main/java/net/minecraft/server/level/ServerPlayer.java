// Stand-in for Minecraft's ServerPlayer: a Player on the server (position, level, inventory and attachments are
// kept by the world classes); prints the system messages it is sent, and moves between levels on teleportTo (posting the dimension-change events).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /** Every message this player was sent, in order. */
    public final java.util.List<Component> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The message is recorded and printed, with overlay ignored, rather than sent to a client as
     * in Minecraft.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        received.add(message);
        System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /**
     * Plays nothing here, while Minecraft's ServerPlayer sends the sound to that player's client.
     */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    /** Moves the player into {@code level} at the given place. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = level() != level ? serverLevel() : null;
        if (from != null) {
            if (!net.neoforged.neoforge.common.CommonHooks.onTravelToDimension(this, level.dimension())) return;
            setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
            level().getAllEntities();
            unsetRemoved();
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        if (from != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(),
                getGameProfile().getName(), getDisplayName(), server, this);
    }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
