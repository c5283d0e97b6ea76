package com.garnelia.gallifreyslegacy.hull;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Classifies an incoming hit by the source item, the damage type and the entity type, using tags first
 * and falling back to wording in registry paths, so gun mods are recognised without naming them.
 */
public final class HullStrike {
    /**
     * Only static helpers; no instances.
     */
    private HullStrike() {}

    /** Damage type tags that force a classification; data packs can add entries to them. */
    public static final TagKey<DamageType> MELEE = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "hull_melee"));
    public static final TagKey<DamageType> PROJECTILE = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "hull_projectile"));
    public static final TagKey<DamageType> EXPLOSION = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "hull_explosion"));

    /**
     * Items in either common gun tag count as guns.
     */
    private static final TagKey<Item> GUNS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "guns"));
    private static final TagKey<Item> TOOL_GUNS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "tools/guns"));

    /** What a melee swing is — a gun by tag or by the item path's wording, otherwise a weapon. */
    public static TardisHull.Hit ofSwing(@Nullable Player player) {
        // No player, or an empty hand (a fist), counts as a plain weapon hit.
        if (player == null) return TardisHull.Hit.WEAPON;
        ItemStack item = player.getMainHandItem();
        if (item.isEmpty()) return TardisHull.Hit.WEAPON; // a fist
        if (item.is(GUNS) || item.is(TOOL_GUNS)) return TardisHull.Hit.PROJECTILE;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        // Catches untagged guns by wording, e.g. an item path "heavy_rifle" has the token "rifle".
        if (id != null && gunToken(id.getPath())) return TardisHull.Hit.PROJECTILE;
        return TardisHull.Hit.WEAPON;
    }

    /** What a projectile is, judged from its entity type and the damage source it would deal. */
    public static TardisHull.Hit ofProjectile(Projectile p) {
        // The entity type is checked first. The damage source can only raise the result to BLAST,
        // so a projectile is never classed as a WEAPON.
        if (explosiveEntity(p)) return TardisHull.Hit.BLAST;
        TardisHull.Hit bySource = ofSource(sourceFor(p));
        return bySource == TardisHull.Hit.BLAST ? TardisHull.Hit.BLAST : TardisHull.Hit.PROJECTILE;
    }

    /** What a damage source is — blast, projectile or weapon. */
    public static TardisHull.Hit ofSource(@Nullable DamageSource src) {
        if (src == null) return TardisHull.Hit.WEAPON;
        // Explosion tags are tested before projectile tags, so a type in both counts as BLAST.
        if (src.is(EXPLOSION) || src.is(DamageTypeTags.IS_EXPLOSION)) return TardisHull.Hit.BLAST;
        if (src.is(PROJECTILE) || src.is(DamageTypeTags.IS_PROJECTILE)) return TardisHull.Hit.PROJECTILE;
        // An unregistered damage type yields an empty path, which fromPath treats as saying
        // nothing.
        String path = src.typeHolder().unwrapKey().map(k -> k.location().getPath()).orElse("");
        TardisHull.Hit byName = fromPath(path);
        if (byName != null) return byName;
        // Path wording is judged before the melee tags, so a player attack type whose path says
        // "bullet" still counts as a projectile.
        if (src.is(MELEE) || src.is(DamageTypeTags.IS_PLAYER_ATTACK)) return TardisHull.Hit.WEAPON;
        Entity direct = src.getDirectEntity();
        if (direct instanceof Projectile) {
            return explosiveEntity(direct) ? TardisHull.Hit.BLAST : TardisHull.Hit.PROJECTILE;
        }
        // Physical damage counts as a weapon hit, as does anything left over.
        if (src.is(Tags.DamageTypes.IS_PHYSICAL)) return TardisHull.Hit.WEAPON;
        return TardisHull.Hit.WEAPON;
    }

    /** The damage of an incoming projectile: an arrow by its base damage, otherwise by its class. */
    public static float projectileAmount(Projectile p) {
        // Arrows (tridents included) use their own base damage. Other projectiles use a fixed 8
        // for blasts and 4 otherwise.
        if (p instanceof AbstractArrow arrow) return (float) arrow.getBaseDamage();
        return ofProjectile(p) == TardisHull.Hit.BLAST ? 8.0F : 4.0F;
    }

    /**
     * Subclass checks must come before their parents: ThrownTrident is an AbstractArrow and
     * LargeFireball is a Fireball.
     */
    private static DamageSource sourceFor(Projectile p) {
        DamageSources sources = p.damageSources();
        Entity owner = p.getOwner();
        if (p instanceof ThrownTrident trident) return sources.trident(trident, owner);
        if (p instanceof AbstractArrow arrow) return sources.arrow(arrow, owner);
        if (p instanceof FireworkRocketEntity fw) return sources.fireworks(fw, owner);
        if (p instanceof Fireball fb) return sources.fireball(fb, owner);
        if (p instanceof ThrowableItemProjectile t) return sources.thrown(t, owner);
        // mobProjectile takes a living shooter, so any other owner is passed as null.
        LivingEntity shooter = owner instanceof LivingEntity le ? le : null;
        return sources.mobProjectile(p, shooter);
    }

    private static boolean explosiveEntity(Entity e) {
        if (e instanceof LargeFireball || e instanceof WitherSkull || e instanceof FireworkRocketEntity) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if (id == null) return false;
        return fromPath(id.getPath()) == TardisHull.Hit.BLAST;
    }

    /** Path wording → class, or null when the wording says nothing. Blast words are checked first. */
    @Nullable
    private static TardisHull.Hit fromPath(String p) {
        // Lightning is excluded first, since "lightning_bolt" would otherwise match "bolt" and
        // count as a projectile.
        if (p.isEmpty() || p.contains("lightning")) return null;
        if (containsAny(p, "explos", "blast", "bomb", "grenade", "dynamite", "missile", "nuke", "tnt")) return TardisHull.Hit.BLAST;
        if (p.contains("boom") && !p.contains("boombox")) return TardisHull.Hit.BLAST; // a boombox is no explosion
        if (containsAny(p, "arrow", "projectile", "bullet", "trident", "bolt", "pellet", "shrapnel", "dart")) return TardisHull.Hit.PROJECTILE;
        if (gunToken(p) || p.contains("shot")) return TardisHull.Hit.PROJECTILE;
        if (containsAny(p, "melee", "slash", "punch", "sword", "attack", "sting")) return TardisHull.Hit.WEAPON;
        return null;
    }

    /** Whether a gun word appears as a whole underscore-separated token; gunpowder never counts. */
    private static boolean gunToken(String p) {
        // Any path containing "gunpowder" is rejected outright, even "gunpowder_gun".
        if (p.contains("gunpowder")) return false;
        // Whole tokens only: "heavy_rifle" matches, "gunner" and "begun" do not.
        for (String tok : p.split("_")) {
            switch (tok) {
                case "gun", "guns", "rifle", "pistol", "revolver", "shotgun",
                     "sniper", "blaster", "musket", "smg", "carbine", "minigun" -> { return true; }
                default -> { }
            }
        }
        return false;
    }

    private static boolean containsAny(String s, String... subs) {
        for (String sub : subs) if (s.contains(sub)) return true;
        return false;
    }
}
