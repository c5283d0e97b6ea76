// Stand-in for Immersive Portals' IntBox (q_misc_util): an inclusive block box.
package qouteall.q_misc_util.my_util;

import net.minecraft.core.BlockPos;

public record IntBox(BlockPos l, BlockPos h) {
}
