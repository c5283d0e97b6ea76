// Stand-in for GeckoLib's GeoCube: a baked cube's quads, pivot and rotation (radians).
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {
}
