// Stand-in for Immersive Portals' ServerTeleportationManager (teleporting does nothing here).
package qouteall.imm_ptl.core.teleportation;

public class ServerTeleportationManager {
}
