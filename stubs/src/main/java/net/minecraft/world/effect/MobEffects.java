// Stand-in for Minecraft's MobEffects: the effects this mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * These are direct holders, not registry references as in the game.
 */
public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("blindness"));
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect("darkness"));
    public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect("fire_resistance"));
    public static final Holder<MobEffect> HUNGER = Holder.direct(new MobEffect("hunger"));
}
