// Stand-in for Minecraft's EntityTypeTest: a typed filter over entities.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
}
