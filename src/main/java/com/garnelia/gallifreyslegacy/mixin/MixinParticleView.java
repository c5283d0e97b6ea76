/*
 * Exposes Particle's protected colour, alpha, age, lifetime, position, previous-position and
 * velocity fields, plus its getLightColor method, through accessor and invoker methods that Mixin
 * generates. Code casts a Particle to this interface to use them.
 */
package com.garnelia.gallifreyslegacy.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Particle.class)
public interface MixinParticleView {
    @Accessor("rCol") float gallifreyslegacy$rCol();
    @Accessor("gCol") float gallifreyslegacy$gCol();
    @Accessor("bCol") float gallifreyslegacy$bCol();
    @Accessor("alpha") float gallifreyslegacy$alpha();
    @Accessor("alpha") void gallifreyslegacy$setAlpha(float value);
    @Accessor("rCol") void gallifreyslegacy$setRCol(float value);
    @Accessor("gCol") void gallifreyslegacy$setGCol(float value);
    @Accessor("bCol") void gallifreyslegacy$setBCol(float value);

    @Accessor("age") int gallifreyslegacy$age();
    @Accessor("age") void gallifreyslegacy$setAge(int value);
    @Accessor("lifetime") int gallifreyslegacy$lifetime();
    @Accessor("lifetime") void gallifreyslegacy$setLifetime(int value);

    /**
     * The current position has getters only; unlike xo/yo/zo and the velocity fields, it cannot be
     * written through this interface.
     */
    @Accessor("x") double gallifreyslegacy$x();
    @Accessor("y") double gallifreyslegacy$y();
    @Accessor("z") double gallifreyslegacy$z();

    /** Previous position, used for render interpolation. */
    @Accessor("xo") double gallifreyslegacy$xo();
    @Accessor("yo") double gallifreyslegacy$yo();
    @Accessor("zo") double gallifreyslegacy$zo();
    /**
     * Writing the previous position moves the point that rendering interpolates from toward x, y,
     * z within a frame.
     */
    @Accessor("xo") void gallifreyslegacy$setXo(double value);
    @Accessor("yo") void gallifreyslegacy$setYo(double value);
    @Accessor("zo") void gallifreyslegacy$setZo(double value);

    @Accessor("xd") double gallifreyslegacy$xd();
    @Accessor("yd") double gallifreyslegacy$yd();
    @Accessor("zd") double gallifreyslegacy$zd();
    @Accessor("xd") void gallifreyslegacy$setXd(double value);
    @Accessor("yd") void gallifreyslegacy$setYd(double value);
    @Accessor("zd") void gallifreyslegacy$setZd(double value);

    @Accessor("level") ClientLevel gallifreyslegacy$level();
    /**
     * Invokes the particle's own light lookup with the frame's partial tick and returns its packed
     * light value.
     */
    @Invoker("getLightColor") int gallifreyslegacy$light(float tickProgress);
}
