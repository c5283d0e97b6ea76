// Stand-in for Immersive Portals' PerformanceLevel.
package qouteall.imm_ptl.core.chunk_loading;

public enum PerformanceLevel {
    good, medium, bad
}
