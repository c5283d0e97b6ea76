// Stand-in for Minecraft's DamageSources: builds sources of the vanilla damage types, their holders taken from the
// DAMAGE_TYPE registry (so their tags hold); a level without registries gets keyed, untagged holders.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    private Holder<DamageType> type(String id) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        // Only in this stub: with no registries, each call makes a fresh holder and DamageType
        // that carry no tags. Minecraft always looks the type up in the registry.
        if (registries == null) return new Holder.Reference<>(key, new DamageType(id, 0.1F));
        return registries.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
    }
    private DamageSource source(String id, Entity direct, Entity causing) { return new DamageSource(type(id), direct, causing); }

    /**
     * Builds a new source on each call, where Minecraft returns one generic source that its
     * constructor builds and caches.
     */
    public DamageSource generic() { return source("generic", null, null); }
    public DamageSource playerAttack(Player player) { return source("player_attack", player, player); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source("arrow", arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return source("trident", trident, owner); }
    public DamageSource fireworks(FireworkRocketEntity rocket, Entity owner) { return source("fireworks", rocket, owner); }
    public DamageSource fireball(Fireball fireball, Entity owner) { return source(owner == null ? "unattributed_fireball" : "fireball", fireball, owner); }
    public DamageSource thrown(Entity projectile, Entity owner) { return source("thrown", projectile, owner); }
    public DamageSource mobProjectile(Projectile projectile, LivingEntity owner) { return source("mob_projectile", projectile, owner); }
}
