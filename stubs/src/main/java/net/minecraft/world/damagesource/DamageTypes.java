// Stand-in for Minecraft's DamageTypes: the vanilla damage types this mod's code and data name, registered as the
// game's own data pack registers them.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

import java.util.List;

public interface DamageTypes {
    List<String> VANILLA = List.of("generic", "player_attack", "mob_attack", "mob_attack_no_aggro", "sting", "arrow", "trident",
            "mob_projectile", "thrown", "fireworks", "fireball", "unattributed_fireball", "wither_skull", "explosion", "player_explosion");

    /** Registers the vanilla damage types that the registry does not hold yet. */
    static void bootstrap(Registry<DamageType> registry) {
        for (String id : VANILLA) {
            ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
            if (!registry.containsKey(location)) Registry.register(registry, location, new DamageType(id, 0.1F));
        }
    }
}
