// Stand-in for Minecraft's ProjectileUtil: the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    public static EntityHitResult getEntityHitResult(Level level, Entity source, Vec3 from, Vec3 to, AABB search, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity e : level.getEntities(source, search, filter)) {
            var hit = e.getBoundingBox().inflate(inflate).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) { best = from.distanceToSqr(hit.get()); result = new EntityHitResult(e, hit.get()); }
        }
        return result;
    }
}
