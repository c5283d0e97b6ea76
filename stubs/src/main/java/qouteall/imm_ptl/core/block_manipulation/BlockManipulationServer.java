// Stand-in for Immersive Portals' BlockManipulationServer: the cross-portal interaction event and redirect context.
package qouteall.imm_ptl.core.block_manipulation;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import net.neoforged.bus.api.Event;

public class BlockManipulationServer {
    public static final ThreadLocal<Context> REDIRECT_CONTEXT = new ThreadLocal<>();

    public record Context(ServerLevel world, BlockHitResult blockHitResult) {
    }

    /** Block-breaking actions (start, abort, stop destroying a block). */
    public static boolean isAttackingAction(ServerboundPlayerActionPacket.Action action) {
        String name = action.name();
        return name.equals("START_DESTROY_BLOCK") || name.equals("ABORT_DESTROY_BLOCK") || name.equals("STOP_DESTROY_BLOCK");
    }

    /** Posted to ask whether a player may act on blocks through a portal; listeners set canDo. */
    public static class CrossPortalInteractionEvent extends Event {
        public final Player player;
        private boolean canDo;

        public CrossPortalInteractionEvent(Player player) {
            this.player = player;
        }

        public boolean canDo() {
            return canDo;
        }

        public void setCanDo(boolean canDo) {
            this.canDo = canDo;
        }
    }
}
