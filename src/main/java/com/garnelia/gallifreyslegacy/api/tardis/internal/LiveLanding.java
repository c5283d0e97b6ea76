/*
 * Computes candidate landing spots for a ship's destination, ordered by which resolver found them.
 * The rematerialise resolver comes first, then a rotation-optimised spot when the destination
 * counts as subsurface, then a fragile-aware geometry rest position. A spot is skipped when its
 * position is already listed. When the dimension has no loaded level or the destination chunk
 * isn't loaded, only the programmed spot comes back unchanged. Ship state comes from the
 * package-private server and data fields of LiveTardis.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.flight.landing.RematerialiseLanding;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

final class LiveLanding implements Tardis.Landing {
    private final LiveTardis ship;

    LiveLanding(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public List<Tardis.LandingSpot> preview(WorldLocation destination) {
        // Without a dimension and position no spot can be built at all, so this returns an empty
        // list rather than a programmed spot.
        if (destination.dimension() == null || destination.pos() == null) {
            return List.of();
        }
        Tardis.LandingSpot programmed = new Tardis.LandingSpot(
                destination.dimension(),
                destination.pos(),
                destination.facing(),
                destination.diagonal());
        // getLevel gives null for a dimension key the server has no level for; the caller then
        // gets back exactly what it asked for, unresolved.
        ServerLevel level = ship.server.getLevel(destination.dimension());
        if (level == null) {
            return List.of(programmed);
        }
        // Only scan the landing stack once the destination chunk is loaded;
        // until then the programmed spot is the only answer.
        int chunkX = destination.pos().getX() >> 4;
        // The arithmetic shift floors toward negative infinity, so block coordinate -1 falls in
        // chunk -1 and 33 in chunk 2.
        int chunkZ = destination.pos().getZ() >> 4;
        if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
            return List.of(programmed);
        }
        // A negative programmed facing means none was set, so the exterior's current facing is
        // used instead. The diagonal flag on the next line is chosen by the same test, so the two
        // always come from the same place.
        int facingBits = destination.facing() >= 0 ? destination.facing() : ship.data.exteriorFacing();
        Direction facing = Direction.from2DDataValue(facingBits);
        boolean diagonal = destination.facing() >= 0 ? destination.diagonal() : ship.data.exteriorDiagonal();
        List<Tardis.LandingSpot> ranked = new ArrayList<>();
        // A null result adds nothing; the later resolvers can still fill the list.
        TardisLandingSafety.LandingSpot resolved = RematerialiseLanding.resolve(
                level,
                destination.pos(),
                ship.data.exteriorType(),
                facing,
                diagonal,
                destination.perpStep(),
                destination.depthStep());
        if (resolved != null) {
            ranked.add(new Tardis.LandingSpot(
                    destination.dimension(),
                    resolved.pos(),
                    resolved.facing().get2DDataValue(),
                    resolved.diagonal()));
        }
        if (TardisLandingSafety.isSubsurfaceDestination(level, destination.pos())) {
            TardisLandingSafety.LandingSpot rotated = TardisLandingSafety.optimizeRotationAt(
                    level,
                    destination.pos(),
                    ship.data.exteriorType(),
                    facing,
                    diagonal,
                    true,
                    false);
            addSpot(ranked, destination.dimension(), rotated);
        }
        // This spot keeps the facing bits chosen above rather than a resolved facing, and is added
        // only if no earlier spot sits at the same position.
        BlockPos geometry = TardisExteriorShapes.landingRestPosFragileAware(level, destination.pos());
        if (geometry != null && ranked.stream().noneMatch(spot -> spot.pos().equals(geometry))) {
            ranked.add(new Tardis.LandingSpot(destination.dimension(), geometry, facingBits, diagonal));
        }
        // If every resolver came up empty, the programmed spot is still returned; otherwise the
        // copy is unmodifiable.
        return ranked.isEmpty() ? List.of(programmed) : List.copyOf(ranked);
    }

    /**
     * Deduplicates by position only, so a second spot at the same block with a different facing is
     * dropped and the first one found wins.
     */
    private static void addSpot(List<Tardis.LandingSpot> ranked, ResourceKey<Level> dimension, TardisLandingSafety.LandingSpot spot) {
        if (spot == null) {
            return;
        }
        if (ranked.stream().anyMatch(existing -> existing.pos().equals(spot.pos()))) {
            return;
        }
        ranked.add(new Tardis.LandingSpot(
                dimension,
                spot.pos(),
                spot.facing().get2DDataValue(),
                spot.diagonal()));
    }
}
