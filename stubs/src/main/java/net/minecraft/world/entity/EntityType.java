// Stand-in for Minecraft's EntityType: how to make an entity, its category and size (ITEM is registered as minecraft:item).
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>((t, l) -> null, MobCategory.MISC, EntityDimensions.scalable(0.6F, 1.8F));
    /**
     * Only ITEM is registered in this stub's static block, while Minecraft registers every entity
     * type.
     */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, EntityDimensions.scalable(0.25F, 0.25F));
    static { net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, "item", ITEM); }
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory; this.category = category; this.dimensions = dimensions;
    }
    public T create(Level level) { return factory.create(this, level); }
    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    /** Makes the entity named by the tag's "id", loads it from the tag and hands it to {@code onLoad}. */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> onLoad) {
        // Unlike Minecraft's, this does not load riders from the tag's "Passengers" list; a
        // missing or unknown id gives null.
        Entity e = byString(tag.getString("id")).map(t -> (Entity) t.create(level)).orElse(null);
        if (e == null) return null;
        e.load(tag);
        return onLoad.apply(e);
    }
    public EntityDimensions getDimensions() { return dimensions; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        /**
         * clientTrackingRange, updateInterval, noSummon and noSave ignore their arguments in this
         * stub, while in Minecraft they set the built type's tracking range, update interval and
         * summon and save flags.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> noSave() { return this; }
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, dimensions); }
    }
}
