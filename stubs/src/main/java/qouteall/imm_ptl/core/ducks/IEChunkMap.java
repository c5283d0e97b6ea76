// Stand-in for Immersive Portals' IEChunkMap duck (mixed into ChunkMap by IP).
package qouteall.imm_ptl.core.ducks;

public interface IEChunkMap {
    void ip_onDimensionRemove();
}
