// Stand-in for Immersive Portals' BlockManipulationClient.
package qouteall.imm_ptl.core.block_manipulation;

public class BlockManipulationClient {
}
