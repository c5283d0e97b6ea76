// Stand-in for Immersive Portals' ClientTeleportationManager (teleporting does nothing here).
package qouteall.imm_ptl.core.teleportation;

public class ClientTeleportationManager {
}
